/*
 * On any broadcast it receives, this clears the queue and removes both islands without showing a
 * next message.
 */
package com.garnolio.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NativeNotice$2 extends BroadcastReceiver {
    public NativeNotice$2() {}
    @Override
    public void onReceive(Context context, Intent intent) {
        NativeNotice.clearAll();
    }
}
