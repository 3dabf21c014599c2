/*
 * Turns a picked image into the floating bubble icon and keeps it in app-private storage.
 * decodeBitmap opens the Uri three times: for bounds, for a decode at a power-of-two sample size,
 * and for the EXIF orientation it then applies with a matrix. CropView shows the bitmap under a
 * rounded square frame and lets the user drag and pinch it while the image keeps covering the
 * frame. saveBubbleIcon and loadBubbleIcon share one lock around the same file, written through
 * AtomicFile so a failed write keeps the previous icon.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AtomicFile;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decodes, crops and stores the floating bubble icon locally. */
abstract class BubbleIconEditor {

  /** Serializes reads and writes of the app-private icon file. */
  private static final Object lock = new Object();

  /**
   * offsetX and offsetY are the bitmap's top-left corner in view coordinates and scale its
   * on-screen size factor; all are first set in onSizeChanged.
   */
  public static final class CropView extends View {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF cropRect = new RectF();
    private final Path clipPath = new Path();
    private final ScaleGestureDetector scaleDetector;

    private float scale;
    private float minScale;
    private float offsetX;
    private float offsetY;

    private float lastTouchX;
    private float  lastTouchY;
    private boolean dragging;

    public CropView(Activity activity, Bitmap src) {
      super(activity);
      bitmap = src;
      setContentDescription( "拖动或双指缩放，裁剪悬浮球图标");
      scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector d) {
          float old = scale;
          // Zoom stays between minScale, where the image just covers the crop frame, and five
          // times that.
          scale = Math.max(minScale, Math.min(minScale * 5f, scale * d.getScaleFactor()));
          float ratio = scale / old;
          // Shifts the offset so the point under the pinch focus stays put: focus 100, offset 0
          // and ratio 2 give offset -100.
          offsetX = d.getFocusX() - (d.getFocusX() - offsetX) * ratio;
          offsetY = d.getFocusY() - (d.getFocusY() - offsetY) * ratio;
          clampOffset();
          invalidate();
          return true;
        }
      });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // The crop frame is a centred square of 90 percent of the shorter side; a 1000 by 800 view
      // gives a 720 px square from 140,40 to 860,760.
      float size = Math.min(w, h) * 0.9f;
      cropRect.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
      // Taking the larger ratio fills the frame on both axes: a 2000 by 1000 bitmap in a 720 frame
      // gives max(0.36, 0.72) = 0.72.
      minScale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
      scale = minScale;
      offsetX = (w - bitmap.getWidth() * scale) / 2;
      offsetY = (h - bitmap.getHeight() * scale) / 2;
      clipPath.reset();
       float radius = size * 0.25f;
      // Corner radius is a quarter of the side, matching the outline drawn in onDraw.
      clipPath.addRoundRect(cropRect, radius, radius, Path.Direction.CW);
    }

    private void clampOffset() {
      // Keeps each image edge outside the crop frame: the left offset is at most cropRect.left and
      // the right edge at least cropRect.right, likewise vertically.
      offsetX = Math.max(cropRect.right - bitmap.getWidth() * scale, Math.min(cropRect.left, offsetX));
      offsetY = Math.max(cropRect.bottom - bitmap.getHeight() * scale, Math.min(cropRect.top, offsetY));
    }

    @Override
    protected void onDraw( Canvas canvas) {
      canvas.save();
      canvas.clipPath(clipPath);
      canvas.drawColor(0xFF31343D);
      canvas.drawBitmap(bitmap, null, new RectF(offsetX, offsetY,
          offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale), paint);
      canvas.restore();
      // The same paint draws the bitmap, so its style is set back to fill after the outline for
      // the next frame.
      paint.setColor(0x66909AAE);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2);
      canvas.drawRoundRect(cropRect, cropRect.width() * 0.25f, cropRect.width() * 0.25f, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent( MotionEvent e) {
      scaleDetector.onTouchEvent(e);
      if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
        // When one finger lifts, tracking moves to the other pointer, index 1 if index 0 lifted,
        // otherwise 0, so the image does not jump.
        int skip = e.getActionIndex() == 0 ? 1 : 0;
        lastTouchX = e.getX(skip);
        lastTouchY = e.getY(skip);
        return true;
      }
      if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
        dragging = true;
      } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && dragging
          && !scaleDetector.isInProgress() && e.getPointerCount() == 1) {
        // Panning takes only single-finger moves outside a pinch, so a motion is never applied
        // both as a scale and as a drag.
        offsetX += e.getX() - lastTouchX;
        offsetY += e.getY() - lastTouchY;
        clampOffset();
        invalidate();
      } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        dragging = false;
      }
      // Stored after every event, including DOWN, so the first MOVE measures from where the touch
      // began.
      lastTouchX = e.getX();
      lastTouchY = e.getY();
      return true;
    }
  }

  /** Decodes an image Uri, halves its size until the longer side fits 1536 px, and applies the EXIF orientation. */
  public static Bitmap decodeBitmap(Activity activity, Uri uri) throws Exception {
    // A bounds-only decode allocates no pixels and only fills outWidth and outHeight.
    BitmapFactory.Options full = new BitmapFactory.Options();
    full.inJustDecodeBounds = true;
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      BitmapFactory.decodeStream(input, null, full);
    }
    if (full.outWidth <= 0 || full.outHeight <= 0) throw new Exception("图片无法读取");
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = 1;
    // Example: a 4000 px side goes to 2, then 4, since 4000/2 = 2000 is still above 1536 and
    // 4000/4 = 1000 is not.
    while (Math.max(full.outWidth, full.outHeight) / opts.inSampleSize > 1536) {
      opts.inSampleSize *= 2;
    }
    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bm;
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      bm = BitmapFactory.decodeStream(input, null, opts);
    }
    if (bm == null)  throw new Exception("图片无法读取");
    Matrix matrix = new Matrix();
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      ExifInterface exif = new ExifInterface(input);
      switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          matrix.setRotate(90);
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          matrix.setRotate(180);
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          matrix.setRotate(270);
          break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
          matrix.setScale(-1, 1);
          break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
          matrix.setScale(1, -1);
          break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
          matrix.setRotate(90);
          matrix.postScale(-1, 1);
          break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
          matrix.setRotate(270);
          matrix.postScale(-1, 1);
          break;
        default:
          break;
      }
    } catch (Exception ignored) {
      // Without readable EXIF data the image is kept as decoded.
    }
    if (!matrix.isIdentity()) {
      // createBitmap can hand back the source bitmap itself, so the original is recycled only when
      // a new bitmap came back.
      Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
      if (rotated != bm) bm.recycle();
      bm = rotated;
    }
    return bm;
  }

  public static void saveBubbleIcon(Context c, Bitmap src) throws IOException {
    synchronized (lock) {
      // startWrite writes to a side file; finishWrite then replaces the icon, and failWrite drops
      // the partial file so the previous icon stays readable.
      AtomicFile file = new AtomicFile( new File(c.getFilesDir(), "intervention-bubble.png"));
      FileOutputStream out = file.startWrite();
      try {
        if (!src.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException( "图片保存失败");
        file.finishWrite(out);
      } catch (IOException | RuntimeException e) {
        file.failWrite(out);
        throw e;
      }
    }
  }

  public static Bitmap loadBubbleIcon(Context c) throws IOException {
    synchronized (lock) {
      try (InputStream input = new AtomicFile(new File(c.getFilesDir(), "intervention-bubble.png")).openRead()) {
        // Returns null when the file holds no decodable image, while a missing file throws from
        // openRead.
        return BitmapFactory.decodeStream(input);
      }
    }
  }
}
