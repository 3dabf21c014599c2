/*
 * Draws a rounded card that looks like thick glass by filling itself with the part of a shared,
 * downscaled snapshot of the background that lies directly behind it. Backdrop holds the state
 * every card over one host shares: the snapshot, a blurred copy, the last-seen source and
 * environment state, and a weak set of cards it invalidates on scroll, on animation toggles and on
 * notifyChanged. In onDraw, a card compares the source image and environment against that state,
 * bumps the generation and recaptures when they differ, then maps the snapshot into its own
 * coordinates through BitmapShader local matrices. On API 33 it can bend the snapshot with a
 * RuntimeShader lens; it then layers blur, tint, highlight and rim strokes. draw() runs a spring
 * driven by touch that squashes the whole card, and Environment paints two soft glows that are
 * captured beneath the source image.
 */
package com.garnolio.guard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.card.MaterialCardView;

import java.util.Iterator;
import java.util.WeakHashMap;

final class NativeLiquidGlassCard extends MaterialCardView {
    /**
     * Keeping the snapshot here means one capture serves every card over the same host; whichever
     * card draws first after a change does the capture, and the others find the generations
     * already matching.
     */
    public static final class Backdrop {
        public final FrameLayout host;
        public final Environment environment;
        public final ImageView source;
        /**
         * Used as a weak set: values are always TRUE, and a card that is no longer referenced
         * drops out without an explicit remove.
         */
        public final WeakHashMap<NativeLiquidGlassCard, Boolean> cards = new WeakHashMap<>();
        /**
         * Percentage of the sharp backdrop left visible; the blur layer is drawn at 100 -
         * strength, so 70 gives a 30% blur layer, and 100 or more draws none.
         */
        public int strength = 100;
        public boolean animating;
        public boolean dirty;
        public int clearColor = Color.BLACK;
        public int tintColor = Color.WHITE;
        public Bitmap snapshot;
        public Bitmap blurredSnapshot;
        /**
         * Starts at -1, which no snapshotGeneration of a successful capture can equal, so the
         * first blur request always builds the copy.
         */
        public int blurredGeneration = -1;
        /**
         * Increased by notifyChanged and by change detection in onDraw; the snapshot is stale
         * whenever snapshotGeneration differs from it.
         */
        public int generation;
        /**
         * Uptime in milliseconds before which no capture is tried; 0 means capture on the next
         * draw, and a failed capture pushes it 2 seconds ahead.
         */
        public long nextCaptureTime;
        public int snapshotGeneration = -1;
        public int snapshotWidth;
        public int snapshotHeight;
        /**
         * When set, this drawable alone fills the snapshot, stretched over the host on a
         * transparent clear, and change detection is skipped.
         */
        public Drawable overrideDrawable;
        /**
         * Painted with drawColor over the environment and the source, so its alpha sets how much
         * of them shows through; 0 leaves them untouched.
         */
        public int fallbackColor;
        public final Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF drawRect = new RectF();
        /**
         * Mean luma from 0 to 1 over nine sample points of the last snapshot; cards use it to
         * choose light or dark highlight and rim colours.
         */
        public float luminance = 0.5f;

        // Change detection — last seen state of the source image and the
        // environment view; a difference triggers a new snapshot.
        public Drawable sourceDrawable;
        /**
         * The -1 start values match no real visibility or alpha, so the first onDraw always sees a
         * change and captures.
         */
        public int sourceVisibility = -1;
        public int sourceWidth;
        public int sourceHeight;
        public int sourceLeft;
        public int sourceTop;
        public float sourceAlpha = -1f;
        /**
         * A copy of the source's image matrix, compared with equals, so pans and zooms of the
         * image trigger a recapture.
         */
        public final Matrix sourceMatrix = new Matrix();
        public int overlayVisibility = -1;
        public int overlayWidth;
        public int overlayHeight;

        /**
         * Scrolling moves cards over the host without changing what the snapshot holds, so the
         * listener only invalidates each card to make it recompute its window offset.
         */
        public Backdrop(FrameLayout host, Environment environment, ImageView source) {
            this.host = host;
            this.environment = environment;
            this.source = source;
            host.getViewTreeObserver().addOnScrollChangedListener(
                    new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            Iterator<NativeLiquidGlassCard> iterator = cards.keySet().iterator();
                            while (iterator.hasNext()) iterator.next().invalidate();
                        }
                    });
        }

        /**
         * The invalidation restarts each card's 33 ms redraw loop in onDraw, which keeps running
         * while animating is true.
         */
        public final void setAnimating(boolean value) {
            animating = value;
            Iterator<NativeLiquidGlassCard> iterator = cards.keySet().iterator();
            while (iterator.hasNext()) iterator.next().invalidate();
        }

        /**
         * Signals a change that onDraw's comparison cannot see; the generation bump makes the
         * snapshot stale, and zeroing nextCaptureTime cancels any 2-second backoff from a failed
         * capture.
         */
        public final void notifyChanged() {
            generation++;
            nextCaptureTime = 0L;
            Iterator<NativeLiquidGlassCard> iterator = cards.keySet().iterator();
            while (iterator.hasNext()) iterator.next().invalidate();
        }

        /** Simple 5-tap box blur on RGB pixels. */
        public static void blurPixels(int[] src, int[] dst, int w, int h, boolean horizontal) {
            // One pass along a single axis: the five taps are clamped at the borders, so at x = 0
            // they read columns 0, 0, 0, 1 and 2. Alpha is dropped because Color.rgb yields opaque
            // pixels; a horizontal pass followed by a vertical one gives a 5 by 5 box.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int r = 0, g = 0, b = 0;
                    for (int t = -2; t <= 2; t++) {
                        int sx = horizontal ? Math.max(0, Math.min(w - 1, x + t)) : x;
                        int sy = horizontal ? y : Math.max(0, Math.min(h - 1, y + t));
                        int c = src[sy * w + sx];
                        r += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                    }
                    // Integer division truncates, so a sum of 1274 gives 254.
                    dst[y * w + x] = Color.rgb(r / 5, g / 5, b / 5);
                }
            }
        }

        /**
         * Repeats how the ImageView places its content (offset, clip to its bounds, padding, image
         * matrix) without calling its draw, so the view's own background is left out. When the
         * view is hidden or has no drawable, nothing is drawn and the snapshot keeps only the
         * environment and the fill colour.
         */
        public final void drawSource(Canvas canvas) {
            ImageView view = source;
            Drawable drawable = view.getDrawable();
            if (view.getVisibility() != View.VISIBLE || drawable == null) return;
            int count = canvas.save();
            canvas.translate(view.getLeft(), view.getTop());
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            canvas.translate(view.getPaddingLeft(), view.getPaddingTop());
            canvas.concat(view.getImageMatrix());
            if (drawable instanceof BitmapDrawable) {
                // View alpha is applied by hand only on the bitmap path, e.g. alpha 0.5 gives 128;
                // it goes back to 255 afterwards because drawPaint is reused across captures.
                int alpha = Math.round(view.getAlpha() * 255f);
                drawPaint.setAlpha(alpha);
                // The bitmap is drawn at the drawable's intrinsic size because the image matrix
                // maps intrinsic coordinates into the view.
                int width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
                drawRect.set(0, 0, width, height);
                canvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(), null, drawRect, drawPaint);
                drawPaint.setAlpha(255);
            } else drawable.draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    /**
     * Constructed only after an SDK check, since RuntimeShader exists only from API 33.
     */
    public static final class Api33Lens {
        /**
         * Inside an edge-wide band along the rounded rim, samples are pulled up to depth px toward
         * the centre, so the backdrop bends like thick glass; the interior is left unchanged.
         */
        public static final String SOURCE = """
                uniform shader content;
                uniform float2 size;
                uniform float radius;
                uniform float edge;
                uniform float depth;
                half4 main(float2 p) {
                    float2 h = size * 0.5;
                    float2 q = abs(p - h) - (h - radius);
                    float d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
                    float t = clamp(1.0 + d / max(edge, 1.0), 0.0, 1.0);
                    float2 n = normalize(p - h + float2(0.0001, 0.0001));
                    return content.eval(p - n * depth * t * t);
                }
                """;
        /**
         * In the shader, d is the signed distance to the rounded rectangle (negative inside), so t
         * is 1 on the rim and reaches 0 at edge pixels inside; the shift grows as t squared. With
         * edge 18, depth 8 and a pixel 9 inside, t is 0.5 and the sample moves 2 toward the
         * centre. The 0.0001 offset keeps normalize away from a zero vector at the exact centre.
         */
        public final RuntimeShader shader = new RuntimeShader(SOURCE);

        /**
         * onDraw binds the input again on each frame, after updating the source shader's local
         * matrix.
         */
        public Api33Lens(BitmapShader source) {
            shader.setInputShader("content", source);
        }
    }

    public final Backdrop backdrop;
    public final float density;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    public final RectF bounds = new RectF();
    public final Rect visibleRect = new Rect();
    /**
     * Window coordinates of this card and of the host; their difference aligns snapshot pixels
     * with what lies behind the card.
     */
    public final int[] windowLocation = new int[2];
    public final int[] sourceLocation = new int[2];
    public final Matrix blurMatrix = new Matrix();
    public final Matrix sourceMatrix = new Matrix();
    /**
     * The source mapping enlarged slightly about the card centre, used for the refraction ring
     * when there is no lens.
     */
    public final Matrix ringMatrix = new Matrix();
    public Bitmap sourceBitmap;
    public BitmapShader sourceShader;
    public BitmapShader ringShader;
    public BitmapShader blurredShader;
    public Bitmap blurredBitmap;
    public Shader fillShader;
    public final Path ringPath = new Path();
    public final RectF ringRect = new RectF();
    public Api33Lens lens;
    /**
     * Set when building or updating the lens throws; nothing in this class clears it, so this card
     * keeps the plain shader from then on.
     */
    public boolean lensUnsupported;
    /**
     * Cache keys for the highlight, tint and rim gradients; these are rebuilt only when one of
     * them differs.
     */
    public int lastWidth;
    public int lastHeight;
    public int lastTint;
    public boolean lastLightMode;
    /**
     * Spring state: pressAmount is the current press depth, pressVelocity its rate, and
     * pressTarget 0 when idle, 0.7 on touch-down and 1 while a finger moves.
     */
    public float pressAmount;
    public float pressVelocity;
    public float pressTarget;
    public long lastFrameTime;
    public float luminance = 0.5f;
    /**
     * Touch position as fractions of the card size; it moves the highlight only in proportion to
     * pressAmount.
     */
    public float touchX = 0.35f;
    public float touchY = 0.25f;
    public boolean enabled = true;
    public boolean motionEnabled = true;
    /**
     * -1 means the blur percentage comes from backdrop.strength; any value of 0 or more replaces
     * it, and a value above 0 also forces the blurred copy to be built.
     */
    public int alphaOverride = -1;
    /**
     * Percentage of tintColor's own alpha used when the flat tint is painted; 0 skips it.
     */
    public int tintAlpha = 0;
    public int tintColor = 0;
    public RadialGradient highlightGradient;
    public final Matrix highlightMatrix = new Matrix();
    public LinearGradient tintGradient;
    public LinearGradient rimGradient;

    /**
     * The card's own background, elevation and stroke are cleared so only the glass from onDraw
     * shows. setWillNotDraw(false) is needed for this ViewGroup's onDraw to run, and registering
     * here lets backdrop invalidations reach the card before it is attached.
     */
    public NativeLiquidGlassCard(Context context, Backdrop backdrop) {
        super(context);
        this.backdrop = backdrop;
        density = getResources().getDisplayMetrics().density;
        setCardBackgroundColor(Color.TRANSPARENT);
        setCardElevation(0);
        setStrokeWidth(0);
        setUseCompatPadding(false);
        setRadius(density * 24);
        setWillNotDraw(false);
        backdrop.cards.put(this, Boolean.TRUE);
    }

    /**
     * Turning off drops every reference to the shared snapshot, stops the spring and restores unit
     * view scale; draw then skips the spring and onDraw skips the glass.
     */
    public final void setActive(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (!value) {
            sourceBitmap = null;
            sourceShader = null;
            ringShader = null;
            fillShader = null;
            lens = null;
            blurredBitmap = null;
            blurredShader = null;
            pressVelocity = pressAmount = pressTarget = 0f;
            setScaleX(1f);
            setScaleY(1f);
        }
        invalidate();
    }

    @Override
    public final boolean dispatchTouchEvent(android.view.MotionEvent event) {
        // While inactive or with motion disabled, no touch state is kept; in all cases the event
        // goes on to super, so this override never consumes it.
        if (!enabled || !NativeMotion.isMotionEnabled(getContext())) return super.dispatchTouchEvent(event);
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN
                || event.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
            // Division uses at least 1 so a card that has not been laid out yet cannot divide by
            // zero; results are clamped to 0 to 1.
            touchX = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
            touchY = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
            pressTarget = event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN ? 0.7f : 1f;
        } else if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP
                || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
            pressTarget = 0f;
        }
        // Invalidating makes draw advance the spring, and onDraw keeps posting frames until it
        // settles.
        invalidate();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void draw(Canvas canvas) {
        if (!enabled) {
            super.draw(canvas);
            return;
        }
        motionEnabled = NativeMotion.isMotionEnabled(getContext());
        if (motionEnabled) {
            long now = SystemClock.uptimeMillis();
            float dt = lastFrameTime == 0 ? 0f
                    : Math.min(0.04f, (now - lastFrameTime) / 1000f);
            lastFrameTime = now;
            float stiffness = 180f;
            float damping = 24f;
            float acceleration = stiffness * (pressTarget - pressAmount)
                    - damping * pressVelocity;
            pressVelocity += acceleration * dt;
            pressAmount += pressVelocity * dt;
        } else {
            pressAmount = pressVelocity = pressTarget = 0f;
            lastFrameTime = 0;
        }
        int save = canvas.save();
        // At full press the card widens 0.8% and shortens 1.2% about its centre, e.g. 300 by 100
        // becomes 302.4 by 98.8. Children are squashed too because super.draw runs inside the
        // scaled canvas.
        float pressScale = 1f + pressAmount * 0.008f;
        float verticalScale = 1f - pressAmount * 0.012f;
        canvas.scale(pressScale, verticalScale, getWidth() * 0.5f, getHeight() * 0.5f);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        backdrop.cards.put(this, Boolean.TRUE);
        lastFrameTime = 0;
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        backdrop.cards.remove(this);
        sourceBitmap = null;
        sourceShader = null;
        ringShader = null;
        fillShader = null;
        lens = null;
        blurredBitmap = null;
        blurredShader = null;
        lastFrameTime = 0;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        lastFrameTime = 0;
        if (visibility == View.VISIBLE) invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (enabled && getWidth() > 0 && getHeight() > 0) {
            // The backdrop's copy of the last-seen image matrix, compared below with the live one.
            Matrix excluded = backdrop.sourceMatrix;
            FrameLayout host = backdrop.host;
            ImageView source = backdrop.source;
            View environment = backdrop.environment;
            // Recapture the backdrop when the source image or environment changed.
            if (host.getWidth() > 0 && host.getHeight() > 0) {
                // Caps the snapshot's longer side at 1600 px; a 1080 by 2400 host scales by 0.667
                // to 720 by 1600, and smaller hosts keep scale 1.
                float scale = Math.min(1f, 1600f / Math.max(host.getWidth(),
                        host.getHeight()));
                int worldWidth = Math.max(1, Math.round(host.getWidth() * scale));
                int worldHeight = Math.max(1, Math.round(host.getHeight() * scale));
                // Any single difference in the source or environment state bumps the generation
                // and records the new state, so the capture below runs for every card.
                if (backdrop.overrideDrawable == null
                        && (backdrop.sourceDrawable != source.getDrawable()
                        || backdrop.sourceVisibility != source.getVisibility()
                        || backdrop.sourceWidth != source.getWidth()
                        || backdrop.sourceHeight != source.getHeight()
                        || backdrop.sourceLeft != source.getLeft()
                        || backdrop.sourceTop != source.getTop()
                        || backdrop.sourceAlpha != source.getAlpha()
                        || !excluded.equals(source.getImageMatrix())
                        || backdrop.overlayVisibility != environment.getVisibility()
                        || backdrop.overlayWidth != environment.getWidth()
                        || backdrop.overlayHeight != environment.getHeight())) {
                    backdrop.generation++;
                    backdrop.nextCaptureTime = 0;
                    backdrop.sourceDrawable = source.getDrawable();
                    backdrop.sourceVisibility = source.getVisibility();
                    backdrop.sourceWidth = source.getWidth();
                    backdrop.sourceHeight = source.getHeight();
                    backdrop.sourceLeft = source.getLeft();
                    backdrop.sourceTop = source.getTop();
                    backdrop.sourceAlpha = source.getAlpha();
                    backdrop.sourceMatrix.set(source.getImageMatrix());
                    backdrop.overlayVisibility = environment.getVisibility();
                    backdrop.overlayWidth = environment.getWidth();
                    backdrop.overlayHeight = environment.getHeight();
                }
                // A capture runs only when the snapshot is missing, stale or the wrong size, and
                // never during the backoff window after a failure.
                if ((backdrop.snapshot == null
                        || backdrop.snapshotGeneration != backdrop.generation
                        || backdrop.snapshotWidth != worldWidth
                        || backdrop.snapshotHeight != worldHeight)
                        && SystemClock.uptimeMillis() >= backdrop.nextCaptureTime) {
                    try {
                        // The existing bitmap is reused and cleared when the size still matches,
                        // so no new bitmap is allocated per capture.
                        if (backdrop.snapshot == null
                                || backdrop.snapshotWidth != worldWidth
                                || backdrop.snapshotHeight != worldHeight)
                            backdrop.snapshot = Bitmap.createBitmap(
                                    worldWidth, worldHeight, Bitmap.Config.ARGB_8888);
                        backdrop.snapshotWidth = worldWidth;
                        backdrop.snapshotHeight = worldHeight;
                        backdrop.snapshot.eraseColor(backdrop.overrideDrawable == null
                                ? backdrop.clearColor : Color.TRANSPARENT);
                        Canvas snapshotCanvas = new Canvas(backdrop.snapshot);
                        // Maps host coordinates onto snapshot pixels, e.g. 720 / 1080 = 0.667.
                        snapshotCanvas.scale(worldWidth / (float) host.getWidth(),
                                worldHeight / (float) host.getHeight());
                        if (backdrop.overrideDrawable != null) {
                            // The override drawable is stretched to the host for this draw only;
                            // its previous bounds are put back so other users of the drawable see
                            // no change.
                            Rect bounds = backdrop.overrideDrawable.getBounds();
                            Rect previous = new Rect(bounds);
                            backdrop.overrideDrawable.setBounds(
                                    0, 0, host.getWidth(), host.getHeight());
                            backdrop.overrideDrawable.draw(snapshotCanvas);
                            backdrop.overrideDrawable.setBounds(previous);
                        } else {
                            // Environment gradients first, then the source
                            // image and the fill color on top.
                            if (environment.getVisibility() == View.VISIBLE)
                                environment.draw(snapshotCanvas);
                            backdrop.drawSource(snapshotCanvas);
                            snapshotCanvas.drawColor(backdrop.fallbackColor);
                        }
                        // Samples a 3 by 3 grid at the quarter points, e.g. x 180, 360, 540 and y
                        // 400, 800, 1200 in a 720 by 1600 snapshot, using Rec. 709 luma weights;
                        // alpha is ignored.
                        float luminanceSum = 0f;
                        for (int y = 1; y <= 3; y++)
                            for (int x = 1; x <= 3; x++) {
                                int color = backdrop.snapshot.getPixel(
                                        Math.min(worldWidth - 1, worldWidth * x / 4),
                                        Math.min(worldHeight - 1, worldHeight * y / 4));
                                luminanceSum += (0.2126f * Color.red(color)
                                        + 0.7152f * Color.green(color)
                                        + 0.0722f * Color.blue(color)) / 255f;
                            }
                        backdrop.luminance = luminanceSum / 9f;
                        backdrop.snapshotGeneration = backdrop.generation;
                        // Asks the framework to prepare the bitmap for drawing before the cards
                        // first use it.
                        backdrop.snapshot.prepareToDraw();
                    } catch (RuntimeException | OutOfMemoryError ignored) {
                        backdrop.snapshot = null;
                        backdrop.snapshotGeneration = -1;
                        backdrop.nextCaptureTime = SystemClock.uptimeMillis() + 2_000;
                    }
                }
            }
            Bitmap world = backdrop.snapshot;
            float density = this.density;
            if (world == null || host.getWidth() <= 0 || host.getHeight() <= 0) {
                sourceBitmap = null;
                sourceShader = null;
                ringShader = null;
                fillShader = null;
                lens = null;
                blurredBitmap = null;
                blurredShader = null;
            } else {
                // Shaders are rebuilt only when the snapshot object changes; a recapture into the
                // same bitmap keeps them valid, so steady redraws allocate nothing. The lens is
                // rebuilt with them because it wraps the new source shader.
                if (sourceBitmap != world) {
                    sourceBitmap = world;
                    sourceShader = new BitmapShader(
                            sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    ringShader = new BitmapShader(
                            sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    lens = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && !lensUnsupported) try {
                        lens = new Api33Lens(sourceShader);
                    } catch (RuntimeException ignored) {
                        lensUnsupported = true;
                    }
                }
                // The shader offset is host minus card in window coordinates: a host at (0, 0) and
                // a card at (40, 300) translate by (-40, -300), so the card shows the pixels
                // directly behind it.
                getLocationInWindow(windowLocation);
                host.getLocationInWindow(sourceLocation);
                // Blurred copy, needed when an alpha override is set or the strength is not 100
                boolean needBlur = alphaOverride > 0;
                Bitmap blurred = null;
                if (backdrop.snapshot != null && (needBlur || backdrop.strength != 100)) {
                    blurred = backdrop.blurredSnapshot;
                    // The blurred copy is shared and rebuilt once per captured generation, not
                    // once per card.
                    if (blurred == null || backdrop.blurredGeneration != backdrop.snapshotGeneration) {
                        try {
                            // Works at one twelfth size, so 720 by 1600 becomes 60 by 133; the 5
                            // by 5 box there spans about 60 snapshot pixels, and bilinear
                            // filtering smooths it further when stretched back.
                            int bw = Math.max(1, backdrop.snapshot.getWidth() / 12);
                            int bh = Math.max(1, backdrop.snapshot.getHeight() / 12);
                            Bitmap small = Bitmap.createScaledBitmap(
                                    backdrop.snapshot, bw, bh, true);
                            int[] pixels = new int[bw * bh];
                            small.getPixels(pixels, 0, bw, 0, 0, bw, bh);
                            int[] tmp = new int[pixels.length];
                            Backdrop.blurPixels(pixels, tmp, bw, bh, true);
                            Backdrop.blurPixels(tmp, pixels, bw, bh, false);
                            if (backdrop.blurredSnapshot == null
                                    || backdrop.blurredSnapshot.getWidth() != bw
                                    || backdrop.blurredSnapshot.getHeight() != bh)
                                backdrop.blurredSnapshot = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                            backdrop.blurredSnapshot.setPixels(pixels, 0, bw, 0, 0, bw, bh);
                            backdrop.blurredSnapshot.prepareToDraw();
                            // createScaledBitmap can return its source when the size is unchanged,
                            // and the snapshot must not be recycled.
                            if (small != backdrop.snapshot) small.recycle();
                            backdrop.blurredGeneration = backdrop.snapshotGeneration;
                            blurred = backdrop.blurredSnapshot;
                        } catch (RuntimeException | OutOfMemoryError e) {
                            blurred = null;
                        }
                    }
                }
                // A new BitmapShader is made only when a different blurred bitmap is in use.
                if (blurred != blurredBitmap) {
                    blurredBitmap = blurred;
                    blurredShader = blurred == null ? null : new BitmapShader(
                            blurred, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                }
                // blurred is non-null here because blurredShader and blurredBitmap are assigned
                // together; the matrix stretches the small copy to host size and applies the same
                // offset as the sharp source.
                if (blurredShader != null) {
                    float sx = host.getWidth() / (float) blurred.getWidth();
                    float sy = host.getHeight() / (float) blurred.getHeight();
                    blurMatrix.setScale(sx, sy);
                    blurMatrix.postTranslate(
                            sourceLocation[0] - windowLocation[0],
                            sourceLocation[1] - windowLocation[1]);
                    blurredShader.setLocalMatrix(blurMatrix);
                }
                // Undoes the capture scale, e.g. 1080 / 720 = 1.5, then adds the window offset.
                float sx = host.getWidth() / (float) sourceBitmap.getWidth();
                float sy = host.getHeight() / (float) sourceBitmap.getHeight();
                sourceMatrix.setScale(sx, sy);
                sourceMatrix.postTranslate(
                        sourceLocation[0] - windowLocation[0],
                        sourceLocation[1] - windowLocation[1]);
                sourceShader.setLocalMatrix(sourceMatrix);
                // Enlarges the ring's sample by 1.8% about the card centre, so the rim band shows
                // the backdrop slightly magnified.
                ringMatrix.set(sourceMatrix);
                ringMatrix.postScale(1.018f, 1.018f, getWidth() * 0.5f, getHeight() * 0.5f);
                ringShader.setLocalMatrix(ringMatrix);
                luminance = backdrop.luminance;
                // The plain snapshot is the default fill; the lens replaces it only when it can be
                // configured.
                fillShader = sourceShader;
                if (lens != null) {
                    try {
                        float width = getWidth();
                        float height = getHeight();
                        float radius = getRadius();
                        // Radius grows 7% at full press and is limited to half the short side,
                        // matching the clip path below. At density 3, edge is 54 px and depth 24
                        // px, rising to 34.8 px at full press.
                        float displayRadius = radius * (1f + pressAmount * 0.07f);
                        lens.shader.setInputShader("content", sourceShader);
                        lens.shader.setFloatUniform("size", width, height);
                        lens.shader.setFloatUniform("radius",
                                Math.min(displayRadius, Math.min(width, height) * 0.5f));
                        lens.shader.setFloatUniform("edge", 18f * density);
                        lens.shader.setFloatUniform("depth",
                                8f * density * (1f + pressAmount * 0.45f));
                        fillShader = lens.shader;
                    } catch (RuntimeException ignored) {
                        lens = null;
                        lensUnsupported = true;
                    }
                }
            }

            // Geometry is worked out even without a snapshot because the tint, highlight and rim
            // still use the path.
            float width = getWidth();
            float height = getHeight();
            float radius = getRadius();
            float displayRadius = radius * (1f + pressAmount * 0.07f);
            // For example, 24 dp at density 3 is 72 px, 77.04 at full press; on a card 120 px tall
            // the corner is capped at 60.
            float cornerRadius = Math.min(
                    displayRadius, Math.min(width, height) * 0.5f);
            bounds.set(0, 0, width, height);
            path.rewind();
            path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            int save = canvas.save();
            // The clip keeps every later layer, including the rim stroke, inside the rounded
            // shape.
            canvas.clipPath(path);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            if (fillShader != null) {
                // The RuntimeShader lens can only be drawn on a hardware canvas, so software
                // rendering uses the plain source shader.
                paint.setShader(canvas.isHardwareAccelerated() ? fillShader : sourceShader);
                canvas.drawPath(path, paint);

                // Without the API 33 lens on a hardware canvas, a slightly
                // magnified ring along the edge stands in for the rim refraction.
                if (lens == null || !canvas.isHardwareAccelerated()) {
                    ringPath.rewind();
                    // Even-odd fill of the outer rounded rectangle and one inset by rim leaves
                    // only a band; rim is the smaller of 10 dp and 20% of the short side, e.g. 20
                    // px on a 100 px card at density 3.
                    ringPath.setFillType(Path.FillType.EVEN_ODD);
                    ringPath.addRoundRect(
                            bounds, cornerRadius, cornerRadius, Path.Direction.CW);
                    float rim = Math.min(10f * density, Math.min(width, height) * 0.2f);
                    ringRect.set(bounds);
                    ringRect.inset(rim, rim);
                    ringPath.addRoundRect(ringRect,
                            Math.max(0, cornerRadius - rim),
                            Math.max(0, cornerRadius - rim), Path.Direction.CW);
                    paint.setShader(ringShader);
                    canvas.drawPath(ringPath, paint);
                }
            }

            // Blur layer — drawn on top of the backdrop.
            // Alpha controlled by blurAlpha (0 = no blur).
            int blurAlpha = alphaOverride >= 0 ? alphaOverride : (100 - backdrop.strength);
            if (blurredShader != null && blurAlpha > 0) {
                paint.setShader(blurredShader);
                paint.setFilterBitmap(true);
                paint.setAlpha(Math.round(blurAlpha * 255f / 100f));
                canvas.drawPath(path, paint);
                paint.setAlpha(255);
                paint.setShader(null);
            }
            // Tint overlay
            if (tintAlpha > 0) {
                paint.setShader(null);
                paint.setColor(tintColor);
                // Scales the colour's own alpha, e.g. 128 at tintAlpha 50 gives 64.
                paint.setAlpha(Math.round(Color.alpha(tintColor) * tintAlpha / 100f));
                canvas.drawPath(path, paint);
                paint.setAlpha(255);
            }
            // Once gradients exist, light mode turns on above 0.59 and off at or below 0.53, so a
            // luminance near 0.56 does not flip colours each time the snapshot is recaptured; the
            // first build uses 0.56.
            boolean hysteresisLight = lastLightMode ? luminance > 0.53f : luminance > 0.59f;
            boolean lightMode = highlightGradient == null ? luminance > 0.56f : hysteresisLight;
            // Gradients are rebuilt only on a size, tint or mode change; the highlight position is
            // set each frame through its local matrix.
            if (highlightGradient == null || lastWidth != getWidth() || lastHeight != getHeight()
                    || lastTint != backdrop.tintColor || lastLightMode != lightMode) {
                lastWidth = getWidth();
                lastHeight = getHeight();
                lastTint = backdrop.tintColor;
                lastLightMode = lightMode;
                // The highlight is built centred at the origin with a radius of 34% of the longer
                // side, and moved into place by highlightMatrix.
                float highlightRadius = Math.max(getWidth(), getHeight()) * 0.34f;
                int center = lightMode ? 0x13FFFFFF : 0x25FFFFFF;
                highlightGradient = new RadialGradient(0, 0, highlightRadius, new int[]{
                        center, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
                // A diagonal wash of the backdrop tint at very low alpha at both corners,
                // transparent in the middle.
                tintGradient = new LinearGradient(0, 0, getWidth(), getHeight(), new int[]{
                        (backdrop.tintColor & 0x00FFFFFF) | 0x05000000, 0x00FFFFFF,
                        (backdrop.tintColor & 0x00FFFFFF) | 0x03000000
                }, null, Shader.TileMode.CLAMP);
                // The rim runs from a bright white top-left corner through a faint middle at 45%
                // to a tinted bottom-right.
                rimGradient = new LinearGradient(0, 0, getWidth(), getHeight(), new int[]{
                        lightMode ? 0xD9FFFFFF : 0x89FFFFFF,
                        lightMode ? 0x23778292 : 0x22899CAC,
                        lightMode ? 0x526A7889 : 0x557A91B2
                }, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            }
            paint.setAlpha(255);
            // The highlight drifts on a 12-second cycle only while the backdrop animates and
            // motion is on; otherwise phase 0 keeps it at 0.24 of the width.
            float driftPhase = backdrop.animating && motionEnabled
                    ? (SystemClock.uptimeMillis() % 12_000) / 12_000f : 0f;
            // The centre swings between 0.09 and 0.39 of the width.
            float drift = 0.24f + (float) Math.sin(driftPhase * Math.PI * 2) * 0.15f;
            // At full press a touch on the right edge moves the highlight half a card width to the
            // right, and a touch at the bottom lowers it from 0.12 to 0.42 of the height.
            float pressShift = pressAmount * (touchX - 0.5f);
            float centerX = (drift + pressShift) * width;
            float centerY = (0.12f + pressAmount * touchY * 0.3f) * height;
            highlightMatrix.setTranslate(centerX, centerY);
            highlightGradient.setLocalMatrix(highlightMatrix);
            paint.setShader(highlightGradient);
            canvas.drawPath(path, paint);
            paint.setShader(tintGradient);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setShader(rimGradient);
            // The 1 dp stroke is centred on its rectangle, so a 0.6 dp inset keeps it inside the
            // clip; bounds is reset at the start of the next draw.
            bounds.inset(density * 0.6f, density * 0.6f);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(save);
        }
        // The card's own content is drawn after the glass, so it sits on top.
        super.onDraw(canvas);
        // Keeps redrawing about every 33 ms while animating or while the spring has not settled,
        // and only while the card is on screen; getLocalVisibleRect returning false stops the loop
        // until a scroll or touch invalidates the card again.
        if (enabled && motionEnabled && (backdrop.animating
                || Math.abs(pressTarget - pressAmount) > 0.001f
                || Math.abs(pressVelocity) > 0.001f) && isShown()
                && getWindowVisibility() == VISIBLE && getLocalVisibleRect(visibleRect))
            postInvalidateDelayed(33);
    }

    /**
     * A full-size, non-interactive background view painting two soft glows of color; the snapshot
     * captures it beneath the source image.
     */
    public static final class Environment extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public RadialGradient leftGradient;
        public RadialGradient rightGradient;
        public boolean dark;
        public int color;

        public Environment(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // onDraw tests only leftGradient, so both gradients are rebuilt together at the new
            // size.
            leftGradient = null;
        }

        @Override public final void onDraw(Canvas canvas) {
            if (getWidth() <= 0 || getHeight() <= 0) return;
            if (leftGradient == null) {
                // & binds tighter than |, so this is color's RGB with alpha 0x2E when dark or 0x24
                // otherwise; each glow fades to the same RGB at alpha 0.
                int strong = color & 0x00FFFFFF | (dark ? 0x2E000000 : 0x24000000);
                // One glow sits near the top left with a radius of 80% of the width, the other
                // near the lower right with 70%.
                leftGradient = new RadialGradient(
                        getWidth() * 0.12f, getHeight() * 0.13f, getWidth() * 0.8f,
                        new int[]{strong, color & 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
                rightGradient = new RadialGradient(
                        getWidth() * 0.94f, getHeight() * 0.69f, getWidth() * 0.7f,
                        new int[]{strong, color & 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
            }
            // Each gradient fills the whole view; past their radii CLAMP keeps them transparent,
            // so the two glows blend where they overlap.
            paint.setShader(leftGradient);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(rightGradient);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

}
