/*
 * Background job that moves either the lists or the appearance settings between the app and a
 * document URI, through the content resolver. kind 0 selects appearance and any other value
 * selects lists. requestCode 83 exports lists and 96 exports appearance; other codes import.
 * Exports write two-space-indented JSON as UTF-8, while imports read under a size cap and then
 * parse. Successes are posted to the UI thread. List failures are reported to the guard engine
 * before the UI refreshes, and appearance failures are posted through TaskDispatcher.
 */
package com.garnolio.guard;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class FileTransferTask
implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final int requestCode;
    public final int kind;

    public FileTransferTask(MainActivity activity, int requestCode, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestCode = requestCode;
        this.uri = uri;
    }

    @Override
    public final void run() {
        // Holds whichever branch's failure occurred. Every success path returns before this
        // variable is read.
        Exception exception;
        if (this.kind != 0) {
            WeakReference activityRef = MainActivity.currentActivity;
            if (this.requestCode == 83) {
                // Export the lists
                try {
                    try (OutputStream outputStream = this.activity.getContentResolver().openOutputStream(this.uri)) {
                        // openOutputStream can return null instead of throwing, so null is turned
                        // into an exception that reaches the shared error path.
                        if (outputStream == null) {
                            throw new Exception("\u65e0\u6cd5\u5199\u5165\u6587\u4ef6");
                        }
                        GuardEngine guardEngine = this.activity.guardEngine;
                        // The engine reply is checked by throwIfError before any byte is written
                        // to the file.
                        JSONObject lists = guardEngine.request("exportLists", new JSONObject(), true, null);
                        GuardEngine.throwIfError(lists);
                        outputStream.write(lists.toString(2).getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
                catch (Exception exportError) {
                    exception = exportError;
                }
            } else {
                // Import the lists, reading at most 256 KB
                try {
                    JSONObject lists;
                    try (InputStream inputStream = this.activity.getContentResolver().openInputStream(this.uri);
                         ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                        if (inputStream == null) throw new Exception("\u65e0\u6cd5\u8bfb\u53d6\u6587\u4ef6");
                        int read;
                        byte[] chunk = new byte[4096];
                        // The cap is checked before each write, so it is exact. A 262144-byte file
                        // loads, while one extra byte pushes the total to 262145 and throws.
                        while ((read = inputStream.read(chunk)) != -1) {
                            if (buffer.size() + read > 262144) throw new Exception("\u540d\u5355\u6587\u4ef6\u8d85\u8fc7 256 KB");
                            buffer.write(chunk, 0, read);
                        }
                        // Malformed JSON throws here and takes the same reporting path as I/O
                        // errors.
                        lists = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                    }
                    this.activity.runOnUiThread(new ListImportTask(this.activity, lists, 1));
                    return;
                }
                catch (Exception importError) {
                    exception = importError;
                }
            }
            // Both list directions end here on failure, passing the exception's message to
            // reportResult under the lists key with a false flag.
            this.activity.guardEngine.reportResult("lists", "", false, exception.getMessage());
            this.activity.refreshUi();
            return;
        } else {
            WeakReference activityRef = MainActivity.currentActivity;
            try {
                SharedPreferences sharedPreferences = this.activity.getSharedPreferences("ui", 0);
                // Only 96 exports in this branch; every other code is treated as an appearance
                // import.
                if (this.requestCode == 96) {
                    // Export the appearance settings
                    JSONObject style = new JSONObject().put("schema", 4).put("theme", sharedPreferences.getString("theme", "system")).put("appearancePreset", sharedPreferences.getString("appearancePreset", "original")).put("appearanceDroketVariant", AppearancePresets.tierFor(sharedPreferences.getString("appearanceDroketVariant", "premium"))).put("accent", sharedPreferences.getInt("accent", -14392364)).put("opacity", sharedPreferences.getInt("opacity", 100)).put("liquidGlass", sharedPreferences.getBoolean("liquidGlass", false)).put("glassOpacity", sharedPreferences.getInt("glassOpacity", 0)).put("glassTransparency", sharedPreferences.getInt("glassTransparency", 100)).put("backgroundBrightness", Math.max(0, Math.min(125, sharedPreferences.getInt("backgroundBrightness", 100)))).put("snowEnabled", sharedPreferences.getBoolean("snowEnabled", true)).put("snowDensity", sharedPreferences.getInt("snowDensity", 35)).put("nativeIsland", NativeNotice.isIslandEnabled(this.activity)).put("textNavigation", sharedPreferences.getBoolean("textNavigation", true));
                    // The file always carries schema 4, and backgroundBrightness is clamped into
                    // 0..125, so a stored 140 is written as 125.
                    try (OutputStream outputStream = this.activity.getContentResolver().openOutputStream(this.uri)) {
                        if (outputStream == null) throw new Exception("\u65e0\u6cd5\u5199\u5165\u98ce\u683c\u6587\u4ef6");
                        outputStream.write(style.toString(2).getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    // Import the appearance settings, reading at most 8 KB, and validate them before saving
                    JSONObject style;
                    // This uses the lists import's pattern with 1024-byte chunks and an 8192-byte
                    // cap: exactly 8192 bytes load, and 8193 throw.
                    try (InputStream inputStream = this.activity.getContentResolver().openInputStream(this.uri);
                         ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                        if (inputStream == null) throw new Exception("\u65e0\u6cd5\u8bfb\u53d6\u98ce\u683c\u6587\u4ef6");
                        int read;
                        byte[] chunk = new byte[1024];
                        while ((read = inputStream.read(chunk)) != -1) {
                            if (buffer.size() + read > 8192) {
                                throw new Exception("\u98ce\u683c\u6587\u4ef6\u8fc7\u5927");
                            }
                            buffer.write(chunk, 0, read);
                        }
                        style = new JSONObject(buffer.toString("UTF-8"));
                    }
                    // Missing keys take the export's defaults. theme and schema have none, so an
                    // absent theme becomes empty and an absent schema becomes 0, and both fail
                    // validation below.
                    String theme = style.optString("theme");
                    int opacity = style.optInt("opacity", 100);
                    int accent = style.optInt("accent", -14392364);
                    int schema = style.optInt("schema");
                    boolean liquidGlass = style.optBoolean("liquidGlass", false);
                    int glassOpacity = style.optInt("glassOpacity", 0);
                    int glassTransparency = style.optInt("glassTransparency", 100);
                    int backgroundBrightness = style.optInt("backgroundBrightness", 100);
                    // Brightness up to 200 is accepted here but clamped on the next line, so 180
                    // is saved as 125.
                    if (glassTransparency < 0 || glassTransparency > 100 || backgroundBrightness < 0 || backgroundBrightness > 200) throw new Exception("\u98ce\u683c\u6587\u4ef6\u683c\u5f0f\u65e0\u6548");
                    int brightness = Math.min(125, backgroundBrightness);
                    String preset = style.optString("appearancePreset", "original");
                    AppearancePresets.Preset[] presets = AppearancePresets.PRESETS;
                    boolean presetFound = false;
                    for (int i = 0; i < 8; i++) {
                        if (!presets[i].id.equals(preset)) continue;
                        presetFound = true;
                        break;
                    }
                    // An appearancePreset id not found among PRESETS rejects the file before
                    // anything is saved.
                    if (!presetFound) {
                        throw new Exception("\u5916\u89c2\u98ce\u683c\u65e0\u6548");
                    }
                    int snowDensity = style.optInt("snowDensity", 35);
                    // schema must be 1..4 and theme one of light, dark or system. opacity must be
                    // 80..100, and glassOpacity and snowDensity 0..100. accent's top byte must be
                    // 255, meaning fully opaque ARGB, so 0x80FF0000 fails.
                    if (schema < 1 || schema > 4 || !Arrays.asList("light", "dark", "system").contains(theme) || opacity < 80 || opacity > 100 || glassOpacity < 0 || glassOpacity > 100 || snowDensity < 0 || snowDensity > 100 || (accent >>> 24) != 255) throw new Exception("\u98ce\u683c\u6587\u4ef6\u683c\u5f0f\u65e0\u6548");
                    // Nothing is written until every check passes, and then everything goes in a
                    // single apply(). textNavigation falls back to the stored value, so a file
                    // lacking it keeps the current setting.
                    sharedPreferences.edit().putString("appearancePreset", preset).putString("appearanceDroketVariant", AppearancePresets.tierFor(style.optString("appearanceDroketVariant", "premium"))).putString("theme", theme).putInt("opacity", opacity).putInt("accent", accent).putBoolean("liquidGlass", liquidGlass).putInt("glassOpacity", glassOpacity).putInt("glassTransparency", glassTransparency).putInt("backgroundBrightness", brightness).putBoolean("snowEnabled", style.optBoolean("snowEnabled", true)).putInt("snowDensity", snowDensity).putBoolean("textNavigation", style.optBoolean("textNavigation", sharedPreferences.getBoolean("textNavigation", true))).apply();
                    // Files before schema 3 carry no island setting
                    if (schema >= 3) {
                        boolean nativeIsland = style.optBoolean("nativeIsland", true);
                        NativeNotice.setIslandEnabled(this.activity, nativeIsland);
                    }
                }
                // Export and import successes both reach this point, passing the request code and
                // preferences to the UI thread.
                this.activity.runOnUiThread(new UiDispatchTask(this.activity, this.requestCode, sharedPreferences, 4));
                return;
            }
            catch (Exception styleError) {
                exception = styleError;
            }
            // Every appearance failure, validation included, is posted to the UI thread with its
            // exception.
            this.activity.runOnUiThread(new TaskDispatcher(this.activity, 16, exception));
            return;
        }
    }
}
