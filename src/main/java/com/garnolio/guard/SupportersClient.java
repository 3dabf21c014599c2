/*
 * Fetches a donor list over HTTP and turns its JSON body into an immutable Result.
 * fetchDonorResponse makes one GET request with timeouts and no redirects, requires a 2xx status,
 * caps the body size, and returns the body as UTF-8 text. parseDonors then keeps at most 500 valid
 * names and a note of at most 200 code points. The two are separate static calls: the caller
 * passes the body, plus its own message and fromRemote flag, to parseDonors.
 */
package com.garnolio.guard;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从名单服务拉取鸣谢列表。
 *
 * 响应结构：
 * {
 *   "donors": [{"name": "..."}, ...],
 *   "note": "可选备注"
 * }
 */
abstract class SupportersClient {
    private static final String SUPPORTERS_API_URL =
            "https://donors.example/dn";
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    private static final int MAX_DONOR_COUNT = 500;
    private static final int MAX_DONOR_NAME_LENGTH = 40;
    private static final int MAX_NOTE_LENGTH = 200;

    /**
     * Tasks submitted here run one after another on a single thread, so work queued on it never
     * overlaps.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final class Result {
        public final List donors;
        public final String note;
        public final boolean fromRemote;
        public final String message;

        public Result(List donors, String note, boolean fromRemote, String message) {
            // The donors list is copied before it is wrapped, so later changes to the caller's
            // list do not show through; passing a null list throws here.
            this.donors = Collections.unmodifiableList(new ArrayList<>(donors));
            this.note = note == null ? "" : note;
            this.fromRemote = fromRemote;
            this.message = message;
        }
    }

    public static String fetchDonorResponse() throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(SUPPORTERS_API_URL).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so a 3xx reply fails the 2xx check below instead of being
        // fetched from elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Exception("名单服务响应异常");
            }

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The limit is checked before each write, so the buffer never exceeds 256 KiB.
                    // A body of exactly 262,144 bytes is accepted, and one more byte throws.
                    if (buffer.size() + read > MAX_RESPONSE_BYTES) {
                        throw new Exception("名单响应过大");
                    }
                    buffer.write(chunk, 0, read);
                }
                // The whole buffer is decoded at once, so multibyte characters split across
                // 8192-byte chunks stay intact.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    public static Result parseDonors(String body, String message, boolean fromRemote)
            throws JSONException {
        JSONObject o = new JSONObject(body);
        JSONArray a = o.optJSONArray("donors");
        if (a == null) a = new JSONArray();

        ArrayList names = new ArrayList<>();
        // Only the first 500 array slots are examined. Non-object or rejected entries still use up
        // slots, so the result can hold fewer than 500 names.
        for (int i = 0; i < Math.min(MAX_DONOR_COUNT, a.length()); i++) {
            JSONObject donor = a.optJSONObject(i);
            if (donor == null) continue;
            String name = donor.optString("name", "").trim();
            // Names are trimmed and then counted in code points. Blank names, or names longer than
            // 40 code points, are dropped rather than truncated.
            if (!name.isEmpty()
                    && name.codePointCount(0, name.length()) <= MAX_DONOR_NAME_LENGTH) {
                names.add(name);
            }
        }

        String note = o.optString("note", "").trim();
        // A trimmed note of 250 code points is cut to its first 200.
        if (note.codePointCount(0, note.length()) > MAX_NOTE_LENGTH) {
            // 按码点截断，避免拆开代理对
            note = note.substring(0, note.offsetByCodePoints(0, MAX_NOTE_LENGTH));
        }

        return new Result(names, note, fromRemote, message);
    }
}
