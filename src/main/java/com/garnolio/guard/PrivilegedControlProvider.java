/*
 * Exposes a privileged control channel to other processes through the ContentProvider call()
 * method, while every table operation is inert. A root-only "rootRecoveryBinder" request registers
 * a recovery watchdog binder, checked against the RecoveryLease token. Every other method must
 * first pass the authorized() check, which compares a hex token with
 * PrivilegedManagerClient.token() and restricts the caller UID. It then dispatches to handlers
 * that forward approvals, dismissals, service lookups and control binders to
 * PrivilegedManagerClient. Replies are Bundles whose "accepted" flag reports the outcome, and null
 * means the request was rejected.
 */
package com.garnolio.guard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import moe.shizuku.api.BinderContainer;

/** Content provider that exposes the privileged control channel. */
public final class PrivilegedControlProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Attaches with the provider's context at creation, and call() attaches again before any
        // dispatch.
        PrivilegedManagerClient.attach(getContext());
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        PrivilegedManagerClient.attach(context);
        if (method == null) return null;
        if ("rootRecoveryBinder".equals(method)) {
            // This branch runs before authorized(), so it depends only on UID 0 and the
            // RecoveryLease token, not on the control-channel token.
            if (Binder.getCallingUid() != 0 || extras == null) return null;
            Bundle result = new Bundle();
            String sessionToken = extras.getString("token");
            IBinder binder = extras.getBinder("watchdog");
            boolean accepted;
            // Holding the RootRecoveryClient class monitor makes the check and the replacement of
            // the watchdog one step, and lets notifyAll wake threads waiting on that monitor.
            synchronized (RootRecoveryClient.class) {
                // A new binder is taken only if it is alive, its token matches, and the current
                // watchdog is absent, dead or the same binder. A second live watchdog is therefore
                // refused.
                accepted = binder != null
                        && binder.isBinderAlive()
                        && RecoveryLease.matchesToken(context, sessionToken)
                        && (RootRecoveryClient.watchdog == null
                        || !RootRecoveryClient.watchdog.asBinder().isBinderAlive()
                        || RootRecoveryClient.watchdog.asBinder() == binder);
                if (accepted) {
                    RootRecoveryClient.watchdog = IRecoveryWatchdog.Stub.asInterface(binder);
                    RootRecoveryClient.sessionToken = sessionToken;
                    RootRecoveryClient.class.notifyAll();
                }
            }
            result.putBoolean("accepted", accepted);
            return result;
        }
        // Because authorized() fails on a null token, extras is non-null in every case of the
        // switch below.
        String sessionToken = extras == null ? null : extras.getString("token");
        if (!authorized(context, sessionToken)) {
            AppLog.log("WARN", "privileged", "拒绝未携带有效 token 的控制通道调用："
                    + method + "（caller uid=" + Binder.getCallingUid() + "）");
            return null;
        }
        switch (method) {
            case "getService":
                return onGetService();
            case "pushApproval":
                return onPushApproval(context, extras);
            case "dismissApproval":
                PrivilegedManagerClient.onDismiss(
                        extras.getString("requestId"),
                        extras.getString("reason"));
                return accepted();
            case "pushControl":
                return onPushControl(extras);
            case "ping":
                return accepted();
            default:
                AppLog.log("WARN", "privileged", "未知控制通道方法：" + method);
                return null;
        }
    }

    private Bundle onGetService() {
        Bundle result = new Bundle();
        // "accepted" is false when no service binder is available yet, and then the reply has no
        // "service" entry.
        IBinder binder = PrivilegedManagerClient.serviceBinder();
        if (binder != null) {
            result.putParcelable("service", new BinderContainer(binder));
        }
        result.putBoolean("accepted", binder != null);
        return result;
    }

    private Bundle onPushApproval(Context context, Bundle extras) {
        // A missing or empty approval string returns null, the same reply as a rejected request.
        String canonical = extras == null ? null : extras.getString("moonshot:approval");
        if (canonical == null || canonical.isEmpty()) return null;
        PrivilegedManagerClient.onApproval(context, canonical);
        return accepted();
    }

    private Bundle onPushControl(Bundle extras) {
        IBinder control = extras == null ? null : extras.getBinder("control");
        // Outcomes: runtime on and channel accepted with a binder gives accepted/ok. Runtime on
        // with no binder gives accepted=false and no state. Runtime off retires the delivered
        // server and replies dormant. Runtime on with a rejected channel also replies dormant, but
        // without retiring.
        boolean enabled = PrivilegedManagerClient.runtimeRequested(getContext());
        // 仅当携带了 channel 且校验不通过时才拒绝
        boolean authenticated = extras == null
                || !extras.containsKey("channel")
                || PrivilegedManagerClient.acceptsServerChannel(getContext(),
                extras.getString("channel"));
        // The "service" binder is read only after control is confirmed non-null, and it may itself
        // be absent.
        boolean accepted = false;
        if (enabled && authenticated) {
            if (control != null) {
                PrivilegedManagerClient.onControlBinder(control,
                        extras.getBinder("service"));
                AppLog.log("INFO", "privileged", "已接管特权服务端控制通道（state="
                        + extras.getString("state", "") + "）");
                accepted = true;
            } else {
                AppLog.log("WARN", "privileged", "已忽略未携带 Binder 的控制通道投递");
                Bundle result = new Bundle();
                result.putBoolean("accepted", false);
                return result;
            }
        } else if (!enabled) {
            // This runs even when control is null, so retireInactiveServer receives a possibly
            // null binder.
            PrivilegedManagerClient.retireInactiveServer(control);
        }
        if (accepted) {
            Bundle result = accepted();
            result.putBoolean("runtimeEnabled", true);
            result.putString("state", "ok");
            return result;
        }
        Bundle result = new Bundle();
        result.putBoolean("accepted", false);
        result.putBoolean("runtimeEnabled", false);
        result.putString("state", "dormant");
        return result;
    }

    /**
     * Builds the minimal success reply, which onPushControl adds to with runtime fields.
     */
    private static Bundle accepted() {
        Bundle result = new Bundle();
        result.putBoolean("accepted", true);
        return result;
    }

    /** 校验一次控制通道调用：token 匹配且调用方运行在受信任的 UID 下。 */
    private static boolean authorized(Context context, String token) {
        // The token must be 32 to 64 lowercase hex characters. A 31-character token fails here,
        // and a 40-character token fails the length check when the expected token has 32
        // characters.
        if (context == null || token == null || !token.matches("[a-f0-9]{32,64}")) return false;
        String expected = PrivilegedManagerClient.token(context);
        if (expected == null || expected.length() != token.length()) return false;
        int diff = 0;
        // XOR-ing every pair and OR-ing into diff checks all characters before deciding, so the
        // loop never exits early at the first mismatch.
        for (int i = 0; i < expected.length(); i++) {
            diff |= expected.charAt(i) ^ token.charAt(i);
        }
        if (diff != 0) return false;
        // 仅接受 root、shell 或本应用自身的调用方
        int uid = Binder.getCallingUid();
        return uid == 0 || uid == 2000 || uid == Process.myUid();
    }

    /**
     * The provider serves no data, so the type and CRUD methods return null or zero.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        return null;
    }
}
