/*
 * One Runnable type runs five kinds of work, selected by mode and fed through three untyped fields
 * and one flag whose meaning depends on the mode. Mode 0 decides whether a notice is dropped,
 * queued, shown as a toast or shown in the island, and how the current island gives way. Mode 1
 * fetches native channel data, the announcement and remote features, updates the offline-ready
 * preference, then posts a mode 2 task to the main looper. Mode 2 applies those results to
 * MainActivity, mode 3 forwards a permission reply and any other mode starts native work
 * asynchronously.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONObject;

public final class ShizukuRemoteTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final Object text;
    public final Object extra;
    public final boolean flag;

    /**
     * Fixes mode 2; changed and featureVersion are accepted but not stored.
     */
    public ShizukuRemoteTask(EvmefenSetupWork callback, boolean changed, String announcement, int featureVersion,
            NativeChannelSnapshot snapshot, boolean nativeLoaded) {
        this.mode = 2;
        this.payload = callback;
        this.text = announcement;
        this.extra = snapshot;
        this.flag = nativeLoaded;
    }

    /**
     * Fixes mode 4, which run handles in its default branch.
     */
    public ShizukuRemoteTask(MainActivity activity, MultiCallbackAdapter callback, LinkedHashSet identities, boolean pause) {
        this.mode = 4;
        this.payload = activity;
        this.text = callback;
        this.extra = identities;
        this.flag = pause;
    }

    /**
     * The caller picks the mode; note that parameter order differs from field order, with inserted
     * going to flag, signature to text and counters to extra.
     */
    public ShizukuRemoteTask(Object instance, boolean inserted, Object signature, Object counters, int target) {
        this.mode = target;
        this.payload = instance;
        this.flag = inserted;
        this.text = signature;
        this.extra = counters;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                Context context = (Context) this.payload;
                boolean urgent = this.flag;
                String text = (String) this.text;
                String action = (String) this.extra;
                // REPLACE_IMMEDIATELY is the starting value and stays the result when a progress
                // island is showing and the new message is urgent, and also when the current
                // message is not urgent but the new one is.
                NoticeQueuePolicy$Decision none = NoticeQueuePolicy$Decision.REPLACE_IMMEDIATELY;
                ArrayDeque pending = NativeNotice.pendingMessages;
                // Only the first call records the context; later calls keep the stored one.
                if (NativeNotice.appContext == null) {
                    NativeNotice.appContext = context;
                }
                // While display is paused only urgent messages go on; others are dropped without
                // any notice.
                if (!NativeNotice.displayPaused || urgent) {
                    // Nothing is shown while the keyguard is locked, and a non-urgent message also
                    // needs a foreground activity.
                    if (!NativeNotice.isKeyguardLocked(context) && (urgent || NativeNotice.getForegroundActivity() != null)) {
                        // The text is trimmed before the Message is built, so display and both
                        // duplicate checks see the trimmed text.
                        String text2 = text.trim();
                        NativeNotice.Message replace = new NativeNotice.Message(text2, action, urgent);
                        if (NativeNotice.currentIsland == null || !NativeNotice.currentIsland.message.isSameAs(replace)) {
                            Iterator iterator = pending.iterator();
                            // The pending queue is scanned first; an equal queued message ends the
                            // call, and the decision below is reached only after the scan finds
                            // none.
                            while (true) {
                                if (!iterator.hasNext()) {
                                    // In paused mode the message is urgent; if the current island
                                    // is urgent too, it, the new message and every queued urgent
                                    // message are marked extended before the new one is queued.
                                    if (NativeNotice.displayPaused) {
                                        if (NativeNotice.currentIsland != null
                                                && NativeNotice.currentIsland.message.urgent) {
                                            NativeNotice.currentIsland.message.extended = true;
                                            replace.extended = true;
                                            iterator = pending.iterator();
                                            while (iterator.hasNext()) {
                                                NativeNotice.Message queued = (NativeNotice.Message) iterator.next();
                                                if (queued.urgent) {
                                                    queued.extended = true;
                                                }
                                            }
                                        }
                                        NativeNotice.enqueue(replace, false);
                                    } else if (!NativeNotice.isIslandEnabled(context)) {
                                        NativeNotice.showToast(replace);
                                    } else {
                                        if (NativeNotice.currentIsland != null
                                                && NativeNotice.currentIsland.message.isProgress && urgent) {
                                            none = NoticeQueuePolicy$Decision.REPLACE_IMMEDIATELY;
                                        } else {
                                            // Decision table: no island gives START; current
                                            // urgent and new urgent gives SHORTEN_AND_QUEUE;
                                            // current urgent and new normal gives QUEUE; both
                                            // normal gives REPLACE_WITH_TRANSITION if the island
                                            // is expanded and not dismissing, else QUEUE.
                                            boolean active = NativeNotice.currentIsland != null;
                                            boolean counted = active && NativeNotice.currentIsland.message.urgent;
                                            boolean expanded = active && NativeNotice.currentIsland.expanded
                                                    && !NativeNotice.currentIsland.dismissing;
                                            NoticeQueuePolicy$Decision queue = NoticeQueuePolicy$Decision.QUEUE;
                                            if (!active) {
                                                none = NoticeQueuePolicy$Decision.START;
                                            } else if (counted || !urgent) {
                                                if (counted) {
                                                    if (urgent) {
                                                        none = NoticeQueuePolicy$Decision.SHORTEN_AND_QUEUE;
                                                    } else {
                                                        none = queue;
                                                    }
                                                } else if (expanded) {
                                                    none = NoticeQueuePolicy$Decision.REPLACE_WITH_TRANSITION;
                                                } else {
                                                    none = queue;
                                                }
                                            }
                                        }
                                        // Branches are selected by the ordinal of NoticeQueuePolicy$Decision.
                                        switch (none.ordinal()) {
                                            case 0:
                                                NativeNotice.display(replace);
                                                return;
                                            case 1:
                                                // A progress message being replaced is put back in
                                                // the queue before the island is retired, so it can
                                                // return; queued entries matched by the filter are
                                                // dropped.
                                                if (NativeNotice.currentIsland != null
                                                        && NativeNotice.currentIsland.message.isProgress) {
                                                    NativeNotice.enqueue(NativeNotice.currentIsland.message, false);
                                                }
                                                NativeNotice.retireCurrentIsland();
                                                pending.removeIf(new NoticeIdFilter(1));
                                                NativeNotice.display(replace);
                                                return;
                                            case 2:
                                                // Entries matched by the filter are dropped and the
                                                // new message is enqueued with true, unlike every
                                                // other enqueue here, before the current island is
                                                // retired and the next pending one shown.
                                                pending.removeIf(new NoticeIdFilter(2));
                                                NativeNotice.enqueue(replace, true);
                                                NativeNotice.retireCurrentIsland();
                                                NativeNotice.showNextPending();
                                                return;
                                            case 4:
                                                replace.extended = true;
                                                NativeNotice.enqueue(replace, false);
                                                NativeNotice.currentIsland.message.extended = true;
                                                if (NativeNotice.currentIsland.expanded
                                                        && !NativeNotice.currentIsland.dismissing) {
                                                    // The hide time is only moved earlier, to at most
                                                    // 2600 ms after shownAtMillis, and only once
                                                    // shownAtMillis is set; shown at 1000 with hide at
                                                    // 5000 gives 3600, and the sum saturates at
                                                    // Long.MAX_VALUE instead of overflowing.
                                                    NativeNotice.currentIsland.hideAtMillis = NativeNotice.currentIsland.shownAtMillis >= 0L
                                                            ? Math.min(NativeNotice.currentIsland.hideAtMillis, NativeNotice.currentIsland.shownAtMillis > Long.MAX_VALUE - 2600L
                                                                    ? Long.MAX_VALUE
                                                                    : NativeNotice.currentIsland.shownAtMillis + 2600L)
                                                            : NativeNotice.currentIsland.hideAtMillis;
                                                    // The auto-hide timer is re-armed so the changed
                                                    // hide time takes effect.
                                                    NativeNotice.currentIsland.scheduleAutoHide();
                                                }
                                                iterator = pending.iterator();
                                                while (iterator.hasNext()) {
                                                    NativeNotice.Message queued = (NativeNotice.Message) iterator.next();
                                                    if (queued.urgent) {
                                                        queued.extended = true;
                                                    }
                                                }
                                                return;
                                            default:
                                                NativeNotice.enqueue(replace, false);
                                                return;
                                        }
                                    }
                                    return;
                                }
                                NativeNotice.Message queued = (NativeNotice.Message) iterator.next();
                                if (queued.isSameAs(replace)) {
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                boolean changed;
                Context context = (Context) this.payload;
                boolean automatic = this.flag;
                SharedPreferences preferences = (SharedPreferences) this.text;
                EvmefenSetupWork callback = (EvmefenSetupWork) this.extra;
                // The stored announcement snapshot is kept unless the native exchange below
                // succeeds.
                NativeChannelSnapshot snapshot = RemoteThreatFeed.readAnnouncementSnapshot(context);
                changed = false;
                String announcement;
                try {
                    if (!NativeCore.AVAILABLE) {
                        throw new IllegalStateException("原生核心不可用");
                    }
                    // The native request goes through the remote feed and the reply back into the
                    // native core; any Exception or LinkageError, such as a missing native
                    // library, leaves the stored snapshot and changed false.
                    String request = NativeCore.channel(0, "");
                    String response = NativeCore.channel(
                            1,
                            RemoteThreatFeed.fetchRemoteFeed(context, request, false)
                    );
                    snapshot = NativeChannelSnapshot.parse(response);
                    changed = true;
                } catch (Exception | LinkageError ignored) {
                }
                // nativeLoaded records the native exchange alone, before the announcement and
                // features can also set changed.
                boolean nativeLoaded = changed;
                try {
                    announcement = RemoteThreatFeed.decodeAnnouncement(RemoteThreatFeed.fetchRemoteFeed(
                            context,
                            new String(Base64.decode("aHR0cHM6Ly9tb29uc2hvdC0xb2EucGFnZXMuZGV2L2dn", Base64.DEFAULT), StandardCharsets.UTF_8),
                            false
                    ));
                    // A non-blank announcement is stored and counts as a change; a blank one
                    // leaves the stored value but is still passed on, and a failed fetch falls
                    // back to the stored value or an empty string.
                    if (!announcement.trim().isEmpty()) {
                        context.getSharedPreferences("remote-feed", Context.MODE_PRIVATE).edit().putString("announcement", announcement).apply();
                        changed = true;
                    }
                } catch (Exception ignored) {
                    announcement = context.getSharedPreferences("remote-feed", Context.MODE_PRIVATE).getString("announcement", "");
                }
                // Locale.ROOT keeps the date in ASCII digits; the day follows the default time
                // zone.
                String featureDay = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                boolean refreshed = false;
                // Features are fetched only outside pure mode, and then when the run is automatic,
                // none are stored, or the last refresh day is not today; a manual run with
                // features already fetched today skips the fetch.
                if (!PureModePolicy.isPureModeEnabled(context)
                        && (automatic
                        || (preferences.getString("features", "")).isEmpty()
                        || !featureDay.equals(preferences.getString("last-refresh-day", "")))) {
                    try {
                        String features = RemoteThreatFeed.decodePayload(RemoteThreatFeed.fetchRemoteFeed(
                                context,
                                new String(Base64.decode("aHR0cHM6Ly9tb29uc2hvdC0xb2EucGFnZXMuZGV2L3Rleg==", Base64.DEFAULT), StandardCharsets.UTF_8),
                                true
                        ));
                        if (RemoteThreatFeed.applyFeatures(context, new JSONObject(features))) {
                            changed = true;
                        }
                        // Pure mode is checked again after the download; switching during the
                        // fetch throws, so the day is not recorded, refreshed stays false and no
                        // warning is logged.
                        if (PureModePolicy.isPureModeEnabled(context)) {
                            throw new InterruptedIOException("已切换纯净模式，停止云端特征更新");
                        }
                        // refreshed and the refresh day are set only after a complete, successful
                        // update.
                        refreshed = true;
                        preferences.edit().putString("last-refresh-day", featureDay).apply();
                    } catch (Exception | LinkageError error) {
                        if (!PureModePolicy.isPureModeEnabled(context)) {
                            AppLog.log("WARN", "remoteFeatures", error.toString());
                        }
                    }
                }
                RemoteThreatFeed.ready = false;
                boolean featuresEmpty = (preferences.getString("features", "")).isEmpty();
                // The native core is queried only when it is available, thanks to short-circuit
                // evaluation.
                boolean nativeBlocked = NativeCore.AVAILABLE
                        && "1".equals(NativeCore.channel(3, ""));
                if (!PureModePolicy.isPureModeEnabled(context)) {
                    // Offline-ready is false when no features were fetched this run and none are
                    // stored, or when the native core answers "1"; in pure mode the preference is
                    // left as it is.
                    if (!refreshed && featuresEmpty || nativeBlocked) {
                        preferences.edit().putBoolean("offline-ready", false).apply();
                    } else {
                        preferences.edit().putBoolean("offline-ready", true).apply();
                    }
                }
                int featureVersion = RemoteThreatFeed.featureVersion;
                // Results go to the main looper as a mode 2 task, which touches the activity's UI.
                new Handler(Looper.getMainLooper()).post(new ShizukuRemoteTask(callback, changed, announcement, featureVersion, snapshot, nativeLoaded));
                return;
            }
            case 2: {
                EvmefenSetupWork success = (EvmefenSetupWork) this.payload;
                String announcement = (String) this.text;
                NativeChannelSnapshot snapshot = (NativeChannelSnapshot) this.extra;
                boolean nativeLoaded = this.flag;
                // The feature library counts as ready when either the package or the name set has
                // entries.
                boolean ready = !RemoteThreatFeed.allPackages.isEmpty() || !RemoteThreatFeed.allNames.isEmpty();
                RemoteThreatFeed.Result result = new RemoteThreatFeed.Result(ready, announcement, snapshot, nativeLoaded);
                MainActivity activity = success.activity;
                boolean uninstallBlocked = success.uninstallBlocked;
                boolean keepAlive = success.keepAlive;
                // Results arriving after the activity is destroyed are discarded.
                if (activity.destroyed) {
                    return;
                }
                try {
                    NativeChannelSnapshot previous = activity.channelSnapshot;
                    activity.nativeEnabled = result.available;
                    activity.channelSnapshot = snapshot;
                    // An open announcement prompt is dismissed only after a successful native
                    // load, and only if native use is off, there was no earlier snapshot, or the
                    // channel name has changed.
                    if (activity.announcementPrompt != null
                            && activity.announcementPrompt.dialog.isShowing()
                            && nativeLoaded
                            && (!activity.nativeEnabled
                            || previous == null
                            || !previous.channelName.equals(result.detail))) {
                        activity.announcementPrompt.dismiss();
                        activity.lastAnnouncementId = "";
                    }
                    activity.refreshUi();
                    // The sync result notice is shown only when one of these two options is set;
                    // its text and style follow ready.
                    if (uninstallBlocked
                            || keepAlive) {
                        NativeNotice.showNotice(activity,
                                ready ? "特征库已就绪" : "特征库同步失败，稍后重试",
                                ready ? "success" : "error",
                                false);
                    }
                    if (nativeLoaded
                            || result.available) {
                        activity.showChannelNotice(false);
                    }
                    // unusedToggle is set before showing, so the announcement is offered at most
                    // once per activity; the SHA-256 hex fingerprint falls back to the hash code
                    // string if hashing throws.
                    if (!activity.unusedToggle
                            && announcement != null
                            && !announcement.trim().isEmpty()) {
                        activity.unusedToggle = true;
                        String fingerprint;
                        try {
                            fingerprint = RemoteThreatFeed.sha256Hex(announcement);
                        } catch (Exception ignored) {
                            fingerprint = String.valueOf(result.announcement.hashCode());
                        }
                        activity.showAnnouncement(result.announcement, fingerprint);
                    }
                } catch (LinkageError | RuntimeException error) {
                    // Failures while applying results are logged by class name only and not
                    // rethrown, so startup continues.
                    AppLog.log("WARN", "remoteFeed",
                            "启动阶段远程状态处理失败：" + error.getClass().getSimpleName());
                }
                return;
            }
            case 3:
                ShizukuExtensionServer.sendPermissionReply(
                        (ShizukuExtensionServer) this.payload, this.flag, (ShizukuExtensionServer.Session) this.text,
                        (ShizukuExtensionServer.Pending) this.extra);
                return;
            default: {
                // Runs native work on the action executor, handing the identities and pause flag
                // to a mode 2 MainActivityTask along with the callback and the "native" tag.
                MainActivity activity = (MainActivity) this.payload;
                MultiCallbackAdapter callback = (MultiCallbackAdapter) this.text;
                LinkedHashSet identities = (LinkedHashSet) this.extra;
                boolean pause = this.flag;
                activity.runAsync(activity.actionExecutor, callback, "native", new MainActivityTask(activity, identities, pause, 2));
            }
        }
    }
}
