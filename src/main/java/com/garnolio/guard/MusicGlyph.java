/*
 * Draws one of seven small icons on a 24-unit grid, chosen by iconType, and draws nothing for any
 * other value. draw maps the grid onto the drawable's bounds. Before each draw it resets the
 * shared path and the stroke style, because both keep their state from the previous icon. setAlpha
 * and setColorFilter change the shared paint and request a redraw. Some icons are outlines and
 * some are filled shapes, and the heart is filled only when filled was set at construction.
 */
package com.garnolio.guard;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

final class MusicGlyph extends Drawable {
    public final int iconType;
    public final boolean filled;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. The paint and path are reused across draws instead of being
     * allocated in draw, which is why draw resets them.
     */
    public final Paint paint = new Paint(1);
    public final Path path = new Path();

    public MusicGlyph(int iconType, int color, boolean filled) {
        this.iconType = iconType;
        this.filled = filled;
        this.paint.setColor(color);
        // Stroke width is in grid units, so it scales with the bounds: at 48-pixel bounds the
        // stroke is 3.6 pixels.
        this.paint.setStrokeWidth(1.8F);
        this.paint.setStrokeCap(Cap.ROUND);
        this.paint.setStrokeJoin(Join.ROUND);
    }

    @Override
    public final void draw(Canvas canvas) {
        // The translation and scale are undone by restoreToCount at the end, so the canvas goes
        // back to the caller unchanged.
        int save = canvas.save();
        canvas.translate((float) this.getBounds().left, (float) this.getBounds().top);
        // x and y are scaled separately, so non-square bounds stretch the icon; for example, 48 by
        // 24 bounds double only the widths.
        canvas.scale((float) this.getBounds().width() / 24.0F, (float) this.getBounds().height() / 24.0F);
        // Reset to STROKE every time because the play, pause, stop and filled-heart icons switch
        // the shared paint to FILL.
        this.paint.setStyle(Style.STROKE);
        // Cleared so that segments from the previous draw do not carry over.
        this.path.reset();
        switch (this.iconType) {
            case 0 -> {
                // Music note
                this.path.moveTo(9.0F, 17.0F);
                this.path.lineTo(9.0F, 6.0F);
                this.path.lineTo(19.0F, 4.0F);
                this.path.lineTo(19.0F, 15.0F);
                // A second moveTo starts the crossbar as a separate segment, not joined to the
                // stem.
                this.path.moveTo(9.0F, 9.0F);
                this.path.lineTo(19.0F, 7.0F);
                canvas.drawPath(this.path, this.paint);
                // The note heads are outlined ovals at the foot of each stem.
                canvas.drawOval(3.0F, 16.0F, 9.0F, 21.0F, this.paint);
                canvas.drawOval(13.0F, 14.0F, 19.0F, 19.0F, this.paint);
            }
            case 3 -> {
                // Play
                this.paint.setStyle(Style.FILL);
                this.path.moveTo(8.0F, 5.0F);
                this.path.lineTo(20.0F, 12.0F);
                this.path.lineTo(8.0F, 19.0F);
                this.path.close();
                canvas.drawPath(this.path, this.paint);
            }
            case 2 -> {
                // Heart, filled on request
                this.path.moveTo(12.0F, 21.0F);
                this.path.cubicTo(10.0F, 19.0F, 3.0F, 14.0F, 3.0F, 8.0F);
                this.path.cubicTo(3.0F, 2.0F, 10.0F, 1.0F, 12.0F, 6.0F);
                this.path.cubicTo(14.0F, 1.0F, 21.0F, 2.0F, 21.0F, 8.0F);
                this.path.cubicTo(21.0F, 14.0F, 14.0F, 19.0F, 12.0F, 21.0F);
                this.path.close();
                // Without filled, the heart stays an outline in the STROKE style.
                if (this.filled) {
                    this.paint.setStyle(Style.FILL);
                }
                canvas.drawPath(this.path, this.paint);
            }
            case 4 -> {
                // Pause
                this.paint.setStyle(Style.FILL);
                canvas.drawRoundRect(6.0F, 5.0F, 10.0F, 19.0F, 1.0F, 1.0F, this.paint);
                canvas.drawRoundRect(14.0F, 5.0F, 18.0F, 19.0F, 1.0F, 1.0F, this.paint);
            }
            case 5 -> {
                // Stop
                this.paint.setStyle(Style.FILL);
                canvas.drawRoundRect(6.0F, 6.0F, 18.0F, 18.0F, 2.0F, 2.0F, this.paint);
            }
            case 6 -> {
                // Back arrow
                this.path.moveTo(13.0F, 5.0F);
                this.path.lineTo(6.0F, 12.0F);
                this.path.lineTo(13.0F, 19.0F);
                // moveTo starts the shaft apart from the head, so no line joins the lower tip
                // back.
                this.path.moveTo(6.0F, 12.0F);
                this.path.lineTo(21.0F, 12.0F);
                canvas.drawPath(this.path, this.paint);
            }
            case 1 -> {
                // Magnifier
                canvas.drawCircle(10.5F, 10.5F, 6.5F, this.paint);
                canvas.drawLine(15.5F, 15.5F, 21.0F, 21.0F, this.paint);
            }
            default -> {
            }
        }

        canvas.restoreToCount(save);
    }

    @Override
    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        this.invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because the icon covers only part of its bounds and the
        // paint alpha can change.
        return -3;
    }

    @Override
    public final int getIntrinsicWidth() {
        // The intrinsic size matches the 24-unit grid, so at natural size one grid unit is one
        // pixel.
        return 24;
    }

    @Override
    public final int getIntrinsicHeight() {
        return 24;
    }
}
