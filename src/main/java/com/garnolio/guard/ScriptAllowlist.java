/*
 * Keeps script approvals in the "script_allowlist" preferences as package name mapped to the hex
 * digest of the installed signer. applyAllowlist validates the whole batch, computes every digest
 * first and only then writes, with saveAllowlist committing the batch at once and restoring the
 * earlier values if the commit fails. isVerified compares a stored digest with the current signer.
 * listEntries lists this app first, then every stored package with its verification result; this
 * app and root managers can never be added or removed through a batch.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keep script approval as package name to signer digest.
 */
abstract class ScriptAllowlist {
    /**
     * Apply a batch after validating every package. A failed validation
     * writes nothing.
     */
    public static synchronized JSONObject applyAllowlist(Context context, JSONArray sources,
            boolean enabled) {
        // An IllegalArgumentException keeps its own message, while any other failure becomes a
        // generic "not saved" result, so no exception leaves this method.
        try {
            // This check runs before any input is examined, so a failure here stops the batch.
            SignatureGuard.requireTrusted();
            LinkedHashSet selected = validateSources(context.getPackageName(), sources);
            LinkedHashMap updates = new LinkedHashMap();
            // All digests are computed before anything is written, so one unreadable signer aborts
            // the whole batch. When disabling, the empty value is never stored, because
            // saveAllowlist removes the key.
            for (Object item : selected)
                updates.put((String) item, enabled
                        ? SignatureGuard.hex(SignatureGuard.installedSigner(context, (String) item))
                        : "");
            return saveAllowlist(context.getSharedPreferences(
                    "script_allowlist", Context.MODE_PRIVATE), updates, enabled);
        } catch (IllegalArgumentException error) {
            return ProcessRunner.failureResult(error.getMessage());
        } catch (Exception error) {
            return ProcessRunner.failureResult("无法验证已安装的脚本来源，整组操作未保存");
        }
    }

    /** Writes the batch; if the commit fails, the previous values of the batch are restored. */
    public static JSONObject saveAllowlist(SharedPreferences preferences,
            LinkedHashMap updates, boolean enabled) throws JSONException {
        // Snapshot taken before editing; the rollback restores from it.
        Map current = preferences.getAll();
        for (Object item : updates.keySet()) {
            String packageName = (String) item;
            // A non-string value under a batch key is treated as corruption and rejects the batch
            // before any edit. The exception reaches applyAllowlist, which returns its message.
            if (current.containsKey(packageName)
                    && !(current.get(packageName) instanceof String))
                throw new IllegalArgumentException("脚本白名单数据损坏，请先检查原名单");
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (Object item : updates.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (enabled) editor.putString((String) entry.getKey(), (String) entry.getValue());
            else editor.remove((String) entry.getKey());
        }
        // commit() writes synchronously and reports failure; a thrown exception is treated the
        // same way.
        boolean saved; try { saved = editor.commit(); }
        catch (RuntimeException ex) { saved = false; }
        if (!saved) {
            // Only the keys in this batch are put back: earlier values are restored and keys that
            // did not exist are removed.
            SharedPreferences.Editor rollback = preferences.edit();
            for (Object item : updates.keySet()) {
                String packageName = (String) item;
                if (current.containsKey(packageName))
                    rollback.putString(packageName, (String) current.get(packageName));
                else rollback.remove(packageName);
            }
            try { rollback.commit(); } catch (RuntimeException ignored) { }
            return ProcessRunner.failureResult("脚本白名单保存失败，原名单已保留");
        }
        return new JSONObject().put("ok", true).put("updated", updates.size())
                .put("message", "脚本白名单已保存");
    }

    /** Return true only when the installed signer still matches the saved digest. */
    public static synchronized boolean isVerified(Context context, String packageName) {
        // This app and root managers count as verified without any stored digest.
        if (context.getPackageName().equals(packageName)
                || BasePackages.isRootManager(packageName)) return true;
        String expected = context.getSharedPreferences(
                "script_allowlist", Context.MODE_PRIVATE).getString(packageName, "");
        // A package with no stored digest, including one removed by a disabling batch, is never
        // verified.
        if (expected.isEmpty()) return false;
        try {
            // Any failure to read the installed signer yields false rather than an error.
            return SignatureGuard.sameDigest(expected,
                    SignatureGuard.hex(SignatureGuard.installedSigner(context, packageName)));
        } catch (Exception error) {
            return false;
        }
    }

    public static JSONObject describePackage(Context context, String packageName,
            boolean locked) throws JSONException {
        // If the application info or label cannot be read, the package name is used as the label.
        String name;
        try {
            name = context.getPackageManager()
                    .getApplicationInfo(packageName, 512)
                    .loadLabel(context.getPackageManager()).toString();
        } catch (Exception error) { name = packageName; }
        return new JSONObject().put("packageName", packageName).put("name", name)
                .put("permanent", locked);
    }

    /** Return the permanently approved package followed by user-approved sources. */
    public static synchronized JSONArray listEntries(Context context) throws JSONException {
        JSONArray result = new JSONArray();
        // This app always comes first, marked permanent and without a "verified" field.
        result.put(describePackage(context, context.getPackageName(), true));
        for (Object item : context.getSharedPreferences(
                "script_allowlist", Context.MODE_PRIVATE).getAll().keySet()) {
            String packageName = (String) item;
            // A stored entry for this app is skipped so it is not listed twice.
            if (context.getPackageName().equals(packageName)) continue;
            JSONObject entry = describePackage(context, packageName,
                    BasePackages.isRootManager(packageName));
            entry.put("verified", isVerified(context, packageName));
            result.put(entry);
        }
        return result;
    }

    public static LinkedHashSet validateSources(String ownPackage, JSONArray sources) {
        // A batch must hold 1 to 200 entries; null and empty are rejected.
        if (sources == null || sources.length() == 0 || sources.length() > 200)
            throw new IllegalArgumentException("每次请选择 1 至 200 个脚本来源");
        LinkedHashSet result = new LinkedHashSet();
        for (int index = 0; index < sources.length(); index++) {
            Object item = sources.opt(index);
            if (!(item instanceof String)
                    || !CommandPolicy.isValidPackageName((String) item))
                throw new IllegalArgumentException("选择的脚本来源包名无效");
            // One protected package rejects the whole batch, not just that entry.
            if (((String) item).equals(ownPackage)
                    || BasePackages.isRootManager((String) item))
                throw new IllegalArgumentException("本应用与授权基础服务永久受到保护");
            // Duplicates collapse while the first-seen order is kept, so ["a","b","a"] becomes {a,
            // b}.
            result.add((String) item);
        }
        return result;
    }
}
