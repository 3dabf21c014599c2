/*
 * Runnable that applies one action, chosen by mode, to a single string value. Mode 0 clears the
 * DestructiveBehaviorMonitor cache entries for a package. Every other mode forwards the value to
 * one PrivilegedManagerClient decision, such as approve, dismiss, reject or block, and modes above
 * 7 approve once.
 */
package com.garnolio.guard;

public final class PrivilegedActionTask
        implements java.lang.Runnable {
  public final int mode;

  public final java.lang.String value;

  public PrivilegedActionTask(java.lang.String value, int mode) {
    this.mode= mode;
    this.value= value;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        String packageName = this.value;
        // Result-cache keys are filtered with a PrefixFilter built from the package name, while
        // the timestamp cache is keyed by the package name itself.
        DestructiveBehaviorMonitor.resultCache.keySet().removeIf(new PrefixFilter(packageName, 0));
        DestructiveBehaviorMonitor.timestampCache.remove(packageName);
        break;
      }
      case 1:
        PrivilegedManagerClient.approveOnceNow(this.value);
        break;
      case 2:
        PrivilegedManagerClient.dismissSelfProtection(this.value);
        break;
      case 3:
        PrivilegedManagerClient.approveApplication(this.value);
        break;
      case 4:
        PrivilegedManagerClient.dismissNoIntervention(this.value);
        break;
      case 5:
        PrivilegedManagerClient.dismissWarning(this.value);
        break;
      case 6:
        PrivilegedManagerClient.rejectApplication(this.value);
        break;
      case 7:
        PrivilegedManagerClient.blockApplication(this.value);
        break;
      default:
        PrivilegedManagerClient.approveOnce(this.value);
        break;
    }
  }
}
