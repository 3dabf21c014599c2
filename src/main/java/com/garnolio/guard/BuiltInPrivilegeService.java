/*
 * Backs the UI's privilege settings with static operations that write SharedPreferences obtained
 * from PrivilegedManagerClient and then, when PrivilegedManagerClient.control() returns a server
 * binder, push the same change to it. Successful operations return status(context) with "ok" set,
 * while a failed check returns ProcessRunner.failureResult with a user-facing message. enable
 * chains configure and setSuppression and stops at the first result without ok, then sets the
 * enabled flag and asks PrivilegedWatchdog to start the server. disable clears the enabled and
 * authorizationCompleted flags and asks a connected server to shut down.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The UI's operations on the built-in privilege: switch it on with a launch channel and scope,
 * change scope / suppression / allowlist, pair wireless debugging, answer approvals, switch it
 * off. Settings live in PrivilegedManagerClient's preferences and are pushed to a connected
 * server at once; a new server receives them at start-up and in provisionControl.
 */
public abstract class BuiltInPrivilegeService {
    /**
     * Only these names pass the channel check in configure; any other string is rejected before
     * anything is stored.
     */
    private static final Set<String> CHANNELS = new LinkedHashSet<>(java.util.Arrays.asList(
            "root", "shizuku", "adb_wireless", "adb_usb", "manual"));

    /** PrivilegedManagerClient.status plus the stored scope and suppression settings. */
    public static JSONObject status(Context context) {
        // The client status object is extended in place, and the defaults read here (global on,
        // all three strip switches on, suppression off) are what the UI sees before anything was
        // stored.
        JSONObject status = PrivilegedManagerClient.status(context);
        SharedPreferences preferences = PrivilegedManagerClient.preferences(context);
        // A JSONException here is swallowed and the object is returned with whatever fields were
        // put before it.
        try {
            status.put("global", preferences.getBoolean("global", true))
                    .put("packages", new JSONArray(preferences.getStringSet("clients", new LinkedHashSet<>())))
                    .put("allowlist", new JSONArray(preferences.getStringSet("allowlist", new LinkedHashSet<>())))
                    .put("suppression", preferences.getString("suppression", "off"))
                    .put("stripAccessibility", preferences.getBoolean("stripAccessibility", true))
                    .put("stripOverlay", preferences.getBoolean("stripOverlay", true))
                    .put("stopScripts", preferences.getBoolean("stopScripts", true))
                    .put("clientAccess", preferences.getBoolean("clientAccess", true))
                    .put("authorizationCompleted", preferences.getBoolean("authorizationCompleted", false));
        } catch (Exception ignored) {
        }
        return status;
    }

    /** Stores the settings, switches the runtime on and starts the server on its channel. */
    public static JSONObject enable(Context context, String channel, boolean global, JSONArray packages,
                                    String suppression, JSONArray allowlist, boolean stripAccessibility,
                                    boolean stripOverlay, boolean stopScripts) {
        // A failed channel or package check returns its failure object unchanged, so nothing is
        // stored or started in that case.
        JSONObject configured = configure(context, channel, global, packages, allowlist, stripAccessibility,
                stripOverlay, stopScripts);
        if (!configured.optBoolean("ok")) return configured;
        // The strip switches are passed again, so setSuppression writes the same three values
        // configure has just stored.
        JSONObject mode = setSuppression(context, suppression, stripAccessibility, stripOverlay, stopScripts);
        if (!mode.optBoolean("ok")) return mode;
        PrivilegedManagerClient.preferences(context).edit().putBoolean("enabled", true)
                .putString("authorization", "builtin").apply();
        PrivilegedManagerClient.token(context);
        PrivilegedWatchdog.markEnabled(context);
        // An already connected server counts as started and no restart is requested; otherwise
        // "launching" reports what PrivilegedWatchdog.restart returned.
        boolean started = PrivilegedManagerClient.hasControl() || PrivilegedWatchdog.restart(context, true);
        JSONObject result = status(context);
        try {
            // The diagnostic command for mode 1 from PrivilegedManagerClient is returned with the
            // status so the UI can display it.
            result.put("ok", true).put("launching", started)
                    .put("command", PrivilegedManagerClient.buildDiagnosticCommand(context, 1));
        } catch (Exception ignored) {
        }
        return result;
    }

    /** Channel and scope; a null packages or allowlist keeps the stored one. */
    public static JSONObject configure(Context context, String channel, boolean global, JSONArray packages,
                                       JSONArray allowlist, boolean stripAccessibility, boolean stripOverlay,
                                       boolean stopScripts) {
        // Checked before any preference changes, so an unknown or null channel leaves the stored
        // settings untouched.
        if (!CHANNELS.contains(channel)) return ProcessRunner.failureResult("未知的启动通道：" + channel);
        // Null input means keep the stored set, but packageSet also returns null for an invalid
        // entry, so the next check tells the two apart by looking at the input.
        Set<String> clients = packages == null ? null : packageSet(packages);
        Set<String> allowed = allowlist == null ? null : packageSet(allowlist);
        if ((packages != null && clients == null) || (allowlist != null && allowed == null)) {
            return ProcessRunner.failureResult("应用包名无效");
        }
        SharedPreferences.Editor editor = PrivilegedManagerClient.preferences(context).edit()
                .putString("channel", channel).putBoolean("global", global)
                .putBoolean("stripAccessibility", stripAccessibility).putBoolean("stripOverlay", stripOverlay)
                .putBoolean("stopScripts", stopScripts);
        // Sets are only replaced when given: configure with a null packages and a non-null
        // allowlist rewrites the allowlist but keeps the stored clients.
        if (clients != null) editor.putStringSet("clients", clients);
        if (allowed != null) editor.putStringSet("allowlist", allowed);
        editor.apply();
        IPrivilegedControl control = PrivilegedManagerClient.control();
        // Without a connected server nothing is sent here and only the preferences change.
        if (control != null) PrivilegedManagerClient.provisionControl(context, control);
        return okStatus(context);
    }

    /**
     * Validates the mode, stores it with the strip switches, then forwards all four values to a
     * connected server.
     */
    public static JSONObject setSuppression(Context context, String mode, boolean stripAccessibility,
                                            boolean stripOverlay, boolean stopScripts) {
        // Exactly three modes are accepted; anything else, including null, fails before storage.
        if (!"off".equals(mode) && !"targeted".equals(mode) && !"all".equals(mode)) {
            return ProcessRunner.failureResult("剥夺档位无效：" + mode);
        }
        PrivilegedManagerClient.preferences(context).edit().putString("suppression", mode)
                .putBoolean("stripAccessibility", stripAccessibility).putBoolean("stripOverlay", stripOverlay)
                .putBoolean("stopScripts", stopScripts).apply();
        IPrivilegedControl control = PrivilegedManagerClient.control();
        if (control != null) {
            try {
                // The preferences are already written when this call fails, so the stored mode and
                // the server's mode can then differ.
                control.setSuppression(mode, stripAccessibility, stripOverlay, stopScripts);
            } catch (Exception e) {
                return ProcessRunner.failureResult("剥夺档位同步失败：" + e.getMessage());
            }
        }
        return okStatus(context);
    }

    /**
     * Replaces the stored allowlist and, with a connected server, synchronises it.
     */
    public static JSONObject setAllowlist(Context context, JSONArray packages) {
        // A single invalid entry rejects the whole list and nothing is stored; an empty array
        // stores an empty allowlist.
        Set<String> allowed = packageSet(packages);
        if (allowed == null) return ProcessRunner.failureResult("应用包名无效");
        PrivilegedManagerClient.preferences(context).edit().putStringSet("allowlist", allowed).apply();
        // Sync is only tried while a server is connected, and a failed sync keeps the new list in
        // preferences.
        if (PrivilegedManagerClient.hasControl() && !PrivilegedManagerClient.syncAllowlist(context)) {
            return ProcessRunner.failureResult("白名单同步失败");
        }
        return okStatus(context);
    }

    /** Hands the pairing code to AdbPairingService, which finds the port and pairs. */
    public static JSONObject pair(Context context, String code) {
        // The whole string must be six ASCII digits: "123456" passes, while null, "12345" or
        // "12a456" fail without starting the service.
        if (code == null || !code.matches("[0-9]{6}")) return ProcessRunner.failureResult("配对码应为 6 位数字");
        try {
            // startForegroundService can throw, for example when the app is not allowed to start a
            // foreground service at that moment; the exception message is returned to the UI.
            context.startForegroundService(new Intent(context, AdbPairingService.class)
                    .setAction(AdbPairingService.ACTION_PAIR).putExtra(AdbPairingService.EXTRA_CODE, code));
        } catch (RuntimeException e) {
            return ProcessRunner.failureResult("无法启动配对服务：" + e.getMessage());
        }
        return okStatus(context);
    }

    /** Answers an approval request (mode as ApprovalGateway's). */
    public static JSONObject approve(Context context, String requestId, int mode) {
        // Only the range 0 to 4 is checked here; requestId is passed on as given.
        if (mode < 0 || mode > 4) return ProcessRunner.failureResult("裁决档位无效");
        PrivilegedManagerClient.answer(requestId, mode);
        return okStatus(context);
    }

    /** Switches the runtime off and stops the server. */
    public static JSONObject disable(Context context) {
        // The flags are cleared before the shutdown call, so the off state is recorded even when
        // no server is connected or the call fails.
        PrivilegedManagerClient.preferences(context).edit().putBoolean("enabled", false)
                .putBoolean("authorizationCompleted", false).apply();
        PrivilegedWatchdog.markStopped(context);
        IPrivilegedControl control = PrivilegedManagerClient.control();
        if (control != null) {
            try {
                control.shutdown();
            } catch (Exception ignored) {
                // The server is already gone.
            }
        }
        return okStatus(context);
    }

    /**
     * Sets the flag that status reports and disable clears, and tells the watchdog the server is
     * running.
     */
    public static void markAuthorizationCompleted(Context context) {
        PrivilegedManagerClient.preferences(context).edit().putBoolean("authorizationCompleted", true).apply();
        PrivilegedWatchdog.markRunning(context);
    }

    private static JSONObject okStatus(Context context) {
        JSONObject status = status(context);
        try {
            status.put("ok", true);
        } catch (Exception ignored) {
        }
        return status;
    }

    /** Null when an entry is not a valid package name. */
    private static Set<String> packageSet(JSONArray array) {
        // The array order is kept and duplicates collapse, so ["com.a.b", "com.a.b"] stores a
        // single entry.
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i, null);
            // Each entry must match CommandPolicy's package pattern: "com.example" passes,
            // "example" fails for lacking a dot, and a missing entry gives null, which fails.
            if (!CommandPolicy.isValidPackageName(item)) return null;
            result.add(item);
        }
        return result;
    }
}
