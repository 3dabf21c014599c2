/*
 * Paints appearance-profile colors, materials and a shared backdrop image onto Android views. A
 * Scene wraps a FrameLayout and holds three things: a backdrop bitmap, decoded or generated, a
 * small blurred copy of it, and a brightness filter. Surface drawables then draw the slice of that
 * backdrop lying behind their own view, so separate widgets line up over one continuous image.
 * applyProfile picks one of three routes per view: a ProfileCard's bound Surface, MaterialCardView
 * properties, or a Surface background. It then sets text colors. Scene.recycle frees the bitmaps,
 * and Surfaces drawn afterwards skip their image layers.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.Base64;
import com.google.android.material.card.MaterialCardView;

/** Applies an appearance profile to widgets and cards. */
abstract class AppearanceProfileTheme {

    /**
     * Shared backdrop state read by every Surface built with it. All fields are fixed at
     * construction, and the bitmaps stay usable until recycle is called.
     */
    public static final class Scene {
        public final View view;
        public final AppearanceProfile profile;
        public final Bitmap background;
        public final Bitmap blurred;
        public final ColorMatrixColorFilter dimFilter;

        public Scene(FrameLayout view, AppearanceProfile profile) {
            this.view = view;
            this.profile = profile;

            // A bitmap may be decoded from the saved profile or derived from its palette.
            AppearanceProfile.Image imageSpec = profile.backgroundImage;
            // The Base64 data is decoded into a bitmap. decodeByteArray yields null for bytes it
            // cannot decode, which falls through to the generated image below.
            Bitmap source = imageSpec == null
                    ? null
                    : BitmapFactory.decodeByteArray(Base64.getDecoder().decode(imageSpec.data), 0,
                    Base64.getDecoder().decode(imageSpec.data).length);
            if (source == null) {
                // Generate a fallback image from the profile's colors.
                source = Bitmap.createBitmap(128, 192, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(source);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.drawColor(profile.component(AppearanceProfile.Role.BACKGROUND).color);
                if (profile.component(AppearanceProfile.Role.BACKGROUND).material != AppearanceProfile.Material.SOLID) {
                    int accent = profile.component(AppearanceProfile.Role.BUTTON).color;
                    // accent & 0xFFFFFF keeps the RGB and zeroes the alpha, so the glow fades to
                    // transparent rather than to black. It starts at 28% of the accent's own
                    // alpha, centered near the top-left at (24, 25) with radius 110.
                    paint.setShader(new RadialGradient(24f, 25f, 110f,
                            new int[]{withAlphaPercent(accent, 28), accent & 0xFFFFFF}, null, Shader.TileMode.CLAMP));
                    canvas.drawRect(0, 0, 128, 192, paint);
                }
            }

            background = source;
            // Downscaling by 12 before blurring makes the 5-tap blur cover a much wider area once
            // stretched back to full size, and keeps the loops cheap. A 128x192 source becomes
            // 10x16, and Math.max keeps at least one pixel for sources narrower or shorter than
            // 12.
            final int downscale = 12;
            Bitmap small = Bitmap.createScaledBitmap(source,
                    Math.max(1, source.getWidth() / downscale),
                    Math.max(1, source.getHeight() / downscale), true);
            int width = small.getWidth();
            int height = small.getHeight();
            // scratch receives the horizontal pass and pixels the vertical one, so the result ends
            // back in pixels. The passes can't share one array because each output reads neighbors
            // of the unmodified input.
            int[] pixels = new int[width * height], scratch = new int[pixels.length];
            small.getPixels(pixels, 0, width, 0, 0, width, height);
            // One horizontal and one vertical box-blur pass.
            boxBlur(pixels, scratch, width, height, true);
            boxBlur(scratch, pixels, width, height, false);
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            // createScaledBitmap returns the source itself when the size doesn't change, as for a
            // 1x1 source, so recycling it in that case would destroy the background.
            if (small != source) small.recycle();
            blurred = result;

            // Scales RGB by the profile's brightness percentage.
            float dim = profile.backgroundBrightness / 100f;
            // The matrix multiplies R, G and B by brightness/100 and keeps alpha. Brightness 50
            // maps (200, 100, 40) to (100, 50, 20), and 100 leaves colors unchanged.
            dimFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    dim, 0, 0, 0, 0, 0, dim, 0, 0, 0, 0, 0, dim, 0, 0, 0, 0, 0, 1, 0}));
        }

        /**
         * Averages each pixel with two neighbors on each side along one axis (5 samples),
         * repeating the edge pixel past the borders, and writes the result to target. Channels are
         * averaged separately with truncating division; at x=0 in a row 10, 20, 30 the samples are
         * 10, 10, 10, 20, 30, giving 16. source and target must be distinct arrays of
         * width*height.
         */
        public static void boxBlur(int[] source, int[] target, int width, int height, boolean horizontal) {
            int radius = 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int alpha = 0, red = 0, green = 0, blue = 0;
                    for (int offset = -radius; offset <= radius; offset++) {
                        int sampleX = horizontal ? Math.max(0, Math.min(width - 1, x + offset)) : x;
                        int sampleY = horizontal ? y : Math.max(0, Math.min(height - 1, y + offset));
                        int sample = source[sampleY * width + sampleX];
                        alpha += Color.alpha(sample);
                        red += Color.red(sample);
                        green += Color.green(sample);
                        blue += Color.blue(sample);
                    }
                    int count = radius * 2 + 1;
                    target[y * width + x] = Color.argb(alpha / count, red / count, green / count, blue / count);
                }
            }
        }

        /**
         * Frees the blurred copy and then the background. Afterwards drawImageLayer returns early
         * on the recycled bitmaps, so Surfaces still attached paint only their flat colors. The
         * isRecycled checks make repeated calls harmless.
         */
        public void recycle() {
            Bitmap working = blurred;
            if (working != background && !working.isRecycled()) working.recycle();
            if (!background.isRecycled()) background.recycle();
        }
    }

    /** Draws a profile component's surface, clipped to its corner radius. */

    public static final class Surface extends Drawable {
        public final View view;
        public final Scene scene;
        public final AppearanceProfile.Role role;
        public final AppearanceProfile.Component component;
        /**
         * The paint, rect, path, matrix and location arrays are reused across draws rather than
         * allocated per frame. Each drawing step therefore resets the paint state it depends on.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF bounds = new RectF();
        public final Path clipPath = new Path();
        public final Matrix matrix = new Matrix();
        public final int[] viewLocation = new int[2];
        public final int[] windowLocation = new int[2];
        /**
         * Shaders over the scene bitmaps, null when no Scene is given. They are only used on paths
         * that first check scene != null.
         */
        public final BitmapShader bgShader;
        public final BitmapShader blurShader;
        /**
         * Drawable alpha from setAlpha, 0 to 255, multiplied into the layer and tint alphas.
         */
        public int alpha = 255;

        public Surface(View view, AppearanceProfile profile, AppearanceProfile.Role role, Scene scene) {
            this.view = view;
            this.component = profile.component(role);
            this.role = role;
            this.scene = scene;
            if (scene != null) {
                bgShader = new BitmapShader(scene.background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                blurShader = new BitmapShader(scene.blurred, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            } else {
                bgShader = null;
                blurShader = null;
            }
        }

        /**
         * Maps the bitmap center-crop over the whole scene view, then shifts it by the offset
         * between the scene view and this view in the window, so this view shows exactly the slice
         * of backdrop behind it. Example: a 128x192 bitmap in a 1080x1920 scene scales by
         * max(8.44, 10) = 10 to 1280x1920 and shifts by dx = -100, dy = 0. A view 300 px right of
         * the scene's origin shifts it a further -300.
         */
        public void drawImageLayer(Canvas canvas, Bitmap bitmap, BitmapShader baseShader, int layerAlpha) {
            if (bitmap.isRecycled()) return;
            View sceneView = scene.view;
            // Math.max(1, ...) keeps the scale above zero before the scene view has been laid out.
            int scWidth = Math.max(1, sceneView.getWidth());
            int scHeight = Math.max(1, sceneView.getHeight());
            sceneView.getLocationInWindow(windowLocation);
            view.getLocationInWindow(viewLocation);

            float scale = Math.max(
                    scWidth / (float) bitmap.getWidth(),
                    scHeight / (float) bitmap.getHeight());
            float dx = (scWidth - bitmap.getWidth() * scale) / 2f;
            float dy = (scHeight - bitmap.getHeight() * scale) / 2f;

            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate(
                    dx - viewLocation[0] + windowLocation[0],
                    dy - viewLocation[1] + windowLocation[1]);
            baseShader.setLocalMatrix(matrix);

            paint.setShader(baseShader);
            // White leaves the shader colors untouched, so only the paint alpha modulates them.
            // That alpha is layerAlpha scaled by the drawable alpha; for example 204 at alpha 128
            // gives 102.
            paint.setColor(Color.WHITE);
            paint.setColorFilter(scene.dimFilter);
            paint.setAlpha(Math.round(layerAlpha * alpha / 255f));
            canvas.drawRect(bounds, paint);
            // Shader and filter are cleared so later fills in draw use plain colors.
            paint.setShader(null);
            paint.setColorFilter(null);
        }

        @Override
        public void draw(Canvas canvas) {
            bounds.set(getBounds());
            if (bounds.isEmpty()) return;

            // The radius is capped at half the shorter side. A 40dp corner at density 2 (80 px) on
            // a 48 px tall button becomes 24 px, a full pill.
            float radius = Math.min(dpToPx(view, component.cornerRadius),
                    Math.min(bounds.width(), bounds.height()) / 2f);
            clipPath.reset();
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            // Fills are clipped to the rounded rect. The saved count lets the outline below draw
            // after the clip is restored.
            int save = canvas.save();
            canvas.clipPath(clipPath);

            paint.setShader(null);
            paint.setColorFilter(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(alpha);

            BitmapShader bgS = bgShader;
            BitmapShader blS = blurShader;

            // setColor replaces the paint alpha with the color's own, so this base fill takes the
            // component color at its opacity percent.
            if (role == AppearanceProfile.Role.BACKGROUND) {
                paint.setColor(withAlphaPercent(component.color, component.opacity));
                // Dim the base fill with the scene's brightness filter.
                if (scene != null) paint.setColorFilter(scene.dimFilter);
                canvas.drawRect(bounds, paint);
                paint.setColorFilter(null);
                // Draw the scene image, plus its blurred copy for non-solid materials.
                if (scene != null && (scene.profile.backgroundImage != null || component.material != AppearanceProfile.Material.SOLID)) {
                    // Opacity percent maps to 0..255 through 2.55, so 80% gives 204. The blurred
                    // layer uses blur times opacity scaled the same way: blur 50 at 80% opacity
                    // gives 102.
                    drawImageLayer(canvas, scene.background, bgS, Math.round(component.opacity * 2.55f));
                    if (component.material != AppearanceProfile.Material.SOLID && component.blur > 0) {
                        drawImageLayer(canvas, scene.blurred, blS, Math.round(component.blur * component.opacity * .0255f));
                    }
                }
            } else if (component.material != AppearanceProfile.Material.SOLID) {
                // Non-solid components show the part of the scene behind them.
                if (scene != null && !scene.background.isRecycled()) {
                    drawImageLayer(canvas, scene.background, bgS, 255);
                    if (component.blur > 0) {
                        // The sharp slice is drawn fully opaque and the blurred one over it at the
                        // blur percent. Blur 40 gives alpha 102, and blur 100 draws the blurred
                        // copy fully opaque.
                        drawImageLayer(canvas, scene.blurred, blS, Math.round(component.blur * 2.55f));
                    }
                }
            }

            // Every non-background component is tinted with its color at its opacity.
            if (role != AppearanceProfile.Role.BACKGROUND) {
                paint.setShader(null);
                paint.setColorFilter(null);
                paint.setColor(withAlphaPercent(component.color, component.opacity));
                // setColor reset the alpha to the color's own, so the drawable alpha is multiplied
                // back in here. A 60% tint of an opaque color has alpha 153, and at drawable alpha
                // 128 it becomes 77.
                paint.setAlpha(Math.round(
                        Color.alpha(paint.getColor()) * alpha / 255f));
                canvas.drawRect(bounds, paint);
            }

            // Liquid adds a diagonal highlight and a thin inner rim.
            if (component.material == AppearanceProfile.Material.LIQUID) {
                paint.setColorFilter(null);
                paint.setAlpha(alpha);
                // With a shader set, the paint alpha scales the gradient. The highlight runs from
                // text color at 38% in the top-left corner to transparent at 35% of the diagonal,
                // then back up to 13% at the bottom-right.
                paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                        new int[]{withAlphaPercent(component.textColor, 38), component.textColor & 0xFFFFFF,
                                withAlphaPercent(component.textColor, 13)},
                        new float[]{0f, .35f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, paint);
                paint.setShader(null);
                paint.setColor(withAlphaPercent(component.textColor, 33));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(view, 1f));
                // The 1dp rim is inset by half its width so it sits fully inside the clip. Its
                // radius shrinks by the same half-dp so it stays concentric with the clipped
                // corner.
                RectF stroke = new RectF(bounds);
                stroke.inset(dpToPx(view, .5f), dpToPx(view, .5f));
                canvas.drawRoundRect(stroke, Math.max(0, radius - dpToPx(view, .5f)),
                        Math.max(0, radius - dpToPx(view, .5f)), paint);
            }

            // Pressed-state overlay.
            if (view.isPressed()) {
                // The STROKE style left by the liquid rim is reset to FILL so the pressed overlay,
                // a 12% wash of the text color, covers the whole surface.
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlphaPercent(component.textColor, 12));
                canvas.drawRect(bounds, paint);
            }
            canvas.restoreToCount(save);

            // The outline is drawn after the clip is restored. Insetting by half the stroke keeps
            // its outer edge on the bounds: 2dp at density 3 is 6 px, inset 3 px, with the radius
            // reduced by 3.
            if (component.strokeWidth > 0f) {
                float stroke = dpToPx(view, component.strokeWidth);
                RectF inset = new RectF(bounds);
                inset.inset(stroke / 2f, stroke / 2f);
                paint.setShader(null);
                paint.setColorFilter(null);
                paint.setColor(component.strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setAlpha(Math.round(Color.alpha(component.strokeColor) * alpha / 255f));
                canvas.drawRoundRect(inset, Math.max(0, radius - stroke / 2f),
                        Math.max(0, radius - stroke / 2f), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColorFilter(null);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        /**
         * Color filters passed in by callers are ignored; filtering comes only from the scene's
         * dim filter.
         */
        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Reporting stateful makes the View pass state changes such as pressed to this drawable.
         * onStateChange then invalidates, so the pressed overlay in draw appears and clears.
         */
        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }
    }

    /** Card that paints its profile surface beneath its content. */
    public static final class ProfileCard extends MaterialCardView {
        /**
         * Set by bindProfile. While it is null, onDraw draws only the card itself.
         */
        public Surface surface;

        public ProfileCard(Context context) { super(context); }

        /**
         * Clears the card's own color, elevation and stroke so only the surface paints. setRadius
         * keeps the card's corner shape in step with the surface radius, and each call replaces
         * any earlier Surface.
         */
        public void bindProfile(AppearanceProfile profile, AppearanceProfile.Role role, Scene scene) {
            AppearanceProfile.Component component = profile.component(role);
            setCardBackgroundColor(0);
            setCardElevation(0f);
            setRadius(dpToPx(this, component.cornerRadius));
            setStrokeWidth(0);
            // The ripple uses the same 12% text-color wash as the Surface's pressed overlay.
            setRippleColor(ColorStateList.valueOf(withAlphaPercent(component.textColor, 12)));
            surface = new Surface(this, profile, role, scene);
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (surface != null) {
                // Bounds follow the current size on every frame. The surface draws before
                // super.onDraw so the card's own drawing lands on top.
                surface.setBounds(0, 0, getWidth(), getHeight());
                surface.draw(canvas);
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Does nothing when view or profile is null. ProfileCards bind a Surface, other MaterialCardView cards are
     * styled through card properties, and every other view gets a Surface background. Text colors
     * follow in all three cases.
     */
    public static void applyProfile(View view, AppearanceProfile profile,
                                    AppearanceProfile.Role role, Scene scene) {
        if (view == null || profile == null) return;
        AppearanceProfile.Component component = profile.component(role);
        // ProfileCard is checked before MaterialCardView because it is one. Reversing the order
        // would style it through card properties and never bind its Surface.
        if (view instanceof ProfileCard) {
            ((ProfileCard) view).bindProfile(profile, role, scene);
        } else if (view instanceof MaterialCardView) {
            MaterialCardView card = (MaterialCardView) view;
            // For a NativeLiquidGlassCard, setActive receives true only for LIQUID; every other
            // material passes false.
            if (component.material == AppearanceProfile.Material.FROSTED) {
                if (card instanceof NativeLiquidGlassCard) ((NativeLiquidGlassCard) card).setActive(false);
            }
            else if (card instanceof NativeLiquidGlassCard) {
                NativeLiquidGlassCard liquid = (NativeLiquidGlassCard) card;
                liquid.setActive(component.material == AppearanceProfile.Material.LIQUID);
                if (component.material == AppearanceProfile.Material.LIQUID) {
                    // Opacity and blur are clamped to 0..100 before being handed to the liquid
                    // card. Its card color stays transparent, and the setCardBackgroundColor below
                    // is skipped in this case so the color isn't overwritten.
                    liquid.tintColor = component.color;
                    liquid.tintAlpha = Math.max(0, Math.min(100, component.opacity));
                    liquid.alphaOverride = Math.max(0, Math.min(100, component.blur));
                    liquid.setCardBackgroundColor(0);
                    liquid.invalidate();
                }
            }
            card.setRadius(dpToPx(view, component.cornerRadius));
            card.setCardElevation(0f);
            if (!(card instanceof NativeLiquidGlassCard &&
                    component.material == AppearanceProfile.Material.LIQUID))
                card.setCardBackgroundColor(withAlphaPercent(component.color, component.opacity));
            // A zero stroke stays 0, while any positive width rounds to at least 1 px. For
            // example, 0.2dp at density 2 is 0.4 px, which would round to 0 but becomes 1.
            card.setStrokeWidth(component.strokeWidth == 0f ? 0 : Math.max(1,
                    Math.round(dpToPx(view, component.strokeWidth))));
            card.setStrokeColor(component.strokeColor);
        } else {
            // Each call installs a new Surface, replacing the previous background.
            view.setBackground(new Surface(view, profile, role, scene));
            if (view instanceof MaterialButton) {
                // Clear the button's tint so the surface shows through.
                ((MaterialButton) view).setBackgroundTintList(null);
            }
        }

        // MaterialButton and EditText are TextViews, so they also get the text color. An
        // EditText's hint takes the SECONDARY_TEXT role's text color.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(component.textColor);
            if (view instanceof EditText) {
                ((EditText) view).setHintTextColor(profile.component(AppearanceProfile.Role.SECONDARY_TEXT).textColor);
            }
        }
    }

    /**
     * Scales the color's existing alpha rather than replacing it, and keeps RGB. An opaque color
     * at 50 gives round(127.5) = 128, and a color already at alpha 128 gives 64. percent is
     * expected within 0..100.
     */
    public static int withAlphaPercent(int color, int percent) {
        return Color.argb(Math.round(Color.alpha(color) * percent / 100f),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Multiplies by the display density of the view's resources; 4dp at density 2.75 is 11 px.
     */
    public static float dpToPx(View view, float dp) {
        return dp * view.getResources().getDisplayMetrics().density;
    }

    /** Whether the text is one of the appearance labels or a fixed page title. */
    public static boolean isAppearanceTitle(String raw) {
        // Only keys with the appearance. prefix count. A null raw matches none of them nor the two
        // fixed titles, so it yields false.
        for (var entry : AppearanceProfile.replaceableLabels.entrySet()) {
            if (entry.getKey().startsWith("appearance.") && entry.getValue().equals(raw)) return true;
        }
        return "外观".equals(raw) || "关于".equals(raw);
    }
}
