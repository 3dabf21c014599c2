/*
 * Lets the user pick an installed app to act as the Shizuku manager, and later checks that the
 * pick still has the same uid and signing certificates. showClientChooser shows a loading dialog
 * and queues a task on the single-thread executor. findCandidates scans installed packages for
 * Shizuku markers, and showCandidateDialog lists the recommended ones or every candidate.
 * getVerifiedManagerPackage compares the package, uid and signer digest stored in the
 * "authorization-selection" preferences with the installed app, using the getSignatureDigest
 * format that candidates also carry.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

abstract class ShizukuManagerChooser {
  /**
   * One worker thread and a queue of two, so at most one task runs while two wait; a further
   * submission makes execute throw RejectedExecutionException, which showClientChooser turns into
   * a notice.
   */
  public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(2), new PoolThreadFactory(0));

  /**
   * Returns the stored package only when it is installed and enabled, the stored uid is zero or
   * more and equals the current uid, and the stored digest string is non-empty and equal to the
   * current one; a missing package or any other exception gives "".
   */
  public static String getVerifiedManagerPackage(Context context) {
    String packageName = context.getSharedPreferences("authorization-selection", 0).getString("shizuku-manager-package", "");
    if (packageName.isEmpty()) {
      return "";
    }
    try {
      android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, Build.VERSION.SDK_INT >= 28 ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES : android.content.pm.PackageManager.GET_SIGNATURES);
      if (packageInfo.applicationInfo.enabled) {
        int expectedUid = context.getSharedPreferences("authorization-selection", 0).getInt("shizuku-manager-uid", -1);
        String expectedSignatures = context.getSharedPreferences("authorization-selection", 0).getString("shizuku-manager-signers", "");
        int actualUid = packageInfo.applicationInfo.uid;
        String actualSignatures = getSignatureDigest(packageInfo);
        return expectedUid >= 0 && expectedUid == actualUid && expectedSignatures != null && !expectedSignatures.isEmpty() && expectedSignatures.equals(actualSignatures) ? packageName : "";
      }
    } catch (Exception ignored) {
    }
    return "";
  }

  public static boolean showClientChooser(Context context, Runnable callback) {
    // False means no dialog was shown; true is returned once the loading dialog is up, even if the
    // task was rejected and the dialog dismissed again.
    if (!(context instanceof Activity)) {
      return false;
    }
    Activity activity = (Activity) context;
    if (activity.isFinishing()) {
      return false;
    }
    // 先显示加载对话框，再在后台读取候选列表
    MaterialAlertDialogBuilder loadingBuilder = new MaterialAlertDialogBuilder(activity, 0);
    loadingBuilder.setTitle("选择 Shizuku 客户端");
    loadingBuilder.setMessage("正在读取应用列表…");
    loadingBuilder.setNegativeButton("取消", null);
    AlertDialog alertDialog = loadingBuilder.show();
    try {
      executor.execute(new DispatchedTask(context, alertDialog, activity, callback, 12));
    } catch (RejectedExecutionException e) {
      alertDialog.dismiss();
      NativeNotice.showNotice(context, "正在读取客户端，请稍候", "error", false);
    }
    return true;
  }

  public static void showCandidateDialog(Activity activity, ArrayList candidates, boolean includeAll, Runnable callback) {
    ArrayList labels = new ArrayList();
    for (Object item : candidates) {
      Candidate candidate = (Candidate) item;
      // With includeAll every candidate is listed, otherwise only recommended ones, keeping the
      // order produced by findCandidates.
      if (includeAll || candidate.recommended) {
        labels.add(candidate);
      }
    }
    String[] displayNames = new String[labels.size()];
    for (int i = 0; i < displayNames.length; i++) {
      // Each row shows the label above the package name, e.g.
      // "Shizuku\nmoe.shizuku.privileged.api".
      displayNames[i] = ((Candidate) labels.get(i)).label + "\n" + ((Candidate) labels.get(i)).packageName;
    }
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
    builder.setTitle(includeAll ? "选择作为 Shizuku 的应用" : "选择 Shizuku 客户端");
    builder.setNegativeButton("取消", null);
    // An empty list gets a message in place of clickable rows; the cancel button is present either
    // way.
    if (labels.isEmpty()) {
      builder.setMessage(includeAll ? "没有可选择的应用" : "未发现兼容客户端，可从所有应用中选择。");
    } else {
      builder.setItems(displayNames, new CandidateClickListener(0, activity, labels, callback));
    }
    if (!includeAll) {
      // The neutral button is offered only in the filtered view, and its listener receives the
      // full unfiltered list rather than the filtered one.
      CandidateClickListener showAllListener = new CandidateClickListener(activity, candidates, callback);
      builder.setNeutralButton("从所有应用选择", showAllListener);
    }
    builder.show();
  }

  public static ArrayList findCandidates(Context context) throws NoSuchAlgorithmException {
    PackageManager packageManager = context.getPackageManager();
    // Collects packages that expose an exported receiver or an exported activity for the
    // REQUEST_BINDER action.
    HashSet exportedReceivers = new HashSet();
    Intent query = new Intent("rikka.shizuku.intent.action.REQUEST_BINDER");
    for (ResolveInfo receiver : packageManager.queryBroadcastReceivers(query, 0)) {
      if (receiver.activityInfo != null && receiver.activityInfo.exported) {
        exportedReceivers.add(receiver.activityInfo.packageName);
      }
    }
    for (ResolveInfo activity : packageManager.queryIntentActivities(query, 0)) {
      if (activity.activityInfo != null && activity.activityInfo.exported) {
        exportedReceivers.add(activity.activityInfo.packageName);
      }
    }
    // Packages with a launcher activity; an app that is not recommended is kept only if it is in
    // this set.
    HashSet launchablePackages = new HashSet();
    for (ResolveInfo launcher : packageManager.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), 0)) {
      if (launcher.activityInfo != null) {
        launchablePackages.add(launcher.activityInfo.packageName);
      }
    }

    ArrayList<Candidate> candidates = new ArrayList<>();
    for (PackageInfo packageInfo : packageManager.getInstalledPackages((Build.VERSION.SDK_INT >= 28 ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES : android.content.pm.PackageManager.GET_SIGNATURES) | android.content.pm.PackageManager.GET_PERMISSIONS | android.content.pm.PackageManager.GET_PROVIDERS)) {
      ApplicationInfo info = packageInfo.applicationInfo;
      // Apps without ApplicationInfo, disabled apps and this app itself are never candidates.
      if (info == null || !info.enabled || packageInfo.packageName.equals(context.getPackageName())) {
        continue;
      }
      boolean hasShizukuProvider = false;
      boolean hasShizukuReceiver = false;
      if (packageInfo.providers != null) {
        for (android.content.pm.ProviderInfo provider : packageInfo.providers) {
          if (!provider.exported || !provider.enabled) {
            continue;
          }
          // The authority string may list several authorities separated by semicolons; for package
          // "com.example.mgr", an authority of "com.example.mgr.shizuku;com.example.mgr.files"
          // counts.
          if (provider.authority != null && Arrays.asList(provider.authority.split(";")).contains(packageInfo.packageName + ".shizuku")) {
            hasShizukuProvider = true;
          }
          if (provider.name != null && provider.name.endsWith("ShizukuManagerProvider")) {
            hasShizukuReceiver = true;
          }
        }
      }
      // packageInfo.permissions holds the permissions the app declares, not the ones it requests,
      // so this tests whether it defines a manager permission.
      boolean hasManagerPermission = false;
      if (packageInfo.permissions != null) {
        for (android.content.pm.PermissionInfo permission : packageInfo.permissions) {
          if ("moe.shizuku.manager.permission.MANAGER".equals(permission.name) || (packageInfo.packageName + ".permission.MANAGER").equals(permission.name)) {
            hasManagerPermission = true;
          }
        }
      }
      // Recommended if the package is the Shizuku package itself, answers the REQUEST_BINDER
      // action, has a provider class ending in ShizukuManagerProvider, or declares a manager
      // permission together with the matching provider authority.
      boolean recommended = "moe.shizuku.privileged.api".equals(packageInfo.packageName) || exportedReceivers.contains(packageInfo.packageName) || hasShizukuReceiver || (hasManagerPermission && hasShizukuProvider);
      if (!recommended && !launchablePackages.contains(packageInfo.packageName)) {
        continue;
      }
      String signature = getSignatureDigest(packageInfo);
      // Apps whose signers cannot be read give an empty digest and are left out, so every
      // candidate carries a non-empty signature string.
      if (!signature.isEmpty()) {
        candidates.add(new Candidate(packageInfo.packageName, String.valueOf(packageManager.getApplicationLabel(info)), info.uid, signature, recommended));
      }
    }
    // Recommended apps come first, then labels in case-insensitive order; e.g. a recommended
    // "Zeta" precedes a non-recommended "alpha", and "beta" precedes "Gamma" within one group.
    candidates.sort((first, second) -> {
      int firstRank = first.recommended ? 0 : 1;
      int secondRank = second.recommended ? 0 : 1;
      return firstRank != secondRank ? firstRank - secondRank : first.label.compareToIgnoreCase(second.label);
    });
    return candidates;
  }

  /**
   * Uses the current APK signers on API 28 and above when signingInfo is present, else the legacy
   * signatures array, and returns "" when none are found.
   */
  public static String getSignatureDigest(PackageInfo packageInfo) throws NoSuchAlgorithmException {
    Signature[] signatures = Build.VERSION.SDK_INT >= 28 && packageInfo.signingInfo != null ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
    if (signatures == null || signatures.length == 0) {
      return "";
    }
    ArrayList digests = new ArrayList();
    for (Signature signature : signatures) {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
      StringBuilder value = new StringBuilder();
      for (byte item : digest) {
        // Masking with 255 turns a negative byte such as -1 into 255, so it prints as "ff"; each
        // SHA-256 digest becomes 64 lowercase hex characters.
        value.append(String.format(Locale.ROOT, "%02x", item & 255));
      }
      digests.add(value.toString());
    }
    // Sorting makes the result independent of signer order; two signers give two 64-character
    // digests joined by one colon, 129 characters in all.
    Collections.sort(digests);
    return TextUtils.join(":", digests);
  }

  /**
   * Immutable record of one scanned app; signatures is the getSignatureDigest string, and
   * recommended drives both the dialog filter and the sort order.
   */
  public static final class Candidate {
    public final String packageName;
    public final String label;
    public final int uid;
    public final String signatures;
    public final boolean recommended;

    public Candidate(String packageName, String label, int uid, String signatures, boolean recommended) {
      this.packageName = packageName;
      this.label = label;
      this.uid = uid;
      this.signatures = signatures;
      this.recommended = recommended;
    }
  }
}
