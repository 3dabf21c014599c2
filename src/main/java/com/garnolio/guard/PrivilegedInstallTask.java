/*
 * Performs a privileged app install and then checks how a system install handoff turned out. Mode
 * 0 checks the signature and package, verifies the generated APK against the package and
 * certificate digest stored by PackagingSession, and records a handoff session in preferences. It
 * then asks the engine's privileged channel to install, and either completes the install or
 * records whether a system install is pending or the outcome is unknown. The other mode compares
 * the recorded certificate with the signer of the installed package. Both modes report progress
 * through the installer's statusMessage and clear its running flag when they finish.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

// Mode 0 runs the privileged install; any other mode checks the outcome of a system install.
public final class PrivilegedInstallTask implements Runnable {
    public final int mode;
    public final PrivilegedInstaller installer;

    public PrivilegedInstallTask(PrivilegedInstaller installer, int mode) {
        this.mode = mode;
        this.installer = installer;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                PrivilegedInstaller self = installer;
                try {
                    // Any exception from these checks skips to the catch, which shows its message
                    // (or a fixed fallback) as the status.
                    SignatureGuard.requireTrusted();
                    if (!"com.garnolio.astra.hardened".equals(self.context.getPackageName()))
                        throw new IOException("请回到原引导应用执行随机安装，以保持首次签名信任链");
                    if (PackagingSession.instance == null) {
                        // Created once with the application context and reused by later runs
                        // through the static instance.
                        PackagingSession.instance = new PackagingSession(self.context.getApplicationContext());
                    }
                    PackagingSession session = PackagingSession.instance;
                    if (!session.isReady()) throw new IOException("请先生成完整安装包");
                    String targetPackage = session.prefs.getString("package", "");
                    String certificateDigest = session.prefs.getString("certificate", "");
                    PrivilegedInstaller.verifyApk(self.context,
                            InstallProvider.getInstalledApkFile(self.context),
                            targetPackage, certificateDigest);
                    // Cleared before the attempt so a previous success cannot be mistaken for this
                    // one.
                    self.installed = false;
                    // The session id is 32 hex characters; the nonce joins two dashless UUIDs into
                    // 64.
                    String sessionId = UUID.randomUUID().toString().replace("-", "");
                    String nonce = UUID.randomUUID().toString().replace("-", "")
                            + UUID.randomUUID().toString().replace("-", "");
                    // commit is synchronous, so the session is stored before the install starts,
                    // and a false result aborts. Expiry is 1800000 ms (30 minutes), while the
                    // outcome deadline is 290000 ms (4 minutes 50 seconds).
                    if (!session.prefs.edit()
                            .putString("handoff-package", targetPackage)
                            .putString("handoff-certificate", certificateDigest)
                            .putString("handoff-session", sessionId)
                            .putString("handoff-nonce", nonce)
                            .putLong("handoff-expires",
                                    System.currentTimeMillis() + 1800000L)
                            .putLong("handoff-outcome-deadline",
                                    System.currentTimeMillis() + 290000L)
                            .putString("handoff-stage", "installing")
                            .putBoolean("handoff-protected", false)
                            .putBoolean("install-after-generation", false)
                            .commit()) {
                        throw new IOException("无法保存安装回报会话");
                    }
                    self.statusMessage = "正在通过已选授权通道安装";
                    JSONObject result;
                    try {
                        result = GuardApp.engineFrom(self.context).privilegedChannel.installApk(
                                InstallProvider.getInstalledApkFile(self.context),
                                targetPackage, certificateDigest);
                    } catch (Exception | LinkageError e) {
                        // A throwing channel becomes a failure result, so it takes the same
                        // pending/unknown path as a reported failure.
                        result = ProcessRunner.failureResult(e.getMessage());
                    }
                    if (result.optBoolean("ok")) {
                        self.completeInstall(targetPackage);
                    } else {
                        // An unknown outcome records install_result_unknown and schedules the
                        // outcome deadline; a plain failure records system_install_pending for the
                        // system installer.
                        boolean outcomeUnknown = result.optBoolean("outcomeUnknown");
                        if (!session.prefs.edit().putString("handoff-stage",
                                outcomeUnknown ? "install_result_unknown" : "system_install_pending").commit()) {
                            throw new IOException("无法保存系统安装任务");
                        }
                        if (outcomeUnknown) self.scheduleOutcomeDeadline(session.prefs);
                        self.statusMessage = outcomeUnknown
                                ? "安装结果尚未确认，正在核对目标应用"
                                : "特权安装未完成，将使用系统安装";
                    }
                } catch (Exception | LinkageError e) {
                    self.statusMessage = e.getMessage() == null ? "特权安装未完成" : e.getMessage();
                } finally {
                    // Runs on every path, including thrown checks, so a new install can be
                    // started.
                    self.running.set(false);
                }
            }
            default -> {
                PrivilegedInstaller self = installer;
                try {
                    // Reads the handoff keys written by mode 0 from the "installation"
                    // preferences.
                    SharedPreferences prefs = self.context.getSharedPreferences("installation", Context.MODE_PRIVATE);
                    String expected = prefs.getString("handoff-package", "");
                    // The install counts as done only when the recorded digest matches the signer
                    // now installed for the expected package; a mismatch or any exception marks
                    // the handoff cancelled with apply.
                    if (!SignatureGuard.sameDigest(prefs.getString("handoff-certificate", ""),
                            SignatureGuard.hex(SignatureGuard.installedSigner(self.context, expected)))) {
                        prefs.edit().putString("handoff-stage", "system_install_cancelled").apply();
                        self.statusMessage = "系统安装未完成，可再次安装";
                    } else {
                        self.completeInstall(expected);
                    }
                } catch (Exception | LinkageError e) {
                    self.context.getSharedPreferences("installation", Context.MODE_PRIVATE).edit()
                            .putString("handoff-stage", "system_install_cancelled").apply();
                    self.statusMessage = "系统安装未完成，可再次安装";
                } finally {
                    // Both flags are cleared on every outcome.
                    self.systemInstallActive = false;
                    self.running.set(false);
                }
            }
        }
    }
}
