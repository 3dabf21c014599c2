/*
 * Handles a batch change to the protected-app list, or hands the work to ScriptAllowlist when mode
 * is 0. The batch path validates and deduplicates the chosen package names and sends a single
 * "batchWhitelist" request through the shared GuardEngine. When adding, it then clears each added
 * package's state, prompts and tickets and notifies allowlist listeners. Last, it tries a
 * privileged allowlist sync and reports the outcome in the returned response.
 */
package com.garnolio.guard;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BatchWhitelistTask implements MainActivity.Work {

    public final int mode;
    public final MainActivity activity;
    public final JSONArray packages;
    public final boolean enabled;

    public BatchWhitelistTask(MainActivity activity, JSONArray packages, boolean enabled, int mode) {
	    this.mode = mode;
	    this.activity = activity;
	    this.packages = packages;
	    this.enabled = enabled;
    }

    @Override
    public JSONObject run() throws Exception {
	    // Mode 0 applies the script allowlist; any other mode runs a batch whitelist change.
	    switch (this.mode) { case 0: {
	    MainActivity a = this.activity;
	    JSONArray p = this.packages;
	    boolean e = this.enabled;
            return ScriptAllowlist.applyAllowlist(a, p, e);
    }
	    default: {
	    MainActivity a = this.activity;
	    JSONArray p = this.packages;
	    boolean e = this.enabled;
        GuardEngine guardEngine = a.guardEngine;
        // Size is checked before any entry is read, so an empty array or one with 201 entries
        // fails before any request is sent.
        if (p.length() == 0 || p.length() > 200) throw new IllegalArgumentException("每次请选择 1 至 200 个应用");
        JSONArray accepted = new JSONArray();
        JSONObject response;
        // LinkedHashSet drops repeats but keeps first-seen order: ["a.b","a.b","c.d"] yields
        // accepted ["a.b","c.d"]. One invalid, non-string or protected entry aborts the whole
        // batch.
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < p.length(); i++) {
            Object item = p.get(i);
            if (!(item instanceof String) || !CommandPolicy.isValidPackageName((String) item)) throw new IllegalArgumentException("选择的应用包名无效");
            String packageName = (String) item;
            if (packageName.equals(guardEngine.context.getPackageName()) || BasePackages.isRootManager(packageName)) throw new IllegalArgumentException("本应用与授权基础服务永久受到保护");
            if (seen.add(packageName)) accepted.put(packageName);
        }
        // The flag e is sent as "value", so the same request covers both adding and removing; the
        // cleanup below runs only when adding.
        response = guardEngine.request("batchWhitelist", new JSONObject().put("packages", accepted).put("value", e), true, null);
        GuardEngine.checkResponse(response);

        JSONArray addedPackages = response.optJSONArray("addedPackages");
        if (e && addedPackages != null) {
            for (int j = 0; j < addedPackages.length(); j++) {
                String packageName = addedPackages.getString(j);
                guardEngine.clearPackageState(packageName);
                EmergencyPrompt.dismissPrompt(guardEngine, packageName, false);
                // An empty name skips ticket revocation but still gets the prompt refresh and the
                // change notice.
                if (packageName == null || packageName.isEmpty()) {
                    EmergencyPrompt.refreshPrompt(guardEngine, packageName, true);
                    guardEngine.onAllowlistChanged(packageName);
                    continue;
                }

                // Revoke ticket bindings for packageName
                HashSet<Long> ticketsToRevoke = new HashSet<>();
                // Ticket ids are gathered under the trustBinding lock and revoked only after the
                // lock is released, so revokeTicket never runs while the entries map is being
                // iterated.
                synchronized (guardEngine.trustBinding) {
                    for (Map.Entry<Long, InterventionTicketBinding.Entry> entry : guardEngine.trustBinding.entries.entrySet()) {
                        if (entry.getValue().packageName.equals(packageName)) {
                            ticketsToRevoke.add(entry.getKey());
                        }
                    }
                }
                for (Long ticket : ticketsToRevoke) {
                    guardEngine.revokeTicket(ticket);
                }

                // Revoke ticket owners for packageName
                for (Map.Entry<Long, String> entry : guardEngine.ticketOwners.entrySet()) {
                    if (packageName.equals(entry.getValue())) {
                        guardEngine.revokeTicket(entry.getKey());
                    }
                }

                // A refresh, a second state clear and a forced refresh finish the per-package
                // cleanup before listeners hear of the change.
                EmergencyPrompt.refreshPrompt(guardEngine, packageName, false);
                guardEngine.clearPackageState(packageName);
                EmergencyPrompt.refreshPrompt(guardEngine, packageName, true);
                guardEngine.onAllowlistChanged(packageName);
            }
        }

        boolean runtimeRequested = PrivilegedManagerClient.runtimeRequested(guardEngine.context);
        // syncAllowlist is only attempted when the privileged runtime was requested; otherwise the
        // status is "pending".
        boolean privilegeSynced = runtimeRequested && PrivilegedManagerClient.syncAllowlist(guardEngine.context);
        response.put("privilegeSync", !runtimeRequested ? "pending" : privilegeSynced ? "synced" : "failed");
        // The count is the deduplicated request size, not the length of addedPackages, and it is 0
        // unless the sync succeeded.
        response.put("privilegeSyncedCount", privilegeSynced ? accepted.length() : 0);
        return response;
    }
    }
    }
}
