/*
 * Carries out one web-requested action as a MainActivity.Work, chosen by the action code, and
 * returns its JSON result. The cases cover guard settings, authorization, a per-package script
 * allowlist, wallpaper and Shizuku watching, extension and built-in privilege service setup,
 * stored ADB shortcuts, and restoring a package. The script-allowlist, Shizuku-watch and shortcut
 * changes run under a lock on the owning class, so two such read-change-write steps in this class
 * cannot interleave. Exceptions, such as JSON errors for missing required keys, propagate out of
 * run().
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebActionTask implements MainActivity.Work {
  /**
   * Selects the case in run(); any value outside 0 to 18 restores a package.
   */
  public final int action;
  public final MainActivity activity;
  public final JSONObject args;

  public WebActionTask(final MainActivity activity, final JSONObject args, final int action) {
    this.action = action;
    this.activity = activity;
    this.args = args;
  }

  @Override
  public final JSONObject run() throws Exception {
    switch (action) {
      case 0: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        JSONObject merged = activity.guardEngine.currentSettings();
        // Each key in args overwrites the same key in the current settings, and other keys keep
        // their values. For example, args {"x":1} changes only x.
        Iterator<String> keys = args.keys();
        while (keys.hasNext()) {
          final String key = keys.next();
          merged.put(key, args.get(key));
        }

        final GuardEngine engine = activity.guardEngine;
        JSONObject saved = engine.invoke("save", merged, false, null);
        // The accessibility service is updated only after checkResult returns. It receives the
        // settings read again from the engine, not the merged object.
        GuardEngine.checkResult(saved);

        // With no connected service, the new settings are simply not pushed.
        EmergencyAccessibilityService service = EmergencyAccessibilityService.connectedService;
        if (service != null) {
          service.applySettings(engine.currentSettings());
        }

        // testing is always false in this reply.
        return MainActivity.okResult().put("settings", activity.guardEngine.currentSettings()).put("armed", activity.guardEngine.isArmed()).put("testing", false);
      }
      case 1: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        JSONObject result = PrivilegedManagerClient.selectAuthorization(activity, args.getString("source"));
        // A result with no ok key, or with ok true, counts as success: privileges are reloaded,
        // the UI is refreshed and a plain ok result is returned. Otherwise the failing result is
        // passed back unchanged.
        if (!result.has("ok") || result.optBoolean("ok")) {
          activity.guardEngine.privileges.reload();
          activity.refreshUi();
          result = MainActivity.okResult();
        }
        return result;
      }
      case 2: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        final GuardEngine engine = activity.guardEngine;
        // Saves the current settings with allowRoot forced to true, then replies with the request
        // arguments unchanged.
        final JSONObject saved = engine.invoke("save", engine.currentSettings().put("allowRoot", true), false, null);
        GuardEngine.checkResult(saved);
        EmergencyAccessibilityService service = EmergencyAccessibilityService.connectedService;
        if (service != null) {
          service.applySettings(engine.currentSettings());
        }

        activity.refreshUi();
        return args;
      }
      case 3: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        return activity.guardEngine.processRequest(args);
      }
      case 4: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        final String packageName = args.getString("packageName");
        final boolean value = args.getBoolean("value");
        // Changes a single package. For example, packageName "a.b" with value true passes ["a.b"]
        // and true to applyAllowlist.
        synchronized (ScriptAllowlist.class) {
          return ScriptAllowlist.applyAllowlist(activity, new JSONArray().put(packageName), value);
        }
      }
      case 5: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        final GuardEngine engine = activity.guardEngine;
        // requireTrusted runs before the save, so if it throws, nothing is saved.
        SignatureGuard.requireTrusted();
        final JSONObject result = engine.invoke("saveActive", args, false, null);
        GuardEngine.checkResult(result);
        return result;
      }
      case 6: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        final boolean enabled = args.getBoolean("enabled");
        WallpaperMonitor monitor = WallpaperMonitor.getInstance(activity);
        synchronized (monitor) {
          if (enabled) {
            // Turning the guard on requires authorization first. The three checks then run in
            // order, and any failure goes to handleFailure and is rethrown with the monitor's
            // status text, leaving the stored flag unchanged.
            if (!WallpaperMonitor.isAuthorized(activity)) {
              throw new IllegalStateException("请先在授权中心授权或选择恢复图片");
            } else {
              try {
                monitor.checkCanSetWallpaper(true);
                monitor.verifyBaseline();
                monitor.getCurrentObservation();
              } catch (Exception error) {
                monitor.handleFailure(error);
                throw new IllegalStateException(WallpaperMonitor.getStatusText(activity), error);
              }
            }
          }
          // Reached when disabling, or after all checks pass. apply() writes asynchronously.
          activity.getSharedPreferences("wallpaper-guard", 0).edit().putBoolean("enabled", enabled).apply();
        }

        activity.refreshUi();
        return MainActivity.okResult();
      }
      case 7: {
        final Context context = this.activity;
        final JSONObject args = this.args;
        final boolean enabled = args.getBoolean("enabled");
        synchronized (ShizukuPermissionMonitor.class) {
          final SharedPreferences.Editor editor = context.getSharedPreferences("shizuku-watch", 0).edit().putBoolean("enabled", enabled);
          // observed is removed when enabling unless isEnabled already reports on. That check runs
          // before apply().
          if (enabled && !ShizukuPermissionMonitor.isEnabled(context)) {
            editor.remove("observed");
          }

          editor.apply();
          if (enabled) {
            // Findings are refreshed only when enabling, using the application context.
            ShizukuPermissionMonitor.refreshFindings(context.getApplicationContext());
          }
        }
        return MainActivity.okResult();
      }
      case 8: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        JSONArray packages = args.optJSONArray("packages");
        // A missing packages array becomes empty. enabled defaults to false, and global also
        // defaults to false here.
        if (packages == null) {
          packages = new JSONArray();
        }

        final JSONObject extension = ExtensionProtection.get(activity).configure(args.optBoolean("enabled"), packages, args.optBoolean("global", false));
        return MainActivity.okResult().put("extension", extension);
      }
      case 9: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        PrivilegedManagerClient.setClientAccessEnabled(activity, args.optBoolean("enabled"));
        // Cases 9 and 10 both reply with the service status plus ok true.
        return BuiltInPrivilegeService.status(activity).put("ok", true);
      }
      case 10: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        PrivilegedManagerClient.setClientPermission(activity, args.optString("packageName"), args.optBoolean("enabled"));
        return BuiltInPrivilegeService.status(activity).put("ok", true);
      }
      case 11: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        JSONArray packages = args.optJSONArray("packages");
        JSONArray allowlist;
        if (packages == null) {
          packages = new JSONArray();
        }

        // Unlike packages, a missing allowlist stays null. channel defaults to root, global to
        // true, suppression to all, and the three strip flags to true.
        allowlist = args.optJSONArray("allowlist");
        final JSONObject enabled = BuiltInPrivilegeService.enable(activity, args.optString("channel", "root"), args.optBoolean("global", true), packages, args.optString("suppression", "all"), allowlist, args.optBoolean("stripAccessibility", true), args.optBoolean("stripOverlay", true), args.optBoolean("stopScripts", true));
        activity.refreshUi();
        return enabled;
      }
      case 12: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        // Uses the same defaults as case 11, but passes packages and allowlist as null when absent
        // and does not refresh the UI.
        return BuiltInPrivilegeService.configure(activity, args.optString("channel", "root"), args.optBoolean("global", true), args.optJSONArray("packages"), args.optJSONArray("allowlist"), args.optBoolean("stripAccessibility", true), args.optBoolean("stripOverlay", true), args.optBoolean("stopScripts", true));
      }
      case 13: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        // A missing code is sent as an empty string.
        final JSONObject paired = BuiltInPrivilegeService.pair(activity, args.optString("code", ""));
        activity.refreshUi();
        return paired;
      }
      case 14: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        final JSONObject mode = BuiltInPrivilegeService.setSuppression(activity, args.optString("mode", "all"), args.optBoolean("stripAccessibility", true), args.optBoolean("stripOverlay", true), args.optBoolean("stopScripts", true));
        activity.refreshUi();
        return mode;
      }
      case 15: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        JSONArray packages = args.optJSONArray("packages");
        if (packages == null) {
          packages = new JSONArray();
        }

        final JSONObject allowlist = BuiltInPrivilegeService.setAllowlist(activity, packages);
        activity.refreshUi();
        return allowlist;
      }
      case 16: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        final String name = args.getString("name");
        final String command = args.getString("command");
        JSONObject shortcut;
        synchronized (AdbShortcutStore.class) {
          final JSONArray before = AdbShortcutStore.load(activity);
          final JSONArray updated = AdbShortcutStore.add(before, name, command);
          // The store is saved only when add changed the length, so a call that adds nothing does
          // not write it.
          if (updated.length() != before.length()) {
            AdbShortcutStore.save(activity, updated);
          }

          try {
            // The reply entry is found by comparing against the trimmed inputs. If none matches,
            // the call fails even when a save has happened.
            String trimmedName = name.trim();
            String trimmedCommand = command.trim();
            int i = 0;
            while (true) {
              if (i >= updated.length()) {
                throw new IllegalStateException("快捷指令保存失败");
              }
              shortcut = updated.getJSONObject(i);
              if (trimmedName.equals(shortcut.getString("name")) && trimmedCommand.equals(shortcut.getString("command"))) {
                break;
              }
              i++;
            }
          } catch (JSONException exception) {
            throw new IllegalArgumentException("快捷指令数据格式错误", exception);
          }
        }
        return MainActivity.okResult().put("shortcut", shortcut);
      }
      case 17: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        JSONObject item = MainActivity.okResult();
        String id = args.getString("id");
        String name = args.getString("name");
        String command = args.getString("command");
        synchronized (AdbShortcutStore.class) {
          final JSONArray before = AdbShortcutStore.load(activity);
          final JSONArray increased = AdbShortcutStore.update(before, id, name, command);
          // The arrays are compared as serialized text, so an update that changes nothing skips
          // the write.
          if (!increased.toString().equals(before.toString())) {
            AdbShortcutStore.save(activity, increased);
          }

          int i = 0;
          // Returns the entry with the requested id. If the updated array holds none, the error
          // reports that the shortcut was deleted.
          while (i < increased.length()) {
            final JSONObject array = increased.optJSONObject(i);
            if (array != null && id.equals(array.optString("id"))) {
              return item.put("shortcut", array);
            } else {
              ++i;
            }
          }

          throw new IllegalStateException("快捷指令已被删除，请刷新后重试");
        }
      }
      case 18: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        String id = args.getString("id");
        // An empty id returns a failure result without touching the store.
        if (id.isEmpty()) {
          return ProcessRunner.failureResult("请选择要删除的快捷指令");
        }

        synchronized (AdbShortcutStore.class) {
          JSONArray shortcuts = AdbShortcutStore.load(activity);
          JSONArray updated = new JSONArray();

          try {
            int i = 0;
            while (i < shortcuts.length()) {
              final JSONObject shortcut = shortcuts.getJSONObject(i);
              // Keeps every entry whose id differs. An entry without an id throws JSONException,
              // which is reported as IllegalArgumentException.
              if (!shortcut.getString("id").equals(id)) {
                updated.put(shortcut);
              }

              ++i;
            }

            // The store is written only when something was removed. An unknown id leaves it as is
            // and still replies ok.
            if (updated.length() != shortcuts.length()) {
              AdbShortcutStore.save(activity, updated);
            }
          } catch (JSONException exception) {
            throw new IllegalArgumentException("快捷指令数据格式错误", exception);
          }
        }
        return MainActivity.okResult();
      }
      default: {
        final MainActivity activity = this.activity;
        final JSONObject args = this.args;
        String name = args.getString("packageName");
        final boolean permission = activity.guardEngine.currentSettings().optBoolean("allowRoot");
        // The state is captured before restoring. restorePackage follows the allowRoot setting,
        // and the earlier method, or none, is added as before.
        final JSONObject restoreBefore = activity.guardEngine.privileges.queryPackageState(name);
        final ModeOption condition = new ModeOption(0);
        return activity.guardEngine.privileges.restorePackage(name, permission, condition).put("before", restoreBefore.optString("method", "none"));
      }
    }
  }
}
