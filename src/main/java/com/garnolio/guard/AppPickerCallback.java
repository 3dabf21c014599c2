/*
 * Handles the response to an app-list request that was shown behind a waiting dialog, then opens a
 * multi-select dialog for adding apps or script sources. It closes the waiting dialog and either
 * shows the error message or filters the response down to candidates that can still be added. The
 * dialog is built from the home UI's widget helpers. One search consumer drives the visible list
 * for the empty first query, for typing, and for the "select current results" row. The new dialog
 * is stored in home.shizukuChoice, the same field that later callbacks compare against.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AppPickerCallback implements Consumer {

    public final NativeHomeUi home;
    public final AlertDialog dialog;
    public final boolean scriptMode;

    public AppPickerCallback(NativeHomeUi home, AlertDialog dialog, boolean scriptMode) {
        this.home = home;
        this.dialog = dialog;
        this.scriptMode = scriptMode;
    }

    @Override
    public final void accept(Object obj) {
        JSONObject jSONObject = (JSONObject) obj;
        NativeHomeUi nativeHomeUi = this.home;
        Activity activity = nativeHomeUi.activity;
        AlertDialog dialog = this.dialog;
        // A late response must not act on a screen that has moved on. It is dropped when
        // home.shizukuChoice has been replaced, the waiting dialog was already closed, or the
        // activity is finishing.
        if (nativeHomeUi.shizukuChoice != dialog || !dialog.isShowing() || activity.isFinishing()) {
            return;
        }
        dialog.dismiss();
        if (!jSONObject.optBoolean("ok")) {
            nativeHomeUi.showNotice(jSONObject.optString("message", "读取失败"));
            return;
        }
        boolean scriptMode = this.scriptMode;
        // scriptMode picks the matching pair of keys: "sources" with "scriptAllowlist", or "apps"
        // with "whitelist". A missing array yields null, which leaves the candidate map empty.
        JSONArray optJSONArray = jSONObject.optJSONArray(scriptMode ? "sources" : "apps");
        final LinkedHashMap linkedHashMap = new LinkedHashMap();
        HashSet hashSet = new HashSet();
        for (int i = 0; i < nativeHomeUi.optArray(scriptMode ? "scriptAllowlist" : "whitelist").length(); i++) {
            Object opt = nativeHomeUi.optArray(scriptMode ? "scriptAllowlist" : "whitelist").opt(i);
            // Existing list entries may be objects holding a packageName or plain values; both
            // reduce to a package-name string for the exclusion check.
            hashSet.add(opt instanceof JSONObject ? ((JSONObject) opt).optString("packageName") : String.valueOf(opt));
        }
        if (optJSONArray != null) {
            for (int i2 = 0; i2 < optJSONArray.length(); i2++) {
                JSONObject optJSONObject = optJSONArray.optJSONObject(i2);
                if (optJSONObject != null) {
                    String optString = optJSONObject.optString("packageName");
                    // A candidate is skipped if it is already listed, is this app itself, is a
                    // root manager, or is flagged system or permanent in the response.
                    if (!hashSet.contains(optString) && !activity.getPackageName().equals(optString) && !BasePackages.isRootManager(optString) && !optJSONObject.optBoolean("system") && !optJSONObject.optBoolean("permanent")) {
                        // The LinkedHashMap keeps response order and maps package to display name,
                        // falling back to the package name when there is no name. A repeated
                        // package keeps its first position but takes the later name.
                        linkedHashMap.put(optString, optJSONObject.optString("name", optString));
                    }
                }
            }
        }
        if (linkedHashMap.isEmpty()) {
            nativeHomeUi.showNotice("没有可添加的应用");
            return;
        }
        final LinkedHashSet linkedHashSet = new LinkedHashSet();
        LinearLayout createCardLayout = nativeHomeUi.createCardLayout();
        TextView createEditField = nativeHomeUi.createEditField("搜索名称或包名", "");
        createCardLayout.addView(createEditField);
        final TextView createTextView = nativeHomeUi.createTextView(13, "已选择 0 项", false);
        createCardLayout.addView(createTextView);
        ScrollView scrollView = new ScrollView(activity);
        final LinearLayout createColumn = nativeHomeUi.createColumn();
        scrollView.addView(createColumn);
        createCardLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, nativeHomeUi.dp(330)));
        MaterialAlertDialogBuilder builder = nativeHomeUi.createDialogBuilder().setTitle("多选添加".concat(scriptMode ? "脚本来源" : "应用"));
        builder.setView(createCardLayout);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("加入", null);
        AlertDialog newDialog = builder.create();
        // Storing the new dialog here makes it the current one, so the stale check above rejects
        // any response still tied to the waiting dialog.
        nativeHomeUi.shizukuChoice = newDialog;
        newDialog.setOnDismissListener(new DismissListener(nativeHomeUi, 1, newDialog));
        DialogTask showCallback = new DialogTask(4, createTextView, linkedHashSet, newDialog);
        final SearchFilterConsumer searchFilterConsumer = new SearchFilterConsumer(nativeHomeUi, createColumn, linkedHashMap, linkedHashSet, showCallback);
        nativeHomeUi.addMenuRow(createCardLayout, "选择当前搜索结果", null, new DispatchedTask(createEditField, linkedHashMap, linkedHashSet, searchFilterConsumer, 15));
        createEditField.addTextChangedListener(new NativeHomeUi.SearchTextWatcher(searchFilterConsumer));
        newDialog.setOnShowListener(new DialogShowListener(nativeHomeUi, newDialog, linkedHashSet, scriptMode, showCallback));
        // Running the filter with an empty query fills the list before the dialog appears.
        searchFilterConsumer.accept("");
        newDialog.show();
    }
}
