/*
 * Applies callback values to NativeHomeUi: kinds 0 and 1 store a boolean setting through
 * putAndOpen, kind 2 switches mode and reloads content, and other kinds take a JSON state result
 * for the recovery list.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consumer for NativeHomeUi callbacks, body selected by kind.
 */
public final class HomeStateConsumer implements Consumer {
    public final NativeHomeUi home;
    public final int kind;

    public HomeStateConsumer(NativeHomeUi home, int kind) {
        this.kind = kind;
        this.home = home;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0: {
                Boolean enabled = (Boolean) value;
                home.putAndOpen("returnAfterIntervention", enabled);
                break;
            }
            case 1: {
                Boolean enabled = (Boolean) value;
                home.putAndOpen("blockVolume", enabled);
                break;
            }
            case 2: {
                String mode = (String) value;
                // Only the exact mode "scripts" sets rootAvailable; any other value, null
                // included, clears it.
                home.rootAvailable = "scripts".equals(mode);
                home.filter = "";
                home.autoRefresh = true;
                home.refreshContent();
                break;
            }
            default: {
                JSONObject result = (JSONObject) value;
                home.loadingInProgress = false;
                // While busy, this result is discarded and a fresh recovery load is started
                // instead.
                if (home.busy) {
                    home.busy = false;
                    home.refreshRecoveries(true);
                    break;
                }
                boolean available = result.optBoolean("ok");
                home.overlayShown = !available;
                if (available) {
                    JSONArray apps = result.optJSONArray("apps");
                    // A missing apps array becomes an empty one, and a missing unknownCount
                    // becomes 0.
                    home.recoveries = apps != null ? apps : new JSONArray();
                    home.layoutMode = result.optInt("unknownCount", 0);
                    home.dirty = true;
                } else if ("recovery".equals(home.currentPage)) {
                    // A failed load shows a notice only while the recovery page is open.
                    home.showNotice(result.optString("message", "读取系统状态失败"));
                }
                // Content redraws only on the recovery or home page.
                if ("recovery".equals(home.currentPage) || "home".equals(home.currentPage)) {
                    home.autoRefresh = true;
                    home.refreshContent();
                }
                break;
            }
        }
    }
}
