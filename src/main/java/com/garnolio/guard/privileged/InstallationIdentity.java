/*
 * Derives an installation identity from a UID and its signatures. The signatures are sorted so
 * their order does not matter, then the UID and each signature are fed to SHA-256 with newline
 * separators, and the digest comes back as 64 lowercase hex characters.
 */
package com.garnolio.guard.privileged;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class InstallationIdentity {
    private InstallationIdentity() {}

    /**
     * The list and every entry must be non-null, since each entry is sorted and encoded.
     */
    public static String key(int uid, List<String> signatures) {
        List<String> sorted = new ArrayList<>(signatures);
        Collections.sort(sorted);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((uid + "\n").getBytes(StandardCharsets.UTF_8));
            for (String signature : sorted) {
                digest.update(signature.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) '\n');
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Writes the high nibble then the low nibble, so byte 0xA3 gives a then 3.
                hex.append(Character.forDigit((value & 0xff) >>> 4, 16));
                hex.append(Character.forDigit(value & 0x0f, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("无法核验安装身份", exception);
        }
    }
}
