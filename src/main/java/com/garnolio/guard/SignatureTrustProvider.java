/*
 * Exposes a content provider whose only working entry point is call, which serves three methods:
 * "signer" returns the recorded signing pins for the calling package, "installationReady" also
 * checks and stores an installation receipt, and "registerSigner" lets an already recorded parent
 * instance record a certificate for another package. Each request first checks this app's own
 * signer: it must equal the publisher pin when running as the hardened package, and must pass
 * SignatureGuard.requireTrusted otherwise. Next it checks that the caller's uid maps to exactly
 * one package other than this app. State lives in the private "installation" preferences, with
 * per-package entries under "trusted-cert:", "trusted-issuer:" and "trusted-issuer-cert:" prefixes
 * and one shared set of "handoff-" entries.
 */
package com.garnolio.guard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.android.apksig.apk.ApkFormatException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Map;

public final class SignatureTrustProvider extends ContentProvider {
    public boolean onCreate() { return true; }
    /**
     * Every cursor-based operation is refused, so data leaves this provider only through call.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { throw new SecurityException("不提供内容查询"); }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("不提供写入操作"); }
    public int delete(Uri uri, String selection, String[] selectionArgs) { throw new SecurityException("不提供删除操作"); }
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new SecurityException("不提供更新操作"); }

    /**
     * For signer and readiness requests the result carries publisher, package, certificate, issuer
     * and issuerCertificate; readiness adds accepted=true, while register returns only publisher,
     * package and certificate. A rejected request never returns null and always throws
     * SecurityException.
     */
    public Bundle call(String method, String targetPackage, Bundle extras) {
        Context context = getContext();
        boolean readiness = "installationReady".equals(method);
        boolean register = "registerSigner".equals(method);
        // Extras are allowed only for readiness and register; a plain signer request with
        // non-empty extras is rejected. The target must be a lowercase dotted package name of at
        // least two segments and at most 120 characters.
        if (context == null || (!"signer".equals(method) && !readiness && !register)
                || !SignerTrustPolicy.isValidPackageName(targetPackage)
                || (!readiness && !register && extras != null && !extras.isEmpty())) {
            throw new SecurityException("不支持的签名信任请求");
        }
        try {
            String hardenedPin = SignatureGuard.publisherPin();
            // Running as the hardened package means this app is the publisher, so its own
            // installed signer must equal the publisher pin; other builds may not register and
            // must pass requireTrusted instead.
            boolean builtAsParent = "com.garnolio.astra.hardened".equals(context.getPackageName());
            if (builtAsParent) {
                byte[] parentSigner = SignatureGuard.installedSigner(context, context.getPackageName());
                if (!SignatureGuard.sameDigest(hardenedPin, SignatureGuard.hex(parentSigner))) {
                    throw new SecurityException("引导包发布者证书不匹配");
                }
            } else {
                if (register) throw new SecurityException("只有原发布者可登记随机签名");
                SignatureGuard.requireTrusted();
            }

            int callerUid = Binder.getCallingUid();
            String[] callerPackages = context.getPackageManager().getPackagesForUid(callerUid);
            // The caller's uid must belong to exactly one package that is not this app, so
            // callerPackages[0] names it uniquely; for example, a shared uid holding two packages
            // is rejected.
            if (callerPackages == null || callerPackages.length != 1 || callerPackages[0].equals(context.getPackageName())) throw new SecurityException("调用者身份不符合要求");

            SharedPreferences preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
            // A snapshot is taken once, so contractState will not reflect the recovery write
            // below, which is why expectedPin is also updated locally.
            Map<String, ?> contractState = preferences.getAll();
            // Registration is the only path where the caller may ask about a package other than
            // itself.
            if (register) return register(context, preferences, callerPackages[0], targetPackage, extras, hardenedPin);
            if (!targetPackage.equals(callerPackages[0])) throw new SecurityException("调用者身份不符合要求");

            Object recordedSigner = contractState.get("trusted-cert:" + targetPackage);
            byte[] currentSigner = SignatureGuard.installedSigner(context, targetPackage);
            String currentPin = SignatureGuard.hex(currentSigner);
            // A missing or non-string record leaves the expected pin empty, which selects the
            // recovery branch.
            String expectedPin = recordedSigner instanceof String ? (String) recordedSigner : "";
            // Recovery accepts the current signer if it matches the single-owner
            // "package"/"certificate" entry or the installer's identity fingerprint. It then
            // verifies the installed APK against that signer and commits the pin, so the record
            // exists before any data is returned.
            if (expectedPin.isEmpty()) {
                Object ownedPackage = contractState.get("package");
                Object ownedSigner = contractState.get("certificate");
                String ownedPin = targetPackage.equals(ownedPackage) && ownedSigner instanceof String ? (String) ownedSigner : "";
                String installerPin = PackagingService.getIdentityFingerprint();
                if (!SignatureGuard.sameDigest(currentPin, ownedPin) && !SignatureGuard.sameDigest(currentPin, installerPin)) {
                    throw new SecurityException("找不到此应用的签发记录，请用当前安装器重新生成并安装");
                }
                ApplicationInfo installedApp = context.getPackageManager().getApplicationInfo(targetPackage, 0);
                SignatureGuard.checkApk(new File(installedApp.sourceDir), SignatureGuard.installedSigner(context, targetPackage));
                if (!preferences.edit().putString("trusted-cert:" + targetPackage, currentPin).commit()) throw new SecurityException("无法保存恢复的签发记录，请检查存储空间");
                expectedPin = currentPin;
            }
            // After recovery both pins are equal; otherwise a recorded pin that differs from the
            // installed signer rejects the caller.
            if (!SignatureGuard.sameDigest(expectedPin, currentPin)) throw new SecurityException("调用者证书与生成记录不一致");

            Bundle data = new Bundle();
            data.putString("publisher", hardenedPin);
            data.putString("package", targetPackage);
            data.putString("certificate", expectedPin);
            // Without a recorded issuer, the issuer defaults to this app's package and
            // issuerCertificate to this app's signer pin (the publisher pin when running as the
            // hardened package).
            data.putString("issuer", preferences.getString("trusted-issuer:" + targetPackage, context.getPackageName()));
            String legacyIssuer = builtAsParent
                    ? hardenedPin
                    : SignatureGuard.hex(SignatureGuard.installedSigner(context, context.getPackageName()));
            data.putString("issuerCertificate", preferences.getString("trusted-issuer-cert:" + targetPackage, legacyIssuer));
            String handoffPackage = preferences.getString("handoff-package", "");
            String handoffSession = preferences.getString("handoff-session", "");
            String handoffNonce = preferences.getString("handoff-nonce", "");
            long handoffExpiresAt = preferences.getLong("handoff-expires", 0L);
            // The handoff counts as active only for the same package and certificate pin and
            // before the stored wall-clock expiry; a missing expiry reads as 0, so the handoff is
            // inactive.
            boolean propagationActive = targetPackage.equals(handoffPackage)
                    && SignatureGuard.sameDigest(expectedPin, preferences.getString("handoff-certificate", ""))
                    && System.currentTimeMillis() < handoffExpiresAt;
            // Signer requests end here, exposing session, nonce and expiry only while the handoff
            // is active.
            if (!readiness) {
                if (propagationActive) {
                    data.putString("session", handoffSession);
                    data.putString("nonce", handoffNonce);
                    data.putLong("expires", handoffExpiresAt);
                }
                return data;
            }
            // Readiness needs an active handoff, a receipt that verifyReceipt accepts against the
            // stored session and nonce, and both signatureReady and coreReady set.
            if (!propagationActive || extras == null || !InstallationReceiptPolicy.verifyReceipt(handoffSession, handoffNonce,
                    handoffExpiresAt, extras.getString("session"), extras.getString("nonce"), System.currentTimeMillis())
                    || !extras.getBoolean("signatureReady") || !extras.getBoolean("coreReady")) {
                throw new SecurityException("安装回报会话无效、过期或核心未就绪");
            }
            String handoffStage = extras.getString("stage", "");
            // A trust level of 0 is rejected, and a report may repeat the stored level but never
            // go below it. Level 2 or higher also needs executionReady, and level 3 or higher
            // needs the accessibility and armed flags as well.
            int reportedStage = InstallationReceiptPolicy.trustLevel(handoffStage);
            int previousStage = InstallationReceiptPolicy.trustLevel(preferences.getString("handoff-stage", ""));
            if (reportedStage == 0 || reportedStage < previousStage) throw new SecurityException("安装回报阶段无效");
            if (reportedStage >= 2 && !extras.getBoolean("executionReady")) throw new SecurityException("新实例执行通道尚未授权");
            if (reportedStage >= 3 && (!extras.getBoolean("accessibilityAuthorized") || !extras.getBoolean("accessibilityConnected") || !extras.getBoolean("armed"))) {
                throw new SecurityException("新实例未完成防护自检");
            }
            // handoff-protected is stored as true only when the reported level is exactly 3.
            if (!preferences.edit()
                    .putString("handoff-stage", handoffStage)
                    .putBoolean("handoff-protected", reportedStage == 3)
                    .putLong("handoff-receipt-at", System.currentTimeMillis())
                    .commit()) throw new SecurityException("无法保存安装回报");
            data.putBoolean("accepted", true);
            return data;
        } catch (SecurityException error) {
            throw error;
        } catch (Exception | LinkageError error) {
            throw new SecurityException("无法核验签名信任请求");
        }
    }

    /**
     * Records pin as the trusted certificate for targetPackage, with requester as issuer. The
     * extras must hold exactly one key, certificate, and the target must differ from both the
     * requester and the hardened package. The requester's installed signer must equal its own
     * recorded pin, and its APK must pass checkApk. Any existing record for the target must
     * already hold the same pin, and an installed target must be signed with it.
     */
    private static Bundle register(Context context, SharedPreferences preferences, String requester, String targetPackage,
            Bundle extras, String publisherPin) throws PackageManager.NameNotFoundException, IOException,
            NoSuchAlgorithmException, CertificateEncodingException, ApkFormatException {
        if (extras == null || extras.size() != 1 || !extras.containsKey("certificate") || requester.equals(targetPackage)
                || "com.garnolio.astra.hardened".equals(targetPackage)) throw new SecurityException("随机签发请求无效");
        String pin = extras.getString("certificate", "");
        if (!SignatureGuard.sameDigest(pin, pin)) throw new SecurityException("随机签发证书无效");
        byte[] parentSigner = SignatureGuard.installedSigner(context, requester);
        String parentPin = SignatureGuard.hex(parentSigner);
        if (!SignatureGuard.sameDigest(parentPin, preferences.getString("trusted-cert:" + requester, ""))) {
            throw new SecurityException("父实例尚未由发布者登记");
        }
        ApplicationInfo parentApp = context.getPackageManager().getApplicationInfo(requester, 0);
        SignatureGuard.checkApk(new File(parentApp.sourceDir), parentSigner);
        String existingTarget = preferences.getString("trusted-cert:" + targetPackage, "");
        // Registering the same pin again is allowed, so the call can be repeated safely.
        if (!existingTarget.isEmpty() && !SignatureGuard.sameDigest(existingTarget, pin)) throw new SecurityException("此包名已有其他签发证书");
        try {
            String installedPin = SignatureGuard.hex(SignatureGuard.installedSigner(context, targetPackage));
            if (!SignatureGuard.sameDigest(installedPin, pin)) throw new SecurityException("此包名已安装其他签名的软件");
        } catch (PackageManager.NameNotFoundException ignored) {}
        if (!preferences.edit()
                .putString("trusted-cert:" + targetPackage, pin)
                .putString("trusted-issuer:" + targetPackage, requester)
                .putString("trusted-issuer-cert:" + targetPackage, parentPin)
                .commit()) throw new SecurityException("无法保存随机签发记录");
        Bundle data = new Bundle();
        data.putString("publisher", publisherPin);
        data.putString("package", targetPackage);
        data.putString("certificate", pin);
        return data;
    }
}
