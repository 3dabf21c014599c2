/*
 * Obtains a Context for a process that was not started as a normal app, trying three hidden
 * framework entry points through reflection and caching the first non-null result. The failure
 * text records why the most recent attempt failed and stays readable after acquire returns null.
 * The remaining helpers name the process, prepare the main Looper, and shorten a Throwable chain
 * into a one-line message used for those failure texts.
 */
package com.garnolio.guard.privileged;

import android.content.Context;
import android.os.Looper;

/** 系统上下文获取与进程命名的反射辅助。 */
final class SystemContexts {
    /**
     * Volatile, so the lock-free read in acquire sees a Context that was fully published inside
     * the synchronized block.
     */
    private static volatile Context cached;
    /**
     * Each failing attempt overwrites this, so it holds the last error; only
     * tryCurrentActivityThread clears it on success.
     */
    private static volatile String failure = "";

    private SystemContexts() {
    }

    public static Context acquire() {
        final Context current = cached;
        if (current != null) {
            return current;
        }
        synchronized (SystemContexts.class) {
            // Checked again under the lock so that two threads racing past the fast path do not
            // both build a Context.
            if (cached != null) {
                return cached;
            }
            // 依次尝试 ActivityThread.systemMain、当前 ActivityThread 和 AppGlobals，命中后立即停止。
            cached = trySystemMain();
            if (cached == null) {
                cached = tryCurrentActivityThread();
            }
            if (cached == null) {
                cached = tryInitialApplication();
            }
            // The generic message applies only when every attempt returned null without throwing;
            // a null cache means the next acquire retries all three sources.
            if (cached == null && failure.isEmpty()) {
                failure = "无法建立系统上下文";
            }
            return cached;
        }
    }

    public static String failure() {
        return failure;
    }

    private static Object invokeStatic(
            final String className, final String methodName, final Class<?>[] types,
            final Object... arguments) {
        try {
            final Class<?> clazz = Class.forName(className);
            // Any failure returns null, which cannot be told apart from a method that really
            // returned null.
            return clazz.getMethod(methodName, types).invoke(null, arguments);
        } catch (final Throwable ignored) {
            return null;
        }
    }

    public static String processName() {
        final Object result = invokeStatic(
                "android.ddm.DdmHandleAppName", "getAppName", new Class<?>[0]);
        // Falls back to the fixed name when reflection fails or yields an empty name.
        return result instanceof String && !((String) result).isEmpty()
                ? (String) result : "moonshot_server";
    }

    /** 主 Looper 尚未准备时，在当前线程上准备它。 */
    public static void prepareMainLooper() {
        if (android.os.Looper.getMainLooper() == null) {
            // Binds the main Looper to the calling thread, so this must run on the thread meant to
            // serve as main.
            android.os.Looper.prepareMainLooper();
        }
    }

    public static String rootCause(Throwable throwable) {
        // Follows getCause until the chain ends or an exception names itself as cause; an
        // InvocationTargetException wrapping "IllegalStateException: x" gives
        // "IllegalStateException: x".
        while (throwable.getCause() != null && throwable.getCause() != throwable) {
            throwable = throwable.getCause();
        }
        final String detail = throwable.getMessage();
        return throwable.getClass().getSimpleName() + (detail == null ? "" : ": " + detail);
    }

    public static void setName(final String name) {
        try {
            // Tries DdmHandleAppName.setAppName with user id 0 first and uses Process.setArgV0
            // only if that call throws.
            Class.forName("android.ddm.DdmHandleAppName")
                    .getMethod("setAppName", String.class, int.class)
                    .invoke(null, name, 0);
        } catch (final Throwable ignored) {
            try {
                Class.forName("android.os.Process").getMethod("setArgV0", String.class)
                        .invoke(null, name);
            } catch (final Throwable unnamed) {
                // 两种命名方式都不可用时忽略。
            }
        }
    }

    private static Context tryCurrentActivityThread() {
        try {
            final Class<?> thread = Class.forName("android.app.ActivityThread");
            final Object activityThread = thread.getMethod("currentActivityThread").invoke(null);
            if (activityThread == null) {
                return null;
            }
            final Context context = (Context) thread.getMethod("getSystemContext")
                    .invoke(activityThread);
            if (context != null) {
                failure = "";
            }
            return context;
        } catch (Throwable throwable) {
            failure = "当前进程上下文不可用：" + rootCause(throwable);
            return null;
        }
    }

    private static Context tryInitialApplication() {
        try {
            return (Context) Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication").invoke(null);
        } catch (Throwable throwable) {
            failure = "初始应用上下文不可用：" + rootCause(throwable);
            return null;
        }
    }

    /**
     * Tried first by acquire; its failure message is replaced if a later attempt also fails.
     */
    private static Context trySystemMain() {
        try {
            final Class<?> thread = Class.forName("android.app.ActivityThread");
            final Object activityThread = thread.getMethod("systemMain").invoke(null);
            if (activityThread == null) {
                return null;
            }
            return (Context) thread.getMethod("getSystemContext").invoke(activityThread);
        } catch (Throwable throwable) {
            failure = "系统上下文初始化失败：" + rootCause(throwable);
            return null;
        }
    }
}
