/*
 * Pauses the engine returned by GuardApp.engineFrom on any broadcast, ignoring the intent's
 * contents.
 */
package com.garnolio.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PauseReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context c,Intent i){GuardApp.engineFrom(c).pause();}
}
