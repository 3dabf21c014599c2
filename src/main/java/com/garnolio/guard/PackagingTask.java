/*
 * Runs one of three jobs chosen by taskKind, with the same fields holding different values per
 * kind. Kinds 0 and 1 pass a decision's host and scope to EmergencyPrompt.execute with a follow-up
 * runnable built from the other fields. Any other kind, set by the second constructor, copies this
 * app's installed APK under a new package name, label and version, signs it with an
 * AndroidKeyStore key, verifies the output and writes a receipt. Success sends message 4 with
 * fingerprint, version and completion time to the service's client; failure deletes the job files
 * and sends message 5 with an error text.
 */
package com.garnolio.guard;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public final class PackagingTask implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 for decision tasks, anything else for packaging; the
     * second constructor fixes it at 2.
     */
    public final int taskKind;
    /**
     * Holds an EmergencyPrompt.Decision for kinds 0 and 1 and the PackagingService for packaging;
     * run casts it without checking.
     */
    public final Object taskOwner;
    /**
     * Holds the AtomicReference reason for decision tasks and the requested label String for
     * packaging.
     */
    public final Serializable taskRef;
    /**
     * Holds the GuardEngine for decision tasks and the requested version String for packaging.
     */
    public final Object taskEngine;
    /**
     * Call time for kind 0, intent nanos for kind 1, and the requested uptime that seeds
     * PackagingProgress for packaging.
     */
    public final long taskStartTime;
    /**
     * Drill id for decision tasks; for packaging, the job id that names the job folder and opens
     * the receipt.
     */
    public final String taskJobId;
    /**
     * Result path for decision tasks; for packaging, the target package name.
     */
    public final String taskPackage;

    /**
     * Constructor for decision tasks; kind must be 0 or 1, since any other value sends run to the
     * packaging branch, whose PackagingService cast would then throw.
     */
    public PackagingTask(EmergencyPrompt.Decision decision, AtomicReference reason, GuardEngine core,
                  long callAt, String drillId, String resultPath, int kind) {
        taskKind = kind;
        taskOwner = decision;
        taskRef = reason;
        taskEngine = core;
        taskStartTime = callAt;
        taskJobId = drillId;
        taskPackage = resultPath;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0: {
                final EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) taskOwner;
                final AtomicReference reason = (AtomicReference) taskRef;
                final GuardEngine core = (GuardEngine) taskEngine;
                final long callAt = taskStartTime;
                final String drillId = taskJobId;
                final String resultPath = taskPackage;
                // Kind 0 continues with an EngineActionTask, while kind 1 below continues with an
                // EmergencyDecisionRunnable that also carries the decision itself.
                EmergencyPrompt.execute(decision.request.host, decision.scope, reason, new EngineActionTask(core, callAt, drillId, resultPath));
                break;
            }
            case 1: {
                final EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) taskOwner;
                final AtomicReference reason = (AtomicReference) taskRef;
                final GuardEngine core = (GuardEngine) taskEngine;
                final long intentNanos = taskStartTime;
                final String drillId = taskJobId;
                final String resultPath = taskPackage;
                EmergencyPrompt.execute(decision.request.host, decision.scope, reason, new EmergencyDecisionRunnable(decision, core, intentNanos, drillId, resultPath));
                break;
            }
            default: {
                final PackagingService packagingService = (PackagingService) taskOwner;
                final String jobId = taskJobId;
                final String packageName = taskPackage;
                final String label = (String) taskRef;
                final String version = (String) taskEngine;
                final long requestedAtUptime = taskStartTime;
                // All job files live under cacheDir/bootstrap/job-<jobId>, and the signed output
                // is signed.apk inside that job folder.
                File exitFilesRoot = new File(packagingService.getCacheDir(), "bootstrap"), job = new File(exitFilesRoot, "job-".concat(jobId)), signed = new File(job, "signed.apk");
                PackagingProgress progress = new PackagingProgress(requestedAtUptime, new MultiCallbackAdapter(packagingService));
                // failed is set only by the catch; after it, signed.apk, unsigned.apk and the job
                // folder are deleted, the job state is cleared as on success, and message 5
                // carries the exception message or a default text when that message is null.
                Throwable failed = null; PrivateKey keyPair = null; X509Certificate certificate = null; try {
                    progress.report(0, 0, "检查安装信息");
                    // Each validator returns an error message or null; a non-null message becomes
                    // an IOException so it reaches the shared failure path.
                    String identityError = ApkIdentity.validate(packageName, label, packagingService.getPackageName());
                    if (identityError != null) throw new IOException(identityError);
                    identityError = ApkIdentity.validateVersion(version);
                    if (identityError != null) throw new IOException(identityError);
                    // getPackageInfo returning means the target package is already installed, so
                    // the IOException is thrown only then; NameNotFoundException is the passing
                    // case and is swallowed.
                    try { packagingService.getPackageManager().getPackageInfo(packageName, 0); throw new IOException("该包名已安装，请选择其他包名"); }
                    catch (PackageManager.NameNotFoundException ignored) {}
                    // The whole bootstrap folder is handed to PackagingCache.clear; mkdir then
                    // returns false if the job folder already exists or its parent is absent.
                    progress.report(0, 0, "清理上次生成的安装包"); PackagingCache.clear(job.getParentFile());
                    if (!job.mkdir()) throw new IOException("无法创建独立的生成目录");
                    File source = new File(packagingService.getApplicationInfo().sourceDir);
                    // A missing source ends the job; its length then sets the free space needed,
                    // e.g. a 20 MB APK needs 60 MB free, while a 5 MB APK needs the 32 MiB floor.
                    if (!source.isFile()) throw new IOException("原始安装包不可用");
                    // Require at least 32 MiB, or three times the size of the source APK.
                    if (job.getUsableSpace() < Math.max(33554432L, source.length() * 3L))
                        throw new IOException("可用空间不足，请清理存储后重试");
                    // load(null) must be called on the AndroidKeyStore instance before any entry
                    // can be read.
                    progress.report(0, 0, "准备设备签名密钥"); KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
                    // ensureSigningKey runs first so the alias exists before the key and
                    // certificate are read under that same alias.
                    PackagingService.ensureSigningKey(store); keyPair = (PrivateKey) store.getKey("installation-identity-xn-rsa-v4", null); certificate = (X509Certificate) store.getCertificate("installation-identity-xn-rsa-v4");
                    // checkSigningKey runs before create, which writes signed.apk and reports its
                    // steps through the same progress object.
                    PackagingService.checkSigningKey(keyPair, certificate); ApkIdentity.create(source, signed, packagingService.getPackageName(), packageName, label, version, keyPair, certificate, progress);
                    progress.report(0, 0, "核对安装身份"); PackageInfo generated = packagingService.getPackageManager().getPackageArchiveInfo(signed.getAbsolutePath(), PackageManager.GET_META_DATA);
                    PackageInfo current = packagingService.getPackageManager().getPackageInfo(packagingService.getPackageName(), 0);
                    // The output must carry the requested package name and metadata with
                    // moonshot.installed true and no moonshot.bootstrap key.
                    if (generated == null || !packageName.equals(generated.packageName) || generated.applicationInfo == null || generated.applicationInfo.metaData == null || generated.applicationInfo.metaData.containsKey("moonshot.bootstrap") || !generated.applicationInfo.metaData.getBoolean("moonshot.installed", false)) throw new IOException("安装包身份或版本校验失败");
                    // The version name must match the requested one and the version code must
                    // equal the running app's; API 28 and up compare long version codes, older
                    // levels the int versionCode.
                    if (!version.equals(generated.versionName) || (Build.VERSION.SDK_INT >= 28 ? current.getLongVersionCode() != generated.getLongVersionCode() : current.versionCode != generated.versionCode)) throw new IOException("安装包身份或版本校验失败");
                    // Pointing sourceDir and publicSourceDir at the archive lets loadLabel resolve
                    // the label from the generated APK's own resources.
                    progress.advance(); generated.applicationInfo.sourceDir = signed.getAbsolutePath(); generated.applicationInfo.publicSourceDir = signed.getAbsolutePath();
                    // contentEquals compares the loaded CharSequence label with the requested
                    // label text.
                    if (!label.contentEquals(generated.applicationInfo.loadLabel(packagingService.getPackageManager()))) throw new IOException("安装包名称校验失败"); progress.advance();
                    // The fingerprint is registered with SignatureGuard before the receipt is
                    // written; completedAt comes from elapsedRealtime, so it counts time since
                    // boot.
                    String fingerprint = ApkIdentity.fingerprint(certificate); SignatureGuard.registerGeneratedSigner(packagingService, packageName, fingerprint); long completedAt = SystemClock.elapsedRealtime(); File complete = new File(job, "complete.tmp");
                    // The receipt is synced to a temp file first and only then renamed into place.
                    try (FileOutputStream stream = new FileOutputStream(complete); DataOutputStream out = new DataOutputStream(stream)) {
                        // The receipt holds jobId, fingerprint, version and completedAt in that
                        // order, so any reader must use the same order; sync forces the bytes to
                        // storage before the rename.
                        out.writeUTF(jobId); out.writeUTF(fingerprint); out.writeUTF(version); out.writeLong(completedAt); out.flush(); stream.getFD().sync();
                    }
                    // The rename is what makes complete.bin appear, and a failed rename counts as
                    // a job failure.
                    if (!complete.renameTo(new File(job, "complete.bin"))) throw new IOException("无法保存生成回执"); Bundle response = new Bundle();
                    // Clears jobActive, drops the pending flushTask and cancels scheduledTask
                    // without interrupting it, sends message 4, then returns so the failure
                    // cleanup after the catch is skipped.
                    response.putString("certificate", fingerprint); response.putString("version", version); response.putLong("completedAt", completedAt); packagingService.jobActive = false; packagingService.mainHandler.removeCallbacks(packagingService.flushTask); Future<?> pending = packagingService.scheduledTask; if (pending != null) pending.cancel(false); packagingService.sendToClient(4, response); return;
                } catch (Exception | LinkageError e) { failed = e; } signed.delete(); new File(job, "unsigned.apk").delete(); job.delete(); packagingService.jobActive = false; packagingService.mainHandler.removeCallbacks(packagingService.flushTask); Future<?> pending = packagingService.scheduledTask; if (pending != null) pending.cancel(false); Bundle error = new Bundle(); error.putString("error", failed.getMessage() == null ? "安装包生成失败" : failed.getMessage()); packagingService.sendToClient(5, error); break;
            }
        }
    }

    /**
     * Packaging constructor: fixes kind 2 and stores label in taskRef, version in taskEngine and
     * the requested uptime in taskStartTime.
     */
    public PackagingTask(PackagingService packagingService, String jobId, String packageName, String label, String version, long requestedAtUptime) {
        taskKind = 2;
        taskOwner = packagingService;
        taskJobId = jobId;
        taskPackage = packageName;
        taskRef = label;
        taskEngine = version;
        taskStartTime = requestedAtUptime;
    }

}
