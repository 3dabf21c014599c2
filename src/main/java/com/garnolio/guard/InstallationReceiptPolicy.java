/*
 * Two static checks: verifyReceipt validates a token and a pin against expected values and a
 * deadline, and trustLevel maps a label to a rank from 0 to 3.
 */
package com.garnolio.guard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

abstract class InstallationReceiptPolicy {
    /** 校验令牌与固定值的格式和一致性，且当前时间须早于截止时间。 */
    public static boolean verifyReceipt(String token, String pin, long expiresAt, String expectedToken, String targetPin, long now) {
        // token must be 32 lowercase hex characters and pin 64. The token is compared with equals,
        // the pin byte by byte with MessageDigest.isEqual. A null targetPin becomes "", which a
        // 64-character pin never matches.
        if (token == null || !token.matches("[a-f0-9]{32}") || pin == null || !pin.matches("[a-f0-9]{64}")
                || !token.equals(expectedToken)
                || !MessageDigest.isEqual(pin.getBytes(StandardCharsets.US_ASCII), (targetPin == null ? "" : targetPin).getBytes(StandardCharsets.US_ASCII))) return false;
        // The deadline is exclusive: now equal to expiresAt fails.
        return now < expiresAt;
    }

    /** 等级：`protected` > `authorized` > `signature_core` > 其他。 */
    public static int trustLevel(String value) {
        // Matching is case-sensitive, and null or any unlisted label ranks 0.
        if ("protected".equals(value)) return 3;
        if ("authorized".equals(value)) return 2;
        if ("signature_core".equals(value)) return 1;
        return 0;
    }
}
