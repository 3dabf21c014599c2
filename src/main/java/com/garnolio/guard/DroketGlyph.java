package com.garnolio.guard;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Stroke icons drawn on a 24×24 grid scaled to the bounds. iconType selects the shape, and values
 * outside 0–12 draw nothing.
 */
final class DroketGlyph extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final int iconType;

    public DroketGlyph(int iconType, int color) {
        this.iconType = iconType;
        paint.setColor(color);
        // The width is in grid units and scales with the canvas: at 48 px bounds it is drawn 3.6
        // px wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring undoes the translate and scale, leaving the caller's canvas matrix
        // unchanged.
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Bounds of 48×36 give scale factors 2 and 1.5, so non-square bounds stretch the icon.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // Reset on every draw because cases 2 and 8 switch the shared paint to FILL for their
        // dots.
        paint.setStyle(Paint.Style.STROKE);
        // The path object is reused across draws, so contours from the previous call must be
        // cleared.
        path.reset();
        switch (iconType) {
            case 0:
                canvas.drawLine(9, 4, 7, 20, paint);
                canvas.drawLine(17, 4, 15, 20, paint);
                canvas.drawLine(4, 9, 21, 9, paint);
                canvas.drawLine(3, 15, 20, 15, paint);
                break;
            case 1:
                path.moveTo(12, 3);
                path.cubicTo(9, 7, 5, 11, 5, 15);
                path.cubicTo(5, 23, 19, 23, 19, 15);
                path.cubicTo(19, 11, 15, 7, 12, 3);
                path.close();
                canvas.drawPath(path, paint);
                // Cleared between the two drawPath calls so the outline is not drawn a second time
                // with the inner curve.
                path.reset();
                path.moveTo(15, 11);
                path.cubicTo(9, 8, 7, 14, 12, 14);
                path.cubicTo(17, 14, 15, 19, 9, 17);
                canvas.drawPath(path, paint);
                break;
            case 2:
                canvas.drawArc(2, 4, 22, 22, 220, 100, false, paint);
                canvas.drawArc(6, 9, 18, 21, 220, 100, false, paint);
                canvas.drawArc(10, 14, 14, 18, 220, 100, false, paint);
                // FILL only for the dot. The next draw sets STROKE again at the start.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 19, 1, paint);
                break;
            case 3:
                canvas.drawLine(12, 20, 12, 4, paint);
                canvas.drawLine(12, 4, 9.5f, 7, paint);
                canvas.drawLine(12, 4, 14.5f, 7, paint);
                path.moveTo(12, 15);
                path.lineTo(7, 11);
                path.lineTo(7, 8);
                path.moveTo(12, 12);
                path.lineTo(17, 9);
                path.lineTo(17, 6);
                canvas.drawPath(path, paint);
                // Style is still STROKE here, so the circles and square are outlines.
                canvas.drawCircle(7, 6.5f, 1.5f, paint);
                canvas.drawRect(15.5f, 3, 18.5f, 6, paint);
                canvas.drawCircle(12, 20.5f, 1.5f, paint);
                break;
            case 4:
                path.moveTo(5, 12);
                path.lineTo(5, 20);
                path.lineTo(19, 20);
                path.lineTo(19, 12);
                path.moveTo(12, 15);
                path.lineTo(12, 3);
                path.moveTo(7, 8);
                path.lineTo(12, 3);
                path.lineTo(17, 8);
                canvas.drawPath(path, paint);
                break;
            case 5:
                canvas.drawLine(12, 5, 12, 19, paint);
                canvas.drawLine(5, 12, 19, 12, paint);
                break;
            case 6:
                path.moveTo(4, 12);
                path.lineTo(9, 17);
                path.lineTo(20, 6);
                canvas.drawPath(path, paint);
                break;
            case 7:
                path.moveTo(6, 12);
                path.lineTo(6, 6);
                path.cubicTo(6, 3.8f, 9, 3.8f, 9, 6);
                path.lineTo(9, 11);
                path.lineTo(9, 4);
                path.cubicTo(9, 1.8f, 12, 1.8f, 12, 4);
                path.lineTo(12, 11);
                path.lineTo(12, 5);
                path.cubicTo(12, 2.8f, 15, 2.8f, 15, 5);
                path.lineTo(15, 11);
                path.lineTo(15, 7);
                path.cubicTo(15, 4.8f, 18, 4.8f, 18, 7);
                path.lineTo(18, 15);
                path.cubicTo(18, 23, 9, 23, 7, 18);
                path.lineTo(3.5f, 13);
                path.cubicTo(2, 10.8f, 4, 9.5f, 6, 12);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case 8:
                canvas.drawLine(7, 6, 5, 3, paint);
                canvas.drawLine(17, 6, 19, 3, paint);
                path.moveTo(4, 12);
                path.cubicTo(4, 2, 20, 2, 20, 12);
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawRoundRect(4, 14, 20, 20, 2, 2, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(8, 9, 1, paint);
                canvas.drawCircle(16, 9, 1, paint);
                break;
            case 9:
                canvas.drawRoundRect(4, 4, 10, 10, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(14, 4, 20, 10, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(4, 14, 10, 20, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(14, 14, 20, 20, 1.5f, 1.5f, paint);
                break;
            case 10:
                canvas.drawRoundRect(2, 4, 22, 20, 3, 3, paint);
                path.moveTo(6, 9);
                path.lineTo(9, 12);
                path.lineTo(6, 15);
                canvas.drawPath(path, paint);
                canvas.drawLine(12, 15, 17, 15, paint);
                break;
            case 11:
                path.moveTo(6, 3);
                path.lineTo(15, 3);
                path.lineTo(20, 8);
                path.lineTo(20, 21);
                path.lineTo(6, 21);
                path.close();
                path.moveTo(15, 3);
                path.lineTo(15, 8);
                path.lineTo(20, 8);
                canvas.drawPath(path, paint);
                canvas.drawLine(10, 12, 16, 12, paint);
                canvas.drawLine(10, 16, 16, 16, paint);
                break;
            case 12:
                path.moveTo(4, 15);
                path.lineTo(15, 4);
                path.lineTo(20, 9);
                path.lineTo(9, 20);
                path.lineTo(3, 21);
                path.close();
                path.moveTo(12, 7);
                path.lineTo(17, 12);
                canvas.drawPath(path, paint);
                break;
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because strokes leave most of the bounds uncovered and alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Matches the 24-unit grid, so at intrinsic size one grid unit is one pixel.
        return 24;
    }

    @Override
    public int getIntrinsicHeight() {
        return 24;
    }
}
