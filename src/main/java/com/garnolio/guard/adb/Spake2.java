/*
 * Implements the SPAKE2 exchange over edwards25519 using BigInteger arithmetic modulo P. Session
 * picks a random scalar, masks its public point with a password-derived scalar times M (client) or
 * N (server), and later unmasks the peer's point to reach a shared point. Point holds curve points
 * in extended coordinates and provides decoding, addition, doubling, scalar multiplication and
 * 32-byte compressed encoding. The byte helpers convert between little-endian arrays and
 * BigInteger, reduce scalars modulo L, and feed a SHA-512 transcript with 8-byte length prefixes.
 * Both sides hash the same fields in client-first order, so matching passwords give matching
 * 64-byte digests.
 */
package com.garnolio.guard.adb;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * 无线配对所用的 SPAKE2（edwards25519），纯 JRE 实现。
 */
final class Spake2 {
    /**
     * Field prime 2^255 − 19; the mod calls keep every coordinate in [0, P).
     */
    static final BigInteger P = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19));
    /**
     * Curve constant d = −121665/121666 mod P, computed through the modular inverse of 121666.
     */
    static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * Prime order of the base point's subgroup; all scalars are reduced modulo L.
     */
    static final BigInteger L =
            BigInteger.TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493"));

    // 压缩编码的基点 B 与掩码点 M、N（y 小端，x 奇偶位在第 31 字节最高位）。
    private static final byte[] ENCODED_BASE =
            hex("5866666666666666666666666666666666666666666666666666666666666666");
    private static final byte[] ENCODED_M =
            hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e");
    private static final byte[] ENCODED_N =
            hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778");

    /**
     * Each name ends in a NUL byte, making it 16 bytes, and the transcript hashes that byte too.
     */
    static final byte[] CLIENT_NAME = "adb pair client\0".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SERVER_NAME = "adb pair server\0".getBytes(StandardCharsets.US_ASCII);

    private Spake2() {}

    /** 基点 B 的压缩编码。 */
    public static byte[] getEncodedBase() { return ENCODED_BASE; }

    /**
     * 按标量低 3 位依次加上 L、2L、4L，使结果可被 8 整除且模 L 不变。
     */
    public static byte[] applyPasswordScalarHack(byte[] scalar32) {
        BigInteger s = fromLittleEndian(scalar32);
        BigInteger kl = L;
        // L ≡ 5 mod 8, so adding L flips bit 0. For s = 1 the loop adds L (s ≡ 6 mod 8), then 2L
        // (s ≡ 0 mod 8), then skips 4L. Because reduce keeps s below L, s + 7L stays under 8L and
        // fits in the 32 output bytes.
        for (int i = 0; i < 3; i++) {
            if (s.testBit(i)) {
                s = s.add(kl);
            }
            kl = kl.shiftLeft(1);
        }
        return toLittleEndian(s, 32);
    }

    /** 掩码点 M 的压缩编码。 */
    public static byte[] getEncodedM() { return ENCODED_M; }

    /** 掩码点 N 的压缩编码。 */
    public static byte[] getEncodedN() { return ENCODED_N; }

    private static final BigInteger SQRT_M1 = computeSqrtM1();

    private static BigInteger computeSqrtM1() {
        // P ≡ 5 mod 8, so 2 is a non-square mod P. Squaring 2^((P−1)/4) therefore gives
        // 2^((P−1)/2) = −1, so the result is a square root of −1.
        return BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    }

    /** sqrt(-1) mod p。 */
    public static BigInteger getSqrtM1() { return SQRT_M1; }

    /** SHA-512 摘要。 */
    public static byte[] sha512(byte[] in) { return sha512Digest().digest(in); }

    /** 新建 SHA-512 实例。 */
    public static MessageDigest sha512Digest() {
        try {
            return MessageDigest.getInstance("SHA-512");
        } catch (Exception ex) {
            throw new IllegalStateException("当前运行环境缺少 SHA-512", ex);
        }
    }

    /** 小端字节 → 非负 BigInteger。 */
    public static BigInteger fromLittleEndian(byte[] bs) {
        byte[] be = new byte[bs.length];
        for (int i = 0; i < bs.length; i++) {
            be[i] = bs[bs.length - 1 - i];
        }
        // Signum 1 reads the reversed bytes as unsigned, so a high bit in the last byte never
        // makes the value negative; an empty array yields zero.
        return new BigInteger(1, be);
    }

    /** BigInteger（≥0）→ 定长小端字节（超长可截）。 */
    public static byte[] toLittleEndian(BigInteger v, int len) {
        byte[] out = new byte[len];
        byte[] be = v.toByteArray();
        // toByteArray is big-endian and may carry a leading zero sign byte. Copying only the
        // lowest len bytes drops that byte and cuts any higher ones, giving v mod 256^len, and any
        // unfilled trailing bytes stay zero.
        int n = Math.min(len, be.length);
        for (int i = 0; i < n; i++) {
            out[i] = be[be.length - 1 - i];
        }
        return out;
    }

    /** 按小端读取后模 L，输出 32 字节小端。 */
    public static byte[] reduce(byte[] in64) {
        // Turns a 64-byte SHA-512 output or random block into a scalar below L, which always fits
        // in 32 bytes.
        return toLittleEndian(fromLittleEndian(in64).mod(L), 32);
    }

    /**
     * 取 sha512(seed) 前 32 字节、钳位后作标量乘以基点，返回压缩编码。
     */
    public static byte[] publicKeyOf(byte[] privkey32) {
        byte[] h = sha512(privkey32);
        byte[] sec = Arrays.copyOf(h, 32);
        // Clamping clears the low three bits so the scalar is a multiple of 8; the next line
        // clears bit 255 and sets bit 254, so a last byte of 0xff becomes 0x7f.
        sec[0] &= 0xf8;
        sec[31] = (byte) ((sec[31] & 0x3f) | 0x40);
        Point base = Point.decode(ENCODED_BASE);
        if (base == null) {
            throw new IllegalStateException("SPAKE2 基点解码失败");
        }
        return base.multiply(fromLittleEndian(sec)).encode();
    }

    /**
     * 小端字节整体左移 3 位（即乘 8），溢出的最高位舍弃。
     */
    public static byte[] leftShift3(byte[] b) {
        byte[] r = new byte[b.length];
        int carry = 0;
        for (int i = 0; i < b.length; i++) {
            // Each output byte is its input shifted up by three plus the top three bits of the
            // previous byte. For example, 0xE1 yields 0x08 here and carries 7 into the next byte;
            // the final carry is dropped.
            r[i] = (byte) (((b[i] & 0xff) << 3 | carry) & 0xff);
            carry = (b[i] & 0xff) >>> 5;
        }
        return r;
    }

    /**
     * 写入 8 字节小端长度前缀后写入数据。
     */
    public static void appendLengthPrefixed(MessageDigest md, byte[] bs) {
        updateWithLengthPrefix(md, bs);
    }

    /**
     * 常量时间等值比较，null 视为不等。
     */
    public static boolean equal(byte[] a, byte[] b) {
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }

    /**
     * 十六进制字符串 → 字节。
     */
    public static byte[] hex(String h) {
        // With odd-length input the final character is ignored, and a non-hex pair throws
        // NumberFormatException from parseInt.
        byte[] r = new byte[h.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    /** 字节 → 小写十六进制字符串。 */
    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Without the 0xff mask, a negative byte would widen to a negative int and print as
            // eight hex digits.
            sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** 依次拼接多个字节数组。 */
    public static byte[] concat(byte[]... parts) {
        // The first pass sizes the output and the second copies each part in argument order; with
        // no parts the result is an empty array.
        int len = 0;
        for (byte[] p : parts) {
            len += p.length;
        }
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    private static void updateWithLengthPrefix(MessageDigest md, byte[] bs) {
        byte[] len = new byte[8];
        long n = bs.length;
        for (int i = 0; i < 8; i++) {
            // The length is written low byte first across 8 bytes, so a 16-byte name is prefixed
            // with 10 00 00 00 00 00 00 00.
            len[i] = (byte) ((n >>> (8 * i)) & 0xff);
        }
        md.update(len);
        md.update(bs);
    }

    /** 扩展坐标 (X, Y, Z, T) 下的扭曲 Edwards 曲线点。 */
    public static final class Point {
        /**
         * Affine coordinates are x/z and y/z, and t stays equal to x·y/z. add reads t; doublePoint
         * does not.
         */
        final BigInteger x, y, z, t;

        public Point(BigInteger x, BigInteger y, BigInteger z, BigInteger t) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.t = t;
        }

        /** 解码 32 字节压缩点并恢复 x；非法编码返回 null。 */
        public static Point decode(byte[] in32) {
            if (in32 == null || in32.length != 32) {
                return null;
            }
            byte[] b = in32.clone();
            // The top bit of byte 31 carries the sign of x. It is cleared before y is read, so y
            // uses 255 bits, and a y of P or more is rejected as non-canonical.
            boolean xOdd = (b[31] & 0x80) != 0;
            b[31] &= 0x7f;
            BigInteger y = fromLittleEndian(b);
            if (y.compareTo(P) >= 0) {
                return null;
            }
            BigInteger yy = y.multiply(y).mod(P);
            BigInteger u = yy.subtract(BigInteger.ONE).mod(P);
            BigInteger v = D.multiply(yy).add(BigInteger.ONE).mod(P);
            BigInteger v2 = v.modPow(BigInteger.valueOf(3), P);
            BigInteger v4 = v.modPow(BigInteger.valueOf(7), P);
            // Solves x² = u/v, with u = y² − 1 and v = d·y² + 1, using one exponentiation: x =
            // u·v³·(u·v⁷)^((P−5)/8). The two modPow calls above give v³ and v⁷.
            BigInteger x = u.multiply(v2).mod(P).multiply(
                    u.multiply(v4).mod(P).modPow(
                            P.subtract(BigInteger.valueOf(5)).shiftRight(3), P)).mod(P);
            BigInteger vx2 = v.multiply(x.multiply(x).mod(P)).mod(P);
            // The candidate satisfies v·x² = ±u. If it gives −u, multiplying by sqrt(−1) corrects
            // it; any other result means no curve point has this y.
            if (!vx2.equals(u)) {
                if (!vx2.equals(P.subtract(u).mod(P))) {
                    return null;
                }
                x = x.multiply(getSqrtM1()).mod(P);
            }
            // Zero has no odd form, so a set sign bit with x = 0 is rejected.
            if (x.signum() == 0 && xOdd) {
                return null;
            }
            // Since P is odd, P − x has the opposite parity, which makes x match the encoded bit.
            if (x.testBit(0) != xOdd) {
                x = P.subtract(x).mod(P);
            }
            // Setting Z = 1 and T = x·y establishes the extended-coordinate relation the other
            // methods rely on.
            return new Point(x, y, BigInteger.ONE, x.multiply(y).mod(P));
        }

        /** 单位元 (0, 1, 1, 0)。 */
        public static Point identity() {
            return new Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);
        }

        /** 点加。 */
        public Point add(Point q) {
            // Twisted-Edwards addition with a = −1 and constant 2d. It has no branch on its
            // inputs, so the same formula serves when q equals this point or the identity.
            BigInteger e = y.subtract(x).multiply(q.y.subtract(q.x)).mod(P);
            BigInteger f = y.add(x).multiply(q.y.add(q.x)).mod(P);
            BigInteger g = t.multiply(BigInteger.TWO).multiply(D).mod(P).multiply(q.t).mod(P);
            BigInteger h = z.multiply(BigInteger.TWO).multiply(q.z).mod(P);
            BigInteger fe = f.subtract(e).mod(P);
            BigInteger ge = h.subtract(g).mod(P);
            BigInteger he = h.add(g).mod(P);
            BigInteger hg = f.add(e).mod(P);
            return new Point(fe.multiply(ge).mod(P), he.multiply(hg).mod(P),
                    ge.multiply(he).mod(P), fe.multiply(hg).mod(P));
        }

        /** 倍点。 */
        public Point doublePoint() {
            // Doubling uses only X, Y and Z: h = −(x² + y²), g = y² − x², f = g − 2z², and xpy =
            // 2xy obtained as (x + y)² − x² − y².
            BigInteger x2 = x.multiply(x).mod(P);
            BigInteger y2 = y.multiply(y).mod(P);
            BigInteger h = P.subtract(x2).subtract(y2).mod(P);
            BigInteger g = BigInteger.ZERO.subtract(x2).add(y2).mod(P);
            BigInteger f = g.subtract(z.multiply(z).multiply(BigInteger.TWO)).mod(P);
            BigInteger xpy = x.add(y).pow(2).subtract(x2).subtract(y2).mod(P);
            return new Point(xpy.multiply(f).mod(P), g.multiply(h).mod(P),
                    f.multiply(g).mod(P), xpy.multiply(h).mod(P));
        }

        /** 压缩编码：小端 y，x 奇偶位在第 31 字节最高位。 */
        public byte[] encode() {
            // One inverse of z converts to affine; modInverse throws ArithmeticException if z is
            // zero mod P.
            BigInteger zInv = z.modInverse(P);
            BigInteger px = x.multiply(zInv).mod(P);
            BigInteger py = y.multiply(zInv).mod(P);
            byte[] out = toLittleEndian(py, 32);
            if (px.testBit(0)) {
                out[31] |= (byte) 0x80;
            }
            return out;
        }

        /** 是否为单位元（X=0 且 Y=Z）。 */
        public boolean isIdentity() {
            // The comparison is projective, so it works for any Z: the affine identity (0, 1)
            // shows as X = 0 and Y ≡ Z.
            return x.signum() == 0 && y.subtract(z).mod(P).signum() == 0;
        }

        /** 标量乘（从低位起的倍加）。 */
        public Point multiply(BigInteger k) {
            // Walks k from its lowest bit. It adds 2^i·this when bit i is set and doubles the
            // addend each step, and k = 0 returns the identity. For k = 6 (binary 110), bit 0 is
            // skipped, then 2·this and 4·this are added.
            Point result = identity();
            Point addend = this;
            int bits = k.bitLength();
            for (int i = 0; i < bits; i++) {
                if (k.testBit(i)) {
                    result = result.add(addend);
                }
                addend = addend.doublePoint();
            }
            return result;
        }

        /** 取反 (-X, Y, Z, -T)。 */
        public Point negate() {
            // Negation on this curve flips x and therefore t, leaving y and z unchanged.
            return new Point(P.subtract(x).mod(P), y, z, P.subtract(t).mod(P));
        }
    }

    /**
     * SPAKE2 一次协商的状态：构造时生成本端消息，process 处理对端消息并返回转录摘要。
     */
    public static final class Session {
        private final byte[] privkey;       // 私有标量（32 字节小端）
        private final byte[] myname;        // 本端名字
        private final byte[] theirname;     // 对端名字
        private final byte[] msg;           // 本端消息 = 私有标量·B + 密码标量·掩码点
        private final byte[] passwordHash;  // sha512(pw)
        private final byte[] pwScalar;      // 由 sha512(pw) 归约得到的密码标量
        private final boolean isClient;

        /**
         * @param isClient 本端是否为客户端
         * @param password 配对密码
         * @param rng      私有标量的随机源（取 64 字节）
         */
        public Session(boolean isClient, byte[] password, SecureRandom rng) {
            this.isClient = isClient;
            this.myname = isClient ? CLIENT_NAME : SERVER_NAME;
            this.theirname = isClient ? SERVER_NAME : CLIENT_NAME;
            // Drawing 64 bytes before reducing modulo L keeps the scalar close to uniform over [0,
            // L).
            byte[] priv = new byte[64];
            rng.nextBytes(priv);
            this.privkey = leftShift3(reduce(priv));  // 模 L 后乘 8
            this.passwordHash = sha512(password);
            // reduce does not modify its input, so passwordHash keeps the full digest for the
            // transcript. The adjusted scalar is a multiple of 8 with the same value modulo L.
            this.pwScalar = applyPasswordScalarHack(reduce(passwordHash.clone()));
            // 本端消息 = 私有标量·B + 密码标量·掩码点（客户端 M，服务端 N）
            Point pwM = maskPoint(isClient).multiply(fromLittleEndian(pwScalar));
            Point base = Point.decode(getEncodedBase());
            if (base == null) {
                throw new IllegalStateException("SPAKE2 基点解码失败");
            }
            Point YStar = base.multiply(fromLittleEndian(privkey)).add(pwM);
            this.msg = YStar.encode();
        }

        /** 客户端用 M，服务端用 N。 */
        private static Point maskPoint(boolean clientSide) {
            byte[] m = clientSide ? getEncodedM() : getEncodedN();
            Point p = Point.decode(m);
            if (p == null) {
                throw new IllegalStateException("SPAKE2 掩码点解码失败");
            }
            return p;
        }

        /** 本端消息（32 字节压缩点）的副本。 */
        public byte[] message() {
            return msg.clone();
        }

        /**
         * 处理对端消息；解码失败返回 null，否则返回按长度前缀拼接的转录 SHA-512 摘要。
         */
        public byte[] process(byte[] theirMsg) {
            // Input that is not exactly 32 bytes, or not a valid point, makes process return null
            // before any hashing.
            Point theirPoint = Point.decode(theirMsg);
            if (theirPoint == null) {
                return null;
            }
            // 去掉对端消息中的密码项：对端点 − 密码标量·对端掩码点
            Point theirXYPW = theirPoint.add(
                    maskPoint(!isClient).multiply(fromLittleEndian(pwScalar)).negate());
            // When both sides used the same password, each has removed the other's mask, so
            // multiplying by its own scalar gives both sides the same point here.
            byte[] keyBytes = theirXYPW.multiply(fromLittleEndian(privkey)).encode();
            MessageDigest dig = sha512Digest();
            // 转录顺序固定为客户端在前
            if (isClient) {
                // Both branches write client name, server name, client message, then server
                // message, so the two sides feed identical bytes; reordering either branch would
                // make the digests disagree.
                appendLengthPrefixed(dig, myname);
                appendLengthPrefixed(dig, theirname);
                appendLengthPrefixed(dig, msg);
                appendLengthPrefixed(dig, theirMsg);
            } else {
                appendLengthPrefixed(dig, theirname);
                appendLengthPrefixed(dig, myname);
                appendLengthPrefixed(dig, theirMsg);
                appendLengthPrefixed(dig, msg);
            }
            // The shared point and the full password hash are hashed last. With different
            // passwords keyBytes differs, so the 64-byte digests diverge.
            appendLengthPrefixed(dig, keyBytes);
            appendLengthPrefixed(dig, passwordHash);
            return dig.digest();
        }
    }
}
