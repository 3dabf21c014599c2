/*
 * Wraps one SPAKE2 session: the constructor creates the session and caches its outgoing message,
 * initCipher turns the peer's message into the AES key, and only then can encrypt and decrypt
 * produce output. Before a successful initCipher, both return null. Each direction keeps its own
 * counter, so both peers must encrypt and decrypt packets in the same order.
 */
package com.garnolio.guard.adb;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ADB 无线调试配对的 SPAKE2 密钥协商与 AES-128-GCM 加密：
 * 用 SPAKE2 从配对口令协商出共享密钥，再经 HKDF-SHA256 派生出
 * 配对通道 AES-GCM 密钥；随后加密与解密各用从 0 起递增的序列号（小端写入 12 字节 nonce 的前 8 字节）。
 */
final class AdbPairingCrypto {
    private static final byte[] HKDF_INFO = "adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII);
    private static final int HKDF_KEY_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final Spake2.Session session;
    private final byte[] ownMessage;
    /**
     * Null until initCipher succeeds; seal checks it first.
     */
    private byte[] key;
    /**
     * A counter advances only after doFinal succeeds, so a failed decrypt, such as a tag mismatch,
     * leaves the sequence unchanged.
     */
    private long encryptSequence;
    private long decryptSequence;

    /**
     * Defaults to the client role, as used by the pairing client.
     */
    public AdbPairingCrypto(byte[] password, SecureRandom random) {
        this(true, password, random);
    }

    public AdbPairingCrypto(boolean asClient, byte[] password, SecureRandom random) {
        session = new Spake2.Session(asClient, password, random);
        ownMessage = session.message();
    }

    public byte[] decrypt(byte[] encrypted) {
        return seal(false, encrypted);
    }

    public byte[] encrypt(byte[] message) {
        return seal(true, message);
    }

    /**
     * When process yields null, the key stays null and false is returned.
     */
    public boolean initCipher(byte[] peerMessage) {
        byte[] sharedSecret = session.process(peerMessage);
        if (sharedSecret == null) {
            return false;
        }
        key = hkdfSha256(sharedSecret, null, HKDF_INFO, HKDF_KEY_LENGTH);
        return true;
    }

    public byte[] ownMessage() {
        // Returns a copy so callers cannot change the cached message.
        return ownMessage.clone();
    }

    /**
     * The counter is written little-endian into the first eight nonce bytes and the last four stay
     * zero; for example, the second encrypted packet uses counter 1, giving nonce bytes 01 00 00
     * 00 00 00 00 00 00 00 00 00. Any exception, including a GCM tag failure on decrypt, becomes
     * null.
     */
    private byte[] seal(boolean encrypt, byte[] source) {
        if (key == null || source == null) {
            return null;
        }
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            long counter = encrypt ? encryptSequence : decryptSequence;
            for (int index = 0; index < Long.BYTES; index++) {
                nonce[index] = (byte) ((counter >>> (8 * index)) & 0xff);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, nonce));
            byte[] result = cipher.doFinal(source);
            if (encrypt) {
                encryptSequence++;
            } else {
                decryptSequence++;
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** HKDF-SHA256（RFC 5869），salt 为空时按规范使用一组 0 值。 */
    public static byte[] hkdfSha256(byte[] inputKeyMaterial, byte[] salt, byte[] info, int outputLength) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // 32 zero bytes, the SHA-256 output length.
            byte[] effectiveSalt = salt == null || salt.length == 0 ? new byte[32] : salt;
            mac.init(new SecretKeySpec(effectiveSalt, "HmacSHA256"));
            // Extract step: PRK = HMAC(salt, input key material).
            byte[] prk = mac.doFinal(inputKeyMaterial);

            byte[] output = new byte[outputLength];
            byte[] block = new byte[0];
            int produced = 0;
            int counter = 1;
            // Expand step: T(i) = HMAC(PRK, T(i-1) | info | i), where T(0) is empty; for a 16-byte
            // key one 32-byte block is produced and its first 16 bytes are kept.
            while (produced < outputLength) {
                mac.init(new SecretKeySpec(prk, "HmacSHA256"));
                mac.update(block);
                if (info != null) {
                    mac.update(info);
                }
                mac.update((byte) counter);
                block = mac.doFinal();
                int chunk = Math.min(block.length, outputLength - produced);
                System.arraycopy(block, 0, output, produced, chunk);
                produced += chunk;
                counter++;
            }
            return output;
        } catch (Exception exception) {
            throw new IllegalStateException("HKDF-SHA256 不可用", exception);
        }
    }

    /**
     * The password is the UTF-8 code bytes immediately followed by the exported keying material,
     * copied to exactly their combined length.
     */
    public static byte[] passwordFor(String pairingCode, byte[] exportedKeyingMaterial) {
        byte[] codeBytes = pairingCode.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(Spake2.concat(new byte[][] {codeBytes, exportedKeyingMaterial}),
                codeBytes.length + exportedKeyingMaterial.length);
    }
}
