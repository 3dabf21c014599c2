/*
 * Pairs with an ADB pairing service: start opens a TCP socket with a connect and read timeout,
 * wraps it in TLS 1.3 using the key's SSL context, and derives the SPAKE2 password from the
 * pairing code plus keying material exported from that TLS session. One SPAKE2 packet goes each
 * way, then the ADB public key is sent encrypted under the agreed key and an encrypted reply of
 * the same fixed size is expected. Every packet uses the same six-byte header of version, type and
 * big-endian payload length. close releases whatever start managed to open, skipping fields still
 * null.
 */
package com.garnolio.guard.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * ADB 无线调试配对客户端：
 * TCP 连接配对端口 -> TLS（用导出密钥材料加密保护配对口令通道）-> SPAKE2 -> 交换加密的 ADB 公钥。
 */
public final class AdbPairingClient implements Closeable {
    /**
     * Used both as the connect timeout and as the read timeout on the raw and TLS sockets, so a
     * silent peer makes a read throw SocketTimeoutException after 20 seconds.
     */
    private static final int TIMEOUT_MS = 20000;
    /**
     * One version byte, one type byte and a four-byte length, the layout writePacket builds and
     * readPayload parses.
     */
    private static final int HEADER_SIZE = 6;

    /**
     * With minimum and maximum both 1, only version 1 is accepted on read, and 1 is also what
     * writePacket sends.
     */
    private static final int MIN_HEADER_VERSION = 1;
    private static final int MAX_HEADER_VERSION = 1;
    private static final int CURRENT_HEADER_VERSION = 1;

    private static final byte TYPE_SPAKE2_MESSAGE = 0;
    private static final byte TYPE_PEER_INFO = 1;
    private static final byte PEER_INFO_RSA_PUBLIC_KEY = 0;

    /**
     * readPayload enforces this exact size only when it is expecting a SPAKE2 packet.
     */
    private static final int SPAKE2_MESSAGE_SIZE = 32;
    private static final int MAX_PAYLOAD_SIZE = 16384;
    /**
     * The outgoing peer-info block is always exactly this size, and the decrypted reply must be
     * too.
     */
    private static final int MAX_PEER_INFO_SIZE = 8192;

    private final String host;
    private final int port;
    private final String pairingCode;
    private final AdbKey key;
    /**
     * Set by start in this order; if start fails partway, the later fields stay null and close
     * skips them.
     */
    private Socket socket;
    private SSLSocket tlsSocket;
    private DataInputStream input;
    private DataOutputStream output;

    public AdbPairingClient(String host, int port, String pairingCode, AdbKey key) {
        this.host = host;
        this.port = port;
        this.pairingCode = pairingCode;
        this.key = key;
    }

    /**
     * Checks the known types in order and returns a fixed hint for each; otherwise it uses the
     * exception message, falling back to the simple class name when the message is null or empty.
     */
    public static String describeFailure(Throwable throwable) {
        if (throwable == null) {
            return "配对失败";
        }
        if (throwable instanceof AdbException.InvalidPairingCode) {
            return "配对码不正确，请在无线调试页面重新获取";
        }
        if (throwable instanceof ConnectException) {
            return "配对端口未开放，请确认无线调试页面仍处于打开状态";
        }
        if (throwable instanceof SocketTimeoutException) {
            return "配对超时，请重新打开无线调试页面再试";
        }
        String message = throwable.getMessage();
        if (message != null && !message.isEmpty()) {
            return message;
        }
        return throwable.getClass().getSimpleName();
    }

    public static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private void writePacket(byte type, byte[] payload) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        header.put((byte) CURRENT_HEADER_VERSION);
        header.put(type);
        header.putInt(payload.length);
        output.write(header.array());
        output.write(payload);
        output.flush();
    }

    /**
     * The header is validated (version, known type, length 1 to 16384, expected type) before the
     * body buffer is allocated, so a bad length never triggers a large allocation. The SPAKE2 size
     * check runs after the body is read, so that packet is consumed before failing. readFully
     * throws EOFException if the peer closes mid-packet, which start relies on.
     */
    private byte[] readPayload(byte expectedType) throws AdbException, IOException {
        byte[] headerBytes = new byte[HEADER_SIZE];
        input.readFully(headerBytes);
        ByteBuffer header = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN);
        // Masked as unsigned so header bytes 0x80 and above are not read as negative versions.
        final int headerVersion = header.get() & 0xff;
        byte messageType = header.get();
        int payloadSize = header.getInt();

        if (headerVersion < MIN_HEADER_VERSION || headerVersion > MAX_HEADER_VERSION) {
            throw new AdbException("配对报文版本不受支持：" + headerVersion);
        }
        if (messageType != TYPE_SPAKE2_MESSAGE && messageType != TYPE_PEER_INFO) {
            throw new AdbException("配对报文类型未知：" + messageType);
        }
        if (payloadSize <= 0 || payloadSize > MAX_PAYLOAD_SIZE) {
            throw new AdbException("配对报文长度异常：" + payloadSize);
        }
        if (messageType != expectedType) {
            throw new AdbException("配对阶段顺序异常");
        }

        byte[] payload = new byte[payloadSize];
        input.readFully(payload);

        if (expectedType == TYPE_SPAKE2_MESSAGE && payloadSize != SPAKE2_MESSAGE_SIZE) {
            throw new AdbException("SPAKE2 消息长度异常：" + payloadSize);
        }
        return payload;
    }

    @Override
    public void close() {
        DataInputStream currentInput = input;
        DataOutputStream currentOutput = output;
        SSLSocket currentTlsSocket = tlsSocket;
        Socket currentSocket = socket;
        // Streams close first, then the TLS socket, then the raw socket; each exception is
        // swallowed so one failing close does not stop the rest.
        for (Closeable closeable : new Closeable[] {currentInput, currentOutput, currentTlsSocket, currentSocket}) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void start() throws AdbException, IOException {
        socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);

        SSLContext sslContext = key.sslContext();
        // autoClose is true, so closing the TLS socket also closes the underlying TCP socket.
        tlsSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, true);
        AdbKey.restrictToTls13(tlsSocket);
        tlsSocket.setSoTimeout(TIMEOUT_MS);
        tlsSocket.startHandshake();
        input = new DataInputStream(tlsSocket.getInputStream());
        output = new DataOutputStream(tlsSocket.getOutputStream());

        // Must follow the completed handshake, since the exported bytes come from the negotiated
        // session; both sides mix them into the password, binding the SPAKE2 exchange to this TLS
        // connection.
        byte[] exported = TlsExport.exportKeyingMaterial(tlsSocket);
        AdbPairingCrypto crypto = new AdbPairingCrypto(AdbPairingCrypto.passwordFor(pairingCode, exported), new SecureRandom());

        // The client sends its SPAKE2 message before reading the peer's.
        writePacket(TYPE_SPAKE2_MESSAGE, crypto.ownMessage());
        byte[] peerSpake2 = readPayload(TYPE_SPAKE2_MESSAGE);
        // initCipher returns false when the peer's message yields no shared secret, which is
        // reported as a wrong pairing code.
        if (!crypto.initCipher(peerSpake2)) {
            throw new AdbException.InvalidPairingCode();
        }

        // The buffer starts zero-filled: one type byte, then the key truncated to at most 8191
        // bytes, and the remainder stays zero; array() returns all 8192 bytes regardless of
        // position.
        ByteBuffer peerInfo = ByteBuffer.allocate(MAX_PEER_INFO_SIZE).order(ByteOrder.BIG_ENDIAN);
        peerInfo.put(PEER_INFO_RSA_PUBLIC_KEY);
        byte[] adbKey = key.adbPublicKey();
        peerInfo.put(adbKey, 0, Math.min(adbKey.length, MAX_PEER_INFO_SIZE - 1));

        byte[] encrypted = crypto.encrypt(peerInfo.array());
        // encrypt returns null for any cipher failure, including the key not yet being set.
        if (encrypted == null) {
            throw new AdbException("配对数据加密失败");
        }
        writePacket(TYPE_PEER_INFO, encrypted);

        // A GCM tag mismatch means the two sides derived different keys, so it is reported as a
        // wrong code. adbd itself fails to decrypt our block then and just closes the connection.
        byte[] response;
        try {
            // readPayload lets EOFException through when the peer closes, so a dropped connection
            // here is also mapped to a wrong pairing code.
            response = crypto.decrypt(readPayload(TYPE_PEER_INFO));
        } catch (EOFException closed) {
            throw new AdbException.InvalidPairingCode();
        }
        if (response == null) {
            throw new AdbException.InvalidPairingCode();
        }
        // Only the decrypted length is checked; the reply's contents are not inspected.
        if (response.length != MAX_PEER_INFO_SIZE) {
            throw new AdbException("配对应答长度异常：" + response.length);
        }
    }
}
