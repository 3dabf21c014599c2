/*
 * Captures and compares the identity of an app installed in the current Android user. capture
 * validates the name, loads PackageInfo through requirePackageInfo and checks the user from the
 * UID. It then gathers the requested permissions with their grant state, plus the app's active
 * device admins and enabled accessibility services; failures in the last two are recorded as text
 * instead of thrown. The identity string joins package name, UID, install and update times,
 * version code and sorted SHA-256 signer digests. describe and describeInstalled build the same
 * string without a snapshot, and isStillValid re-reads the package to confirm none of those parts
 * changed.
 */
package com.garnolio.guard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 只读取当前用户中已安装的应用。 */
public final class InterventionSnapshot {

    public final String packageName;
    public final int uid;
    public final int userId;
    public final long firstInstallTime;
    public final long lastUpdateTime;
    public final long versionCode;
    public final String signingIdentity;
    public final long collectedAt;
    public final List<String> activeAdmins;
    public final List<String> accessibilityServices;
    public final String permissionsJson;
    public final String adminReadError;
    public final String accessibilityReadError;

    public InterventionSnapshot(PackageInfo packageInfo,
                                String signingIdentity,
                                JSONArray permissions,
                                ArrayList<String> activeAdmins,
                                ArrayList<String> accessibilityServices,
                                String adminReadError,
                                String accessibilityReadError) {
        packageName = packageInfo.packageName;
        uid = packageInfo.applicationInfo.uid;
        // Android gives each user a UID range of 100000, so UID 1010123 gives user 10.
        userId = uid / 100_000;
        firstInstallTime = packageInfo.firstInstallTime;
        lastUpdateTime = packageInfo.lastUpdateTime;
        versionCode = getVersionCode(packageInfo);
        this.signingIdentity = signingIdentity;
        // elapsedRealtime counts from boot, so this value compares only with others from the same
        // boot, not with wall-clock time.
        collectedAt = SystemClock.elapsedRealtime();
        // The caller's lists are copied and wrapped read-only, so later changes to them do not
        // reach the snapshot.
        this.activeAdmins = Collections.unmodifiableList(new ArrayList<>(activeAdmins));
        this.accessibilityServices = Collections.unmodifiableList(
                new ArrayList<>(accessibilityServices));
        // Stored as text and reparsed in toJson, so each toJson call gets a fresh array.
        permissionsJson = permissions.toString();
        this.adminReadError = adminReadError;
        this.accessibilityReadError = accessibilityReadError;
    }

    /**
     * Throws IllegalArgumentException for an invalid name, NameNotFoundException from the lookup,
     * and SecurityException when the package is not installed, belongs to another user or has no
     * signers.
     */
    public static InterventionSnapshot capture(Context context, String packageName)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, JSONException {
        if (!CommandPolicy.isValidPackageName(packageName)) {
            throw new IllegalArgumentException("介入目标包名无效");
        }
        PackageInfo packageInfo = requirePackageInfo(context, packageName);
        ApplicationInfo app = packageInfo.applicationInfo;
        // Only user numbers are compared: a target UID 1010123 and a caller UID 1010456 both give
        // user 10 and pass.
        if (app == null || app.uid / 100_000 != Process.myUid() / 100_000) {
            throw new SecurityException("介入目标不属于当前用户");
        }

        JSONArray permissions = new JSONArray();
        if (packageInfo.requestedPermissions != null) {
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                // A permission counts as granted only when a flag exists at the same index with
                // the granted bit set; a missing or shorter flags array leaves it not granted.
                boolean granted = packageInfo.requestedPermissionsFlags != null
                        && i < packageInfo.requestedPermissionsFlags.length
                        && (packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                permissions.put(new JSONObject()
                        .put("name", packageInfo.requestedPermissions[i])
                        .put("granted", granted));
            }
        }

        ArrayList<String> activeAdmins = new ArrayList<>();
        // An empty string means the read succeeded; non-empty text explains why activeAdmins may
        // be incomplete.
        String adminReadError = "";
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                adminReadError = "系统未提供设备管理服务";
            } else {
                List<ComponentName> admins = dpm.getActiveAdmins();
                if (admins != null) {
                    for (ComponentName admin : admins) {
                        // Only admins belonging to the target package are kept, stored as
                        // flattened component names.
                        if (packageName.equals(admin.getPackageName())) {
                            activeAdmins.add(admin.flattenToString());
                        }
                    }
                }
            }
        } catch (RuntimeException err) {
            // Runtime failures, including a SecurityException from the service, still produce a
            // snapshot, carrying an error naming the exception class.
            adminReadError = "无法读取 DA 状态（" + err.getClass().getSimpleName() + "）";
        }

        ArrayList<String> accessibilityServices = new ArrayList<>();
        String accessibilityReadError = "";
        try {
            String enabled = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled != null) {
                // The setting is a colon-separated list of component names. Entries that do not
                // parse give null and are skipped.
                for (String item : enabled.split(":")) {
                    ComponentName component = ComponentName.unflattenFromString(item);
                    if (component != null && packageName.equals(component.getPackageName())) {
                        accessibilityServices.add(component.flattenToString());
                    }
                }
            }
        } catch (RuntimeException err) {
            accessibilityReadError = "无法读取无障碍状态（" + err.getClass().getSimpleName() + "）";
        }

        // The signer digest is computed here, last. A package without signers throws
        // SecurityException, so no snapshot is returned.
        return new InterventionSnapshot(
                packageInfo, computeSigningDigest(packageInfo), permissions, activeAdmins,
                accessibilityServices, adminReadError, accessibilityReadError
        );
    }

    /** 不携带完整权限快照。 */
    public static String describe(Context context, String packageName)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        if (!CommandPolicy.isValidPackageName(packageName)) {
            throw new IllegalArgumentException("介入目标包名无效");
        }
        PackageInfo packageInfo = requirePackageInfo(context, packageName);
        ApplicationInfo app = packageInfo.applicationInfo;
        if (app == null || app.uid / 100_000 != Process.myUid() / 100_000) {
            throw new SecurityException("介入目标不属于当前用户");
        }
        // Same colon-joined format as getIdentity, so the result can be compared with a snapshot's
        // identity without gathering permissions, admins or accessibility state.
        return packageInfo.packageName + ":" + packageInfo.applicationInfo.uid + ":"
                + packageInfo.firstInstallTime + ":" + packageInfo.lastUpdateTime + ":"
                + getVersionCode(packageInfo) + ":" + computeSigningDigest(packageInfo);
    }

    /** 只有当前用户中处于已安装状态的包才返回身份。 */
    public static String describeInstalled(Context context, String packageName)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        if (!CommandPolicy.isValidPackageName(packageName)) {
            throw new IllegalArgumentException("恢复目标包名无效");
        }
        // Does its own lookup and folds the installed flag, a negative UID and a user mismatch
        // into a single SecurityException.
        int flags = PackageManager.MATCH_UNINSTALLED_PACKAGES
                | PackageManager.GET_PERMISSIONS
                | PackageManager.MATCH_DISABLED_COMPONENTS;
        // Android P and later report signers in signingInfo; older versions only fill the
        // signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags |= PackageManager.GET_SIGNATURES;
        }
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, flags);
        ApplicationInfo app = packageInfo.applicationInfo;
        boolean installed = app != null && (app.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
        if (!installed || app.uid < 0 || app.uid / 100_000 != Process.myUid() / 100_000) {
            throw new SecurityException("当前用户未安装此应用");
        }
        return packageInfo.packageName + ":" + packageInfo.applicationInfo.uid + ":"
                + packageInfo.firstInstallTime + ":" + packageInfo.lastUpdateTime + ":"
                + getVersionCode(packageInfo) + ":" + computeSigningDigest(packageInfo);
    }

    public static PackageInfo requirePackageInfo(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        // MATCH_UNINSTALLED_PACKAGES lets the lookup return packages present on the device but not
        // installed for this user, so the FLAG_INSTALLED check below is what rejects them.
        int flags = PackageManager.MATCH_UNINSTALLED_PACKAGES
                | PackageManager.GET_PERMISSIONS
                | PackageManager.MATCH_DISABLED_COMPONENTS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags |= PackageManager.GET_SIGNATURES;
        }
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, flags);
        ApplicationInfo app = packageInfo.applicationInfo;
        // No user check is made here; capture, describe and isStillValid compare the user
        // themselves.
        if (app == null || (app.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
            throw new SecurityException("当前用户未安装此应用");
        }
        return packageInfo;
    }

    public static String computeSigningDigest(PackageInfo packageInfo)
            throws NoSuchAlgorithmException {
        Signature[] signatures;
        // On P and later the current APK signers are used. If signingInfo is null, the code falls
        // back to the legacy signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            throw new SecurityException("无法核验介入目标签名");
        }
        ArrayList<String> digests = new ArrayList<>();
        for (Signature signature : signatures) {
            // Each signer certificate is hashed on its own. Masking with 0xff gives 0..255, so
            // every byte prints as exactly two hex digits, 64 characters per digest.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            digests.add(builder.toString());
        }
        // Sorting makes the result independent of signer order: digests b… and a… always join as
        // a…:b….
        Collections.sort(digests);
        return TextUtils.join(":", digests);
    }

    public static long getVersionCode(PackageInfo packageInfo) {
        // On P and later the long code also carries the major version in its upper 32 bits; older
        // versions give the int code.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    /** 由包名、UID、安装时间、版本和签名组成的身份。 */
    public final String getIdentity() {
        return packageName + ":" + uid + ":" + firstInstallTime + ":"
                + lastUpdateTime + ":" + versionCode + ":" + signingIdentity;
    }

    /**
     * Returns true only when UID, user, install and update times, version and signer digests all
     * equal the captured values. A removed package, a failed signature read or any other exception
     * gives false.
     */
    public final boolean isStillValid(Context context) {
        try {
            PackageInfo current = requirePackageInfo(context, packageName);
            ApplicationInfo app = current.applicationInfo;
            // userId is checked against the caller's current user, not against the re-read UID.
            return app != null && uid == app.uid
                    && userId == Process.myUid() / 100_000
                    && firstInstallTime == current.firstInstallTime
                    && lastUpdateTime == current.lastUpdateTime
                    && versionCode == getVersionCode(current)
                    && signingIdentity.equals(computeSigningDigest(current));
        } catch (Exception | LinkageError err) {
            return false;
        }
    }

    /**
     * permissions is rebuilt from the stored JSON text. identity appears both split into fields
     * and joined.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("packageName", packageName)
                .put("uid", uid)
                .put("user", userId)
                .put("firstInstallTime", firstInstallTime)
                .put("lastUpdateTime", lastUpdateTime)
                .put("versionCode", versionCode)
                .put("signingIdentity", signingIdentity)
                .put("identity", getIdentity())
                .put("collectedAt", collectedAt)
                .put("permissions", new JSONArray(permissionsJson))
                .put("activeAdmins", new JSONArray(activeAdmins))
                .put("accessibilityServices", new JSONArray(accessibilityServices))
                .put("adminReadError", adminReadError)
                .put("accessibilityReadError", accessibilityReadError);
    }
}
