/*
 * Draws a rounded-rectangle border as two strokes, an outer and an inner one, each filled with a
 * sweep gradient that turns around the view centre. onSizeChanged sets the inset bounds and builds
 * both gradients, and setDark rebuilds them with the other colour set. A ValueAnimator started on
 * attach drives progress from 0 to 1 every 11 seconds, and onDraw turns that value into a rotation
 * of both gradients.
 */
package com.garnolio.guard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;

final class AntivirusScanBorderView extends View {
    public static final int INIT_MARKER;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint strokePaint = new Paint(1);
    public final Paint innerPaint = new Paint(1);
    /**
     * Fraction of a full turn read by onDraw; 0.5 rotates both gradients by 180 degrees.
     */
    public float progress;
    public ValueAnimator animator;
    /**
     * Corner radius of the full view; onDraw shrinks it by the inset and half the inner stroke.
     */
    public final float radius;
    public boolean dark;
    public final Matrix matrix = new Matrix();
    public final RectF bounds = new RectF();
    public SweepGradient lightGradient;
    public SweepGradient darkGradient;

    static {
        INIT_MARKER = 0;
    }

    public AntivirusScanBorderView(Context context, float radius) {
        super(context);
        this.radius = radius;
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
        // The border is decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // Stroke widths are in dp: 1.2 dp outer and 0.55 dp inner, so at density 3 they are 3.6 px
        // and 1.65 px.
        this.strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.2f);
        this.innerPaint.setStyle(Paint.Style.STROKE);
        this.innerPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 0.55f);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        float density = getResources().getDisplayMetrics().density;
        float inset = density * 0.9f;
        // A stroke is centred on its path, so the 0.9 dp inset is more than half of the 1.2 dp
        // outer stroke and keeps it from being clipped at the view edges.
        this.bounds.set(inset, inset, width - inset, height - inset);
        updateGradients(width, height);
    }

    /**
     * Each colour set has five stops with the first equal to the last, so the sweep has no visible
     * seam where 360 degrees meets 0. A null positions array spaces the stops evenly.
     */
    public void updateGradients(int width, int height) {
        float centerX = width * 0.5f;
        float centerY = height * 0.5f;
        int[] lightColors = this.dark
            ? new int[] {1239698782, 1289508964, 1273657986, 1289508964, 1239698782}
            : new int[] {1228523915, 1280620687, 1265885096, 1280620687, 1228523915};
        int[] darkColors = this.dark
            ? new int[] {-1176285859, -1176938651, -1175422334, -1176938651, -1176285859}
            : new int[] {-1186280559, -1184122469, -1182605657, -1184122469, -1186280559};
        this.lightGradient = new SweepGradient(centerX, centerY, lightColors, null);
        this.darkGradient = new SweepGradient(centerX, centerY, darkColors, null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // No animator is made when motion is off, when one already exists or when the view is not
        // attached, so repeated attaches never stack animators.
        if (!NativeMotion.isMotionEnabled(getContext()) || this.animator != null || !isAttachedToWindow()) {
            return;
        }
        this.animator = ValueAnimator.ofFloat(0f, 1f);
        this.animator.setDuration(11000L);
        this.animator.setRepeatCount(ValueAnimator.INFINITE);
        ViewAnimationUpdater listener = new ViewAnimationUpdater(this, 0);
        this.animator.addUpdateListener(listener);
        this.animator.start();
    }

    /** The sweep starts on attach (motion permitting); false stops it. */
    public void setScanning(boolean scanning) {
        if (!scanning && this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both gradients stay null until the first onSizeChanged, so nothing is drawn before the
        // view is sized.
        if (this.lightGradient == null || this.darkGradient == null) {
            return;
        }
        float centerX = getWidth() * 0.5f;
        float centerY = getHeight() * 0.5f;
        float half = this.innerPaint.getStrokeWidth() * 0.5f;
        // The copy keeps the stored bounds from shrinking again on every frame.
        RectF drawBounds = new RectF(this.bounds);
        drawBounds.inset(half, half);
        float inset = getResources().getDisplayMetrics().density * 0.9f;
        // Example: a radius of 12 px at density 2 gives 12 - 1.8 - 0.55 = 9.65 px; the max keeps a
        // small radius from going negative.
        float drawRadius = Math.max(0.0f, this.radius - inset - half);
        this.matrix.setRotate(this.progress * 360.0f, centerX, centerY);
        this.lightGradient.setLocalMatrix(this.matrix);
        this.darkGradient.setLocalMatrix(this.matrix);
        this.strokePaint.setShader(this.lightGradient);
        this.innerPaint.setShader(this.darkGradient);
        canvas.drawRoundRect(drawBounds, drawRadius, drawRadius, this.strokePaint);
        canvas.drawRoundRect(drawBounds, drawRadius, drawRadius, this.innerPaint);
        // Clearing the shaders leaves the paints without gradient references between frames.
        this.strokePaint.setShader(null);
        this.innerPaint.setShader(null);
    }

    public void setDark(boolean dark) {
        if (this.dark == dark) {
            return;
        }
        this.dark = dark;
        // Before the first layout the rebuild is skipped; onSizeChanged later builds the gradients
        // with the new flag.
        if (getWidth() > 0 && getHeight() > 0) {
            updateGradients(getWidth(), getHeight());
        }
        invalidate();
    }
}
