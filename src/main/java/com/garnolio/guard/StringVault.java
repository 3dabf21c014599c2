/*
 * Turns strings into Base64 tokens and back with AES-GCM, using a 32-byte key fetched from
 * NativeCore.contentKey on every call. Encode draws a fresh random 12-byte nonce and prepends it
 * to the ciphertext, and decrypt splits it off again. The key array returned by contentKey is
 * zeroed after each use.
 */
package com.garnolio.guard;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts and decrypts strings as Base64 AES-GCM envelopes (12-byte nonce followed by ciphertext). */
public final class StringVault {
    private StringVault() {}

    /**
     * The result is interned; malformed Base64 or a failed tag check surfaces as an unchecked
     * IllegalStateException.
     */
    public static String decode(String token) {
        try {
            return new String(decrypt(Base64.decode(token, Base64.NO_WRAP)), StandardCharsets.UTF_8).intern();
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            throw new IllegalStateException("内容解码失败", error);
        }
    }

    public static byte[] decrypt(byte[] payload) throws GeneralSecurityException {
        // Twenty-eight bytes is the 12-byte nonce plus the 16-byte GCM tag, the shortest valid
        // envelope, which holds an empty plaintext.
        if (payload.length < 28) throw new GeneralSecurityException("加密内容不完整");
        byte[] key = NativeCore.contentKey();
        if (key == null || key.length != 32) throw new GeneralSecurityException("内容密钥不可用");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOf(payload, 12)));
            // Decrypts everything after the nonce; GCM checks the tag first, so a modified token
            // throws instead of returning altered text.
            return cipher.doFinal(payload, 12, payload.length - 12);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    public static String encode(String value) {
        if (value == null) throw new IllegalArgumentException("字符串不能为空");
        byte[] key = NativeCore.contentKey();
        if (key == null || key.length != 32) throw new IllegalStateException("内容密钥不可用");
        byte[] nonce = new byte[12];
        // Each call needs a new nonce, because reusing a GCM nonce under the same key breaks both
        // confidentiality and authentication.
        new SecureRandom().nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] payload = new byte[nonce.length + encrypted.length];
            System.arraycopy(nonce, 0, payload, 0, nonce.length);
            System.arraycopy(encrypted, 0, payload, nonce.length, encrypted.length);
            return Base64.encodeToString(payload, Base64.NO_WRAP);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("内容加密失败", error);
        } finally {
            Arrays.fill(key, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
        }
    }
}
