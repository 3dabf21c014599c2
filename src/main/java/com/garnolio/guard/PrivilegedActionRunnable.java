/*
 * Wraps one of four PrivilegedManagerClient reply or approval calls, chosen by mode, with a stored
 * name and JSON arguments, so the call can run as a Runnable.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class PrivilegedActionRunnable implements Runnable {
  public final int mode;
  public final String name;
  public final JSONObject args;

  public PrivilegedActionRunnable(final String name, final JSONObject args, final int mode) {
    this.mode = mode;
    this.name = name;
    this.args = args;
  }

  @Override
  public final void run() {
    switch (mode) {
      // Any mode other than 0, 1 or 2 replies with the application.
      default:
        PrivilegedManagerClient.replyWithApplication(name, args);
        return;
      case 2:
        PrivilegedManagerClient.replyRemember(name, args);
        return;
      case 1:
        PrivilegedManagerClient.applyApprovalResult(name, args);
        return;
      case 0:
        PrivilegedManagerClient.applyApprovalReply(name, args);
    }
  }
}
