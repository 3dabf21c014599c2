/*
 * Shizuku permission-result listener that reacts only to request code 401. It clears the pending
 * flag and the cached capability, then schedules a recheck on grant or records the denial with its
 * result code, and finally calls notifyChanged.
 */
package com.garnolio.guard;

public final class ShizukuPermissionCallback implements rikka.shizuku.Shizuku.OnRequestPermissionResultListener {
  public final Privileges privileges;

  public ShizukuPermissionCallback(Privileges privileges) {
    this.privileges = privileges;
  }

  @Override public final void onRequestPermissionResult(int requestCode, int result) {
    Privileges privileges = this.privileges;
    if (requestCode == 401) {
      privileges.permissionPending= false;
      privileges.permissionDenied= result != 0;
      privileges.capability= null;
      // 0 is PERMISSION_GRANTED; any other result counts as a denial.
      if (result == 0) {
        privileges.scheduleRecheck();
      } else {
        privileges.bindError= "Shizuku.requestPermission: 权限被拒绝（result=" + result + "）";
      }
      privileges.notifyChanged();
    }
  }
}
