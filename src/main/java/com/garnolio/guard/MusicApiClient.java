/*
 * Talks to a music service's web API. searchSongs and resolveStreamUrl build JSON request bodies
 * and send them through postEncrypted, which encrypts each body in two AES passes plus an
 * RSA-wrapped key and posts it to a path under baseUrl. Replies are read through readLimited,
 * capped at 2 MiB, and parsed as JSON. A resolved stream URL is checked by validateMediaUrl before
 * every network hop and then probed with a one-byte range request. Network steps check the
 * thread's interrupt flag at several points, so a caller can cancel by interrupting.
 */
package com.garnolio.guard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class MusicApiClient {
    /**
     * Fixed IV used by both AES passes in postEncrypted.
     */
    public static final byte[] iv = "0102030405060708".getBytes(StandardCharsets.US_ASCII);

    /**
     * Key for the first AES pass; the second pass uses a per-request random key.
     */
    public static final byte[] aesKey = "0CrEFn8Ygj4Y4pwl".getBytes(StandardCharsets.US_ASCII);

    /**
     * Shared generator for the per-request AES key; SecureRandom may be used from several threads
     * at once.
     */
    public static final SecureRandom random = new SecureRandom();

    /**
     * Where the music API is reached: the real host unless the system property
     * com.garnolio.guard.music.baseUrl names another (runs and tests point it at the stand-in in
     * stubs/music-server). Media URLs on this base's scheme, host and port are accepted too.
     */
    public static volatile String baseUrl = System.getProperty("com.garnolio.guard.music.baseUrl", "https://music.163.com");

    public static JSONObject postEncrypted(String path, JSONObject body) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Checked before any connection is opened, so an interrupted caller fails at once instead
        // of waiting out the 8 s connect and 10 s read timeouts.
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("请求已取消");
        }
        URL url = new URL(baseUrl.concat(path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        // Redirects are not followed here, so a 3xx reply fails the status check below, which
        // passes only 200.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Referer", "https://music.163.com/");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) ExamplePlayer/1.0");
        connection.setDoOutput(true);

        // The body is AES-encrypted twice; the random second key is sent RSA-encrypted as encSecKey.
        byte[] key = new byte[16];
        // Each key byte is an ASCII letter or digit drawn from these 62 characters, so the 16-byte
        // key is printable text.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < 16; ++i) {
            key[i] = (byte) chars.charAt(random.nextInt(chars.length()));
        }
        byte[] plainText = body.toString().getBytes(StandardCharsets.UTF_8);
        Base64.Encoder base64Encoder = Base64.getEncoder();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        // Mode 1 is Cipher.ENCRYPT_MODE. The first pass uses the fixed key and IV over the UTF-8
        // JSON bytes, and its output is then Base64-encoded.
        cipher.init(1, secretKeySpec, ivParameterSpec);
        byte[] encrypted = cipher.doFinal(plainText);
        byte[] stage1Encoded = base64Encoder.encode(encrypted);
        Base64.Encoder base64Encoder2 = Base64.getEncoder();
        Cipher cipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ivParameterSpec = new IvParameterSpec(iv);
        secretKeySpec = new SecretKeySpec(key, "AES");
        cipher2.init(1, secretKeySpec, ivParameterSpec);
        // The second pass encrypts the Base64 text of the first pass, not the raw ciphertext, and
        // its output is Base64-encoded again to form params.
        byte[] stage2Encrypted = cipher2.doFinal(stage1Encoded);
        String params = base64Encoder2.encodeToString(stage2Encrypted);

        // The 16 key bytes are written in reverse order at the end of a zeroed 128-byte block,
        // with key[0] at index 127 and key[15] at index 112, because RSA with NoPadding encrypts
        // the whole block as one number.
        byte[] reversedKey = new byte[128];
        for (int j = 0; j < 16; ++j) {
            reversedKey[127 - j] = key[j];
        }
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/NoPadding");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDgtQn2JZ34ZC28NWYpAUd98iZ37BUrX/aKzmFbt7clFSs6sXqHauqKWqdtLkF2KexO40H1YTX8z2lSgBBOAxLsvaklV8k4cBFK9snQXE9/DDaFt6Rr7iVZMldczhC0JNgTz+SHXT6CBHuX3e9SdB1Ua44oncaTWz7OBGLbCiK45wIDAQAB"));
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        rsaCipher.init(1, publicKey);
        StringBuilder hexBuilder = new StringBuilder();
        byte[] rsaEncrypted = rsaCipher.doFinal(reversedKey);

        for (byte b : rsaEncrypted) {
            // b & 255 keeps negative bytes from sign-extending, so each byte becomes exactly two
            // lowercase hex digits.
            hexBuilder.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        String encSecKey = hexBuilder.toString();

        // params is URL-encoded because Base64 can contain +, / and =, which are special in form
        // bodies; encSecKey is plain hex and needs no encoding.
        String postBodyString = "params=" + URLEncoder.encode(params, "UTF-8") + "&encSecKey=" + encSecKey;
        byte[] postBytes = postBodyString.getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends a Content-Length header and avoids buffering the whole body
        // inside the connection.
        connection.setFixedLengthStreamingMode(postBytes.length);

        JSONObject result;
        try {
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(postBytes);
            }

            int httpResponseCode = connection.getResponseCode();
            // Any status other than 200, including a redirect, ends the call with an IOException
            // that carries the code.
            if (httpResponseCode != 200) {
                throw new IOException("音乐来源连接失败（" + httpResponseCode + "）");
            }

            try (InputStream inputStream = connection.getInputStream()) {
                byte[] responseBytes = readLimited(inputStream);
                // A body that is not a JSON object makes this constructor throw JSONException.
                result = new JSONObject(new String(responseBytes, StandardCharsets.UTF_8));
            }
        } finally {
            // Runs whether writing, the status check or parsing fails, so the connection is
            // released on every path.
            connection.disconnect();
        }

        return result;
    }

    public static SearchPage searchSongs(int page, String keyword) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // An invalid keyword throws IllegalArgumentException before any request is made.
        keyword = normalizeKeyword(keyword);
        // Pages hold thirty results each, so page 1 to 100 maps to an offset of 0 to 2970.
        if (page < 1 || page > 100) {
            throw new IllegalArgumentException("搜索页数无效");
        }
        JSONObject requestBody = new JSONObject()
                .put("csrf_token", "")
                .put("s", keyword)
                .put("type", 1)
                .put("limit", 30)
                .put("offset", (page - 1) * 30);

        // If the first endpoint's code is not 200 (a missing code reads as 0), the same body is
        // sent once to a second endpoint. A transport failure on the first endpoint is not
        // retried, because it throws.
        JSONObject response = postEncrypted("/weapi/cloudsearch/get/web", requestBody);
        if (response.optInt("code", 0) != 200) {
            response = postEncrypted("/weapi/search/get", requestBody);
        }
        if (response.optInt("code", 0) != 200) {
            throw new IOException("音乐来源暂不可用，请稍后重试");
        }

        JSONObject resultObject = response.optJSONObject("result");
        if (resultObject == null) {
            throw new IOException("音乐来源返回了无效结果");
        }

        JSONArray songsJson = resultObject.optJSONArray("songs");
        List<MusicTrack> tracksList;
        if (songsJson == null) {
            // A missing songs array is accepted only when songCount is explicitly 0. An absent
            // songCount reads as -1 and fails this check.
            if (resultObject.optLong("songCount", -1L) != 0L) {
                throw new IOException("音乐来源返回了无效列表");
            }
            tracksList = Collections.emptyList();
        } else {
            List<MusicTrack> parsedTracks = new ArrayList<>();
            Set<String> seenIds = new HashSet<>();
            // At most 30 entries are read, even if the reply holds more.
            int itemLimit = Math.min(30, songsJson.length());

            for (int i = 0; i < itemLimit; ++i) {
                JSONObject songItem = songsJson.optJSONObject(i);
                if (songItem != null) {
                    // A numeric id becomes its decimal text, which resolveStreamUrl later parses
                    // back with Long.parseLong.
                    String songId = String.valueOf(songItem.opt("id"));
                    String songTitle = songItem.optString("name", "");
                    StringBuilder artistBuilder = new StringBuilder();
                    // Uses the ar array and falls back to artists. Only the first six artists are
                    // used, empty names are skipped, and the rest are joined with " / ", for
                    // example "A / B".
                    JSONArray artistsArray = songItem.optJSONArray("ar");
                    if (artistsArray == null) {
                        artistsArray = songItem.optJSONArray("artists");
                    }
                    if (artistsArray != null) {
                        int artistLimit = Math.min(6, artistsArray.length());

                        for (int j = 0; j < artistLimit; ++j) {
                            JSONObject artistItem = artistsArray.optJSONObject(j);
                            if (artistItem != null) {
                                String artistName = artistItem.optString("name", "");
                                if (!artistName.isEmpty()) {
                                    if (artistBuilder.length() > 0) {
                                        artistBuilder.append(" / ");
                                    }
                                    artistBuilder.append(artistName);
                                }
                            }
                        }
                    }
                    try {
                        // A fixed unknown-artist label is used when no name was collected. Entries
                        // the MusicTrack constructor rejects with IllegalArgumentException are
                        // skipped.
                        MusicTrack track = new MusicTrack("netease", songId, songTitle, artistBuilder.length() == 0 ? "未知歌手" : artistBuilder.toString());
                        // For a duplicate id, only the first occurrence is kept. Because the track
                        // is built before this check, a rejected entry never reaches seenIds.
                        if (seenIds.add(songId)) {
                            parsedTracks.add(track);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            tracksList = Collections.unmodifiableList(parsedTracks);
        }

        // hasMore is computed from the raw reply rather than the filtered list, so skipped or
        // duplicate entries do not change it.
        JSONArray resultArray = response.getJSONObject("result").optJSONArray("songs");
        int resultSize = resultArray == null ? 0 : resultArray.length();
        long totalSongs = response.getJSONObject("result").optLong("songCount", -1L);

        // Example: page 2 with 30 raw results and songCount 75 gives 75 > 30 + 30, so true; with
        // songCount 60 it is false. Without songCount, a full page of 30 is taken to mean more may
        // follow. An empty page gives false.
        boolean hasMore = resultSize > 0 && (totalSongs >= 0L ? totalSongs > (long) ((page - 1) * 30) + (long) resultSize : resultSize >= 30);
        return new SearchPage(tracksList, hasMore);
    }

    public static String normalizeKeyword(String keyword) {
        // null becomes empty and fails the check. Surrounding whitespace is trimmed before the
        // length is counted, so "  a  " is accepted as "a".
        keyword = keyword == null ? "" : keyword.trim();
        if (keyword.isEmpty() || keyword.length() > 100) {
            throw new IllegalArgumentException("请输入 1 至 100 字的关键词");
        }

        for (int i = 0; i < keyword.length(); ++i) {
            // Any ISO control character, such as a tab or newline, rejects the keyword even when
            // it sits in the middle.
            if (Character.isISOControl(keyword.charAt(i))) {
                throw new IllegalArgumentException("关键词包含无效字符");
            }
        }

        return keyword;
    }

    public static String resolveStreamUrl(MusicTrack track) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Only tracks carrying the source tag that searchSongs assigns are resolved; a null track
        // or any other source gets the unsupported-source error.
        if (track != null && "netease".equals(track.source)) {
            String trackId = track.id;
            // Long.parseLong throws an unchecked NumberFormatException for a non-numeric id.
            JSONObject requestBody = new JSONObject()
                    .put("csrf_token", "")
                    .put("ids", new JSONArray().put(Long.parseLong(trackId)))
                    .put("br", 128000);
            JSONObject response = postEncrypted("/weapi/song/enhance/player/url", requestBody);
            if (response.optInt("code", 0) != 200) {
                throw new IOException("音乐来源暂不可用，请稍后重试");
            }

            JSONArray dataArray = response.optJSONArray("data");
            JSONObject dataItem = dataArray == null ? null : dataArray.optJSONObject(0);
            // The first data entry must echo the requested id; otherwise the reply is rejected as
            // invalid.
            if (dataItem != null && trackId.equals(String.valueOf(dataItem.opt("id")))) {
                // A JSON null url, or a per-item code other than 200 (a missing code reads as
                // 200), means there is no playable resource.
                if (dataItem.isNull("url") || dataItem.optInt("code", 200) != 200) {
                    throw new IOException("此歌曲暂无可播放资源");
                }

                String resourceUrl = dataItem.optString("url", "");
                // http is upgraded to https here because validateMediaUrl accepts only https, unless
                // the configured base is itself plain http (the stand-in), whose URLs are accepted.
                if (resourceUrl.startsWith("http://") && !baseUrl.startsWith("http://")) {
                    resourceUrl = "https://" + resourceUrl.substring(7);
                }

                // Checks the URL before any connection is made; the loop below checks it again on
                // each hop.
                validateMediaUrl(resourceUrl);
                int maxRedirects = 3;

                // Probes the URL with a one-byte range request, following redirects manually so each hop is validated.
                for (int i = 0; i <= maxRedirects; ++i) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("请求已取消");
                    }
                    // Checked again on each pass, so a redirect target with a disallowed host,
                    // scheme or port is refused before connecting.
                    validateMediaUrl(resourceUrl);
                    HttpURLConnection connection = (HttpURLConnection) new URL(resourceUrl).openConnection();
                    connection.setRequestMethod("GET");
                    // Asking only for the first byte keeps the probe small. A server that honours
                    // the range replies 206, one that ignores it replies 200, and both are
                    // accepted.
                    connection.setRequestProperty("Range", "bytes=0-0");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setInstanceFollowRedirects(false);

                    try {
                        int statusCode = connection.getResponseCode();
                        if (statusCode >= 300 && statusCode < 400) {
                            String location = connection.getHeaderField("Location");
                            if (location == null) {
                                throw new IOException("音乐资源跳转无效");
                            }
                            // Location may be relative, so it is resolved against the current URL;
                            // for example, "/b" on host h becomes an absolute URL on h.
                            resourceUrl = new URL(new URL(resourceUrl), location).toExternalForm();
                            continue;
                        }
                        if (statusCode == 200 || statusCode == 206) {
                            return resourceUrl;
                        }
                        throw new IOException("此歌曲暂无可播放资源");
                    } finally {
                        // Runs on redirect, success and error alike, including the continue, so
                        // each hop's connection is released.
                        connection.disconnect();
                    }
                }

                throw new IOException("音乐资源跳转过多");
            }
            throw new IOException("音乐来源返回了无效资源");
        }
        throw new IOException("不支持的音乐来源");
    }

    /**
     * Accepts only https URLs of at most 4096 chars on music.126.net, music.163.com or their
     * subdomains. The port must be the default or 443, with no user info or fragment. The leading
     * dot in endsWith keeps hosts like xmusic.163.com out. A URL on the configured baseUrl's scheme,
     * host and port is accepted as well.
     */
    public static void validateMediaUrl(String url) throws IOException {
        try {
            // A null URL, or one longer than 4096 characters, is rejected before parsing.
            if (url != null && url.length() <= 4096) {
                URI uri = new URI(url);
                String host = uri.getHost();
                if (host == null) {
                    throw new IOException("音乐资源地址无效");
                } else {
                    // Lowercased so the allow-list comparisons below ignore case.
                    host = host.toLowerCase(Locale.ROOT);
                    boolean hostAllowed = host.equals("music.126.net") || host.endsWith(".music.126.net") || host.equals("music.163.com") || host.endsWith(".music.163.com");
                    boolean validScheme = "https".equalsIgnoreCase(uri.getScheme());
                    int port = uri.getPort();
                    boolean validPort = port == -1 || port == 443;
                    URI base = URI.create(baseUrl);
                    // This match compares the host without regard to case but the port exactly, so
                    // an explicit :443 does not match a base written without a port (port -1). The
                    // scheme must also match, and a match bypasses the https, host and port
                    // checks.
                    boolean configured = host.equalsIgnoreCase(base.getHost()) && port == base.getPort() && base.getScheme().equalsIgnoreCase(uri.getScheme());
                    // User info, a fragment or a missing raw path rejects even a URL that matches
                    // the configured base.
                    boolean validUri = (configured || validScheme && hostAllowed && validPort) && uri.getRawUserInfo() == null && uri.getFragment() == null && uri.getRawPath() != null;
                    if (!validUri) {
                        throw new IOException("音乐资源地址不受支持");
                    }
                }
            } else {
                throw new IOException("音乐资源地址无效");
            }
        } catch (URISyntaxException ex) {
            // Malformed syntax gets the same message as a null, overlong or host-less URL.
            throw new IOException("音乐资源地址无效");
        }
    }

    /**
     * Reads the whole stream into memory and refuses anything over 2097152 bytes (2 MiB); a body
     * of exactly 2 MiB is allowed.
     */
    public static byte[] readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            // Checked after each chunk, so a long download can be cancelled between reads; a read
            // already blocked still waits for its timeout.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("请求已取消");
            }

            if (output.size() + bytesRead > 2097152) {
                throw new IOException("音乐结果超过容量限制");
            }

            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    /**
     * Pairs one page of tracks with whether another page is likely; searchSongs passes it an
     * unmodifiable list.
     */
    public static final class SearchPage {
        public final List tracks;
        public final boolean hasMore;

        public SearchPage(List tracks, boolean hasMore) {
            this.tracks = tracks;
            this.hasMore = hasMore;
        }
    }
}
