/*
 * Provides static entry points for wireless ADB. key lazily builds a single AdbKey backed by a
 * private preferences file and caches it, so pairing and later shell connections use the same key.
 * The discovery methods start an mDNS browser for either the connect or the pairing service type
 * and forward its events to an optional callback; the caller keeps the returned browser. pair sets
 * the paired flag only after the pairing handshake completes, and forgetKey clears the cache and
 * stored entries under the same lock key uses.
 */
package com.garnolio.guard.adb;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * ADB 无线调试的对外入口：密钥持久化、无线调试端口发现（mDNS）、配对与 shell 执行。
 * 密钥与“已配对”标记保存在独立的偏好文件中。
 */
public final class AdbWireless {
    private static final String PREFERENCES = "moonshot-privileged-adb";
    private static final String KEY_PAIRED = "paired";
    private static final String KEY_NAME = "moonshot";
    /**
     * Loopback address used by the overloads that take only a port.
     */
    public static final String HOST = "127.0.0.1";

    /** 默认的 TCP ADB 端口。 */
    public static final int DEFAULT_TCP_PORT = 5555;

    private static final Object KEY_LOCK = new Object();
    /**
     * Volatile so a key published inside the lock is visible to the unlocked fast path in key.
     */
    private static volatile AdbKey cachedKey;

    /** 端口发现回调。 */
    public interface PortCallback {
        void onPort(int port);

        /**
         * 含连接地址的发现结果。默认实现只转给 {@link #onPort}。
         */
        default void onEndpoint(String host, int port) {
            onPort(port);
        }

        /** 发现过程本身出错时回调。 */
        void onError(String message);
    }

    private AdbWireless() {
    }

    /**
     * Double-checked locking: the unlocked read returns an existing key, and the locked re-check
     * ensures only one AdbKey is built when threads race.
     */
    public static AdbKey key(Context context) throws AdbException.KeyStore {
        AdbKey key = cachedKey;
        if (key != null) {
            return key;
        }
        synchronized (KEY_LOCK) {
            if (cachedKey == null) {
                cachedKey = new AdbKey(
                        new AdbKey.PreferenceStore(preferences(context)),
                        KEY_NAME);
            }
            return cachedKey;
        }
    }

    /**
     * The returned browser has already been started; with a null callback, events are dropped.
     */
    public static AdbMdns discoverConnectPort(Context context, PortCallback callback) {
        AdbMdns browser = new AdbMdns(context, "_adb-tls-connect._tcp", new AdbMdns.Listener() {
            @Override
            public void onEndpoint(String host, int port) {
                if (callback != null) {
                    callback.onEndpoint(host, port);
                }
            }

            @Override
            public void onPort(int port) {
                if (callback != null) {
                    callback.onPort(port);
                }
            }

            @Override
            public void onError(String message) {
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
        browser.start();
        return browser;
    }

    public static AdbMdns discoverPairingPort(Context context, PortCallback callback) {
        AdbMdns browser = new AdbMdns(context, "_adb-tls-pairing._tcp", new AdbMdns.Listener() {
            @Override
            public void onEndpoint(String host, int port) {
                if (callback != null) {
                    callback.onEndpoint(host, port);
                }
            }

            @Override
            public void onPort(int port) {
                if (callback != null) {
                    callback.onPort(port);
                }
            }

            @Override
            public void onError(String message) {
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
        browser.start();
        return browser;
    }

    /**
     * Clearing the cache and removing the stored entries together under KEY_LOCK means the next
     * key call builds a fresh AdbKey from the emptied preferences.
     */
    public static void forgetKey(Context context) {
        synchronized (KEY_LOCK) {
            cachedKey = null;
            preferences(context).edit().remove("adbkey").remove(KEY_PAIRED).apply();
        }
    }

    /** 能否取得（必要时生成）密钥。 */
    public static boolean hasKey(Context context) {
        // Any Throwable, not only the declared KeyStore exception, is reported as false.
        try {
            key(context);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    public static void pair(Context context, int port, String pairingCode)
            throws AdbException, IOException {
        pair(context, HOST, port, pairingCode);
    }

    public static void pair(Context context, String host, int port, String pairingCode)
            throws AdbException, IOException {
        // Requires exactly six ASCII digits; a null or malformed code is rejected before the key
        // is loaded or any connection is made.
        if (pairingCode == null || !pairingCode.matches("[0-9]{6}")) {
            throw new AdbException("配对码必须是 6 位数字");
        }
        AdbPairingClient client = new AdbPairingClient(host, port, pairingCode, key(context));
        try {
            client.start();
            // Reached only if start returns without throwing; the client is closed in either case.
            preferences(context).edit().putBoolean(KEY_PAIRED, true).apply();
        } finally {
            client.close();
        }
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** 生成指定字节数的随机十六进制码。 */
    public static String randomCode(int byteCount) {
        // The string is twice byteCount long, for example 4 bytes giving 8 hex characters; masking
        // keeps negative bytes from formatting with a sign.
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(byteCount * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    public static String shell(Context context, int port, String command)
            throws AdbException, IOException {
        return shell(context, HOST, port, command);
    }

    public static String shell(Context context, String host, int port, String command)
            throws AdbException, IOException {
        return shell(context, host, port, command, null);
    }

    /**
     * Connects, then runs the command; the client is closed in finally even when connect or the
     * command throws. The three-argument overload passes a null listener.
     */
    public static String shell(Context context, String host, int port, String command,
                               ShellOutputListener outputListener)
            throws AdbException, IOException {
        AdbClient client = new AdbClient(host, port, key(context));
        try {
            client.connect();
            return client.shellCommand(command, outputListener);
        } finally {
            client.close();
        }
    }

    public static boolean wasPaired(Context context) {
        // Defaults to false until a pairing has succeeded.
        return preferences(context).getBoolean(KEY_PAIRED, false);
    }

    public interface ShellOutputListener {
        void onOutput(String text);
    }
}
