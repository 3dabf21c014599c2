/*
 * Persists appearance profiles as JSON in the ui SharedPreferences and moves them to and from SAF
 * content URIs. Loading falls back in steps: draft JSON, then active JSON, then a profile rebuilt
 * from the theme, preset and brightness keys whenever a value is empty or fails to parse. Draft
 * saves and the file-operation keys share LOCK, and drafts are refused while a file operation is
 * running or holding a result. Background images are decoded, downscaled and JPEG-compressed so
 * the encoded data stays within 256 KB.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import androidx.appcompat.app.AppCompatActivity;

/** 外观配置的保存、草稿、SAF 导入导出与背景图片处理。 */
abstract class AppearanceProfileFiles {
    /**
     * Serializes the status checks and writes in saveDraft, cancelFileChoice and
     * resumePendingFileOperation.
     */
    public static final Object LOCK = new Object();
    /**
     * One thread, so queued file tasks run one at a time in submission order.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * In memory only: records operation ids already submitted in this process so a repeated resume
     * does not start the same task twice.
     */
    public static final HashSet<String> startedOperationIds = new HashSet<>();

    public static AppearanceProfile loadActiveProfile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        String json = prefs.getString("appearanceProfileJson", "");
        if (json.isEmpty()) return buildProfileFromPrefs(context);
        try {
            return AppearanceProfile.fromJson(json);
        } catch (RuntimeException ex) {
            return buildProfileFromPrefs(context);
        }
    }

    public static AppearanceProfile loadDraftProfile(AppCompatActivity context) {
        String json = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
            .getString("appearanceProfileDraftJson", "");
        if (json.isEmpty()) return loadActiveProfile(context);
        try {
            return AppearanceProfile.fromJson(json);
        } catch (RuntimeException ex) {
            return loadActiveProfile(context);
        }
    }

    public static void saveDraft(AppCompatActivity context, AppearanceProfile profile,
        String expectedEpoch) {
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
            String status = prefs.getString("appearanceFileOperationStatus", "");
            String currentEpoch = prefs.getString("appearanceDraftEpoch", "");
            // The write is silently dropped when the caller's epoch no longer matches the stored
            // one, or while a file operation is running or has a result waiting.
            if (currentEpoch == null || !currentEpoch.equals(expectedEpoch)
                || "running".equals(status) || "result".equals(status)) return;
            // This check follows the epoch check, so a null profile with a stale epoch returns
            // quietly instead of throwing.
            if (profile == null) throw new IllegalArgumentException("外观配置为空");
            context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putString("appearanceProfileDraftJson", profile.toJson())
                .apply();
        }
    }

    public static String getDraftEpoch(AppCompatActivity context) {
        return context.getSharedPreferences("ui", Context.MODE_PRIVATE)
            .getString("appearanceDraftEpoch", "");
    }

    public static void saveProfile(AppCompatActivity context, AppearanceProfile profile) {
        if (profile == null) throw new IllegalArgumentException("外观配置为空");
        String json = profile.toJson();
        // Runs before anything is written, so an invalid background aborts the save with
        // preferences untouched.
        verifyBackgroundImage(profile.backgroundImage);
        SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        // Snapshot taken before the edit so the touched keys can be restored if the commit fails.
        Map<String, ?> previous = prefs.getAll();
        // A single commit writes both JSON copies, drops the draft, marks the preset custom and
        // stores the theme; returning here means all of it was persisted.
        if (prefs.edit()
            .putString("appearanceProfileJson", json)
            .putString("appearanceActiveProfileJson", json)
            .remove("appearanceProfileDraftJson")
            .putString("appearancePreset", "custom")
            .putString("theme", profile.themeMode)
            .commit()) return;
        SharedPreferences.Editor rollback = prefs.edit();
        for (String key : new String[] {"appearanceProfileJson", "appearanceActiveProfileJson",
            "appearanceProfileDraftJson", "appearancePreset", "theme"}) {
            // Each key gets back its original type; a key absent before is removed, and a value of
            // an unhandled type is removed as well.
            if (!previous.containsKey(key)) rollback.remove(key);
            else if (previous.get(key) instanceof String text) rollback.putString(key, text);
            else if (previous.get(key) instanceof Boolean bool) rollback.putBoolean(key, bool);
            else if (previous.get(key) instanceof Integer number) rollback.putInt(key, number);
            else if (previous.get(key) instanceof Long number) rollback.putLong(key, number);
            else if (previous.get(key) instanceof Float number) rollback.putFloat(key, number);
            else if (previous.get(key) instanceof Set<?> values) {
                rollback.putStringSet(key, new HashSet<>((Set<String>) values));
            } else rollback.remove(key);
        }
        boolean restored = rollback.commit();
        // Always throws, whether or not the rollback commit succeeded; only the message differs.
        throw sneakyThrow(new IOException(restored
            ? "外观配置未能保存，已恢复原外观，请重试"
            : "外观配置未能保存，当前界面已恢复原外观，请检查可用存储空间后重试"));
    }

    public static boolean hasPendingFileOperation(AppCompatActivity context) {
        // Any non-empty operation id counts as pending, whatever its status.
        return !context.getSharedPreferences("ui", Context.MODE_PRIVATE)
            .getString("appearanceFileOperationId", "").isEmpty();
    }

    public static void cancelFileChoice(AppCompatActivity context, int requestCode) {
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
            String id = prefs.getString("appearanceFileOperationId", "");
            String status = prefs.getString("appearanceFileOperationStatus", "");
            int storedRequest = prefs.getInt("appearanceFileOperationRequest", -1);
            // Clears state only for an operation still in the choosing step whose stored request
            // code matches, so a cancel for another request, or for one already running, changes
            // nothing.
            if (id == null || id.isEmpty() || !"choosing".equals(status)
                || storedRequest != requestCode) return;
            clearFileOperationState(prefs.edit()).apply();
        }
    }

    public static void resumePendingFileOperation(AppCompatActivity context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = app.getSharedPreferences("ui", Context.MODE_PRIVATE);
            if (!"running".equals(prefs.getString("appearanceFileOperationStatus", ""))) return;
            String id = prefs.getString("appearanceFileOperationId", "");
            // add returns false for an id already submitted, so calling this on every resume
            // starts each running operation at most once per process.
            if (id.isEmpty() || !startedOperationIds.add(id)) return;
            int request = prefs.getInt("appearanceFileOperationRequest", -1);
            String snapshot = prefs.getString("appearanceFileOperationSnapshot", "");
            String targetUri = prefs.getString("appearanceFileOperationUri", "");
            // The application context is passed so the queued task holds no activity; all inputs
            // are read under LOCK as one consistent set.
            EXECUTOR.execute(new AppearanceFileTask(snapshot, targetUri, request, app, id));
        }
    }

    public static AppearanceProfile importProfile(Context context, Uri uri) throws IOException {
        if (uri == null || uri.getScheme() == null || !"content".equals(uri.getScheme())) {
            throw new IOException("只能读取 SAF 选择的本地内容");
        }
        byte[] bytes = readBytesLimited(context, uri, 524288);
        try {
            // The strict decoder rejects invalid UTF-8 instead of substituting characters, so a
            // damaged file fails rather than parsing altered text.
            String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
            AppearanceProfile imported = AppearanceProfile.fromJson(json);
            AppearanceProfile.Image image = imported.backgroundImage;
            verifyBackgroundImage(image);
            if (image == null) return imported;
            byte[] imageBytes = java.util.Base64.getDecoder().decode(image.data);
            Bitmap source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (source == null) throw new IOException("背景图片无法解码");
            try {
                // The image is re-encoded at its own size, so the stored bytes are freshly
                // produced JPEG within the 256 KB cap.
                return imported.withBackground(compressBackground(source, source.getWidth(), source.getHeight()));
            } finally {
                source.recycle();
            }
        } catch (RuntimeException ex) {
            // JSON, Base64 and validation failures that surface as RuntimeException become one
            // IOException with the cause kept.
            throw new IOException("外观配置校验失败：" + ex.getMessage(), ex);
        }
    }

    public static void exportProfile(Context context, Uri uri, AppearanceProfile profile)
        throws IOException {
        if (uri == null || uri.getScheme() == null || !"content".equals(uri.getScheme())) {
            throw new IOException("导出必须使用 SAF 选择保存位置");
        }
        byte[] bytes = profile.toJson().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 524288) {
            throw new IOException("外观配置不能超过 512 KB");
        }
        // Mode wt truncates the target, so a shorter export leaves no old bytes behind.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("无法打开导出位置");
            out.write(bytes);
            out.flush();
        }
        uri.toString();
    }

    public static SharedPreferences.Editor clearFileOperationState(
        SharedPreferences.Editor editor) {
        return editor
            .remove("appearanceFileOperationId")
            .remove("appearanceFileOperationRequest")
            .remove("appearanceFileOperationStatus")
            .remove("appearanceFileOperationSnapshot")
            .remove("appearanceFileOperationUri")
            .remove("appearanceFilePendingResult")
            .remove("appearanceFilePendingError");
    }

    public static byte[] readBytesLimited(Context context, Uri uri, int limit) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) throw new IOException("无法读取外观文件");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Checked before each write, so reading stops as soon as the total would pass the
                // limit; a limit of 16777216 selects the image message, any other limit the 512 KB
                // one.
                if (out.size() + read > limit) {
                    throw new IOException(limit == 16777216
                        ? "所选原图不能超过 16 MB"
                        : "外观文件不能超过 512 KB");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException ex) {
            // Rethrows the checked exception unchanged although the method declares none.
            throw sneakyThrow(ex);
        }
    }

    public static AppearanceProfile.Image loadBackgroundImage(Context context, Uri uri)
        throws IOException {
        if (uri == null || uri.getScheme() == null || !"content".equals(uri.getScheme())) {
            throw new IOException("只能读取 SAF 选择的本地内容");
        }
        byte[] bytes = readBytesLimited(
            context, uri, 16777216);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The bounds-only decode reads the header without pixels; data that is not an image yields
        // non-positive sizes and is rejected here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
            || bounds.outWidth > 32768 || bounds.outHeight > 32768) {
            throw new IOException("图片尺寸无效或过大");
        }
        int sample = 1;
        // Doubles the sample until the sampled long side is at most 1024: for 5000 by 3000, 5000/4
        // = 1250 is still too large and 5000/8 = 625 passes, so the sample is 8.
        while (Math.max(bounds.outWidth / sample, bounds.outHeight / sample)
            > 1024) sample <<= 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (source == null) throw new IOException("无法解码背景图片");
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            // Scales so the long side is at most 1024: a 1600 by 900 bitmap gives ratio 0.64 and
            // becomes 1024 by 576, while smaller bitmaps keep ratio 1.
            float ratio = Math.min(1f, 1024f
                / Math.max(width, height));
            if (ratio < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(source,
                    Math.max(1, Math.round(width * ratio)),
                    Math.max(1, Math.round(height * ratio)), true);
                source.recycle();
                source = scaled;
                width = source.getWidth();
                height = source.getHeight();
            }
            return compressBackground(source, width, height);
        } finally {
            // After scaling, source points to the copy and the original was already recycled; the
            // check stops a second recycle.
            if (!source.isRecycled()) source.recycle();
        }
    }

    public static AppearanceProfile.Image compressBackground(Bitmap source, int width, int height)
        throws IOException {
        // Tries qualities 84, 74, 64, 54, 44 and 34 in turn and returns the first JPEG of at most
        // 262144 bytes as NO_WRAP Base64 tagged with the given size.
        int quality = 84;
        for (int attempt = 0; attempt < 6; attempt++) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream(
                Math.min(262144, 64 * 1024));
            if (!source.compress(Bitmap.CompressFormat.JPEG, quality, compressed)) {
                throw new IOException("无法编码背景图片");
            }
            byte[] output = compressed.toByteArray();
            if (output.length <= 262144) {
                return new AppearanceProfile.Image(
                    Base64.encodeToString(output, Base64.NO_WRAP), width, height);
            }
            quality -= 10;
        }
        // After six failed qualities the bitmap is halved in each dimension and the whole ladder
        // repeats; only a 1 by 1 bitmap ends the recursion with an error.
        if (width > 1 || height > 1) {
            Bitmap smaller = Bitmap.createScaledBitmap(source,
                Math.max(1, width / 2), Math.max(1, height / 2), true);
            try {
                return compressBackground(smaller, smaller.getWidth(), smaller.getHeight());
            } finally {
                // The halved copy is recycled even on success because only its encoded bytes are
                // returned; the caller still owns source.
                smaller.recycle();
            }
        }
        throw new IOException("背景图片无法缩小到分享限制以内");
    }

    public static void verifyBackgroundImage(AppearanceProfile.Image image) {
        if (image == null) return;
        byte[] bytes = java.util.Base64.getDecoder().decode(image.data);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Stored width and height must equal the real bounds and the data must be JPEG, which
        // matches what compressBackground produces.
        if (bounds.outWidth != image.width || bounds.outHeight != image.height
            || !"image/jpeg".equals(bounds.outMimeType)) {
            throw sneakyThrow(new IOException("背景图片实际尺寸或格式与配置不符"));
        }
        // A full decode after the header check catches data whose header is valid but whose body
        // cannot be decoded.
        Bitmap verified = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (verified == null) throw sneakyThrow(new IOException("背景图片无法解码"));
        verified.recycle();
    }

    public static AppearanceProfile buildProfileFromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        String theme = prefs.getString("theme", "system");
        // A system theme counts as dark only while the current configuration is in night mode.
        boolean dark = "dark".equals(theme)
            || ("system".equals(theme)
                && (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        // Brightness defaults to 100 and is clamped into 0 to 125; a missing preset key falls back
        // to original.
        return AppearanceProfile.fromPreset(prefs.getString("appearancePreset", "original"), dark)
            .withSettings("我的外观", Math.max(0,
                Math.min(125,
                    prefs.getInt("backgroundBrightness", 100))), theme);
    }

    /** 在未声明受检异常的方法中原样抛出受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at run time, so the original throwable escapes as is;
        // the RuntimeException return type lets callers write throw sneakyThrow(...) to satisfy
        // flow analysis.
        throw (T) thrown;
    }

    public static final class FileResult {
        public final String path;
        public final int code;
        public final String message;

        public FileResult(String path, int code, String message) {
            this.code = code;
            this.path = path;
            this.message = message;
        }
    }
}
