/*
 * Multi-role callback whose scan behaviour is chosen by scanKind. As a request sender it answers
 * {"ok":true} without sending anything. As an insets listener it pads a view by the system bars,
 * and as a link resolver it opens safe URLs in a browser. As a work item it returns scan progress,
 * and as a shell-output listener it records evidence. Only run() reads scanKind.
 */
package com.garnolio.guard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garnolio.guard.adb.AdbWireless;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScanActions implements io.noties.markwon.LinkResolver, NativeHomeUi.Requests, MainActivity.Work, androidx.core.view.OnApplyWindowInsetsListener, AdbWireless.ShellOutputListener {
    public final int scanKind;

    @Override
    public void send(String name, JSONObject settings, Consumer close) {
        // Name and settings are ignored, and close receives the result synchronously on the
        // caller's thread.
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
        } catch (JSONException ignored) {
        }
        close.accept(result);
    }

    public ScanActions(int kind) {
        this.scanKind = kind;
    }

    @Override
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets) {
        // 7 selects the status, navigation and caption bars
        androidx.core.graphics.Insets bars = insets.getInsets(7);
        // The padding equals the bar insets, so content stays clear of the bars. Returning the
        // insets unconsumed lets child views still see them.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Override
    public void resolve(View anchor, String url) {
        // URLs rejected by PromptRichText.isSafeUrl are dropped with no notice.
        if (!PromptRichText.isSafeUrl(url, false)) {
            return;
        }

        try {
            Context context = anchor.getContext();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // The BROWSABLE category limits resolution to activities that accept links from a
            // browser.
            intent.addCategory("android.intent.category.BROWSABLE");
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Context fallback = anchor.getContext();
            NativeNotice.showNotice(fallback, "无法打开链接", "error", false);
        }

    }

    @Override
    public JSONObject run() throws JSONException {
        // Kind 2 reports ThreatScanner progress, and every other kind reports TrendAntivirusEngine
        // progress.
        switch (scanKind) {
            case 2:
                return MainActivity.okResult().put("scan", ThreatScanner.scanProgress.toJson());
            default:
                return MainActivity.okResult().put("scan", TrendAntivirusEngine.scanProgress.toJson());
        }
    }

    @Override
    public void onOutput(String text) {
        // Each chunk of shell output is handed to setLastEvidence.
        PrivilegedManagerClient.setLastEvidence(text);
    }

    /**
     * The activity argument is not stored, so this behaves the same as the one-argument
     * constructor.
     */
    public ScanActions(MainActivity activity, int kind) {
        this.scanKind = kind;
    }
}
