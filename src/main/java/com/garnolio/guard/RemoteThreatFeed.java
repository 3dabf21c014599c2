/*
 * Holds the app's threat feature sets in memory and keeps them in step with a remote feed and a
 * local cache. refreshFeatures first applies the cached copy, then downloads over HTTPS with
 * manual redirects, passes the body through decodePayload (which can decrypt AES-GCM) and hands
 * the JSON to applyFeatures. applyFeatures replaces the shared volatile sets and stores the raw
 * feed in the "remote-feed" preferences for the next start. classify and the isCertain helpers
 * read those sets from any thread. Pure mode is checked at each stage; when it is on, the sets are
 * cleared and nothing is downloaded or applied.
 */
package com.garnolio.guard;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class RemoteThreatFeed {
    public enum FeatureClass {NONE, SUSPECT, CERTAIN}

    /**
     * Status record for a feed operation; only the message and the snapshot's channel name are
     * kept from the arguments.
     */
    public static final class Result {
        public final boolean available;
        public final String detail;
        public final String message;

        public Result(boolean success, String text, NativeChannelSnapshot payload, boolean payloadVerified) {
            message = text;
            detail = payload == null ? "" : payload.channelName;
            // Availability comes from the native side, not from the success argument: the native
            // library must be loaded and its channel 3 query must return "1".
            available = NativeCore.AVAILABLE && "1".equals(NativeCore.channel(3, ""));
        }
    }

    /**
     * A single worker thread, so queued sync tasks run one after another and never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Each set is swapped as a whole for an unmodifiable copy, so a reader sees either the old set
     * or the new one, never one that is half filled.
     */
    public static volatile Set allPackages = Collections.emptySet();
    public static volatile Set allNames = Collections.emptySet();
    public static volatile Set certainPackages = Collections.emptySet();
    public static volatile Set suspectPackages = Collections.emptySet();
    public static volatile Set certainNames = Collections.emptySet();
    public static volatile Set suspectNames = Collections.emptySet();
    public static volatile Set reversePackages = Collections.emptySet();
    public static volatile int featureVersion = 0;
    public static volatile String versionLabel = "";
    public static volatile boolean ready = false;

    /**
     * Returns true only when the feed had a usable version that is not lower than the current one
     * and pure mode stayed off.
     */
    public static boolean applyFeatures(Context content, JSONObject object) {
        if (PureModePolicy.isPureModeEnabled(content)) {
            clearFeatures();
            return false;
        }
        Object versionText = object.opt("version");
        String cleanedVersion = "";
        if (versionText != null && versionText != JSONObject.NULL) {
            String cleaned = String.valueOf(versionText).trim().replace("\ufeff", "");
            // One leading v/V/b/B is dropped and a bare integer gets ".0", so "v12" becomes "12.0"
            // (code 12) and "b3.5" stays "3.5" (code rounds to 4).
            cleaned = cleaned.replaceFirst("^[vVbB]", "");
            if (cleaned.matches("[0-9]+(?:\\.[0-9]+){0,3}")) {
                cleanedVersion = cleaned.matches("[0-9]+") ? cleaned + ".0" : cleaned;
            }
        }
        // A missing or malformed version rejects the whole feed before any set is touched.
        if (cleanedVersion.isEmpty()) return false;
        double incomingVersion = Double.parseDouble(cleanedVersion);
        int incomingVersionCode = (int) Math.round(incomingVersion);
        JSONArray legacyPackages = object.optJSONArray("pkg");
        JSONArray legacyNames = object.optJSONArray("name");
        HashSet all = new HashSet();
        HashSet names = new HashSet();
        Set certain = toNormalizedSet(object.optJSONArray("certainPkg"));
        HashSet suspect = toNormalizedSet(object.optJSONArray("suspectPkg"));
        Set certainAppNames = toNormalizedSet(object.optJSONArray("certainName"));
        HashSet suspectAppNames = toNormalizedSet(object.optJSONArray("suspectName"));
        HashSet reverse = toNormalizedSet(object.optJSONArray("reversePkg"));
        // keywords 解析后不参与分类。
        HashSet keywords = toNormalizedSet(object.optJSONArray("keywords"));

        // The legacy pkg/name arrays go only into the aggregate sets here; they become certain
        // below only if none of the newer keys is present.
        if (legacyPackages != null) for (int i = 0; i < legacyPackages.length(); i++) {
            String item = legacyPackages.optString(i, "").trim().toLowerCase(Locale.ROOT);
            if (!item.isEmpty()) all.add(item);
        }
        if (legacyNames != null) for (int i = 0; i < legacyNames.length(); i++) {
            String item = legacyNames.optString(i, "").trim().toLowerCase(Locale.ROOT);
            if (!item.isEmpty()) names.add(item);
        }
        // 兼容旧版仅 pkg/name 的高置信文件。
        if (!object.has("certainPkg") && !object.has("suspectPkg") && !object.has("certainName")
                && !object.has("suspectName") && !object.has("reversePkg") && !object.has("keywords")) {
            // A feed with only pkg and name is treated as all high confidence, so every legacy
            // entry counts as certain.
            certain.addAll(all);
            certainAppNames.addAll(names);
        }
        // 聚合集合包含 reversePkg，不改变分类语义。
        all.addAll(certain);
        all.addAll(suspect);
        all.addAll(reverse);
        names.addAll(certainAppNames);
        names.addAll(suspectAppNames);

        // The stored label is the last applied version; if it cannot be parsed, the comparison
        // falls back to 0 and any version is accepted.
        double knownVersion = 0;
        try {
            if (versionLabel != null && !versionLabel.isEmpty()) knownVersion = Double.parseDouble(versionLabel);
        } catch (Exception ignored) {
        }
        // Equal versions pass, so reapplying the cached feed at start, or a feed with the same
        // version, still replaces the sets.
        if (incomingVersion < knownVersion) return false;
        // Pure mode is checked again just before publishing, in case it was switched on while the
        // feed was being parsed.
        if (PureModePolicy.isPureModeEnabled(content)) {
            clearFeatures();
            return false;
        }
        allPackages = Collections.unmodifiableSet(new HashSet(all));
        allNames = Collections.unmodifiableSet(new HashSet(names));
        certainPackages = Collections.unmodifiableSet(new HashSet(certain));
        suspectPackages = Collections.unmodifiableSet(new HashSet(suspect));
        certainNames = Collections.unmodifiableSet(new HashSet(certainAppNames));
        suspectNames = Collections.unmodifiableSet(new HashSet(suspectAppNames));
        reversePackages = Collections.unmodifiableSet(new HashSet(reverse));
        Collections.unmodifiableSet(new HashSet(keywords));
        featureVersion = incomingVersionCode;
        versionLabel = cleanedVersion;
        // The raw JSON is cached rather than the derived sets, so loadCachedFeatures can run the
        // same parsing again at the next start.
        content.getSharedPreferences("remote-feed", Context.MODE_PRIVATE)
                .edit().putString("features", object.toString())
                .putInt("version", incomingVersionCode).putString("version-label", cleanedVersion)
                .apply();
        return true;
    }

    /**
     * Returns null without a context, without the native library, or when native processing or
     * parsing of the stored announcement fails.
     */
    public static NativeChannelSnapshot readAnnouncementSnapshot(Context content) {
        if (content == null || !NativeCore.AVAILABLE) return null;
        try {
            return NativeChannelSnapshot.parse(NativeCore.channel(2,
                    content.getSharedPreferences("remote-feed", Context.MODE_PRIVATE).getString("announcement", "")));
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Checks run from strongest to weakest: certain or reverse package, exact certain name,
     * suspect package, then any suspect name found inside the app name. For example, a suspect
     * entry "cleaner" makes "Super Cleaner Pro" SUSPECT unless a certain rule matched first.
     */
    public static FeatureClass classify(String packageName, String appName) {
        String normalizedPackage = normalize(packageName);
        String normalizedName = normalize(appName);
        if (!normalizedPackage.isEmpty()
                && (certainPackages.contains(normalizedPackage) || reversePackages.contains(normalizedPackage))) {
            return FeatureClass.CERTAIN;
        }
        if (!normalizedName.isEmpty() && certainNames.contains(normalizedName)) return FeatureClass.CERTAIN;
        if (!normalizedPackage.isEmpty() && suspectPackages.contains(normalizedPackage)) return FeatureClass.SUSPECT;
        if (!normalizedName.isEmpty()) {
            for (String keyword : (Set<String>) suspectNames) {
                if (!keyword.isEmpty() && normalizedName.contains(keyword)) return FeatureClass.SUSPECT;
            }
        }
        // NONE 只表示本地特征未命中。
        return FeatureClass.NONE;
    }

    /**
     * Unwraps an encrypted or plain payload, takes the "announcement" or else the "text" field if
     * the result is a JSON object, and returns text with only \n line breaks.
     */
    public static String decodeAnnouncement(String raw) throws Exception {
        String text = decodePayload(raw);
        String trimmed = text.trim();
        String result = "";
        boolean fromJson = false;
        if (trimmed.startsWith("{")) {
            try {
                JSONObject object = new JSONObject(trimmed);
                if (object.has("announcement")) {
                    text = object.optString("announcement", "");
                    fromJson = true;
                } else if (object.has("text")) {
                    text = object.optString("text", "");
                    fromJson = true;
                }
            } catch (Exception ignored) {
            }
        }
        Set tags = PromptRichText.allowedTags;
        if (text != null) {
            String lower = text.toLowerCase(Locale.ROOT);
            // 纯文本中的转义换行还原为真实换行；代码块内容保持原样。
            if (!fromJson && text.indexOf('\n') < 0 && text.indexOf('\r') < 0 && text.indexOf('`') < 0
                    && !text.contains("~~~") && !lower.contains("<pre") && !lower.contains("<code")) {
                text = text.replace("\\n", "\n").replace("\\r", "\r");
            }
            // Windows and old Mac line endings are both turned into \n.
            result = text.replace("\r\n", "\n").replace('\r', '\n');
        }
        return result;
    }

    /**
     * Null becomes the empty string, so callers can test isEmpty instead of checking for null.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Entries that are blank after trimming are dropped, and a null array gives an empty,
     * modifiable set that callers may add to.
     */
    public static HashSet toNormalizedSet(JSONArray array) {
        HashSet result = new HashSet();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            String value = normalize(array.optString(i, ""));
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    /**
     * Reverse packages count as certain here, matching the first rule in classify.
     */
    public static boolean isCertainPackage(String packageName) {
        String value = normalize(packageName);
        return !value.isEmpty() && (certainPackages.contains(value) || reversePackages.contains(value));
    }

    public static boolean isCertainName(String appName) {
        String value = normalize(appName);
        return !value.isEmpty() && certainNames.contains(value);
    }

    public static boolean isOfflineReady(Context content) {
        // False until the "offline-ready" flag has been stored in the feed preferences.
        return content.getSharedPreferences("remote-feed", Context.MODE_PRIVATE).getBoolean("offline-ready", false);
    }


    /** At app start, on the feed executor: see FeedSyncTask. */
    public static void startStartupSync(Context context) {
        // The application context keeps the queued task from holding on to an Activity.
        executor.execute(new FeedSyncTask(context.getApplicationContext()));
    }

    /**
     * True means the download and parse succeeded and pure mode is still off; it does not mean the
     * features were applied, since applyFeatures may reject an older version.
     */
    public static boolean refreshFeatures(Context self) {
        Context content = self.getApplicationContext();
        if (PureModePolicy.isPureModeEnabled(content)) {
            clearFeatures();
            return false;
        }
        // The cached features are applied before the network call, so classification has data even
        // if the download fails.
        loadCachedFeatures(content);
        try {
            // A test can point the client at the stand-in feed (stubs/threat-feed) with this
            // property; otherwise the app's own feed address is used.
            String standInFeed = System.getProperty("com.garnolio.guard.threatFeed.url", "");
            // Without the system property, the default HTTPS address held in Base64 is used.
            String remotePayload = fetchRemoteFeed(content, !standInFeed.isEmpty() ? standInFeed : new String(Base64.decode("aHR0cHM6Ly9tb29uc2hvdC0xb2EucGFnZXMuZGV2L3Rleg==", Base64.DEFAULT), StandardCharsets.UTF_8), true);
            String plainPayload = decodePayload(remotePayload);
            JSONObject feed = new JSONObject(plainPayload);
            applyFeatures(content, feed);
            if (!PureModePolicy.isPureModeEnabled(content)) {
                content.getSharedPreferences("remote-feed", Context.MODE_PRIVATE)
                        .edit().putString("last-refresh-day", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())).apply();
                return true;
            }
        } catch (Exception | LinkageError problem) {
            if (!PureModePolicy.isPureModeEnabled(content)) {
                AppLog.log("WARN", "remoteFeatures", "扫描前同步失败：" + problem.getClass().getSimpleName());
            }
        }
        return false;
    }

    /**
     * Follows at most five redirects by hand, so each hop is checked again for HTTPS and for pure
     * mode before it connects.
     */
    public static String fetchRemoteFeed(Context pureModeGuard, String requested, boolean respectPureMode) throws Exception {
        URL url = new URL(requested);
        int redirects = 0;
        while (redirects < 5) {
            if (respectPureMode && PureModePolicy.isPureModeEnabled(pureModeGuard)) {
                throw new InterruptedIOException("纯净模式不下载云端特征");
            }
            if ("https".equalsIgnoreCase(url.getProtocol()) == false) {
                throw new Exception("远程源必须使用 HTTPS");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(7000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json,text/plain");
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new Exception("远程重定向无效");
                    // Resolving against the current URL lets a relative Location such as "/feed"
                    // work.
                    url = new URL(url, location);
                    redirects++;
                    continue;
                }
                if (status < 200 || status >= 300) throw new Exception("远程服务响应异常");
                // Pure mode is checked after each read chunk, so a switch during the download
                // stops it at the next 8 KiB read.
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (respectPureMode && PureModePolicy.isPureModeEnabled(pureModeGuard)) {
                            throw new InterruptedIOException("已切换纯净模式，停止云端特征下载");
                        }
                        // The body is limited to 512 KiB; the check runs before the write, so an
                        // oversized response is never fully buffered.
                        if (output.size() + read > 512 * 1024) throw new Exception("远程内容超过限制");
                        output.write(buffer, 0, read);
                    }
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }
        // Reached after five redirect responses in a row.
        throw new Exception("远程重定向次数过多");
    }

    public static void loadCachedFeatures(Context content) {
        if (PureModePolicy.isPureModeEnabled(content)) {
            clearFeatures();
            return;
        }
        try {
            String cached = content.getSharedPreferences("remote-feed", Context.MODE_PRIVATE).getString("features", "");
            if (!cached.isEmpty()) applyFeatures(content, new JSONObject(cached));
        } catch (Exception | LinkageError ignored) {
        }
    }

    /**
     * A leading BOM is removed first. JSON with a "ciphertext" field is decrypted, other JSON and
     * text starting with "[" that is not an object are returned trimmed, and anything else is
     * tried as bare Base64 ciphertext.
     */
    public static String decodePayload(String text) throws Exception {
        String cleaned = text.replace("\ufeff", "");
        String body = cleaned.trim();
        if (body.startsWith("{") || body.startsWith("[")) {
            JSONObject maybeCipher;
            try {
                maybeCipher = new JSONObject(body);
            } catch (Exception ignored) {
                return body;
            }
            if (maybeCipher.has("ciphertext")) {
                return decryptPayload(maybeCipher.optString("ciphertext"), maybeCipher.optString("iv", ""));
            }
            return body;
        }
        try {
            // A Base64 or GCM failure, which includes ordinary plain text, falls back to the
            // untrimmed text with its line endings normalized.
            return decryptPayload(body, "").replace("\r\n", "\n").replace('\r', '\n');
        } catch (Exception ignored) {
            // 解密失败时按明文返回。
            return cleaned.replace("\r\n", "\n").replace('\r', '\n');
        }
    }

    /**
     * AES-256-GCM with a 128-bit tag. Without a separate IV, the first 12 decoded bytes are the IV
     * and the rest is ciphertext plus tag, so at least 13 bytes are needed.
     */
    public static String decryptPayload(String cipherText, String ivText) throws Exception {
        byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);
        byte[] iv = ivText.isEmpty() ? null : Base64.decode(ivText, Base64.DEFAULT);
        if (iv == null) {
            if (encrypted.length <= 12) throw new Exception("密文长度无效");
            iv = Arrays.copyOfRange(encrypted, 0, 12);
            encrypted = Arrays.copyOfRange(encrypted, 12, encrypted.length);
        }
        byte[] key = NativeCore.remoteFeedKey();
        // Only a 32-byte key is accepted, so AES-256 is always used.
        if (key == null || key.length != 32) throw new Exception("远程密钥不可用");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    /**
     * Returns 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    public static String sha256Hex(String value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte b : digest) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return builder.toString();
    }

    /**
     * The version fields are left unchanged, so after clearing, a later applyFeatures still
     * rejects feeds older than the last applied label.
     */
    public static void clearFeatures() {
        allPackages = allNames = certainPackages = suspectPackages = certainNames = suspectNames = reversePackages = Collections.emptySet();
        ready = false;
    }
}
