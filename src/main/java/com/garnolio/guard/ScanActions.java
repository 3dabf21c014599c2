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

/**
 * One class serves several callback interfaces; the kind passed in only changes what run()
 * reports.
 */
public final class ScanActions implements m4.b, NativeHomeUi.Requests, MainActivity.Work, k0.o_2, AdbWireless.ShellOutputListener {
    public final int scanKind;

    @Override
    public void send(String name, JSONObject settings, Consumer close) {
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
    public k0.s1_2 c(View view, k0.s1_2 insets) {
        // 7 selects the status, navigation and caption bars
        c0.e_2 bars = insets.a.f(7);
        // Padding equal to the bar insets keeps content out from under them; the insets are
        // returned unconsumed.
        view.setPadding(bars.a, bars.b, bars.c, bars.d);
        return insets;
    }

    @Override
    public void g(View anchor, String url) {
        // A link that fails the check is dropped without any notice.
        if (!PromptRichText.isSafeUrl(url, false)) {
            return;
        }

        try {
            Context context = anchor.getContext();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // BROWSABLE limits handlers to activities that accept links opened from a browser.
            intent.addCategory("android.intent.category.BROWSABLE");
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Context fallback = anchor.getContext();
            NativeNotice.show2(fallback, "无法打开链接", "error", false);
        }

    }

    @Override
    public JSONObject run() throws JSONException {
        // Kind 2 reports the threat scanner's progress; every other kind reports the antivirus
        // engine's.
        switch (scanKind) {
            case 2:
                return MainActivity.okResult().put("scan", ThreatScanner.scanProgress.snapshot());
            default:
                return MainActivity.okResult().put("scan", TrendAntivirusEngine.scanProgress.snapshot());
        }
    }

    @Override
    public void onOutput(String text) {
        PrivilegedManagerClient.setLastEvidence(text);
    }

    public ScanActions(MainActivity activity, int kind) {
        this.scanKind = kind;
    }
}
