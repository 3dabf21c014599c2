package com.garnolio.guard.adb;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

/**
 * 通过反射调用 Conscrypt 的 exportKeyingMaterial 导出 TLS 密钥材料，供无线配对使用。
 */
final class TlsExport {

    /** exporter label（含结尾 NUL 字节）。 */
    private static final String LABEL = "adb-label\u0000";
    /** 导出长度。 */
    private static final int LENGTH = 64;

    /** 是否已成功添加隐藏 API 豁免。 */
    private static volatile boolean exemptionsApplied;

    /**
     * Conscrypt 候选类名。
     */
    private static final String[] CANDIDATES = {
            "com.android.org.conscrypt.Conscrypt",
            "org.conscrypt.Conscrypt",
    };

    private TlsExport() {}

    /**
     * 为 Conscrypt 包添加隐藏 API 豁免；失败时忽略。
     */
    public static synchronized void applyExemptions() {
        if (exemptionsApplied) {
            return;
        }
        try {
            exemptionsApplied = HiddenApiBypass.addHiddenApiExemptions(
                    "Lcom/android/org/conscrypt/", "Lorg/conscrypt/");
        } catch (Throwable ignore) {
        }
    }

    public static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * 对已完成握手的 {@link SSLSocket} 导出密钥材料。
     *
     * <p>先尝试 Conscrypt 静态方法，失败后沿 socket 类层级调用实例方法。</p>
     *
     * @throws AdbException 全部尝试失败或长度异常
     */
    public static byte[] exportKeyingMaterial(SSLSocket socket) throws AdbException {
        applyExemptions();
        Throwable failure = null;
        // 一层：Conscrypt 静态方法（上下文为 null）
        for (String className : CANDIDATES) {
            try {
                Class<?> conscrypt = Class.forName(className);
                try {
                    Method m = conscrypt.getMethod("exportKeyingMaterial",
                            SSLSocket.class, String.class, byte[].class, int.class);
                    return validate((byte[]) m.invoke(null, socket, LABEL, null, LENGTH));
                } catch (ReflectiveOperationException accessFailure) {
                    return validate((byte[]) HiddenApiBypass.invoke(
                            conscrypt, null, "exportKeyingMaterial",
                            socket, LABEL, null, LENGTH));
                }
            } catch (Throwable methodFailure) {
                failure = methodFailure;
            }
        }
        // 二层：沿 socket 类层级逐层调用实例方法
        Class<?> socketClass = socket.getClass();
        while (socketClass != null) {
            try {
                return validate((byte[]) HiddenApiBypass.invoke(socketClass, socket, "exportKeyingMaterial", LABEL, null, LENGTH));
            } catch (Throwable fieldFailure) {
                failure = fieldFailure;
                socketClass = socketClass.getSuperclass();
            }
        }
        throw new AdbException("读取无线配对 TLS 密钥失败（" + socket.getClass().getSimpleName() + "）", failure);
    }

    /**
     * 校验 64 字节导出密钥；长度异常即抛。
     */
    private static byte[] validate(byte[] key) throws AdbException {
        if (key == null || key.length != LENGTH) {
            throw new AdbException("无线配对 TLS 密钥长度异常");
        }
        return key;
    }
}
