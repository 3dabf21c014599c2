package com.garnolio.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Boot recovery entry.
 * <p>
 * If any protection is still wanted, restarts the keep-alive service and the protection
 * components, and posts a notification asking to check the protection status.
 */
public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context c, Intent i) {
    GuardEngine e = GuardApp.engineFrom(c);
    SharedPreferences p = c.getSharedPreferences("protection-start", Context.MODE_PRIVATE);
    StrongProtection cp = e.strongProtection;
    // Returns only when no protection of any kind is wanted, pending, leased, active or enabled.
    // Any one of them triggers the full restore below.
    if (!p.getBoolean("wanted", false)
        && !p.getBoolean("pending", false)
        && !RecoveryLease.isLeaseValid(c, RecoveryLease.readLease(c))
        && !e.isProtectionActive()
        && (cp.inactive || cp.pendingIntent == null || !cp.prefs.getBoolean("wanted", false))
        && !CoreProtection.isEnabled(c)
        && !StorageBombMonitor.isStorageEnabled(c)
        && !c.getSharedPreferences("wallpaper-guard", Context.MODE_PRIVATE).getBoolean("enabled", false)
        && !VoiceWakeService.isVoiceWakeEnabled(c)) return;
    GuardKeepAliveService.startKeepAlive(c);
    e.protection.resume();
    // Only explicitly wanted or pending protection is started; every other kind relies on resume
    // and resumeMonitoring.
    if (p.getBoolean("wanted", false) || p.getBoolean("pending", false)) {
      e.startProtection();
    }
    e.resumeMonitoring();
    PackageWatch.scheduleScanJob(c);
    RescueNotification.notifyRescueKind(c, "后台防护已恢复，请检查状态");
  }
}
