package com.garnolio.guard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Validation helpers for package names and certificate digests.
 */
abstract class SignerTrustPolicy {
    public static boolean matchesReceipt(String actualPackage, String actualCertificate, String actualIssuerCertificate,
            String expectedPackage, String expectedCertificate, String expectedIssuerCertificate) {
        return actualPackage != null && actualPackage.equals(expectedPackage)
                && sameHexDigest(actualCertificate, expectedCertificate)
                && sameHexDigest(actualIssuerCertificate, expectedIssuerCertificate);
    }

    /**
     * Both values must be 64 hex characters, compared case-insensitively in constant time. A null
     * or malformed value never matches, even against itself.
     */
    public static boolean sameHexDigest(String left, String right) {
        return left != null && right != null
                && left.matches("(?i)[0-9a-f]{64}")
                && right.matches("(?i)[0-9a-f]{64}")
                && MessageDigest.isEqual(left.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII),
                right.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * An issuer is named by its package: the hardened installer or a parent instance recorded by
     * SignatureTrustProvider. Only a well-formed package name can be one; callers then compare the
     * issuer's installed signer with the recorded issuer certificate.
     */
    public static boolean isTrustedIssuer(String issuer) {
        return isValidPackageName(issuer);
    }

    /**
     * Lowercase only, at least two dot-separated segments, at most 120 characters. For example,
     * "com.example" passes, while "app" and "Com.example" fail.
     */
    public static boolean isValidPackageName(String value) {
        return value != null && value.length() <= 120 && value.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+");
    }
}
