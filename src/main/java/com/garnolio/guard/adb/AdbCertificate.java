/*
 * Builds a self-signed X.509 certificate for an RSA key pair by writing DER bytes directly. Every
 * helper wraps its content in a tag-length-value triple through tlv, and sequence and set
 * concatenate their children through join, so the nested calls mirror the certificate's ASN.1
 * tree. build assembles the to-be-signed part, signs it with SHA256withRSA, appends the algorithm
 * and the signature, and parses the result with CertificateFactory, so a bad encoding surfaces as
 * a CertificateException. The public key must be an RSAPublicKey, or the cast fails.
 */
package com.garnolio.guard.adb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

final class AdbCertificate {
    /**
     * Each OID is encoded once, when the class loads, and already carries its tag and length.
     */
    private static final byte[] OID_SHA256_RSA = oid("1.2.840.113549.1.1.11");
    private static final byte[] OID_RSA_ENCRYPTION = oid("1.2.840.113549.1.1.1");
    private static final byte[] OID_COMMON_NAME = oid("2.5.4.3");
    private static final byte[] OID_BASIC_CONSTRAINTS = oid("2.5.29.19");
    private static final byte[] OID_KEY_USAGE = oid("2.5.29.15");
    private static final String SUBJECT = "Acme ADB";
    private static final String NOT_BEFORE = "200101000000Z";
    private static final String NOT_AFTER = "481231235959Z";

    private AdbCertificate() {
    }

    public static X509Certificate build(KeyPair keyPair)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        byte[] signatureAlgorithm = sequence(OID_SHA256_RSA, nullValue());
        byte[] subjectPublicKeyInfo = sequence(
                sequence(OID_RSA_ENCRYPTION, nullValue()),
                bitString(sequence(
                        integer(((RSAPublicKey) keyPair.getPublic()).getModulus()),
                        integer(((RSAPublicKey) keyPair.getPublic()).getPublicExponent()))));
        // This one name is used as both issuer and subject below, which makes the certificate
        // self-signed.
        byte[] name = sequence(set(
                sequence(OID_COMMON_NAME, utf8(SUBJECT))));
        byte[] extensions = explicit(3, sequence(
                extension(OID_BASIC_CONSTRAINTS, true, sequence(booleanValue(true))),
                extension(OID_KEY_USAGE, true, bitString(new byte[] { (byte) 0x80 }))));
        // Fields follow the TBSCertificate order: explicit [0] version value 2, serial number 1,
        // signature algorithm, issuer, a validity pair of UTCTimes, subject, key info, then
        // extensions in explicit [3].
        byte[] tbsCertificate = sequence(
                explicit(0, integer(BigInteger.valueOf(2))),
                integer(BigInteger.ONE),
                signatureAlgorithm,
                name,
                sequence(utcTime(NOT_BEFORE), utcTime(NOT_AFTER)),
                name,
                subjectPublicKeyInfo,
                extensions);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbsCertificate);
        // The same signatureAlgorithm bytes appear inside tbsCertificate and in this outer
        // wrapper, which X.509 requires to match.
        byte[] certificate = sequence(
                tbsCertificate,
                signatureAlgorithm,
                bitString(signature.sign()));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate));
    }

    private static byte[] bitString(byte[] value) {
        // The leading 0 is the unused-bits count, which fits every value here because each one is
        // whole bytes.
        byte[] padded = join(new byte[] { 0 }, value);
        return tlv(0x03, padded);
    }

    private static byte[] booleanValue(boolean value) {
        return tlv(0x01, new byte[] { value ? (byte) 0xff : 0 });
    }

    private static byte[] explicit(int tag, byte[] value) {
        // 0xa0 sets the context-specific and constructed bits, so tag 3 becomes 0xa3.
        return tlv(0xa0 | tag, value);
    }

    private static byte[] extension(byte[] oid, boolean critical, byte[] value) {
        // The criticality BOOLEAN is written only when critical is true; both callers pass true.
        return sequence(oid, critical ? booleanValue(true) : null, octetString(value));
    }

    private static byte[] integer(BigInteger value) {
        // toByteArray gives minimal two's-complement bytes, so a modulus whose top bit is set
        // gains a leading 0 and stays positive; the value 2 encodes as 02 01 02.
        byte[] encoded = value.toByteArray();
        return tlv(0x02, encoded.length == 0 ? new byte[] { 0 } : encoded);
    }

    private static byte[] join(byte[]... values) {
        int size = 0;
        for (byte[] value : values) {
            size += value.length;
        }
        byte[] output = new byte[size];
        int offset = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, output, offset, value.length);
            offset += value.length;
        }
        return output;
    }

    private static byte[] nullValue() {
        return tlv(0x05, new byte[0]);
    }

    private static byte[] octetString(byte[] value) {
        return tlv(0x04, value);
    }

    private static byte[] oid(String value) {
        String[] parts = value.split("\\.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for (int index = 2; index < parts.length; index++) {
            long number = Long.parseLong(parts[index]);
            // Later arcs are written in base 128, most significant group first, with the high bit
            // set on all but the last byte. Nine bytes are enough for any long, since 63 bits need
            // at most nine groups of 7.
            byte[] bytes = new byte[9];
            int position = bytes.length - 1;
            bytes[position] = (byte) (number & 0x7f);
            while ((number >>>= 7) > 0) {
                bytes[--position] = (byte) (0x80 | (number & 0x7f));
            }
            output.write(bytes, position, bytes.length - position);
        }
        return tlv(0x06, output.toByteArray());
    }

    private static byte[] sequence(byte[]... values) {
        return tlv(0x30, join(values));
    }

    private static byte[] set(byte[]... values) {
        return tlv(0x31, join(values));
    }

    private static byte[] tlv(int tag, byte[] value) {
        // The content is copied whole after its length, so nesting just re-wraps finished arrays
        // from the inside out.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(tag);
        writeLength(output, value.length);
        output.write(value, 0, value.length);
        return output.toByteArray();
    }

    private static byte[] utcTime(String value) {
        return tlv(0x17, value.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] utf8(String value) {
        return tlv(0x0c, value.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeLength(ByteArrayOutputStream output, int length) {
        // Lengths under 128 take one byte; longer ones are 0x80 plus the count of length bytes,
        // followed by those bytes big-endian. For 300 the count is 2, giving 0x82 0x01 0x2c.
        if (length < 128) {
            output.write(length);
            return;
        }
        int bytes = 1;
        // The loop body is empty; it only counts bytes until the shifted length reaches zero.
        for (int value = length; value >>> (bytes * 8) != 0; bytes++) {
        }
        output.write(0x80 | bytes);
        for (int index = bytes - 1; index >= 0; index--) {
            output.write((length >>> (index * 8)) & 0xff);
        }
    }
}
