/*
 * One object holds a single untyped target and implements five unrelated callback interfaces. Each
 * callback casts the target to the type it needs: VariantNames for rewrite, Consumer for deliver,
 * a JSONObject request for run, IExtensionApproval for onRequest and MusicActivity for insets. An
 * instance therefore works only for the interface matching the object it was built with; any other
 * call fails with a ClassCastException.
 */
package com.garnolio.guard;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import org.jf.dexlib2.rewriter.Rewriter;
import org.json.JSONObject;

public final class MultiCallbackAdapter implements Rewriter, MainActivity.Work, MainActivity.Reply, androidx.core.view.OnApplyWindowInsetsListener,
        ShizukuExtensionServer.Listener {
    public final Object target;

    /**
     * The activity argument is not kept; only the request is stored.
     */
    public MultiCallbackAdapter(MainActivity activity, JSONObject request) {
        this.target = request;
    }

    public MultiCallbackAdapter(Object obj) {
        this.target = obj;
    }

    @Override
    public Object rewrite(Object obj) {
        return ((VariantNames) this.target).mapType((String) obj);
    }

    @Override
    public void deliver(String response) {
        Consumer consumer = (Consumer) this.target;
        WeakReference current = MainActivity.currentActivity;
        try {
            // The consumer gets the response's "result" object; a parse error, a missing key or an
            // exception from the consumer itself leads to a second call with a failure result
            // built from the exception message.
            consumer.accept(new JSONObject(response).getJSONObject("result"));
        } catch (Exception e) {
            consumer.accept(ProcessRunner.failureResult(e.getMessage()));
        }
    }

    @Override
    public JSONObject run() {
        JSONObject request = (JSONObject) this.target;
        String threatKey = request.optString("threatKey");
        // optString gives an empty key when "threatKey" is absent; the key is added to the ignore
        // list for the activity held in MainActivity.currentActivity.
        TrendAntivirusEngine.addIgnored(MainActivity.currentActivity.get(), threatKey);
        return MainActivity.okResult();
    }

    /** Hands an extension approval request on to the host's IExtensionApproval. */
    @Override
    public void onRequest(String requestId, String details) throws android.os.RemoteException {
        ((IExtensionApproval) this.target).onRequest(requestId, details);
    }

    @Override
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets) {
        MusicActivity musicActivity = (MusicActivity) this.target;
        // Side padding is fixed at 18dp. The top adds 10dp to bars.top, the bottom is bars.bottom alone,
        // and the insets are passed on unchanged.
        androidx.core.graphics.Insets bars = insets.getInsets(15);
        view.setPadding(musicActivity.dp(18.0f), musicActivity.dp(10.0f) + bars.top, musicActivity.dp(18.0f), bars.bottom);
        return insets;
    }
}
