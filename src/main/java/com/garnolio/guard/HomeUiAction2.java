/*
 * Runnable that performs one of twelve home-screen actions on a NativeHomeUi, chosen by mode. The
 * actions include opening menus, showing message and confirmation dialogs, sending requests
 * through the UI's request channel, and refreshing the view. Modes 7 and 8 build their own dialogs
 * and store them in dialog2 or shizukuChoice, so a repeat trigger is skipped while the dialog
 * shows. Any mode above 10 sends the list-file import request.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnolio.astra.hardened.R;

import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class HomeUiAction2 implements java.lang.Runnable {
  public final int mode;

  public final com.garnolio.guard.NativeHomeUi homeUi;

  public HomeUiAction2(com.garnolio.guard.NativeHomeUi homeUi, int mode) {
    this.mode= mode;
    this.homeUi= homeUi;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        NativeHomeUi homeUi = this.homeUi;
        homeUi.showMainMenu();
        break;
      }
      case 1: {
        NativeHomeUi homeUi = this.homeUi;
        homeUi.showMessageDialog("关于我们",
            homeUi.activity.getString(R.string.about_original));
        break;
      }
      case 2: {
        NativeHomeUi homeUi = this.homeUi;
        homeUi.requests.send("openLicenses",
            new JSONObject(), new HomeUiCallback(homeUi, 2));
        break;
      }
      case 3: {
        NativeHomeUi homeUi = this.homeUi;
        MaterialAlertDialogBuilder supportersDialog =
            homeUi.createDialogBuilder().setTitle("赞助者名单");
        supportersDialog.setMessage("正在请求支持者名单…");
        supportersDialog.setNegativeButton("关闭", null);
        Dialog dialog = supportersDialog.create();
        dialog.show();
        Context activityContext = homeUi.activity;
        // The same callback object gets the parsed cache below or is handed to the background
        // task.
        ApkDeletionWork callback = new ApkDeletionWork(homeUi, dialog);
        Context applicationContext = activityContext.getApplicationContext();
        SharedPreferences cache =
            applicationContext.getSharedPreferences("supporters-cache", 0);
        String payload = cache.getString("payload", "");
        // This is 0 when no fetch has been recorded, so the age check fails and a fetch is
        // started.
        long fetchedAt = cache.getLong("fetchedAt", 0L);
        // A cached list younger than one day is shown without a new request.
        if (!payload.isEmpty() && System.currentTimeMillis() - fetchedAt < 86400000L) {
          try {
            callback.deliver(SupportersClient.parse(payload, "", true));
          } catch (Exception exception) {
            // A cache that fails to parse falls back to a background task, which gets a fixed text
            // in place of the cached payload.
            SupportersClient.executor.execute(new TaskRunnable(applicationContext, callback,
                "缓存已损坏", 25));
          }
        } else {
          // A stale or empty cached payload is still passed to the background task.
          SupportersClient.executor.execute(new TaskRunnable(applicationContext, callback, payload, 25));
        }
        break;
      }
      case 4: {
        NativeHomeUi homeUi = this.homeUi;
        homeUi.showMoreMenu();
        break;
      }
      case 5: {
        NativeHomeUi homeUi = this.homeUi;
        homeUi.showInterventionDialog(false);
        break;
      }
      case 6: {
        NativeHomeUi homeUi = this.homeUi;
        homeUi.showInterventionDialog(true);
        break;
      }
      case 7: {
        NativeHomeUi homeUi = this.homeUi;
        Activity activity = homeUi.activity;
        // The consent dialog is built only while the home UI is visible on the builtin-shortcuts
        // page and the activity is alive; otherwise this mode does nothing.
        if (!homeUi.visible || !"builtin-shortcuts".equals(homeUi.currentPage)
            || activity.isFinishing() || activity.isDestroyed()) {
          break;
        }
        SharedPreferences preferences =
            activity.getSharedPreferences("droket-adb",
                0);
        // Once shortcut-consent is stored as true in the droket-adb preferences, this mode stops
        // showing the dialog.
        if (preferences.getBoolean("shortcut-consent", false)) {
          break;
        }
        // Skips when a consent dialog is already on screen, so repeated calls do not stack
        // dialogs.
        if (homeUi.dialog2 != null && homeUi.dialog2.isShowing()) {
          break;
        }
        LinearLayout content = homeUi.createCardLayout();
        // Gravity 1 is CENTER_HORIZONTAL, and 17 below is CENTER.
        content.setGravity(1);
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new DroketGlyph(7, -1));
        icon.setBackground(homeUi.createCardBackground(-4580838, 40));
        icon.setPadding(homeUi.dp(18), homeUi.dp(18),
            homeUi.dp(18), homeUi.dp(18));
        content.addView(icon,
            new LinearLayout.LayoutParams(homeUi.dp(80), homeUi.dp(80)));
        homeUi.addSpacer(content, 20);
        TextView supportTitle = homeUi.createTextView(23, "have you made your decision?", true);
        supportTitle.setGravity(17);
        content.addView(supportTitle);
        homeUi.addSpacer(content, 16);
        TextView warning = homeUi.createTextView(15,
            "ADB 拥有较高的系统权限。错误指令可能影响手机运行或造成数据丢失。"
            + "不了解指令用途，请不要尝试。", false);
        content.addView(warning);
        MaterialAlertDialogBuilder dialog = homeUi.createDialogBuilder();
        dialog.setView(content);
        dialog.setNegativeButton("退回",
            new SettingsDialogClickListener(homeUi, 2));
        dialog.setPositiveButton("我已决定", null);
        AlertDialog appPickerDialog = dialog.create();
        // Outside taps are ignored, so the dialog closes only through its buttons or a cancel,
        // which the cancel listener handles.
        appPickerDialog.setCanceledOnTouchOutside(false);
        appPickerDialog
            .setOnCancelListener(new HomeDialogCancelListener(0, homeUi));
        // Stored before show, so the isShowing check above sees this dialog; the dismiss listener
        // clears the field again.
        homeUi.dialog2= appPickerDialog;
        appPickerDialog
            .setOnDismissListener(new HomeDialogDismissListener(homeUi, 0));
        appPickerDialog
            .setOnShowListener(
                new BottomSheetShowListener2(homeUi, appPickerDialog, 1));
        appPickerDialog.show();
        break;
      }
      case 8: {
        NativeHomeUi homeUi = this.homeUi;
        // Ignores the trigger while an earlier picker or loading dialog is still showing.
        if (homeUi.shizukuChoice != null
            && homeUi.shizukuChoice.isShowing()) {
          break;
        }
        // With root available, the script sources list is requested; otherwise the apps list is
        // requested.
        boolean chooseScripts = homeUi.rootAvailable;
        ProgressBar progressBar = new ProgressBar(homeUi.activity);
        LinearLayout container = homeUi.createCardLayout();
        container.addView(progressBar);
        MaterialAlertDialogBuilder picker =
            homeUi.createDialogBuilder().setTitle("正在读取列表");
        picker.setView(container);
        picker.setNegativeButton("取消", null);
        AlertDialog loadingDialog = picker.create();
        // Kept in shizukuChoice, so the check above blocks duplicates until the field is replaced
        // or cleared.
        homeUi.shizukuChoice= loadingDialog;
        loadingDialog.setOnDismissListener(
            new DismissListener(homeUi, 0, loadingDialog));
        loadingDialog.show();
        // Sent after the dialog is shown; the callback is given the loading dialog and the same
        // root flag.
        homeUi.requests.send(
            chooseScripts ? "scriptSources" : "apps",
            new JSONObject(),
            new AppPickerCallback(homeUi, loadingDialog, chooseScripts));
        break;
      }
      case 9: {
        NativeHomeUi homeUi = this.homeUi;
        // No callback is passed, so nothing here handles the reply.
        homeUi.sendRequest("enableBuiltinWhitelist",
            new JSONObject(), null);
        break;
      }
      case 10: {
        NativeHomeUi homeUi = this.homeUi;
        // Flips errorFlag on each call and forces an auto refresh, so the content is rebuilt with
        // the new value.
        homeUi.errorFlag ^= true;
        homeUi.autoRefresh= true;
        homeUi.refreshContent();
        break;
      }
      default: {
        NativeHomeUi homeUi = this.homeUi;
        homeUi.sendRequest("importListsFile",
            new JSONObject(), null);
        break;
      }
    }
  }
}
