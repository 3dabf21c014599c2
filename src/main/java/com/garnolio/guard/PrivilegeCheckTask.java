/*
 * Delayed privilege step for the home UI: mode 0 requests Shizuku access, and any other mode polls
 * privilegeStatus while authorization is in progress.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class PrivilegeCheckTask implements Runnable {
  public final NativeHomeUi home;
  public final int requestId;
  public final int mode;

  public PrivilegeCheckTask(final NativeHomeUi home, final int requestId, final int kind) {
    this.mode = kind;
    this.home = home;
    this.requestId = requestId;
  }

  @Override
  public void run() {
    if (mode == 0) {
      // A changed privilegeCheckGeneration marks this task as stale, so it does nothing.
      if (requestId != home.privilegeCheckGeneration) {
        return;
      }
      final JSONObject arguments = new JSONObject();
      home.sendRequest("requestShizuku", arguments, new PrivilegeResultCallback(home, requestId, 0));
    } else {
      if (requestId != home.privilegeCheckGeneration || !home.authorizing) {
        return;
      }
      home.sendRequest("privilegeStatus", new JSONObject(),
          new PrivilegeResultCallback(home, requestId, 3));
    }
  }
}
