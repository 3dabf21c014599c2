/*
 * Keeps a recovery lease as JSON in an AtomicFile under the app's files directory, with the fields
 * wanted, token, boot, heartbeat and serviceHeartbeat. setWanted creates or revokes the lease,
 * updateHeartbeat records whether the service is present, and matchesToken checks a caller's token
 * against a valid lease. Reading never throws: a missing or corrupt file reads as an empty object,
 * and isLeaseValid rejects that because wanted defaults to false. setWanted and updateHeartbeat
 * are synchronized on the class, so their read-modify-write steps do not interleave within the
 * process.
 */
package com.garnolio.guard;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 恢复租约保存在本地 recovery-lease.json 中。 */
public abstract class RecoveryLease {

    /**
     * Lease validity is checked first. The credential must then be 32 lowercase hex characters and
     * equal the stored token.
     */
    public static boolean matchesToken(Context context, String credential) {
        JSONObject lease = readLease(context);
        return isLeaseValid(context, lease)
                && credential != null && credential.matches("[a-f0-9]{32}")
                && credential.equals(lease.optString("token"));
    }

    public static AtomicFile leaseFile(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "recovery-lease.json"));
    }

    public static JSONObject readLease(Context context) {
        try {
            // readFully throws when no lease has ever been written, and the catch below turns that
            // into an empty object.
            return new JSONObject(new String(leaseFile(context).readFully(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static boolean writeLease(Context context, JSONObject value) {
        AtomicFile file = leaseFile(context);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            return true;
        } catch (Exception error) {
            // failWrite discards the partial write, so the previous file content stays in place.
            if (output != null) file.failWrite(output);
            AppLog.log("ERROR", "recoveryLease", "恢复会话保存失败：" + error.getClass().getSimpleName());
            return false;
        }
    }

    public static synchronized void updateHeartbeat(Context context, boolean present) {
        JSONObject lease = readLease(context);
        if (!isLeaseValid(context, lease)) return;
        try {
            // Presence stores the elapsed-realtime clock and absence stores -1. This field is
            // separate from heartbeat, which is the one isLeaseValid reads.
            lease.put("serviceHeartbeat", present ? SystemClock.elapsedRealtime() : -1L);
            writeLease(context, lease);
        } catch (Exception error) {
            AppLog.log("WARN", "recoveryLease", error.getClass().getSimpleName());
        }
    }

    public static boolean isLeaseValid(Context context, JSONObject lease) {
        if (!lease.optBoolean("wanted")
                || !lease.optString("token").matches("[a-f0-9]{32}")) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        // A missing heartbeat reads as -1, which isLeaseFresh rejects.
        long lastHeartbeat = lease.optLong("heartbeat", -1L);
        int currentBoot = -1;
        try {
            // currentBoot stays -1 when the setting is unavailable or reading it throws.
            currentBoot = Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException ignored) {}
        int leaseBoot = lease.optInt("boot", -1);
        // 开机次数已变化时直接视为有效
        if (currentBoot >= 0 && leaseBoot >= 0 && leaseBoot != currentBoot) {
            return true;
        }
        // Reached only when the counts are equal or one of them is unknown. Freshness then needs
        // both counts equal and non-negative, and a heartbeat under 120 seconds old; for example,
        // a heartbeat at 1,000,000 ms with now at 1,100,000 ms passes.
        return RecoveryLeasePolicy.isLeaseFresh(
                true, lease.optString("token"), leaseBoot, currentBoot, lastHeartbeat, now);
    }

    public static synchronized boolean setWanted(Context context, String credential, boolean enabled) {
        int currentBoot = -1;
        try {
            try {
                currentBoot = Settings.Global.getInt(
                        context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            } catch (RuntimeException ignored) {}
            // Enabling needs a known boot count and a well-formed token. Disabling goes ahead with
            // any credential, including null.
            if (enabled && (currentBoot < 0 || credential == null
                    || !credential.matches("[a-f0-9]{32}"))) {
                return false;
            }
            JSONObject lease = readLease(context);
            // token 或开机次数不一致时丢弃旧租约的其余字段
            if (credential == null
                    || !credential.equals(lease.optString("token"))
                    || lease.optInt("boot", -1) != currentBoot) {
                lease = new JSONObject();
            }
            // A disabled lease stores an empty token, so later validity checks fail on the token
            // pattern as well as on wanted. In both cases heartbeat is reset to now.
            lease.put("wanted", enabled)
                    .put("token", enabled ? credential : "")
                    .put("boot", currentBoot)
                    .put("heartbeat", SystemClock.elapsedRealtime());
            boolean stored = writeLease(context, lease);
            // If a revoke cannot be written, the code falls back to deleting the lease file.
            if (!stored && !enabled) {
                leaseFile(context).delete();
            }
            return stored;
        } catch (Exception error) {
            // 撤销失败时删除租约文件。
            if (!enabled) leaseFile(context).delete();
            return false;
        }
    }
}
