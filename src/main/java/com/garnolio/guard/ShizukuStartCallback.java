/*
 * When the Shizuku binder arrives, queues a GuardActionRunnable of kind 6 on ShizukuStarter's
 * executor, unless the Shizuku channel is disabled.
 */
package com.garnolio.guard;

import android.content.Context;

public final class ShizukuStartCallback implements rikka.shizuku.Shizuku.OnBinderReceivedListener {
    @Override
    public void onBinderReceived() {
        Context context = PrivilegedManagerClient.context(null);
        if (!ShizukuStarter.isShizukuChannelEnabled(context)) return;
        ShizukuStarter.executor.execute(new GuardActionRunnable(context, 6));
    }

}
