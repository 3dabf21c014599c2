package com.garnolio.guard.adb;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

/**
 * 把 RSA 公钥按 ADB 格式编码：字数、Montgomery 模数负逆元、模数、R² 与公钥指数
 * 按 32 位字 little-endian 排成定长结构，整体 Base64 后追加“ name\0”。
 */
final class AdbPublicKeyEncoder {
    private static final int MODULUS_SIZE_WORDS = 64;
    private static final int MODULUS_SIZE_BYTES = MODULUS_SIZE_WORDS * 4;
    static final int SIZE = Integer.BYTES
            + Integer.BYTES
            + MODULUS_SIZE_BYTES
            + MODULUS_SIZE_BYTES
            + Integer.BYTES;

    private AdbPublicKeyEncoder() {
    }

    public static byte[] encode(RSAPublicKey key, String name) {
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        BigInteger modulus = key.getModulus();
        BigInteger modularInverse = modulus.remainder(two32).modInverse(two32).negate();
        BigInteger rSquared = BigInteger.ONE.shiftLeft(MODULUS_SIZE_BYTES * 8).modPow(BigInteger.TWO, modulus);

        ByteBuffer binaryKey = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        binaryKey.putInt(MODULUS_SIZE_WORDS);
        binaryKey.putInt(modularInverse.intValue());
        for (int word : words(modulus)) {
            binaryKey.putInt(word);
        }
        for (int word : words(rSquared)) {
            binaryKey.putInt(word);
        }
        binaryKey.putInt(key.getPublicExponent().intValue());

        byte[] base64 = Base64.getEncoder().encode(binaryKey.array());
        byte[] tail = (" " + name + '\u0000').getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[base64.length + tail.length];
        System.arraycopy(base64, 0, result, 0, base64.length);
        System.arraycopy(tail, 0, result, base64.length, tail.length);
        return result;
    }

    private static int[] words(BigInteger value) {
        int[] result = new int[MODULUS_SIZE_WORDS];
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        BigInteger remaining = value;
        for (int index = 0; index < MODULUS_SIZE_WORDS; index++) {
            BigInteger[] division = remaining.divideAndRemainder(two32);
            remaining = division[0];
            result[index] = division[1].intValue();
        }
        return result;
    }
}
