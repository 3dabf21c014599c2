/*
 * Keeps the home-screen wallpaper matched to a saved baseline image and restores it when it
 * changes. A single instance, built on the application context, registers a receiver for
 * wallpaper-changed broadcasts and runs a periodic MonitorTask every 8 seconds after a 2-second
 * delay, all on one scheduler thread. A baseline comes either from a user-picked image
 * (saveSelectedBaseline, watched by wallpaper id) or from the current wallpaper (captureBaseline,
 * watched by pixel fingerprint). Each path writes the baseline file plus the "baseline",
 * "snapshot-hash", "last" and "observation-mode" keys in the "wallpaper-guard" preferences, which
 * checkWallpaper later reads. checkWallpaper compares each observation against them and queues a
 * restore, and any error goes to handleFailure, which turns the guard off.
 */
package com.garnolio.guard;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class WallpaperMonitor {

    static final String PREFS = "wallpaper-guard";
    /**
     * Lazily created singleton, guarded by the class lock in getInstance and ensureInstance.
     */
    public static WallpaperMonitor instance;
    public final Context context;
    /**
     * A single thread, so the periodic check, broadcast-triggered checks and restores never run at
     * the same time as each other.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by scheduleRestore so that only one restore task is queued at once; scheduleRestore does
     * not clear it.
     */
    public boolean scheduled;

    /**
     * Start of the current 60-second tamper-counting window, in elapsedRealtime milliseconds; 0
     * means no window has started.
     */
    public long windowStartTime;
    public int tamperCount;
    public long lastRetryTime;
    /**
     * Receives the event and alert records and supplies the service config and foreground package
     * used by checkWallpaper.
     */
    public final GuardEngine engine;

    public WallpaperMonitor(Context context) {
        this.context = context;
        engine = GuardApp.engineFrom(context);
        // Each wallpaper-changed broadcast queues a MonitorTask with argument 2 after 350 ms,
        // rather than running the check on the broadcast thread.
        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        executor.schedule(
                                new MonitorTask(WallpaperMonitor.this, 2),
                                350,
                                TimeUnit.MILLISECONDS);
                    }
                };
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // On API 33 and later a dynamically registered receiver must declare whether it is
        // exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        executor.scheduleWithFixedDelay(
                new MonitorTask(this, 0),
                2,
                8,
                TimeUnit.SECONDS);
    }

    public static synchronized WallpaperMonitor getInstance(Context context) {
        ensureInstance(context);
        return instance;
    }

    /**
     * Passes the application context so the long-lived singleton and its receiver do not hold an
     * Activity.
     */
    public static synchronized void ensureInstance(Context context) {
        if (instance == null) instance = new WallpaperMonitor(context.getApplicationContext());
    }

    /**
     * Both the "authorized" and "capability-available" flags must be true; handleFailure clears
     * the second, so any failure revokes authorization until a new baseline is saved.
     */
    public static boolean isAuthorized(Context context) {
        return getPrefs(context).getBoolean("authorized", false)
                && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getBoolean("capability-available", false);
    }

    public static void setAutomatic(MainActivity activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("automatic", true)
                .apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Saves a user-chosen image as the baseline and switches observation to wallpaper ids. The
     * guard is left disabled ("enabled" false), so restoring must be turned on separately. Checked
     * exceptions are rethrown unchanged through sneakyThrow even though the method declares none.
     */
    public static void saveSelectedBaseline(
            Context context, android.net.Uri uri) {
        try {
            WallpaperMonitor monitor = getInstance(context);
            // Holds the monitor lock so that checkWallpaper and scheduleRestore cannot run against
            // half-written baseline state.
            synchronized (monitor) {
                // Passing true rejects a live wallpaper, because id tracking is meant for a static
                // home-screen image.
                monitor.checkCanSetWallpaper(true);
                int wallpaperId = WallpaperManager.getInstance(monitor.context)
                        .getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                // A non-positive id cannot serve as a change marker, so the method gives up before
                // it copies anything.
                if (wallpaperId <= 0) {
                    throw new IOException("系统无法提供主屏壁纸变化标识，不能启用监测");
                }
                File temp = new File(context.getFilesDir(), "wallpaper-baseline-original.tmp");
                try {
                    try (java.io.InputStream input = context.getContentResolver().openInputStream(uri)) {
                        copyToFile(temp, input);
                    }
                    // Two hashes are kept: a 48x48 pixel fingerprint as "baseline" and a SHA-256
                    // of the raw file bytes as "snapshot-hash", which verifyBaseline checks later.
                    String first = monitor.hashImageFile(temp);
                    String raw = sha256(temp);
                    // The image is copied to a temp file first and renamed, so a failed or
                    // oversized copy never replaces the existing baseline file.
                    if (!temp.renameTo(monitor.getBaselineFile())) {
                        throw new IOException("无法保存恢复图片");
                    }
                    // "last" is set to the current id, so the first check after enabling sees no
                    // change until the id moves.
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putString("baseline", first)
                            .putString("snapshot-hash", raw)
                            .putString("last", "id:" + wallpaperId)
                            .putString("mode", "selected")
                            .putBoolean("authorized", true)
                            .putBoolean("capability-available", true)
                            .putBoolean("enabled", false)
                            .putLong("captured-at", System.currentTimeMillis())
                            .putString("observation-mode", "id")
                            .remove("display-baseline")
                            .remove("display-expected")
                            .remove("unavailable-reason")
                            .apply();
                    monitor.engine.recordEvent(
                            "wallpaperGuard", "", true, "已保存用户选择的主屏恢复图片；尚未修改当前壁纸，请主动开启壁纸恢复");
                } finally {
                    // After a successful rename the temp file no longer exists, so this only
                    // removes leftovers from failed attempts.
                    if (temp.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        temp.delete();
                    }
                }
            }
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Snapshots the current static wallpaper as the baseline and switches to pixel-fingerprint
     * observation. The method is not synchronized and leaves "enabled" unchanged.
     */
    public void captureBaseline() throws IOException, NoSuchAlgorithmException {
        File temp = new File(context.getFilesDir(), "wallpaper-baseline-original.tmp");
        try {
            try (ParcelFileDescriptor file =
                    WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)) {
                if (file == null) {
                    throw new IOException("系统未提供实际壁纸文件，请选择恢复图片");
                }
                // The descriptor is duplicated so the auto-closing stream owns its own copy, while
                // the outer try-with-resources still closes the original.
                try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(file.getFileDescriptor()))) {
                    copyToFile(temp, input);
                }
            }
            String first = hashImageFile(temp);
            String raw = sha256(temp);
            // Fingerprints the wallpaper again after the copy; a mismatch means it changed while
            // being read, and the snapshot is rejected before it is renamed into place.
            if (!first.equals(hashCurrentWallpaper())) {
                throw new IOException("保存期间壁纸发生变化，请重试");
            }
            if (!temp.renameTo(getBaselineFile())) {
                throw new IOException("无法保存原始壁纸");
            }
            getPrefs(context)
                    .edit()
                    .putString("baseline", first)
                    .putString("last", first)
                    .putString("snapshot-hash", raw)
                    .putString("mode", "captured")
                    .putLong("captured-at", System.currentTimeMillis())
                    .apply();
            // A second edit switches to pixel observation and clears any display-specific
            // baselines left from earlier runs.
            getPrefs(context)
                    .edit()
                    .putString("observation-mode", "pixels")
                    .remove("display-baseline")
                    .remove("display-expected")
                    .apply();
        } finally {
            if (temp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    /**
     * Runs the check only when the guard is enabled, authorized and enabled in the engine config;
     * a config that cannot be read counts as disabled. An unchanged observation ends the check. A
     * changed one counts toward the tamper window, and if it equals the baseline it is accepted as
     * "last"; otherwise a restore is queued at most once every 5 seconds.
     */
    public synchronized void checkWallpaper() {
        if (!getPrefs(context).getBoolean("enabled", false) || !isAuthorized(context)) return;
        boolean serviceEnabled = false;
        try { serviceEnabled = engine.getConfig().optBoolean("enabled", true); } catch (Exception ignored) {}
        if (!serviceEnabled) return;
        try {
            checkCanSetWallpaper(false);
            // Runs before the observation so that a missing or altered baseline file pauses the
            // guard through handleFailure instead of restoring a bad image.
            verifyBaseline();
            String current = getCurrentObservation();
            if (current.equals(getPrefs(context).getString("last", ""))) return;
            long now = android.os.SystemClock.elapsedRealtime();
            // A 60-second window counts changes. For example, changes at 0 s, 20 s and 40 s reach
            // a count of 3, which blames the current foreground app unless it is this app; a
            // change 61 s after the window opened starts a new count at 1.
            if (windowStartTime == 0 || now - windowStartTime > 60_000) {
                windowStartTime = now;
                tamperCount = 0;
            }
            tamperCount++;
            if (tamperCount >= 3 && engine.foregroundPackage != null && !engine.foregroundPackage.equals(context.getPackageName())) {
                engine.recordAlert("wallpaperTamper", engine.foregroundPackage, "", "短时间内壁纸被反复修改，已追溯当前前台应用");
                tamperCount = 0;
            }
            // "display-baseline", when present, takes priority over "baseline", so a restored,
            // screen-cropped image is recognised as the expected state.
            if (current.equals(getPrefs(context).getString(
                    "display-baseline", getPrefs(context).getString("baseline", "")))) {
                getPrefs(context).edit().putString("last", current).apply();
                return;
            }
            // Throttles restores: a differing observation 3 s after the last attempt is ignored,
            // and one 6 s after is acted on.
            if (lastRetryTime > 0 && now - lastRetryTime < 5000) return;
            lastRetryTime = now;
            scheduleRestore();
        } catch (Exception error) {
            handleFailure(error);
        }
    }

    public synchronized void scheduleRestore() {
        if (scheduled) return;
        scheduled = true;
        executor.execute(new MonitorTask(this, 1));
    }

    /**
     * Decodes the largest centered region of the baseline that has the screen's aspect ratio, then
     * scales it to exactly targetWidth by targetHeight. Inputs are capped at 32768 px per source
     * side and 8,388,608 target pixels. The caller owns the returned bitmap.
     */
    public Bitmap decodeCenterCrop(int targetWidth, int targetHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getBaselineFile().getAbsolutePath(), bounds);
        int sourceWidth = bounds.outWidth;
        int sourceHeight = bounds.outHeight;
        if (sourceWidth <= 0 || sourceHeight <= 0 || sourceWidth > 32768 || sourceHeight > 32768
                || targetWidth <= 0 || targetHeight <= 0
                || (long) targetWidth * (long) targetHeight > 8388608L) {
            throw new IllegalArgumentException("图片或屏幕尺寸不支持");
        }
        // Largest centered region of the source with the screen's aspect ratio
        long widthByTarget = sourceWidth * (long) targetHeight;
        long heightByTarget = sourceHeight * (long) targetWidth;
        int cropWidth;
        int cropHeight;
        if (widthByTarget > heightByTarget) {
            // Math.max keeps the crop at least 1 pixel when integer division would round it down
            // to zero.
            cropWidth = Math.max(1, (int) (heightByTarget / targetHeight));
            cropHeight = sourceHeight;
        } else {
            cropHeight = Math.max(1, (int) (widthByTarget / targetWidth));
            cropWidth = sourceWidth;
        }
        int left = (sourceWidth - cropWidth) / 2;
        int top = (sourceHeight - cropHeight) / 2;
        int right = cropWidth + left;
        int bottom = cropHeight + top;
        WallpaperCropPolicy.Crop crop = new WallpaperCropPolicy.Crop(left, top, right, bottom);
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(getBaselineFile().getAbsolutePath(), false);
        if (decoder == null) throw new IOException("无法解码恢复图片");
        Bitmap cropped = null;
        Bitmap scaled = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = WallpaperCropPolicy.computeSampleSize(crop, targetWidth, targetHeight);
            cropped = decoder.decodeRegion(new Rect(left, top, right, bottom), options);
            if (cropped == null) throw new IOException("无法读取恢复图片中心区域");
            scaled = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Rect destination = new Rect(0, 0, targetWidth, targetHeight);
            new Canvas(scaled).drawBitmap(
                    cropped, null, destination, new Paint(Paint.FILTER_BITMAP_FLAG));
            // The result goes to the caller, so it must not be recycled below
            Bitmap result = scaled;
            scaled = null;
            return result;
        } catch (OutOfMemoryError memoryError) {
            throw new IOException("内存不足，无法按屏幕比例恢复；原始图片仍保留", memoryError);
        } finally {
            if (cropped != null) cropped.recycle();
            if (scaled != null) scaled.recycle();
            decoder.recycle();
        }
    }

    /**
     * Returns {width, height} in pixels, using the maximum window bounds on API 30 and later and
     * the real display metrics on older releases.
     */
    public int[] getScreenSize() throws IOException {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) throw new IOException("无法读取屏幕尺寸");
        if (Build.VERSION.SDK_INT >= 30) {
            Rect bounds = manager.getMaximumWindowMetrics().getBounds();
            return new int[]{bounds.width(), bounds.height()};
        }
        DisplayMetrics metrics = new DisplayMetrics();
        //noinspection deprecation
        manager.getDefaultDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Confirms that the baseline file exists and that its bytes match "snapshot-hash". When no
     * snapshot hash is stored, it accepts the file only if its pixel fingerprint matches
     * "baseline", and then records the raw hash so later calls use the byte check.
     */
    public void verifyBaseline() throws IOException, NoSuchAlgorithmException {
        File file = getBaselineFile();
        if (!file.isFile()) throw new IOException("恢复图片缺失，已暂停；不会用未知的新壁纸覆盖基线，请重新选择图片");
        String snapshot = getPrefs(context).getString("snapshot-hash", "");
        String raw = sha256(file);
        if (!snapshot.isEmpty() && !snapshot.equals(raw)) {
            throw new IOException("恢复图片完整性校验失败，请重新选择图片");
        }
        if (snapshot.isEmpty()) {
            String hash = hashImageFile(file);
            if (!hash.equals(getPrefs(context).getString("baseline", ""))) {
                throw new IOException("旧版恢复快照校验失败");
            }
            getPrefs(context).edit().putString("snapshot-hash", raw).apply();
        }
    }

    public File getBaselineFile() {
        return new File(context.getFilesDir(), "wallpaper-baseline-original");
    }

    /**
     * Produces the string compared against "last". A live wallpaper yields "live:id:<id>". Id
     * mode, or no mode with a selected baseline, yields "id:<id>". Everything else yields the
     * pixel fingerprint, which fails for a live wallpaper.
     */
    public String getCurrentObservation() throws IOException, NoSuchAlgorithmException {
        if (WallpaperManager.getInstance(context).getWallpaperInfo() != null) {
            return "live:id:" + WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        }
        String observation = getPrefs(context).getString("observation-mode", "");
        if ("id".equals(observation)
                || (observation.isEmpty() && "selected".equals(
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .getString("mode", "")))) {
            int wallpaperId = WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
            if (wallpaperId <= 0) throw new IOException("无法读取主屏壁纸变化标识");
            return "id:" + wallpaperId;
        }
        return hashCurrentWallpaper();
    }

    /**
     * Throws IOException when the system forbids setting wallpapers, and SecurityException when
     * SET_WALLPAPER is not granted. The SecurityException makes handleFailure show its dedicated
     * message.
     */
    public void checkCanSetWallpaper(boolean requireStaticOnly) throws IOException {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        if (!manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed()) {
            throw new IOException("系统不允许本应用设置壁纸");
        }
        if (context.checkSelfPermission(Manifest.permission.SET_WALLPAPER) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("缺少设置壁纸权限");
        }
        if (requireStaticOnly && manager.getWallpaperInfo() != null) {
            throw new IOException("当前使用动态壁纸，请先在系统设置中切换为静态主屏壁纸");
        }
    }

    /**
     * Fingerprints the current static home-screen wallpaper straight from the system's file
     * descriptor, first decoding bounds and then a downsampled bitmap.
     */
    public String hashCurrentWallpaper() throws IOException, NoSuchAlgorithmException {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        if (manager.getWallpaperInfo() != null) throw new IOException("不支持动态壁纸快照");
        try (ParcelFileDescriptor descriptor = manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM)) {
            if (descriptor == null) throw new IOException("系统未提供实际主屏壁纸文件");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, bounds);
            // Sets inSampleSize and clears inJustDecodeBounds, so the second decode with the same
            // options returns pixels.
            computeSampleSize(bounds);
            return hashBitmap(BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, bounds), true);
        }
    }

    public String hashImageFile(File file) throws IOException, NoSuchAlgorithmException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        computeSampleSize(bounds);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        return hashBitmap(bitmap, true);
    }

    /**
     * Stretches the bitmap onto a 48x48 ARGB canvas and hashes its PNG encoding with SHA-256, so
     * images of different sizes or encodings that look alike can produce the same fingerprint. A
     * null source means decoding failed.
     */
    public String hashBitmap(Bitmap source, boolean recycleSource) throws IOException, NoSuchAlgorithmException {
        if (source == null) throw new IOException("无法解码恢复图片");
        Bitmap normalized = null;
        try {
            normalized = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), source);
            drawable.setBounds(0, 0, normalized.getWidth(), normalized.getHeight());
            drawable.draw(new Canvas(normalized));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            normalized.compress(Bitmap.CompressFormat.PNG, 100, output);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest(output.toByteArray()), Base64.NO_WRAP);
        } finally {
            if (normalized != null && normalized != source) normalized.recycle();
            // The source is recycled even when hashing throws, because callers pass freshly
            // decoded bitmaps they do not keep.
            if (recycleSource) source.recycle();
        }
    }

    /**
     * Disables the guard and marks the capability unavailable, which also makes isAuthorized
     * return false. The event is recorded only if the message is new or the guard was still
     * enabled, so a failure that repeats with the guard already off is logged once.
     */
    public void handleFailure(Exception error) {
        String message = error instanceof SecurityException
                ? "系统限制当前壁纸读取，可在授权中心选择恢复图片；媒体授权不能代替壁纸读取能力。"
                : "壁纸恢复已暂停：" + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        String previous = getPrefs(context).getString("unavailable-reason", "");
        boolean changed = !message.equals(previous) || getPrefs(context).getBoolean("enabled", false);
        getPrefs(context).edit()
                .putBoolean("enabled", false)
                .putBoolean("capability-available", false)
                .putString("unavailable-reason", message)
                .apply();
        if (changed) engine.recordEvent("wallpaperGuard", "", false, message);
    }

    /**
     * Doubles inSampleSize until the longest side, divided by it, is at most 1600. For example,
     * 4000 px needs 4, because 4000/2 = 2000 is still above 1600 while 4000/4 = 1000 is not.
     */
    public static void computeSampleSize(BitmapFactory.Options bounds) throws IOException {
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 32768 || bounds.outHeight > 32768) {
            throw new IOException("图片格式或尺寸不支持");
        }
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1600) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
    }

    /**
     * Copies at most 32 MB and fails as soon as the running total passes that limit, leaving a
     * partial file for the caller's finally block to delete.
     */
    public static void copyToFile(File destination, InputStream input) throws IOException {
        if (input == null) throw new IOException("无法读取图片");
        try (FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > 32L * 1024L * 1024L) throw new IOException("恢复图片不能超过 32 MB");
                output.write(buffer, 0, read);
            }
            // Forces the data to disk before returning, so the rename that follows publishes a
            // complete file.
            output.getFD().sync();
        }
    }

    /**
     * Rejects empty files and files over 32 MB before reading. The running total is checked again
     * in case the file grows while it is read.
     */
    public static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        if (file.length() <= 0 || file.length() > 32L * 1024L * 1024L) {
            throw new IOException("恢复图片大小无效");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > 32L * 1024L * 1024L) throw new IOException("恢复图片过大");
                digest.update(buffer, 0, read);
            }
        }
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

    /**
     * The stored failure reason takes priority over everything else, then missing authorization;
     * only after both does the text describe the baseline source and whether restoring is on.
     */
    public static String getStatusText(Context context) {
        String unavailable = getPrefs(context).getString("unavailable-reason", "");
        if (!unavailable.isEmpty()) return unavailable;
        if (!isAuthorized(context)) return "请在授权中心授权；系统不允许读取时，可选择一张恢复图片";
        StringBuilder text = new StringBuilder(
                "selected".equals(
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .getString("mode", ""))
                        ? "使用你选择的恢复图片，以系统标识监测变化"
                        : "已保存实际主屏静态壁纸");
        text.append("。仅保护主屏，不保护独立锁屏或动态壁纸。");
        text.append(getPrefs(context).getBoolean("enabled", false)
                ? "主动防护开启时，变化后自动恢复，包括你主动更换的壁纸。"
                : "壁纸恢复未开启。");
        return text.toString();
    }

    // Lets a checked exception propagate without a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
