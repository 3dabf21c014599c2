/*
 * Lifecycle callbacks that keep notice state in step with activities. A resumed activity becomes
 * the foreground host and lets queued notices show. When the host activity pauses or is destroyed,
 * urgent islands move to another host and the rest are removed.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

class NativeNotice$1 implements Application.ActivityLifecycleCallbacks {
    public NativeNotice$1() {}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        NativeNotice.Island lingeringIsland = NativeNotice.lingeringIsland;
        // A fading island on a closing activity is removed without pulling another notice, since
        // its slot is already free.
        if (lingeringIsland != null && lingeringIsland.hostActivity == activity) NativeNotice.removeIsland(lingeringIsland, false);
        NativeNotice.Island currentIsland = NativeNotice.currentIsland;
        if (currentIsland != null && currentIsland.hostActivity == activity) {
            // 紧急消息换宿主重新显示，其余随宿主关闭。
            if (currentIsland.message.urgent) currentIsland.collapse(); else NativeNotice.removeIsland(currentIsland, true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (NativeNotice.foregroundActivity.get() == activity) NativeNotice.foregroundActivity.clear();
        NativeNotice.Island lingeringIsland = NativeNotice.lingeringIsland;
        if (lingeringIsland != null && lingeringIsland.hostActivity == activity) NativeNotice.removeIsland(lingeringIsland, false);
        // 暂停后只保留紧急消息。
        NativeNotice.pendingMessages.removeIf(message -> !message.urgent);
        NativeNotice.Island currentIsland = NativeNotice.currentIsland;
        if (currentIsland != null) {
            // This runs after the queue is filtered, so removing a non-urgent island here can only
            // bring up a queued urgent one. A non-urgent island goes on any pause, whatever its
            // host.
            if (!currentIsland.message.urgent) NativeNotice.removeIsland(currentIsland, true);
            else if (currentIsland.hostActivity == activity) currentIsland.collapse();
        }
    }

    @Override public void onActivityResumed(Activity activity) {
        NativeNotice.foregroundActivity = new WeakReference<>(activity);
        NativeNotice.Island currentIsland = NativeNotice.currentIsland;
        // An urgent island already showing is rechecked against the new foreground activity.
        // Otherwise the queue advances, which does nothing while a non-urgent island is current.
        if (currentIsland != null && currentIsland.message.urgent) currentIsland.hideIfStale();
        else NativeNotice.showNextPending();
    }

    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
