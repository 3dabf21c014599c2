/*
 * Shows short text notices one at a time as a black pill-shaped window at the top of the screen,
 * falling back to a Toast when no window can be added. showNotice resolves a kind and posts to the
 * main looper, where enqueue stores the message and showNextPending hands the queue head to
 * display whenever no island is current. display builds an Island, and tryShow picks a host
 * window; expand animates its progress up and schedules an auto-hide. dismiss animates it back
 * down before collapse removes it and pulls the next message. The queue, both island slots, the
 * foreground activity and the application context are static fields shared with the lifecycle
 * callbacks.
 */
package com.garnolio.guard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Iterator;

// 灵动岛式消息提示：按队列逐条显示，无法加窗时回退为 Toast。
abstract class NativeNotice {
    /**
     * One notice. kind selects the accent color and icon in onDraw. isProgress follows from the
     * kind and makes the island untouchable and exempt from auto-hide. extended matters only for
     * urgent messages, where true shortens the auto-hide delay from 4200 to 2600 ms.
     */
    public static final class Message {
        public final String kind;
        public final String text;
        public final boolean urgent;
        public final boolean isProgress;
        public boolean extended;

        public Message(String text, String kind, boolean urgent) {
            this.text = text;
            this.kind = kind;
            this.urgent = urgent;
            this.isProgress = "authorizationProgress".equals(kind);
        }

        public final boolean isSameAs(Message other) {
            return urgent == other.urgent && kind.equals(other.kind) && text.equals(other.text);
        }
    }

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final int MAX_PENDING = 32;
    public static final ArrayDeque<Message> pendingMessages = new ArrayDeque<>();
    public static Context appContext;
    /**
     * Held weakly so a finished activity is not kept alive. It is set on resume and cleared on
     * pause of that same activity by the lifecycle callbacks.
     */
    public static WeakReference<Activity> foregroundActivity = new WeakReference<>(null);
    /**
     * The island showing or expanding now; showNextPending does nothing while this is set.
     */
    public static Island currentIsland;
    /**
     * A retired island still fading out. It does not block the next notice, and at most one is
     * kept because retiring removes the previous one.
     */
    public static Island lingeringIsland;
    /**
     * While true, non-urgent messages are not displayed, the queue does not advance, and collapse
     * and hideIfStale do nothing.
     */
    public static boolean displayPaused;
    public static boolean deferred;
    // Set once GuardApp has registered the lifecycle callbacks and screen receiver.
    public static boolean registered;

    /**
     * When the queue is full, the oldest non-urgent entry is dropped to make room. E.g. with 32
     * queued, 5 of them non-urgent, the earliest of those 5 goes. If all 32 are urgent, the new
     * message becomes a Toast at once and is never queued. With first true the message goes to the
     * head, so each urgent message from showNotice lands ahead of earlier urgent ones.
     */
    public static void enqueue(Message message, boolean first) {
        ArrayDeque<Message> queue = pendingMessages;
        if (queue.size() >= MAX_PENDING) {
            // 队列已满：丢弃最早的非紧急消息；全是紧急消息时直接以 Toast 显示新消息。
            Iterator<Message> iterator = queue.iterator();
            boolean removed = false;
            while (iterator.hasNext()) {
                if (!iterator.next().urgent) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                showToast(message);
                return;
            }
        }
        if (first) {
            queue.addFirst(message);
            return;
        }
        queue.addLast(message);
    }

    /**
     * Islands are removed without pulling a next message, so nothing new appears after the queue
     * is cleared.
     */
    public static void clearAll() {
        pendingMessages.clear();
        Island lingering = lingeringIsland;
        if (lingering != null) removeIsland(lingering, false);
        Island current = currentIsland;
        if (current != null) removeIsland(current, false);
    }

    /**
     * Defaults to true when the preference was never written.
     */
    public static boolean isIslandEnabled(Context context) {
        return context.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("native-island", true);
    }

    /**
     * Blank or whitespace-only text is ignored. Known kinds pass through and invalid becomes
     * error; anything else, null included, is classified from the text. Only the application
     * context is captured before the rest moves to the main looper.
     */
    public static void showNotice(Context context, String text, String kind, boolean urgent) {
        if (text == null || text.trim().isEmpty()) return;
        Context applicationContext = context.getApplicationContext();
        String resolvedKind;
        if ("success".equals(kind) || "error".equals(kind) || "repair".equals(kind) || "longPress".equals(kind)
                || "clover".equals(kind) || "authorizationProgress".equals(kind)) {
            resolvedKind = kind;
        } else if ("invalid".equals(kind)) {
            resolvedKind = "error";
        } else {
            resolvedKind = NoticeKindPolicy.classify(text);
        }
        mainHandler.post(() -> {
            appContext = applicationContext;
            enqueue(new Message(text, resolvedKind, urgent), urgent);
            showNextPending();
        });
    }

    /**
     * A non-urgent toast needs a live foreground activity and is skipped without one; an urgent
     * one falls back to the application context. Text over 240 characters becomes its first 239
     * plus an ellipsis, 240 in all.
     */
    public static void showToast(Message message) {
        Context context = getForegroundActivity();
        if (!message.urgent && context == null) return;
        if (context == null) context = appContext;
        if (context == null) return;
        String text = message.text;
        Toast.makeText(context, text.length() > 240 ? text.substring(0, 239) + "\u2026" : text,
                message.urgent ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * release detaches the window and stops timers before the static slots are cleared; showNext
     * then lets the queue continue.
     */
    public static void removeIsland(Island island, boolean showNext) {
        island.release();
        if (currentIsland == island) currentIsland = null;
        if (lingeringIsland == island) lingeringIsland = null;
        if (showNext) showNextPending();
    }

    /**
     * Returns null when the reference was cleared or collected, or when the activity is finishing
     * or destroyed.
     */
    public static Activity getForegroundActivity() {
        Activity activity = foregroundActivity.get();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) return activity;
        return null;
    }

    /**
     * Moves the current island to the lingering slot and fades it out, freeing currentIsland at
     * once so the next notice can appear during the fade. Setting dismissing makes dismiss and
     * performClick ignore the old island. Listeners are removed before cancel so a pending end
     * callback does not fire. Without a window, or with animators disabled, the island is removed
     * immediately.
     */
    public static void retireCurrentIsland() {
        Island lingering = lingeringIsland;
        if (lingering != null) removeIsland(lingering, false);
        Island island = currentIsland;
        currentIsland = null;
        if (island == null) return;
        lingeringIsland = island;
        island.dismissing = true;
        island.expanded = false;
        mainHandler.removeCallbacks(island.hideRunnable);
        mainHandler.removeCallbacks(island.staleCheckRunnable);
        if (island.animator != null) {
            island.animator.removeAllListeners();
            island.animator.cancel();
        }
        if (island.attached && ValueAnimator.areAnimatorsEnabled()) {
            // 淡出期间不再拦截触摸。
            island.setClickable(false);
            WindowManager.LayoutParams params = island.layoutParams;
            // The window stops taking touches, so taps during the 100 ms fade reach what lies
            // beneath.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            try {
                island.windowManager.updateViewLayout(island, params);
            } catch (RuntimeException unavailable) {
                removeIsland(island, false);
                return;
            }
            island.animator = ValueAnimator.ofFloat(0f, 1f);
            island.animator.setDuration(100L);
            island.animator.setInterpolator(new PathInterpolator(.23f, 1f, .32f, 1f));
            // Alpha falls from 1 to 0 as the animated value rises. The end listener then removes
            // the island without pulling the next message.
            island.animator.addUpdateListener(animation ->
                    island.setAlpha(1f - (float) animation.getAnimatedValue()));
            island.animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { removeIsland(island, false); }
            });
            island.animator.start();
            return;
        }
        removeIsland(island, false);
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /**
     * The message is already off the queue, so each early return discards it. When paused, locked
     * or without a context, the queue also stops until the next showNextPending. A non-urgent
     * message with no foreground activity is skipped. With the island preference off, or when
     * tryShow finds no host, the message becomes a Toast. In these cases the next message is
     * tried, recursing through showNextPending until an island shows or the queue empties.
     */
    public static void display(Message message) {
        boolean urgent = message.urgent;
        if (displayPaused && !urgent) return;
        Context context = appContext;
        if (context == null || isKeyguardLocked(context)) return;
        if (!urgent && getForegroundActivity() == null) {
            showNextPending();
            return;
        }
        if (!isIslandEnabled(appContext)) {
            showToast(message);
            showNextPending();
            return;
        }
        currentIsland = new Island(appContext, message);
        if (!currentIsland.tryShow(false)) {
            currentIsland = null;
            showToast(message);
            showNextPending();
        }
    }

    /**
     * apply writes asynchronously. Disabling also clears queued and shown notices on the main
     * looper.
     */
    public static void setIslandEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("native-island", enabled).apply();
        if (!enabled) {
            mainHandler.post(NativeNotice::clearAll);
        }
    }

    /** Ends an authorization progress notice: queued ones are dropped, a showing one hides. */
    public static void hideProgress() {
        pendingMessages.removeIf(message -> message.isProgress);
        // dismiss returns early if the island is already dismissing, so repeated calls add
        // nothing.
        if (currentIsland != null && currentIsland.message.isProgress) currentIsland.dismiss();
    }

    public static void showPlainNotice(Context context, String text) {
        showNotice(context, text, NoticeKindPolicy.classify(text), false);
    }

    /**
     * Shows at most one message per call, and only when no island is current, a context was
     * captured and display is not paused. An empty queue does nothing.
     */
    public static void showNextPending() {
        if (currentIsland == null && appContext != null && !displayPaused) {
            Message message = pendingMessages.pollFirst();
            if (message != null) display(message);
        }
    }

    /**
     * A View that draws the whole notice itself. Its size and text layout are fixed at
     * construction. A progress value from 0 to 1 morphs it from a 38 dp circle into the full pill,
     * and collapse can remove and re-add the same instance to a different host window.
     */
    public static final class Island extends View {
        public static final int NONE = 0;
        public final Message message;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        public final RectF bounds = new RectF();
        public final RectF strokeBounds = new RectF();
        public final Path clipPath = new Path();
        public final Path iconPath = new Path();
        public final float density;
        public final int width;
        public final int height;
        public final boolean ellipsized;
        public final StaticLayout textLayout;
        public final WindowManager.LayoutParams layoutParams;
        public WindowManager windowManager;
        public Context hostContext;
        public Activity hostActivity;
        public EmergencyAccessibilityService accessibilityHost;
        // 添加窗口失败的无障碍服务实例，之后不再重复尝试。
        public EmergencyAccessibilityService lastRejectedService;
        public AlertDialog detailDialog;
        public ValueAnimator animator;
        /**
         * 0 is the small circle and 1 is fully expanded. animateProgress drives it and onDraw
         * reads it.
         */
        public float progress;
        /**
         * True only between a successful addView and release.
         */
        public boolean attached;
        public boolean expanded;
        public boolean dismissing;
        // 显示起点与自动隐藏时刻。
        public long shownAtMillis;
        public long hideAtMillis;
        /**
         * Clearing the deadline first makes a later scheduleAutoHide compute a fresh one from
         * shownAtMillis.
         */
        public final Runnable hideRunnable = () -> {
            hideAtMillis = 0L;
            dismiss();
        };
        /**
         * Posted 350 ms after each expand to check that an urgent island's host is still the right
         * one.
         */
        public final Runnable staleCheckRunnable = this::hideIfStale;

        /**
         * Width fits the measured text plus 56 dp for padding and icon, at least 104 dp, capped at
         * maxWidth. E.g. at density 2 on a 1080 px screen, maxWidth = max(192, min(640, 1032)) =
         * 640. Text of 300 px then gives max(208, 412) = 412, so width is 412 and textWidth is
         * 300.
         */
        public Island(Context context, Message message) {
            super(context);
            this.message = message;
            this.density = getResources().getDisplayMetrics().density;
            textPaint.setTextSize(13f * getResources().getDisplayMetrics().scaledDensity);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            int maxWidth = Math.max(dp(96), Math.min(dp(320), getResources().getDisplayMetrics().widthPixels - dp(24)));
            String text = message.text;
            boolean progress = message.isProgress;
            int minimumWidth = Math.max(dp(104), (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)) + dp(56));
            this.width = Math.min(maxWidth, minimumWidth);
            int textWidth = Math.max(dp(40), width - dp(56));
            // 灵动岛只显示摘要，完整信息通过点击查看；超长输入先截断。
            final int MAX_NOTICE_DISPLAY_CHARACTERS = 4_000;
            String text2 = text.length() > MAX_NOTICE_DISPLAY_CHARACTERS
                    ? text.substring(0, MAX_NOTICE_DISPLAY_CHARACTERS) + '…' : text;
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(text2, 0, text2.length(),
                    textPaint, textWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(TextDirectionHeuristics.LTR).setIncludePad(false)
                    .setLineSpacing(dp(2), 1f).setEllipsize(TextUtils.TruncateAt.END)
                    .setEllipsizedWidth(textWidth).setMaxLines(3);
            this.textLayout = builder.build();
            int lastLine = textLayout.getLineCount() - 1;
            // True when the last line ends in an ellipsis, the input was cut at 4000 characters,
            // or text remains past the third line. Only then does a tap open the full text.
            this.ellipsized = (lastLine >= 0 && textLayout.getEllipsisCount(lastLine) > 0)
                    || text2.length() < text.length()
                    || (lastLine >= 0 && textLayout.getLineEnd(lastLine) < text2.length());
            this.height = Math.max(dp(38), textLayout.getHeight() + dp(18));
            // Not focusable, so input focus stays with the app. Not touch modal, so touches
            // outside the window go to windows behind. Progress notices take no touches at all.
            int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | (progress ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0);
            // The window is 8 dp larger than the pill each way, leaving 4 dp per side for the
            // urgent ring strokes. The type set here is replaced in addWindow.
            layoutParams = new WindowManager.LayoutParams(width + dp(8), height + dp(8),
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, flags, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.y = dp(8);
            layoutParams.setTitle("Moonshot 消息提示");
            setContentDescription(text);
            // 状态文本交给无障碍播报；进度提示不可点击。
            setAccessibilityLiveRegion(message.urgent ? ACCESSIBILITY_LIVE_REGION_ASSERTIVE
                    : ACCESSIBILITY_LIVE_REGION_POLITE);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setClickable(!progress);
        }

        /**
         * Starts from the current progress, so an interrupted expand reverses smoothly. The old
         * animator loses its listeners before cancel, because cancelling still fires
         * onAnimationEnd and would run its old end callback. With animators disabled, the target
         * applies and end runs synchronously.
         */
        public final void animateProgress(float target, Runnable end) {
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
            if (!ValueAnimator.areAnimatorsEnabled()) {
                progress = target;
                invalidate();
                end.run();
                return;
            }
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(target == 1f ? 160L : 125L);
            animator.setInterpolator(new PathInterpolator(.23f, 1f, .32f, 1f));
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { end.run(); }
            });
            animator.start();
        }

        /**
         * Tries hosts in order. For urgent messages, it tries the connected accessibility
         * service's overlay, unless that service already failed, then an application overlay if
         * permitted. For every message, it then tries a panel over the foreground activity.
         * instant skips the expand animation, as when collapse re-hosts.
         */
        public final boolean tryShow(boolean instant) {
            if (message.urgent) {
                EmergencyAccessibilityService service = EmergencyAccessibilityService.connectedService;
                if (service != null && service != lastRejectedService) {
                    if (!addWindow(service, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, null)) {
                        lastRejectedService = service;
                    } else {
                        accessibilityHost = service;
                        expand(instant);
                        return true;
                    }
                }
                if (Settings.canDrawOverlays(getContext())
                        && addWindow(getContext(), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)) {
                    expand(instant);
                    return true;
                }
            }
            Activity activity = getForegroundActivity();
            if (activity != null && addWindow(activity, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, activity)) {
                expand(instant);
                return true;
            }
            return false;
        }

        /**
         * Type and token go on the shared layoutParams before addView; a panel needs the
         * activity's decor-view token as its parent. windowManager, hostActivity and attached are
         * recorded only after addView succeeds. A RuntimeException such as
         * WindowManager.BadTokenException is logged by class name and reported as false.
         */
        public final boolean addWindow(Context context, int type, Activity activity) {
            WindowManager access;
            try {
                access = context.getSystemService(WindowManager.class);
                if (access == null) return false;
                layoutParams.type = type;
                layoutParams.token = activity == null ? null : activity.getWindow().getDecorView()
                        .getWindowToken();
                // Activity 暂时没有窗口 token 时不加窗，也不改动既有宿主。
                if (activity != null && layoutParams.token == null) return false;
                hostContext = context;
                access.addView(this, layoutParams);
                windowManager = access;
                hostActivity = activity;
                attached = true;
                return true;
            } catch (RuntimeException unavailable) {
                AppLog.log("WARN", "nativeNotice", "提示窗口不可用：" + unavailable.getClass().getSimpleName());
                return false;
            }
        }

        /**
         * An accessibility-overlay island stays valid while the same service is connected. Any
         * other host turns invalid once a usable accessibility service appears, when its activity
         * leaves the foreground, or when overlay permission is revoked. collapse then re-runs
         * tryShow, so e.g. an app-overlay island moves to a newly connected service.
         */
        public final void hideIfStale() {
            if (NativeNotice.currentIsland != this || !attached || !message.urgent || displayPaused) return;
            EmergencyAccessibilityService service = EmergencyAccessibilityService.connectedService;
            boolean valid;
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                valid = service == accessibilityHost;
            } else {
                valid = (service == null || service == lastRejectedService)
                        && (hostActivity == null || getForegroundActivity() == hostActivity)
                        && (layoutParams.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                || Settings.canDrawOverlays(getContext()));
            }
            if (!valid) collapse();
        }

        /**
         * Runs once, and only for the current island. The auto-hide timer is cancelled and
         * progress animates to 0. collapse then sees dismissing set, removes the island and pulls
         * the next message.
         */
        public final void dismiss() {
            if (dismissing || NativeNotice.currentIsland != this) return;
            dismissing = true;
            expanded = false;
            mainHandler.removeCallbacks(hideRunnable);
            animateProgress(0f, this::collapse);
        }

        /**
         * Undoes everything tied to the host: both timers, the animator and its listeners, the
         * window, and the detail dialog, whose dismiss listener is dropped first so it cannot
         * reschedule auto-hide. The static slots are left to removeIsland. A second call finds
         * nothing attached and only repeats the cancels.
         */
        public final void release() {
            mainHandler.removeCallbacks(hideRunnable);
            mainHandler.removeCallbacks(staleCheckRunnable);
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            if (detailDialog != null) {
                detailDialog.setOnDismissListener(null);
                try { detailDialog.dismiss(); } catch (RuntimeException ignored) { }
                detailDialog = null;
            }
            if (attached && windowManager != null) {
                try { windowManager.removeViewImmediate(this); } catch (RuntimeException ignored) { }
            }
            attached = false;
            hostActivity = null;
            accessibilityHost = null;
        }

        /**
         * Rounds to the nearest pixel; at density 2.75, dp(38) = round(104.5) = 105.
         */
        public final int dp(float value) { return Math.round(value * density); }

        /**
         * Detaches the window, then either retires the island after a dismiss or re-adds it to the
         * best host now available without animation. dismissing is reset first so a re-hosted
         * island can still be dismissed. If no host accepts it, the message falls back to a Toast
         * and the queue advances.
         */
        public final void collapse() {
            if (NativeNotice.currentIsland != this || !attached || displayPaused) return;
            boolean retire = dismissing;
            release();
            dismissing = false;
            if (retire) {
                NativeNotice.removeIsland(this, true);
                return;
            }
            if (!tryShow(true)) {
                NativeNotice.currentIsland = null;
                NativeNotice.showToast(message);
                NativeNotice.showNextPending();
            }
        }

        /**
         * Progress notices never auto-hide. Otherwise the deadline is set once: 3000 ms for
         * clover, 4200 ms for urgent non-extended messages, 2600 ms for the rest. E.g. an urgent
         * island first shown at 1000 ms and re-hosted at 3000 ms waits only 2200 ms more. A
         * deadline already passed fires at once.
         */
        public final void scheduleAutoHide() {
            if (message.isProgress) {
                mainHandler.removeCallbacks(hideRunnable);
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (shownAtMillis == 0L) shownAtMillis = now;
            if (hideAtMillis == 0L) {
                long delay = "clover".equals(message.kind)
                        ? 3_000L
                        : message.urgent && !message.extended ? 4_200L : 2_600L;
                hideAtMillis = shownAtMillis + delay;
            }
            mainHandler.removeCallbacks(hideRunnable);
            // 从首次显示的时刻起算停留时间。
            mainHandler.postDelayed(hideRunnable, Math.max(0L, hideAtMillis - now));
        }

        /**
         * The instant path serves re-hosting. Otherwise the timer starts only when the animation
         * ends, which is when shownAtMillis is first set.
         */
        public final void expand(boolean instant) {
            if (instant) {
                progress = 1f;
                expanded = true;
                invalidate();
                scheduleAutoHide();
            } else {
                animateProgress(1f, () -> {
                    expanded = true;
                    scheduleAutoHide();
                });
            }
            mainHandler.removeCallbacks(staleCheckRunnable);
            mainHandler.postDelayed(staleCheckRunnable, 350L);
        }

        @Override
        public final void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            clearAll();
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Width grows over progress 0 to 0.72 and height over 0.38 to 1, so the shape widens
            // first and then grows taller. E.g. at 0.5, widthProgress is about 0.69 and
            // heightProgress about 0.19. At 0 both sides are 38 dp, and the 19 dp radius makes a
            // circle.
            float widthProgress = Math.min(1f, progress / .72f);
            float heightProgress = Math.max(0f, (progress - .38f) / .62f);
            float currentWidth = dp(38) + (width - dp(38)) * widthProgress;
            float currentHeight = dp(38) + (height - dp(38)) * heightProgress;
            // Centered horizontally in the window and 4 dp below its top.
            float left = (getWidth() - currentWidth) / 2f;
            float top = dp(4);
            RectF rect = bounds;
            rect.set(left, top, left + currentWidth, top + currentHeight);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(rect, dp(19), dp(19), paint);
            // Urgent non-progress notices get a ring: three faint outlines stepping 0.55 dp
            // outward, with alpha 12, 21 and 30 from the outermost in, then an edge outline at
            // alpha 180.
            if (message.urgent && !message.isProgress) {
                paint.setStyle(Paint.Style.STROKE);
                int ringColor;
                switch (message.kind) {
                    case "error": ringColor = 0xFFFF626F; break;
                    case "repair": ringColor = 0xFFFFA148; break;
                    case "clover":
                    case "success": ringColor = 0xFF4BE28E; break;
                    case "authorizationProgress":
                    case "longPress": ringColor = Color.WHITE; break;
                    default: ringColor = 0xFFFFD35C;
                }
                paint.setColor(ringColor);
                paint.setStrokeWidth(Math.max(1f, density * .45f));
                for (int i = 3; i >= 1; i--) {
                    paint.setAlpha(12 + (3 - i) * 9);
                    strokeBounds.set(rect);
                    strokeBounds.inset(-i * density * .55f, -i * density * .55f);
                    canvas.drawRoundRect(strokeBounds, dp(19), dp(19), paint);
                }
                paint.setAlpha(180);
                canvas.drawRoundRect(rect, dp(19), dp(19), paint);
                paint.setAlpha(255);
            }

            // Placed 20 dp from the pill's right edge, so the icon slides with that edge as the
            // pill widens.
            float iconX = rect.right - dp(20);
            float iconY = rect.top + currentHeight / 2f;
            int color;
            switch (message.kind) {
                case "error":
                    color = 0xFFFF626F;
                    break;
                case "repair":
                    color = 0xFFFFA148;
                    break;
                case "clover":
                case "success":
                    color = 0xFF4BE28E;
                    break;
                case "authorizationProgress":
                    color = Color.WHITE;
                    break;
                case "longPress":
                    color = Color.WHITE;
                    break;
                default:
                    color = 0xFFFFD35C;
                    break;
            }
            paint.setColor(color);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // iconPath is reused across frames, so it is reset before each shape.
            Path icon = iconPath;
            icon.reset();
            switch (message.kind) {
                case "error": {
                    canvas.drawLine(iconX - dp(6), iconY - dp(6), iconX + dp(6), iconY + dp(6), paint);
                    canvas.drawLine(iconX + dp(6), iconY - dp(6), iconX - dp(6), iconY + dp(6), paint);
                    break;
                }
                case "repair": {
                    icon.moveTo(iconX + dp(8), iconY - dp(8));
                    icon.lineTo(iconX + dp(2), iconY - dp(5));
                    icon.lineTo(iconX + dp(5), iconY + dp(1));
                    icon.lineTo(iconX + dp(11), iconY - dp(2));
                    icon.cubicTo(iconX + dp(10), iconY + dp(4), iconX + dp(5), iconY + dp(7), iconX,
                            iconY + dp(3));
                    icon.lineTo(iconX - dp(7), iconY + dp(10));
                    icon.lineTo(iconX - dp(10), iconY + dp(7));
                    icon.lineTo(iconX - dp(3), iconY);
                    icon.cubicTo(iconX - dp(7), iconY - dp(7), iconX + dp(1), iconY - dp(12),
                            iconX + dp(8), iconY - dp(8));
                    canvas.drawPath(icon, paint);
                    break;
                }
                case "authorizationProgress": {
                    canvas.drawCircle(iconX, iconY + dp(6), density * 1.35f, paint);
                    icon.moveTo(iconX - dp(5), iconY + dp(2));
                    icon.quadTo(iconX, iconY - dp(4), iconX + dp(5), iconY + dp(2));
                    canvas.drawPath(icon, paint);
                    icon.reset();
                    icon.moveTo(iconX - dp(8), iconY - dp(1));
                    icon.quadTo(iconX, iconY - dp(10), iconX + dp(8), iconY - dp(1));
                    canvas.drawPath(icon, paint);
                    break;
                }
                case "longPress": {
                    icon.moveTo(iconX - dp(6), iconY + dp(3));
                    icon.lineTo(iconX - dp(6), iconY - dp(7));
                    icon.cubicTo(iconX - dp(6), iconY - dp(11), iconX - dp(2), iconY - dp(11),
                            iconX - dp(2), iconY - dp(7));
                    icon.lineTo(iconX - dp(2), iconY);
                    icon.lineTo(iconX + dp(4), iconY - dp(1));
                    icon.quadTo(iconX + dp(9), iconY - dp(1), iconX + dp(8), iconY + dp(5));
                    icon.lineTo(iconX + dp(5), iconY + dp(11));
                    icon.lineTo(iconX - dp(3), iconY + dp(11));
                    icon.lineTo(iconX - dp(10), iconY + dp(4));
                    icon.quadTo(iconX - dp(11), iconY, iconX - dp(6), iconY + dp(3));
                    canvas.drawPath(icon, paint);
                    paint.setAlpha(130);
                    canvas.drawArc(iconX - dp(12), iconY - dp(16), iconX + dp(4), iconY, 200f, 140f, false, paint);
                    paint.setAlpha(255);
                    break;
                }
                // Drawn in a 22-unit box scaled by density around the icon point. The four leaves
                // are one path rotated 90 degrees about the center. Each save is restored so the
                // transforms do not reach the text drawing.
                case "clover": {
                    int save = canvas.save();
                    canvas.translate(iconX - 11f * density, iconY - 11f * density);
                    canvas.scale(density, density);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.4f);
                    paint.setColor(0xFF38BB76);
                    icon.moveTo(11f, 12f);
                    icon.quadTo(12f, 18f, 17f, 21f);
                    canvas.drawPath(icon, paint);
                    for (int i = 0; i < 4; i++) {
                        int leaf = canvas.save();
                        canvas.rotate(i * 90f, 11f, 11f);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(i % 2 == 0 ? 0xFF62E99B : 0xFF43CE84);
                        icon.reset();
                        icon.moveTo(11f, 9.8f);
                        icon.cubicTo(8.5f, 8.4f, 4.8f, 5.3f, 6.5f, 3.7f);
                        icon.cubicTo(8f, 2.3f, 9.7f, 3.5f, 11f, 4.8f);
                        icon.cubicTo(12.3f, 3.5f, 14f, 2.3f, 15.5f, 3.7f);
                        icon.cubicTo(17.2f, 5.3f, 13.5f, 8.4f, 11f, 9.8f);
                        icon.close();
                        canvas.drawPath(icon, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(.65f);
                        paint.setColor(0xFF187044);
                        canvas.drawLine(11f, 9.2f, 11f, 6.2f, paint);
                        canvas.restoreToCount(leaf);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFF83F0AF);
                    canvas.drawCircle(11f, 11f, .65f, paint);
                    canvas.restoreToCount(save);
                    break;
                }
                case "success": {
                    icon.moveTo(iconX - dp(7), iconY);
                    icon.lineTo(iconX - dp(2), iconY + dp(5));
                    icon.lineTo(iconX + dp(8), iconY - dp(6));
                    canvas.drawPath(icon, paint);
                    break;
                }
                default: {
                    icon.moveTo(iconX - dp(5), iconY - dp(5));
                    icon.cubicTo(iconX - dp(5), iconY - dp(12), iconX + dp(7), iconY - dp(12), iconX + dp(6), iconY - dp(5));
                    icon.cubicTo(iconX + dp(6), iconY - dp(1), iconX, iconY - dp(2), iconX, iconY + dp(3));
                    canvas.drawPath(icon, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(iconX, iconY + dp(8), density * 1.2f, paint);
                    break;
                }
            }

            // Text shows only past 0.35 and fades from alpha 0 to 255 by progress 1; at 0.675 the
            // alpha is 127. It is clipped to the pill and ends 22 dp left of the icon center,
            // keeping it off the icon.
            if (progress > .35f) {
                canvas.save();
                Path clip = clipPath;
                clip.reset();
                clip.addRoundRect(rect, dp(19), dp(19), Path.Direction.CW);
                canvas.clipPath(clip);
                canvas.clipRect(rect.left + dp(14), rect.top + dp(7), iconX - dp(22), rect.bottom - dp(7));
                canvas.translate(rect.left + dp(14), rect.top + (currentHeight - textLayout.getHeight()) / 2f);
                int alpha = (int) (Math.min(1f, (progress - .35f) / .65f) * 255f);
                textPaint.setAlpha(alpha);
                textLayout.draw(canvas);
                canvas.restore();
            }
        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            // 只响应岛形区域内的触摸。
            if (!bounds.contains(event.getX(), event.getY())) return false;
            // Down and move inside the pill are consumed so the up event arrives here; up becomes
            // a click.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
                return true;
            }
            return event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_MOVE;
        }

        @Override
        public final boolean performClick() {
            super.performClick();
            // A dialog opens only for an ellipsized notice with a known host, no dialog already
            // open and no dismiss under way. Auto-hide pauses while it is open and resumes on
            // close with the original deadline, so an expired notice hides once the dialog closes.
            // If the dialog cannot be shown, the failure is logged and auto-hide resumes.
            if (!ellipsized || hostContext == null || detailDialog != null || dismissing) return true;
            try {
                AlertDialog dialog = new AlertDialog.Builder(hostContext, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("消息详情")
                        .setMessage(message.text)
                        .setPositiveButton("知道了", null)
                        .create();
                // 没有 Activity 宿主时，对话框沿用岛的窗口类型。
                if (hostActivity == null && dialog.getWindow() != null) {
                    dialog.getWindow().setType(layoutParams.type);
                }
                detailDialog = dialog;
                mainHandler.removeCallbacks(hideRunnable);
                dialog.setOnDismissListener(detail -> {
                    detailDialog = null;
                    if (!dismissing) scheduleAutoHide();
                });
                dialog.show();
                return true;
            } catch (RuntimeException unavailable) {
                detailDialog = null;
                AppLog.log("WARN", "nativeNoticeDetail", unavailable.getClass().getSimpleName());
                scheduleAutoHide();
                return true;
            }
        }
    }

}
