/*
 * Chooses a power-of-two decode sample size for a wallpaper crop region, first fitting the target
 * size and then enforcing a pixel cap.
 */
package com.garnolio.guard;

abstract class WallpaperCropPolicy {
    public static final class Crop {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public Crop(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    // 先按目标尺寸取最大的 2 的幂采样率，再保证解码后的像素数不超过 4194304。
    public static int computeSampleSize(Crop crop, int targetWidth, int targetHeight) {
        int sampleSize = 1;
        // For a 4000×3000 crop with a 1000×750 target, sizes 2 and then 4 still cover the target
        // and 8 does not, giving 4.
        while ((crop.right - crop.left) / (sampleSize * 2) >= targetWidth
            && (crop.bottom - crop.top) / (sampleSize * 2) >= targetHeight) sampleSize *= 2;
        // Rounds up per side. For an 8000×8000 crop this grows to 4, because 2000×2000 = 4,000,000
        // is within the cap.
        while ((crop.right - crop.left + (long) sampleSize - 1L) / sampleSize
            * ((crop.bottom - crop.top + (long) sampleSize - 1L) / sampleSize) > 4_194_304L) sampleSize *= 2;
        return sampleSize;
    }
}
