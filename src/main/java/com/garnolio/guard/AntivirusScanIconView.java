/*
 * Shows either a looping Lottie scan animation or a static status image over the same area, and
 * runs a supplied action on double tap while active. updateState chooses which child is visible
 * from the active, threat and paused flags, starts or pauses the animation, picks and tints the
 * status image, and sets a matching content description. The constructor ends by calling
 * updateState(false, false, false), so a new view shows the green check image.
 */
package com.garnolio.guard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garnolio.astra.hardened.R;

final class AntivirusScanIconView extends FrameLayout {
    public static final int INIT_MARKER;
    public final com.airbnb.lottie.LottieAnimationView lottieView;
    public final ImageView statusIcon;
    public final Runnable doubleTapAction;
    public boolean active;

    static {
        INIT_MARKER = 0;
    }

    public AntivirusScanIconView(Context context, Runnable doubleTapAction) {
        super(context);
        this.doubleTapAction = doubleTapAction;
        setClickable(true);
        this.lottieView = new com.airbnb.lottie.LottieAnimationView(context);
        // The animation is loaded by name from the app's assets.
        this.lottieView.setAnimation("antivirus-zoom-in.json");
        this.lottieView.setRepeatCount(ValueAnimator.INFINITE);
        this.lottieView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.lottieView.setColorFilter(0xff3dbb82);
        addView(this.lottieView, new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ));
        this.statusIcon = new ImageView(context);
        this.statusIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Hidden at first; updateState decides which child is shown.
        this.statusIcon.setVisibility(GONE);
        addView(this.statusIcon, new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ));
        GestureDetector detector = new GestureDetector(
            context,
            new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Reads the active field, so a double tap does nothing while the scan is inactive.
                if (active && doubleTapAction != null) {
                    doubleTapAction.run();
                }
                return true;
            }
            }
        );
        setOnTouchListener(new GestureTouchListener(detector));
        updateState(false, false, false);
    }

    /**
     * The animation shows only when active and no threat is found; every other combination shows
     * the status image. Example: active with a threat shows the threat image, and its description
     * still depends on paused.
     */
    public void updateState(boolean active, boolean threat, boolean paused) {
        this.active = active;
        boolean showLottie = active && !threat;
        this.lottieView.setVisibility(showLottie ? VISIBLE : GONE);
        this.statusIcon.setVisibility(showLottie ? GONE : VISIBLE);
        if (showLottie) {
            if (paused) {
                this.lottieView.pauseAnimation();
            } else if (!this.lottieView.isAnimating()) {
                this.lottieView.playAnimation();
            }
            setContentDescription(paused ? "扫描已暂停，双击继续" : "扫描中，双击停止");
            return;
        }
        this.lottieView.pauseAnimation();
        this.statusIcon.setImageResource(
            threat ? R.drawable.ic_antivirus_trojan_horse : R.drawable.ic_check_circle
        );
        if (threat) {
            // The threat image keeps its own colours, while the check image is tinted green.
            this.statusIcon.clearColorFilter();
        } else {
            this.statusIcon.setColorFilter(getResources().getColor(android.R.color.holo_green_light));
        }
        // When a threat is found but the scan is inactive, the description ignores paused.
        setContentDescription(
            threat
                ? active
                ? paused ? "发现风险，扫描已暂停，双击继续" : "发现风险，双击停止扫描"
                : "发现风险"
                : "扫描状态正常"
        );
    }
}
