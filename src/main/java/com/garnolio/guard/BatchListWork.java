/*
 * Performs one list change per instance, and kind picks the branch. Kind 0 writes one package's
 * whitelist flag and kind 1 writes its blacklist flag. Any other kind walks a set of packages,
 * removing each when enable is true and restoring it otherwise. That batch path collects one JSON
 * result per package, counts completed, pending and failed entries, refreshes the activity once
 * and returns a summary, while the single-package paths return the plain ok result.
 */
package com.garnolio.guard;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work for list changes, selected by kind.
 * kind 0: set the whitelist flag of one package
 * kind 1: set the blacklist flag of one package
 * other kinds: delete (enable) or restore a set of packages
 */
public final class BatchListWork implements MainActivity.Work {
    public final int kind;
    public final MainActivity activity;
    /**
     * Holds a String package name for kinds 0 and 1 and a LinkedHashSet of package names for any
     * other kind, so the casts in run must match the kind passed in.
     */
    public final Serializable items;
    public final boolean enable;

    public BatchListWork(MainActivity activity, Serializable packages, boolean enable, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = packages;
        this.enable = enable;
    }

    @Override
    public JSONObject run() throws Exception {
        switch (kind) {
            // Although written first, default runs only when kind is neither 0 nor 1.
            default: {
                LinkedHashSet<String> packages = (LinkedHashSet<String>) items;
                boolean enableWhitelist = enable;
                WeakReference<MainActivity> ref = MainActivity.currentActivity;
                int ok = 0;
                int pending = 0;
                JSONArray results = new JSONArray();
                for (String packageName : packages) {
                    JSONObject result;
                    try {
                        // Only removal is refused for this app itself, root managers and
                        // engine-protected packages; restoring never checks these.
                        if (enableWhitelist && (packageName.equals(activity.getPackageName()) || BasePackages.isRootManager(packageName) || activity.guardEngine.isProtectedPackage(packageName))) {
                            throw new Exception("不可删除受保护应用");
                        }
                        result = enableWhitelist
                            ? activity.guardEngine.removePackage(packageName, "")
                            : activity.guardEngine.restorePackage(packageName);
                    } catch (Exception | LinkageError error) {
                        // Catching per package, LinkageError included, turns one failure into a
                        // failed result entry so the rest of the set is still processed.
                        result = ProcessRunner.failureResult(error.getMessage());
                    }
                    // Pending is checked before ok, so a result flagged both counts once as
                    // pending; for example 5 packages with 3 ok and 1 pending give failed = 5 - 3
                    // - 1 = 1.
                    if (result.optBoolean("pending")) pending += 1;
                    else if (result.optBoolean("ok")) ok += 1;
                    result.put("packageName", packageName);
                    results.put(result);
                }
                activity.refreshUi();
                int failed = packages.size() - ok - pending;
                return MainActivity.okResult()
                    .put("results", results)
                    .put("completed", ok)
                    .put("pending", pending)
                    .put("failed", failed)
                    .put("message", (enableWhitelist ? "删除" : "恢复") + "完成 " + ok + " 项" + (pending > 0 ? "，核验中 " + pending + " 项" : "") + (failed > 0 ? "，未完成 " + failed + " 项" : ""));
            }
            case 0: {
                GuardEngine engine = activity.guardEngine;
                GuardEngine.ensureOk(engine.mutateList("whitelist", new JSONObject().put("packageName", (String) items).put("value", enable), true, null));
                // Only turning the whitelist on releases the package and dismisses and clears its
                // emergency prompts; the queued whitelist task and the allowlist sync run either
                // way.
                if (enable) {
                    engine.releasePackage((String) items);
                    EmergencyPrompt.dismissForPackage(engine, (String) items, false);
                    EmergencyPrompt.clearForPackage(engine, (String) items, true);
                }
                engine.listExecutor.execute(new WhitelistTask(engine, 0));
                PrivilegedManagerClient.syncAllowlist(activity);
                return MainActivity.okResult();
            }
            case 1: {
                String packageName = (String) items;
                GuardEngine engine = activity.guardEngine;
                GuardEngine.ensureOk(engine.mutateList("blacklist", new JSONObject().put("packageName", packageName).put("value", enable), true, null));
                return MainActivity.okResult();
            }
        }
    }
}
