/*
 * Defers a home-screen step: kind 0 opens developer settings with the permission flag. Any other
 * kind requests built-in privilege status and hands the reply, with that flag, to a pairing
 * callback.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class HomeStatusTask implements Runnable {

    public final int kind;

    public final NativeHomeUi home;
    public final boolean flag;

    public HomeStatusTask(int marker, NativeHomeUi owner, boolean hasPermission) {
        this.kind = marker;
        this.home = owner;
        this.flag = hasPermission;
    }
public void run() {
  switch (kind) {
case 0:
home.openDeveloperSettings(flag);return;
default:
home.sendRequest("builtinPrivilegeStatus", new JSONObject(), new WirelessPairingCallback(0,home,flag));return;
}}
}
