/*
 * Each method casts the two untyped fields to its own pair of types, so an instance built for one
 * method throws ClassCastException in the others. run deletes an APK named by a Uri and clears its
 * scan threats on success. deliverResult passes a result to the home UI's main handler. onResult
 * checks a root shell launch.
 */
package com.garnolio.guard;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

/**
 * The meaning of host and state depends on the method. run expects MainActivity and Uri,
 * deliverResult expects NativeHomeUi and AlertDialog, and onResult expects Context and StringBuilder.
 */
public final class ApkDeletionWork implements MainActivity.Work, com.topjohnwu.superuser.Shell.ResultCallback {

    public final Object host;

    public final Object state;

    public ApkDeletionWork(Object host, Object state) {
        this.host = host;
        this.state = state;
    }

    @Override
    public JSONObject run() throws IOException, JSONException {
        MainActivity host = (MainActivity) this.host;
        Uri uri = (Uri) this.state;

        boolean deleted = false;

        if ("file".equals(uri.getScheme())) {
            // The canonical form resolves links and relative segments, and the size and
            // modification checks below read this resolved file.
            File file = new File(uri.getPath()).getCanonicalFile();
            JSONArray threats = TrendAntivirusEngine.scanProgress.toJson().optJSONArray("threats");
            boolean scanned = false;
            if (threats != null) {
                // 只删除与扫描记录完全一致的未安装 APK
                for (int index = 0; index < threats.length(); index += 1) {
                    JSONObject threat = threats.optJSONObject(index);
                    // A threat matches only if it is marked not installed, with a missing flag
                    // counting as installed. Its recorded Uri, size and modification time must
                    // also equal the file's current values. The -1 defaults never equal a File
                    // value, so a file changed since the scan fails here.
                    if (threat != null && !threat.optBoolean("installed", true)
                            && uri.toString().equals(threat.optString("sourceUri"))
                            && file.length() == threat.optLong("sourceSize", -1L)
                            && file.lastModified() == threat.optLong("sourceModified", -1L)) {
                        scanned = true;
                    }
                }
            }
            // Locale.ROOT keeps the lowercasing independent of the device locale, so a name ending
            // in .APK passes too.
            final boolean ok = scanned && file.getName().toLowerCase(Locale.ROOT).endsWith(".apk");
            if (!ok) {
                return ProcessRunner.failureResult("扫描目标已变化，请重新扫描");
            }
            // A file that vanishes between the check and this line counts as deleted, so its
            // threat entries are still cleared.
            deleted = !file.exists() || file.delete();
        } else if ("content".equals(uri.getScheme())) {
            // Content Uris skip the scan-record match. Document Uris are deleted through
            // DocumentsContract, others through the resolver, where any deleted row count above
            // zero is success.
            boolean documentUri = DocumentsContract.isDocumentUri(host, uri);
            deleted = documentUri ? DocumentsContract.deleteDocument(host.getContentResolver(), uri) : host.getContentResolver().delete(uri, null, null) > 0;
        } else {
            return ProcessRunner.failureResult("文件位置无效");
        }

        if (!deleted) {
            return ProcessRunner.failureResult("文件管理器未允许删除该 APK");
        }

        String uriText = uri.toString();
        TrendAntivirusEngine.scanProgress.removeThreats(uriText);
        return MainActivity.okResult().put("message", "APK 已删除");
    }

    public void deliverResult(SupportersClient.Result result) {
        NativeHomeUi home = (NativeHomeUi) this.host;
        AlertDialog dialog = (AlertDialog) this.state;

        home.mainHandler.post(new ActionRunnable(home, dialog, result, 19));
    }

    @Override
    public void onResult(com.topjohnwu.superuser.Shell.Result result) {
        Context context = (Context) this.host;
        StringBuilder output = (StringBuilder) this.state;

        try {
            if (!RootStarter.isRootChannel(context)) {
                return;
            }

            String stdout;
            // The builder is copied under its own monitor, so writers that lock the same builder
            // cannot change it mid-copy.
            synchronized (output) {
                stdout = output.toString();
            }

            boolean ok = result.getCode() == 0 && stdout.contains("moonshot-launch-ok");
            PrivilegedManagerClient.recordRootLaunch(true, stdout);
            JSONObject snapshot = PrivilegedManagerClient.liveSnapshot();
            // An error is recorded only when the launch looks failed and no live snapshot reports
            // running. A null snapshot counts as not running.
            if (!ok && (snapshot == null || !snapshot.optBoolean("running"))) {
                PrivilegedManagerClient.recordError("Root 启动失败：" + PrivilegedManagerClient.summarize(stdout));
            }
        } finally {
            // The flag is cleared on every path, including the early return for a non-root channel
            // and any exception thrown above.
            RootStarter.startedFlag.set(false);
        }
    }
}
