/*
 * Checks that this package is signed by exactly one certificate, then re-verifies its base and
 * split APKs with apksig against that certificate. The certificate's SHA-256 digest must either
 * equal a fixed publisher pin or be vouched for by the fixed installer package through its
 * signer-trust content provider. start marks the check pending and launches a daemon thread once.
 * verify records each outcome in a volatile JSON state and, on success, sets the trusted flag and
 * drains tasks queued by whenTrusted. A SharedPreferences receipt caches an installer grant, so
 * later runs skip the provider call. reportInstallationReady sends the issuer a readiness receipt
 * until the issuer accepts one at the protected stage.
 */
package com.garnolio.guard;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;

/**
 * Static-only holder: trusted, state and installationAcknowledged are volatile for reads from any
 * thread, while trustedListeners and started are only touched under the class lock.
 */
final class SignatureGuard {
    private static final String CACHE="verified_signer";
    /**
     * Tasks registered before trust is reached; notifyTrusted runs each one once and then clears
     * the list.
     */
    private static final List<Runnable> trustedListeners=new ArrayList<>();
    private static volatile boolean trusted;
    /**
     * publish replaces this object wholesale and never edits it in place, so a reader always sees
     * one complete result; status hands out copies.
     */
    private static volatile JSONObject state=new JSONObject();
    /**
     * Set once the issuer accepted a protected-stage receipt or the issuer is no longer installed;
     * after that this process sends no more reports.
     */
    private static volatile boolean installationAcknowledged;
    private static boolean started;
    public SignatureGuard(){}
    /**
     * Returns the issuer package name only when all of these hold: trust is established, this is
     * not the installer itself, and the cached receipt matches the current package, signer and
     * pin. The issuer must also pass the policy, differ from this package, and have an installed
     * signer matching the cached issuer digest; otherwise the result is an empty string. If the
     * issuer is not installed, NameNotFoundException propagates.
     */
    public static String originalInstaller(Context context) throws PackageManager.NameNotFoundException,NoSuchAlgorithmException{
        if(!trusted||"com.garnolio.astra.hardened".equals(context.getPackageName()))return "";
        SharedPreferences cache=context.getSharedPreferences(CACHE,Context.MODE_PRIVATE);
        String pin=publisherPin();
        String current=context.getPackageName();String signer=hex(installedSigner(context,current));
        if(!SignerTrustPolicy.matchesReceipt(current,signer,pin,cache.getString("package",""),cache.getString("certificate",""),cache.getString("publisher","")))return "";
        // Missing keys default to the fixed installer package and the pin, so a receipt without
        // issuer fields is checked against the installer itself.
        String issuer=cache.getString("issuer","com.garnolio.astra.hardened"),issuerDigest=cache.getString("issuerCertificate",pin);
        if(!SignerTrustPolicy.isTrustedIssuer(issuer))return "";
        if(current.equals(issuer)||!sameDigest(issuerDigest,hex(installedSigner(context,issuer))))return "";
        return issuer;
    }
    private static void verifyOnThread(Context context){
        verify(context);
    }
    /**
     * Produces lowercase hex, two digits per byte; masking with 255 avoids sign extension, so byte
     * -1 becomes "ff" and not "ffffffff". An empty array gives "".
     */
    public static String hex(byte[] bytes){StringBuilder builder=new StringBuilder(bytes.length*2);for(byte item:bytes)builder.append(String.format(Locale.ROOT,"%02x",item&255));return builder.toString();}
    // Entry point for the background signature-check thread.
    public static void runVerification(Context context){verifyOnThread(context);}
    /**
     * Uses signingInfo on API 28 and above and the older signatures field below it, and returns
     * the 32-byte SHA-256 of the one signer certificate's encoding.
     */
    public static byte[] installedSigner(Context context,String packageName) throws PackageManager.NameNotFoundException,NoSuchAlgorithmException{
        PackageManager manager=context.getPackageManager();PackageInfo packageInfo;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)packageInfo=manager.getPackageInfo(packageName,PackageManager.GET_SIGNING_CERTIFICATES);
        else packageInfo=manager.getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
        Signature[] signatures;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)signatures=packageInfo.signingInfo==null?null:packageInfo.signingInfo.getApkContentsSigners();else signatures=packageInfo.signatures;
        // Rejects both a missing signer and multiple signers, so the single digest compared
        // everywhere else is unambiguous.
        if(signatures==null||signatures.length!=1)throw new SecurityException("签名数量不符合单签名策略");
        return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
    }
    /**
     * Runs full apksig verification and requires the v2 or v3 scheme, so a v1-only APK fails. It
     * also requires exactly one signer certificate whose SHA-256 matches expected, compared in
     * constant time by MessageDigest.isEqual. I/O and format errors propagate to the caller.
     */
    public static void checkApk(File apk,byte[] expected) throws IOException,NoSuchAlgorithmException,CertificateEncodingException,ApkFormatException{
        if(apk==null)throw new NullPointerException("apk == null");
        ApkVerifier.Result result=new ApkVerifier.Builder(apk).build().verify();
        if(!result.isVerified()||!(result.isVerifiedUsingV2Scheme()||result.isVerifiedUsingV3Scheme()))throw new SecurityException("APK 完整性校验失败或缺少 v2/v3 签名");
        java.util.List<X509Certificate> certificates=result.getSignerCertificates();
        if(certificates.size()!=1||!MessageDigest.isEqual(expected,MessageDigest.getInstance("SHA-256").digest(certificates.get(0).getEncoded())))throw new SecurityException("APK 签名与系统登记的证书不一致");
    }
    /**
     * The grant is requested before the APK checks but saved only after the base and every split
     * verify, so a failed APK check leaves no receipt behind. Any exception or LinkageError clears
     * trusted and publishes a failure with the redacted message.
     */
    private static void verify(Context context){
        try{
            String trustedPublisher=publisherPin();
            String packageName=context.getPackageName();byte[] signer=installedSigner(context,packageName);String digest=hex(signer);
            boolean officialSigner=sameDigest(digest,trustedPublisher);
            SharedPreferences cache=context.getSharedPreferences(CACHE,Context.MODE_PRIVATE);
            // The grant stays null when the signer equals the pin or the cached receipt already
            // matches; otherwise the provider is asked, and that throws if the installer is absent
            // or fails its own signer check.
            Bundle publisherGrant=officialSigner||SignerTrustPolicy.matchesReceipt(packageName,digest,trustedPublisher,cache.getString("package",""),cache.getString("certificate",""),cache.getString("publisher",""))?null:requestPublisherGrant(context,packageName,digest,trustedPublisher);
            checkApk(new File(context.getApplicationInfo().sourceDir),signer);
            String[]splits=context.getApplicationInfo().splitSourceDirs;
            // A null array means no splits; more than 64 splits aborts before any split is hashed,
            // which bounds the work.
            if(splits!=null){if(splits.length>64)throw new SecurityException("分包数量超出校验限制");for(String split:splits)checkApk(new File(split),signer);}
            // commit is synchronous; if the receipt cannot be written, trust is refused rather
            // than granted without a record.
            if(publisherGrant!=null&&!cache.edit().putString("package",packageName).putString("certificate",digest).putString("publisher",trustedPublisher).putString("issuer",publisherGrant.getString("issuer","com.garnolio.astra.hardened")).putString("issuerCertificate",publisherGrant.getString("issuerCertificate",trustedPublisher)).commit())throw new SecurityException("无法保存已核验的随机签名，请检查存储空间");
            publish(true,false,false,officialSigner?"APK 完整性和发布者证书校验通过":"APK 完整性和随机包签发记录校验通过",digest);
            notifyTrusted();AppLog.log("INFO","signature",state.optString("message"));
        }catch(Exception|LinkageError failure){trusted=false;publish(false,false,false,"签名校验失败："+AppLog.redact(failure.getMessage()),"");AppLog.log("ERROR","signature",state.optString("message"));}
    }
    /**
     * A JSONException from put is swallowed, leaving the previous state in place.
     */
    private static void publish(boolean valid,boolean pending,boolean development,String message,String fingerprint){try{state=new JSONObject().put("valid",valid).put("pending",pending).put("development",development).put("message",message).put("fingerprint",fingerprint);}catch(Exception ignored){}}
    /**
     * The flag is set and the list copied under the same lock as whenTrusted, so a task is either
     * queued before the copy or sees trusted and runs directly, never lost or run twice. Tasks run
     * outside the lock; a RuntimeException is logged and the remaining tasks still run.
     */
    private static void notifyTrusted(){List<Runnable>pending;synchronized(SignatureGuard.class){trusted=true;pending=new ArrayList<>(trustedListeners);trustedListeners.clear();}for(Runnable task:pending){try{task.run();}catch(RuntimeException ignored){AppLog.log("WARN","startup","签名通过后的初始化未完成");}}}
    /**
     * The thrown message is the latest published one; before any publish, the state is empty and
     * the default text is used.
     */
    public static void requireTrusted(){if(!trusted)throw new SecurityException(state.optString("message","签名检查尚未完成"));}
    /**
     * Runs the task on the caller's thread if trust is already reached, otherwise later on the
     * thread that calls notifyTrusted.
     */
    public static void whenTrusted(Runnable task){boolean callNow;synchronized(SignatureGuard.class){callNow=trusted;if(!callNow)trustedListeners.add(task);}if(callNow)task.run();}
    public static boolean allowsProtection(){return trusted;}
    /**
     * The started flag under the class lock makes repeated calls no-ops; only the application
     * context is passed to the thread.
     */
    public static synchronized void start(Context context){if(started)return;started=true;publish(false,true,false,"正在校验安装包签名","");Context appContext=context.getApplicationContext();Thread thread=new Thread(new GuardActionRunnable(appContext,8),"signature-check");thread.setDaemon(true);thread.start();}
    /**
     * Copies by serializing and re-parsing, so callers cannot alter the shared state; a parse
     * failure yields an empty object.
     */
    public static JSONObject status(){try{return new JSONObject(state.toString());}catch(Exception failure){return new JSONObject();}}
    public static boolean sameDigest(String left,String right){return SignerTrustPolicy.sameHexDigest(left,right);}
    /**
     * Normalizes to lowercase and requires exactly 64 hex characters, the length of a SHA-256
     * digest; otherwise it throws, which fails every caller that needs the pin.
     */
    public static String publisherPin(){String digest="2bd068254d05e7aa79c02efdbea5a3bec5eb04c99a9eab732f8c54e2a446451c".toLowerCase(Locale.ROOT);if(!digest.matches("[0-9a-f]{64}"))throw new SecurityException("缺少固定发布者证书，防护操作已禁用");return digest;}
    /**
     * Before connecting, requires that the provider exists, belongs to the installer package, and
     * that the installer's own signer matches the pin. The unstable client turns provider death
     * into a RemoteException, and callers must close it, as the try-with-resources blocks do.
     */
    private static ContentProviderClient publisherClient(Context context,String pin)throws PackageManager.NameNotFoundException,NoSuchAlgorithmException{
        PackageManager manager=context.getPackageManager();ProviderInfo provider=manager.resolveContentProvider("com.garnolio.astra.hardened.signer-trust",0);
        if(provider==null||!"com.garnolio.astra.hardened".equals(provider.packageName)||!sameDigest(pin,hex(installedSigner(context,provider.packageName))))throw new SecurityException("首次验证随机包需要保留正版原安装器，请重新安装原安装器后重试");
        Uri uri=new Uri.Builder().scheme("content").authority("com.garnolio.astra.hardened.signer-trust").build();
        ContentProviderClient client=context.getContentResolver().acquireUnstableContentProviderClient(uri);
        if(client==null)throw new SecurityException("无法连接原安装器核验随机签名");
        return client;
    }
    /**
     * Does nothing inside the installer itself; otherwise sends the new signer under
     * registerSigner and requires the reply to echo a receipt matching package, signer and pin.
     */
    public static void registerGeneratedSigner(Context context,String packageName,String signerHex)throws PackageManager.NameNotFoundException,RemoteException,NoSuchAlgorithmException{
        if("com.garnolio.astra.hardened".equals(context.getPackageName()))return;
        String trustedPublisher=publisherPin();
        Bundle request=new Bundle();request.putString("certificate",signerHex);
        try(ContentProviderClient client=publisherClient(context,trustedPublisher)){
            Bundle result=client.call("registerSigner",packageName,request);
            if(result==null||!SignerTrustPolicy.matchesReceipt(packageName,signerHex,trustedPublisher,result.getString("package"),result.getString("certificate"),result.getString("publisher")))throw new SecurityException("无法登记二次随机的安装签名");
        }
    }
    /**
     * Returns the provider's signer grant for this package after checking that it matches the
     * signer and pin; verify stores its issuer fields with the same defaults used when reading
     * them back.
     */
    private static Bundle requestPublisherGrant(Context context,String packageName,String signerHex,String trustedPublisher)throws PackageManager.NameNotFoundException,RemoteException,NoSuchAlgorithmException{
        try(ContentProviderClient client=publisherClient(context,trustedPublisher)){
            Bundle result=client.call("signer",packageName,null);
            if(result==null||!SignerTrustPolicy.matchesReceipt(packageName,signerHex,trustedPublisher,result.getString("package"),result.getString("certificate"),result.getString("publisher")))throw new SecurityException("随机签名与发布者签发记录不一致");
            String issuer=result.getString("issuer","com.garnolio.astra.hardened"),issuerDigest=result.getString("issuerCertificate",trustedPublisher);
            if(!SignerTrustPolicy.isTrustedIssuer(issuer)||!sameDigest(issuerDigest,issuerDigest))throw new SecurityException("随机包生成来源无效");
            return result;
        }
    }
    /**
     * Every early return is silent and leaves installationAcknowledged unset, so a later call
     * retries. The grant is re-fetched from the issuer's own provider and must name the pin, this
     * package and its current signer, with a non-empty nonce, which is copied with the session
     * into the receipt.
     */
    public static void reportInstallationReady(Context context){
        if(!trusted||installationAcknowledged||"com.garnolio.astra.hardened".equals(context.getPackageName()))return;
        try{
            int startupState=GuardApp.initialState;
            GuardEngine guard=((GuardApp)context.getApplicationContext()).engine;
            // Before the engine exists there is nothing to report yet.
            if(guard==null)return;
            JSONObject arm=guard.armStatus(),setup=guard.setupStatus();
            String trustedPublisher=publisherPin();
            String packageName=context.getPackageName();
            SharedPreferences cache=context.getSharedPreferences(CACHE,Context.MODE_PRIVATE);
            String issuer=cache.getString("issuer","com.garnolio.astra.hardened");
            String issuerDigest=cache.getString("issuerCertificate",trustedPublisher);
            if(!SignerTrustPolicy.isTrustedIssuer(issuer))return;
            // A removed issuer can no longer receive the receipt.
            try{if(!sameDigest(issuerDigest,hex(installedSigner(context,issuer))))return;}catch(PackageManager.NameNotFoundException missing){installationAcknowledged=true;return;}
            PackageManager manager=context.getPackageManager();
            // The authority is derived from the cached issuer, and the provider must be owned by
            // that same package.
            ProviderInfo provider=manager.resolveContentProvider(issuer+".signer-trust",0);
            if(provider==null||!issuer.equals(provider.packageName))return;
            Uri uri=new Uri.Builder().scheme("content").authority(issuer+".signer-trust").build();
            ContentProviderClient client=context.getContentResolver().acquireUnstableContentProviderClient(uri);
            if(client==null)return;
            try{
                Bundle grant=client.call("signer",packageName,null);
                if(grant==null||!sameDigest(trustedPublisher,grant.getString("publisher"))||!packageName.equals(grant.getString("package"))||!sameDigest(hex(installedSigner(context,packageName)),grant.getString("certificate"))||grant.getString("nonce","").isEmpty())return;
                boolean fullyReady=setup.optBoolean("executionReady")&&setup.optBoolean("accessibilityAuthorized")&&setup.optBoolean("accessibilityConnected")&&arm.optBoolean("armed");
                Bundle receipt=new Bundle();receipt.putString("session",grant.getString("session"));receipt.putString("nonce",grant.getString("nonce"));
                receipt.putBoolean("signatureReady",true);receipt.putBoolean("coreReady",true);
                receipt.putBoolean("executionReady",setup.optBoolean("executionReady"));
                receipt.putBoolean("accessibilityAuthorized",setup.optBoolean("accessibilityAuthorized"));
                receipt.putBoolean("accessibilityConnected",setup.optBoolean("accessibilityConnected"));
                receipt.putBoolean("armed",arm.optBoolean("armed"));
                // Stage is protected only when all four flags are true; with executionReady true
                // but accessibility not connected, it is authorized; without executionReady, it is
                // signature_core.
                receipt.putString("stage",fullyReady?"protected":setup.optBoolean("executionReady")?"authorized":"signature_core");
                Bundle receiptResult=client.call("installationReady",packageName,receipt);
                // Only an accepted protected receipt stops reporting, so the earlier stages are
                // sent again on later calls.
                if("protected".equals(receipt.getString("stage"))&&receiptResult!=null&&receiptResult.getBoolean("accepted"))installationAcknowledged=true;
            }finally{client.close();}
        }catch(Exception|LinkageError failure){AppLog.log("WARN","installationReceipt","安装就绪回报未完成："+failure.getClass().getSimpleName());}
    }
}
