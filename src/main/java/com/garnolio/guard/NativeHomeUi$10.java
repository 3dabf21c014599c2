/*
 * Turns touches on a card into either a click or a leftward swipe-to-dismiss, keeping the down
 * position and the swiping flag across one gesture. A move becomes a swipe only once it goes left
 * past touchSlop and is more horizontal than vertical; from then on the card follows the finger
 * and fades. On release, a long enough swipe stops the supplied animator, flags the ui for refresh
 * and runs an ActionRunnable, after an off-screen slide when NativeMotion allows motion; a short
 * swipe or a cancel springs the card back.
 */
package com.garnolio.guard;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import com.google.android.material.card.MaterialCardView;

/** Swiping a card to the left past a threshold dismisses it; a plain tap performs a click. */
class NativeHomeUi$10 implements View.OnTouchListener {
    /**
     * Raw screen coordinates are used because the card itself moves during the swipe, which would
     * shift view-relative positions.
     */
    public float downX;
    public float downY;
    public boolean swiping;
    public final NativeHomeUi ui;
    public final int touchSlop;
    public final ObjectAnimator animator;
    public final MaterialCardView card;
    public final View parentView;

    public NativeHomeUi$10(NativeHomeUi ui, int touchSlop, ObjectAnimator animator, MaterialCardView card, View parentView) {
        this.ui = ui;
        this.touchSlop = touchSlop;
        this.animator = animator;
        this.card = card;
        this.parentView = parentView;
    }

    public boolean onTouch(View v, MotionEvent event) {
        NativeHomeUi ui = this.ui;
        Activity activity = ui.activity;
        switch (event.getActionMasked()) {
            // On ACTION_DOWN, returning true keeps this listener receiving the rest of the
            // gesture.
            case 0:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                v.setPressed(true);
                return true;
            case 1:
                v.setPressed(false);
                if (!swiping) {
                    v.performClick();
                    return true;
                }
                v.getParent().requestDisallowInterceptTouchEvent(false);
                // The dismiss threshold is the larger of 48dp and 24% of the width: for a
                // 1000-pixel card the width term is 240, so the card must sit at least that far
                // left.
                if (v.getTranslationX() <= -Math.max(ui.dp(48), ((float) v.getWidth()) * 0.24f)) {
                    ui.pendingRefresh2 = true;
                    Animator animator = this.animator;
                    animator.cancel();
                    ui.runningAnimators.remove(animator);
                    ActionRunnable runnable = new ActionRunnable(this, card, parentView, 21);
                    if (NativeMotion.isMotionEnabled(activity)) {
                        v.animate().translationX((float) (-v.getWidth())).alpha(0.0f).setDuration(160).withEndAction(runnable).start();
                    } else {
                        runnable.run();
                    }
                } else if (NativeMotion.isMotionEnabled(activity)) {
                    v.animate().translationX(0.0f).alpha(1.0f).setDuration(160).start();
                } else {
                    v.setTranslationX(0.0f);
                    v.setAlpha(1.0f);
                }
                return true;
            case 2:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!swiping && dx < ((float) (-touchSlop)) && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    v.setPressed(false);
                    // Stops the parent from intercepting, so a scrolling container cannot take
                    // over the rest of the swipe.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    // The min keeps the card from moving right. Alpha falls with distance: dx -350
                    // on a width of 1000 gives 0.65, and it never drops below 0.3. max(1, width)
                    // avoids dividing by zero before layout.
                    v.setTranslationX(Math.min(0.0f, dx));
                    v.setAlpha(Math.max(0.3f, 1.0f - (Math.abs(dx) / ((float) Math.max(1, v.getWidth())))));
                }
                return true;
            // ACTION_CANCEL resets the card and springs it back without clicking or dismissing.
            case 3:
                v.setPressed(false);
                swiping = false;
                if (v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (NativeMotion.isMotionEnabled(activity)) {
                    v.animate().translationX(0.0f).alpha(1.0f).setDuration(160).start();
                } else {
                    v.setTranslationX(0.0f);
                    v.setAlpha(1.0f);
                }
                return true;
            default:
                return true;
        }
    }
}
