/*
 * Handles a dialog click in one of three ways selected by `kind`. Kind 0 confirms the Shizuku
 * manager candidate at the clicked index. Kind 1 reopens the candidate dialog. Any other kind
 * validates a custom countdown in seconds. The fields are cast per kind. The four-argument
 * constructor stores `cb` as `host`, so kind 2 is built with the EditText as `host` and the
 * NativeHomeUi as `data`. The three-argument constructor builds kind 1 with the activity as
 * `host`.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

public final class ChoiceDialogClickHandler implements DialogInterface.OnClickListener {
  public final int kind;
  public final Object data;
  public final KeyEvent.Callback host;
  public final Object extra;

  public ChoiceDialogClickHandler(int kind, KeyEvent.Callback cb, Object data, Object extra) {
    this.kind = kind; this.data = data; this.host = cb; this.extra = extra;
  }

  public ChoiceDialogClickHandler(Activity next, ArrayList<ShizukuManagerChooser.Candidate> candidates, Runnable onReady) {
    this(1, next, candidates, onReady);
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (kind) {case 0 -> {ArrayList<ShizukuManagerChooser.Candidate> candidates = (ArrayList<ShizukuManagerChooser.Candidate>) data;
    Activity activity = (Activity) host;
    Runnable onReady = (Runnable) extra;
    // `which` indexes the candidate list, so the dialog items must be in the same order as that
    // list.
    ShizukuManagerChooser.Candidate selected = candidates.get(which);
    try {
      String packageName = selected.packageName;
      String fingerprint = selected.signers;
      int uid = selected.uid;
      // On Android P and later, signing certificates are requested; older versions use the legacy
      // signatures flag.
      PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
      int currentUid = info.applicationInfo.uid;
      String currentSigners = ShizukuManagerChooser.signersOf(info);
      // The chosen client is only accepted while its uid and signers are unchanged
      boolean identityMatched = uid >= 0 && uid == currentUid && !fingerprint.isEmpty() && fingerprint.equals(currentSigners);
      if (!identityMatched) throw new IllegalStateException("应用身份已变化，请重新选择");
      // commit is synchronous and returns false on failure. That failure throws, so onReady does
      // not run.
      if (!activity.getSharedPreferences("authorization-selection", Context.MODE_PRIVATE)
          .edit().putString("shizuku-manager-package", packageName)
          .putInt("shizuku-manager-uid", uid)
          .putString("shizuku-manager-signers", fingerprint)
          .commit()) throw new IllegalStateException("客户端选择保存失败");
      // onReady takes precedence. Without it, the chosen app is opened only if it has a launch
      // intent.
      if (onReady != null) onReady.run();
      else {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) activity.startActivity(launch);
      }
    } catch (Exception error) {
      // Any failure, including a package that is no longer installed, ends here as an error notice
      // with a fallback text.
      NativeNotice.showNotice(activity, error.getMessage() == null
          ? "无法使用所选客户端" : error.getMessage(), "error", false);
    }
  }

  case 1 -> ShizukuManagerChooser.showCandidateDialog((Activity) host, (ArrayList<ShizukuManagerChooser.Candidate>) data, true, (Runnable) extra);

  default -> {NativeHomeUi ui = (NativeHomeUi) data;
    EditText input = (EditText) host;
    int[] selectedDelay = (int[]) extra;
    try {
      // Input is trimmed and must lie within 3 to 120 inclusive. "45" is stored, while "2" or
      // "abc" shows a notice and keeps the previous value.
      int value = Integer.parseInt(input.getText().toString().trim());
      if (value >= 3 && value <= 120) selectedDelay[0] = value;
      else ui.showNotice("秒数需在 3~120 之间");
    } catch (NumberFormatException error) {
      ui.showNotice("秒数无效");
    }
  }}
  }
}
