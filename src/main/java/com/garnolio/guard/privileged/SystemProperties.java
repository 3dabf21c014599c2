package com.garnolio.guard.privileged;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

import java.lang.reflect.Method;

/**
 * Reflection bridge to Android's hidden {@code android.os.SystemProperties}.
 *
 * <p>This deliberately does not call {@code System.getProperty}, which is a JVM
 * property table, not Android's system properties. The hidden API surface is
 * resolved lazily; {@code get} falls back to the default value and {@code set}
 * throws when the API is unavailable.
 */
final class SystemProperties {
    private static volatile Method getMethod;
    private static volatile Method setMethod;
    private static volatile boolean prepared;

    private SystemProperties() {
    }

    public static String get(final String key, final String defaultValue) {
        final Method method = resolve(true);
        if (method == null) {
            return defaultValue;
        }
        try {
            final Object result = method.invoke(null, key, defaultValue);
            // A non-String result or any invocation failure returns defaultValue.
            return result instanceof String ? (String) result : defaultValue;
        } catch (final Throwable ignored) {
            return defaultValue;
        }
    }

    public static void set(final String key, final String value) {
        final Method method = resolve(false);
        if (method == null) {
            throw new IllegalStateException("当前进程无法访问 SystemProperties");
        }
        try {
            method.invoke(null, key, value);
        } catch (final Throwable throwable) {
            throw new IllegalStateException("写入系统属性失败："
                            + SystemContexts.rootCause(throwable));
        }
    }

    private static synchronized void prepare() {
        if (prepared) {
            return;
        }
        // Marked before trying, so resolution runs at most once. If both attempts fail, get keeps
        // returning the default and set keeps throwing for the life of the process.
        prepared = true;
        try {
            final Class<?> type = Class.forName("android.os.SystemProperties");
            getMethod = type.getMethod("get", String.class, String.class);
            setMethod = type.getMethod("set", String.class, String.class);
            return;
        } catch (final Throwable ignored) {
            // 直接反射失败时，先为当前进程解除隐藏 API 限制再重新解析；仍失败则记录警告。
        }
        try {
            // Reached only after plain reflection failed. It exempts the class from hidden API
            // checks and then resolves again.
            HiddenApiBypass.addHiddenApiExemptions("Landroid/os/SystemProperties;");
            final Class<?> type = Class.forName("android.os.SystemProperties");
            getMethod = type.getMethod("get", String.class, String.class);
            setMethod = type.getMethod("set", String.class, String.class);
        } catch (final Throwable bypassFailure) {
            ServerLog.warn("SystemProperties 不可用："
                            + SystemContexts.rootCause(bypassFailure));
        }
    }

    private static Method resolve(final boolean getter) {
        // Unsynchronized check; prepare itself is synchronized and checks again.
        if (!prepared) {
            prepare();
        }
        return getter ? getMethod : setMethod;
    }
}
