/*
 * Runnable with three steps chosen by step. Step 0 checks that protection is on, the package is
 * protected, and its uid and user still match. It then checks that the sorted SHA-256 digests of
 * its signers match the stored signature string, submits a security event, and accepts the
 * intervention only if the reply carries a ticket. Step 1 queues step 2 on the engine. Step 2
 * checks removed records for the package and reschedules reconcile, up to a limit, while records
 * are still pending. It then clears the package from pendingRemovals and logs a success event when
 * removal is confirmed.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class InterventionTask implements Runnable {
    public final GuardEngine engine;
    public final String packageName;
    public final String signature;
    /**
     * In step 0 this is the expected app uid. In steps 1 and 2 the same field holds the reconcile
     * attempt number.
     */
    public final int uid;
    public final int step;

    public InterventionTask(GuardEngine guardEngine, String str, String str2, int i, int i2) {
        this.step = i2;
        this.engine = guardEngine;
        this.packageName = str;
        this.signature = str2;
        this.uid = i;
    }

    /**
     * This constructor always builds a step 0 task.
     */
    public InterventionTask(int i, GuardEngine guardEngine, String str, String str2) {
        this.step = 0;
        this.engine = guardEngine;
        this.packageName = str;
        this.uid = i;
        this.signature = str2;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0:
                String str = this.packageName;
                String str2 = this.signature;
                GuardEngine guardEngine = this.engine;
                Context context = guardEngine.context;
                try {
                    if (!guardEngine.isProtectionEnabled()) {
                        NativeNotice.showNotice(context, "请先开启防护", "error", false);
                        return;
                    } else if (!guardEngine.isPackageProtected(str)) {
                        NativeNotice.showNotice(context, "该应用受保护或已不存在", "error", false);
                        return;
                    } else {
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(str, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 134217728 : 64) | 512);
                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        // The package must still be the same app uid in this app's user.
                        if (applicationInfo == null || applicationInfo.uid != uid || uid < 10000 || uid / 100000 != android.os.Process.myUid() / 100000) {
                            NativeNotice.showNotice(context,  "应用身份已变化，请重新检查", "error", false);
                            return;
                        } else {
                            Signature[] signatureArr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                    ? (packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners())
                                    : packageInfo.signatures;
                            // When there are no signers, the step ends without showing a notice.
                            if (signatureArr == null || signatureArr.length == 0) {
                                return;
                            } else {
                                ArrayList arrayList = new ArrayList<>();
                                int length = signatureArr.length;
                                int i = 0;
                                while (i < length) {
                                    // Each signer's bytes are hashed with SHA-256 and hex encoded.
                                    // Sorting before joining with ':' makes the result independent
                                    // of signer order; for example, digests b and a always join as
                                    // a:b.
                                    arrayList.add(SignatureGuard.hex(MessageDigest.getInstance("SHA-256")
                                            .digest(signatureArr[i].toByteArray())));
                                    i++;
                                }
                                Collections.sort(arrayList);
                                if (!String.join(":", arrayList).equals(str2)) {
                                    NativeNotice.showNotice(context, "应用签名已变化，请重新检查", "error", false);
                                    return;
                                } else {
                                    JSONObject put = guardEngine.submitSecurityEvent("securityEvent", new JSONObject().put("kind", "privilegedCommandIntervention").put("packageName", str).put("message", "用户选择介入被拦截指令的来源应用"), false, null);
                                    // A reply without a ticket means another intervention is in
                                    // progress, and nothing is accepted.
                                    if (!put.has("ticket")) {
                                        NativeNotice.showNotice(context,  "另一项介入正在处理，请稍后重试", "error", false);
                                        return;
                                    } else {
                                        guardEngine.acceptIntervention(put);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception | LinkageError e) {
                    // Any exception or linkage error in the checks, the lookup, the hashing or the
                    // submit ends in this single generic failure notice.
                    NativeNotice.showNotice(context,  "介入未完成，请检查执行通道", "error", false);
                    return;
                }
            case 1:
                GuardEngine guardEngine2 = this.engine;
                String str3 = this.packageName;
                String str4 = this.signature;
                final int i2 = this.uid;

                try {
                    guardEngine2.submit(new InterventionTask(guardEngine2, str3, str4, i2, 2));
                } catch (RejectedExecutionException ignored) {
                    // If the engine rejects the task, the package is removed from pendingRemovals
                    // so the entry does not stay with no task left to clear it.
                    guardEngine2.pendingRemovals.remove(str3);
                }
                return;
            default:
                GuardEngine guardEngine3 = this.engine;
                String str5 = this.packageName;

                String str6 = this.signature;
                JSONObject checkRemovedRecords = guardEngine3.checkRemovedRecords(str5, str6, false);
                // Attempts run up to 5. Below 5, another reconcile is scheduled with attempt + 1;
                // at 5 the package is cleared even if records are still pending.
                if (checkRemovedRecords.optBoolean("recordsPending") && this.uid < 5) {
                    guardEngine3.scheduleReconcile(str5, this.uid + 1, str6);
                    return;
                }
                guardEngine3.pendingRemovals.remove(str5);
                // The event is logged only when removal is confirmed and no records are pending.
                // Every other result ends with no event.
                if (checkRemovedRecords.optBoolean("confirmed") && !checkRemovedRecords.optBoolean("recordsPending")) {
                    guardEngine3.recordEvent("removedRecordReconciliation", str5, true, "已删除应用的恢复记录已回收");
                    return;
                }
        }
    }
}
