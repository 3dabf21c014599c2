/*
 * Runs one appearance-profile file action, in a mode chosen by the constructor. Mode 0 parses the
 * profile and URI, then exports, imports or loads a background image depending on the action code.
 * It then takes AppearanceProfileFiles.LOCK and publishes the result or error to the ui
 * preferences, but only if this operation is still the current running one. Mode 1 passes the same
 * arguments back to GuardEngine.retry with the action code raised by one.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;

public final class AppearanceFileTask implements java.lang.Runnable {
  public final int mode;

  /**
   * Holds a Context in mode 0 and a GuardEngine in mode 1; run casts it to match the mode.
   */
  public final java.lang.Object context;

  public final java.lang.String profileJson;

  public final java.lang.String uriText;

  public final int actionCode;

  public final java.lang.String operationId;

  public AppearanceFileTask(com.garnolio.guard.GuardEngine context,
          java.lang.String profileJson, java.lang.String uriText,
          java.lang.String operationId, int actionCode) {
    this.mode= 1;
    this.context= context;
    this.profileJson= profileJson;
    this.uriText= uriText;
    this.operationId= operationId;
    this.actionCode= actionCode;
  }

  public AppearanceFileTask(java.lang.String profileJson, java.lang.String uriText, int actionCode,
          android.content.Context context, java.lang.String operationId) {
    this.mode= 0;
    this.profileJson= profileJson;
    this.uriText= uriText;
    this.actionCode= actionCode;
    this.context= context;
    this.operationId= operationId;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0: {
        String profileJson = this.profileJson;
        String uriText = this.uriText;
        int actionCode = this.actionCode;
        Context context = (Context) this.context;
        String operationId = this.operationId;
        // Both start empty, so a successful export publishes an empty result and an empty error.
        String result = "";
        String error = "";
        try {
          AppearanceProfile profile = AppearanceProfile.fromJson(profileJson);
          Uri uri = Uri.parse(uriText);
          if (actionCode == 181) {
            AppearanceProfileFiles.exportProfile(context, uri, profile);
          } else if (actionCode == 182) {
            result = profile.withBackground(AppearanceProfileFiles.loadBackgroundImage(context, uri)).toJson();
          } else {
            // Any code other than 180, 181 or 182 fails here, and the exception's message becomes
            // the published error.
            if (actionCode != 180) {
              throw new IOException("外观文件操作已失效，请重试");
            }
            result = AppearanceProfileFiles.importProfile(context, uri).toJson();
          }
        } catch (Exception | OutOfMemoryError failure) {
          // OutOfMemoryError is caught with the exceptions, so a huge image gives a message
          // instead of a crash; a null message falls back to a generic text.
          error = failure instanceof OutOfMemoryError
              ? "图片过大，请选择较小图片"
              : failure.getMessage() == null ? "无法处理所选文件"
              : failure.getMessage();
        }
        synchronized (AppearanceProfileFiles.LOCK) {
          // The id is removed from the started set even when the result is then thrown away.
          AppearanceProfileFiles.startedOperationIds.remove(operationId);
          SharedPreferences preferences = context.getSharedPreferences("ui", 0);
          String currentId = preferences.getString("appearanceFileOperationId", "");
          String status = preferences.getString("appearanceFileOperationStatus", "");
          // Only the operation still marked as running may publish its result.
          if (!operationId.isEmpty() && operationId.equals(currentId) && "running".equals(status)) {
            preferences.edit().putString("appearanceFileOperationStatus", "result")
                .putString("appearanceFilePendingResult", result)
                .putString("appearanceFilePendingError", error).apply();
          }
        }
        break;
      }
      // For example, action code 180 is retried as 181.
      default: {
        ((GuardEngine) this.context).retry(this.profileJson, this.uriText, this.operationId, this.actionCode + 1);
        break;
      }
    }
  }
}
