/*
 * Manages a single floating bubble overlay whose view, window manager, context, type and prompt
 * are held in static fields. refresh moves work onto the main thread, and update decides whether
 * to show the bubble from the "ui" preferences and the engine state. update prefers the
 * accessibility overlay window and falls back to an application overlay. show reuses a matching
 * bubble or rebuilds it, adds drag-to-move with a saved position, and passes taps on as clicks.
 * FlowBubbleView draws either a clipped custom icon or a spinning gradient sphere.
 */
package com.garnolio.guard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class InterventionBubble {
    /**
     * These static fields describe the one bubble currently shown; hide clears all of them except
     * windowType.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static FlowBubbleView bubbleView;
    public static WindowManager windowManager;
    public static Context bubbleContext;
    public static int windowType;
    public static NativePrompt.Handle prompt;

    public static void refresh(Context context) {
        Context appContext = context.getApplicationContext();
        // update touches views and the WindowManager, so calls from other threads are posted to
        // the main looper with the application context.
        if (Looper.myLooper() == mainHandler.getLooper()) {
            update(appContext);
        } else {
            mainHandler.post(new GuardActionRunnable(appContext, 3));
        }
    }

    public static void hide() {
        if (prompt != null) {
            prompt.dismiss();
            prompt = null;
        }
        if (bubbleView != null && windowManager != null) {
            // Removal can throw if the view is already gone. The exception is ignored so the
            // static state below is still cleared.
            try { windowManager.removeViewImmediate(bubbleView); }
            catch (RuntimeException ignored) {}
        }
        bubbleView = null;
        windowManager = null;
        bubbleContext = null;
    }

    public static void update(Context context) {
        SharedPreferences settings = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        boolean allowed = settings.getBoolean("intervention-bubble", false)
                && ((GuardApp) context.getApplicationContext()).engine.isActive();
        if (!allowed) {
            hide();
            return;
        }

        // 优先使用无障碍窗口；未连接或显示失败时才退回普通悬浮窗。
        EmergencyAccessibilityService accessibilityService = EmergencyAccessibilityService.connectedService;
        // The empty branch means the accessibility window worked. If show failed there, control
        // falls through to the overlay-permission check.
        if (accessibilityService != null && show(accessibilityService, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)) {
        } else if (Settings.canDrawOverlays(context)) {
            show(context, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            hide();
        }
    }

    public static boolean show(Context context, int type) {
        // Reuse happens only for the same context object and the same window type. A change in
        // either rebuilds the bubble.
        if (bubbleView != null && bubbleContext == context && windowType == type) {
            bubbleView.refreshIcon();
            return true;
        }
        // Removing the old bubble first keeps at most one on screen.
        hide();

        FlowBubbleView view = new FlowBubbleView(context);
        view.setContentDescription("手动守护介入");
        view.setOnClickListener(new BubbleClickListener(context, type, 0));

        WindowManager overlay = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // This returns before addView, and hide has already cleared the static state.
        if (overlay == null) return false;
        // A 48 dp square that cannot take focus, so key input keeps going to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                dp(context, 48), dp(context, 48), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With END gravity, x is the distance from the right edge, which is why a drag subtracts
        // deltaX.
        params.gravity = Gravity.TOP | Gravity.END;
        SharedPreferences settings = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        params.x = settings.getInt("bubble-x", dp(context, 12));
        params.y = settings.getInt("bubble-y", dp(context, 12));
        // Clamping the saved position handles a screen that has since changed size or orientation.
        clampToScreen(context, params);

        float dragThreshold = dp(context, 6);
        // press holds the pointer's raw x and y and the window's x and y at ACTION_DOWN. Arrays
        // let the lambda change them.
        float[] press = new float[4];
        boolean[] dragged = new boolean[1];
        view.setOnTouchListener((touched, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    press[0] = event.getRawX();
                    press[1] = event.getRawY();
                    press[2] = params.x;
                    press[3] = params.y;
                    dragged[0] = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = event.getRawX() - press[0];
                    float deltaY = event.getRawY() - press[1];
                    // A drag starts only once the pointer moves beyond a 6 dp radius, compared as
                    // squares. At density 2 the limit is 12 px, so a move of (9, 9) gives 162 >
                    // 144 and counts as a drag.
                    if (!dragged[0] && (deltaX * deltaX + deltaY * deltaY) > dragThreshold * dragThreshold) {
                        dragged[0] = true;
                    }
                    if (dragged[0]) {
                        // Moving the finger 30 px right lowers x by 30, which moves the
                        // right-anchored window 30 px right.
                        params.x = Math.round(press[2] - deltaX);
                        params.y = Math.round(press[3] + deltaY);
                        clampToScreen(context, params);
                        // Uses the static windowManager, which points to this overlay once addView
                        // has succeeded.
                        if (touched.isAttachedToWindow()) windowManager.updateViewLayout(touched, params);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragged[0]) {
                        // The position is persisted only after a real drag, and apply writes it
                        // asynchronously.
                        context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                                .putInt("bubble-x", params.x)
                                .putInt("bubble-y", params.y)
                                .apply();
                        return true;
                    }
                    // A press without a drag becomes performClick, which runs the
                    // BubbleClickListener and the accessibility click handling.
                    touched.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture resets the drag flag without saving the position.
                    dragged[0] = false;
                    return true;
                default:
                    return false;
            }
        });
        try {
            // addView can throw, for example a BadTokenException when the window type is not
            // allowed. The static fields are set only after it succeeds.
            overlay.addView(view, params);
            bubbleView = view;
            windowManager = overlay;
            bubbleContext = context;
            windowType = type;
            return true;
        } catch (RuntimeException failure) {
            AppLog.log("WARN", "bubble", "悬浮球显示失败：" + failure.getClass().getSimpleName());
            return false;
        }
    }

    public static void clampToScreen(Context context, WindowManager.LayoutParams params) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int bubble = dp(context, 48);
        int margin = dp(context, 6);
        // Example at density 3 on a 1080 px wide screen: bubble 144, margin 18, maxX 918, so x
        // stays within 18 to 918. Taking the max with margin keeps the range valid on tiny
        // screens.
        int maxX = Math.max(margin, metrics.widthPixels - bubble - margin);
        int maxY = Math.max(margin, metrics.heightPixels - bubble - margin);
        params.x = Math.min(Math.max(params.x, margin), maxX);
        params.y = Math.min(Math.max(params.y, margin), maxY);
    }

    public static int dp(Context context, int value) {
        // Rounds to whole pixels: 48 dp at density 2.75 is 132 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** 悬浮球视图：有自定义图标时按圆角裁剪绘制，否则绘制旋转的渐变球。 */
    public static final class FlowBubbleView extends View {
        /**
         * One shared worker thread, so icon load tasks from every bubble run one at a time.
         */
        public static final ExecutorService iconExecutor = Executors.newSingleThreadExecutor();

        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public SweepGradient sweep;
        public Bitmap icon;
        /**
         * This sentinel differs from the stored default of 0, so the first refreshIcon never skips
         * loading.
         */
        public long iconRevision = Long.MIN_VALUE;
        public boolean customIcon;
        /**
         * Incremented on every icon change and on detach. The value current at the time is handed
         * to each load task.
         */
        public int generation;
        public final RectF bounds = new RectF();
        public final Path clipPath = new Path();
        public ValueAnimator animator;
        public float rotation;

        public FlowBubbleView(Context context) {
            super(context);
            // Software rendering lets the shadow layer that onDraw sets on the circle take effect.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setWillNotDraw(false);
            setElevation(dp(context, 8));
        }

        public void refreshIcon() {
            SharedPreferences settings = getContext().getSharedPreferences("ui", Context.MODE_PRIVATE);
            long revision = settings.getLong("bubble-icon-revision", 0L);
            boolean remoteIcon = settings.getBoolean("bubble-custom-icon", false);
            // Nothing changes when both the revision and the custom-icon flag match what was last
            // applied.
            if (revision == iconRevision && remoteIcon == customIcon) return;
            iconRevision = revision;
            customIcon = remoteIcon;
            int current = ++generation;
            // Without a custom icon, any old bitmap is dropped and the gradient sphere spins
            // instead.
            if (!remoteIcon) {
                icon = null;
                startSpin();
                invalidate();
                return;
            }
            Context appContext = getContext().getApplicationContext();
            UiDispatchTask task = new UiDispatchTask(this, appContext, current);
            iconExecutor.execute(task);
        }

        public void startSpin() {
            // No animator is started while detached, while an icon is shown, or when one is
            // already running.
            if (!isAttachedToWindow() || icon != null || animator != null) return;
            animator = ValueAnimator.ofFloat(0f, 1f);
            // One turn takes 2.6 s. The value runs from 0 to 1, and onDraw maps it to 0–360°.
            animator.setDuration(2_600);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(frame -> {
                rotation = (float) frame.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override public void onAttachedToWindow() {
            super.onAttachedToWindow();
            refreshIcon();
            startSpin();
        }

        @Override public void onDetachedFromWindow() {
            // Bumping generation and resetting the revision makes a later attach reload the icon.
            // Cancelling the animator stops further invalidations.
            generation++;
            iconRevision = Long.MIN_VALUE;
            icon = null;
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            super.onDetachedFromWindow();
        }

        @Override public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The first and last colors are equal, so the sweep has no visible seam where it
            // wraps.
            sweep = new SweepGradient(width * 0.5f, height * 0.5f, new int[]{
                    0xff8bceef, 0xff9ba5f0, 0xffd5a1de, 0xffe8bed1, 0xffb9c0ef, 0xff8bceef
            }, null);
            float inset = dp(getContext(), 3);
            bounds.set(inset, inset, width - inset, height - inset);
            clipPath.reset();
            // Corner radius is a quarter of the inset bounds, matching the clip used when drawing
            // the icon.
            clipPath.addRoundRect(bounds, bounds.width() * 0.25f, bounds.height() * 0.25f, Path.Direction.CW);
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (icon != null) {
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setFilterBitmap(true);
                paint.setAlpha(255);
                canvas.save();
                canvas.clipPath(clipPath);
                canvas.drawBitmap(icon, null, bounds, paint);
                canvas.restore();
                return;
            }

            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            // Radius is half the smaller side minus 3 px, and at least 1. A 132 px view gives 63.
            float r = Math.max(1f, Math.min(getWidth(), getHeight()) * 0.5f - 3f);
            // Before the first size change there is no gradient yet, so nothing is drawn.
            if (sweep == null) return;
            canvas.save();
            // Rotating the canvas, not the shader, turns the sweep gradient by rotation × 360°.
            canvas.rotate(rotation * 360f, cx, cy);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            paint.setShader(sweep);
            paint.setShadowLayer(r * .26f, 0f, 0f, 0x886f86ff);
            canvas.drawCircle(cx, cy, r, paint);
            paint.clearShadowLayer();
            canvas.restore();

            int[] core = new int[]{0xafb6c8f5, 0x639db7ee, 0x00aec3f6};
            paint.setShader(new RadialGradient(cx, cy, r, core, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, paint);

            // 高光点随旋转进度沿椭圆轨迹移动。
            float hotX = cx + r * .26f * (float) Math.cos(rotation * Math.PI * 2d);
            // At rotation 0 the highlight sits at (cx + 0.26r, cy − 0.3r). At 0.25 it moves to
            // (cx, cy − 0.18r).
            float hotY = cy - r * .3f + r * .12f * (float) Math.sin(rotation * Math.PI * 2d);
            int[] hotspot = new int[]{0xb8ffffff, 0x28ffffff, 0x00ffffff};
            paint.setShader(new RadialGradient(hotX, hotY, r * .95f, hotspot, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, paint);

            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, r * .045f));
            paint.setColor(0xa8ffffff);
            canvas.drawCircle(cx, cy, r, paint);
            // The paint is reused on every frame, so the stroke style set for the rim must not
            // leak into the next fill.
            paint.setStyle(Paint.Style.FILL); // 恢复填充模式。
        }
    }
}
