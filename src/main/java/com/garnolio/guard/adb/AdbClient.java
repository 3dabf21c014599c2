/*
 * Opens a TCP socket to adbd, sends CNXN, and, if the device answers STLS, upgrades that same
 * socket to TLS 1.3 with the AdbKey context before reading the device's CNXN. connect must finish
 * before shellCommand, which opens one stream per call under a fresh local id, acknowledges each
 * WRTE and returns the collected output at CLSE. Every message in both directions goes through
 * writeMessage and readMessage: a 24-byte little-endian header followed by the payload. The
 * socket, the streams and nextLocalId are shared by all calls, and no lock guards them.
 */
package com.garnolio.guard.adb;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * One ADB transport connection to adbd's wireless debugging (connect) port: CNXN, the STLS
 * upgrade to TLS 1.3 with the paired key, then one "shell:" stream per command.
 */
public final class AdbClient implements Closeable {
    static final int A_CNXN = 0x4e584e43;
    static final int A_AUTH = 0x48545541;
    static final int A_OPEN = 0x4e45504f;
    static final int A_OKAY = 0x59414b4f;
    static final int A_CLSE = 0x45534c43;
    static final int A_WRTE = 0x45545257;
    static final int A_STLS = 0x534c5453;
    /** Protocol version that skips payload checksums. */
    static final int A_VERSION = 0x01000001;
    static final int A_STLS_VERSION = 0x01000000;
    /**
     * Sent as arg1 of CNXN, and used by readMessage as the upper bound on a received payload
     * length.
     */
    static final int MAX_PAYLOAD = 1024 * 1024;
    static final int HEADER_SIZE = 24;
    /** Covers the TCP connect and each read until the device has answered CNXN. */
    private static final int TIMEOUT_MS = 20000;

    private final String host;
    private final int port;
    private final AdbKey key;
    private Socket socket;
    private SSLSocket tlsSocket;
    private DataInputStream input;
    private OutputStream output;
    /**
     * Starts at 1, so a stream id is never 0; shellCommand likewise treats a remoteId of 0 as "the
     * device has not opened the stream".
     */
    private int nextLocalId = 1;

    public AdbClient(String host, int port, AdbKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public void connect() throws AdbException, IOException {
        socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        // Unbuffered, so no TLS bytes are read ahead before the STLS switch.
        input = new DataInputStream(socket.getInputStream());
        output = socket.getOutputStream();
        // The payload's trailing NUL is part of the string that is sent.
        write(A_CNXN, A_VERSION, MAX_PAYLOAD, AdbPairingClient.utf8("host::\0"));

        int[] header = new int[4];
        byte[] payload = read(header);
        if (header[0] == A_STLS) {
            // autoClose is true, so closing tlsSocket also closes the plain socket underneath it.
            write(A_STLS, A_STLS_VERSION, 0, new byte[0]);
            tlsSocket = (SSLSocket) key.sslContext().getSocketFactory()
                    .createSocket(socket, host, port, true);
            AdbKey.restrictToTls13(tlsSocket);
            tlsSocket.setSoTimeout(TIMEOUT_MS);
            tlsSocket.startHandshake();
            input = new DataInputStream(tlsSocket.getInputStream());
            output = tlsSocket.getOutputStream();
            // After the handshake the device's CNXN arrives inside TLS, so the header is read
            // again over the new stream.
            payload = read(header);
        }
        // AUTH instead of CNXN means the device does not know this key.
        if (header[0] == A_AUTH) {
            throw new AdbException("设备未授权此密钥，请先用配对码配对");
        }
        if (header[0] != A_CNXN) {
            throw new AdbException("ADB 握手应答异常：" + Integer.toHexString(header[0]));
        }
        // A shell may stay silent for a long time; only the connect phase is timed.
        (tlsSocket != null ? tlsSocket : socket).setSoTimeout(0);
    }

    /**
     * Runs the command through "shell:" and returns everything it printed. Each piece of output is
     * also passed to the listener as it arrives, when one is given.
     */
    public String shellCommand(String command, AdbWireless.ShellOutputListener listener)
            throws AdbException, IOException {
        if (input == null) {
            throw new AdbException("ADB 尚未连接");
        }
        int localId = nextLocalId++;
        write(A_OPEN, localId, 0, AdbPairingClient.utf8("shell:" + command + "\0"));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer pending = ByteBuffer.allocate(0);
        int remoteId = 0;
        int[] header = new int[4];
        while (true) {
            byte[] payload = read(header);
            // Messages for other stream ids are dropped without an OKAY reply.
            if (header[2] != localId) {
                continue;
            }
            if (header[0] == A_OKAY) {
                // The device's stream id comes in arg0; once set, a later CLSE counts as a normal
                // end.
                remoteId = header[1];
            } else if (header[0] == A_WRTE) {
                remoteId = header[1];
                // Each WRTE is acknowledged at once, as ADB's flow control expects before the next
                // piece.
                write(A_OKAY, localId, remoteId, new byte[0]);
                all.write(payload, 0, payload.length);
                if (listener != null) {
                    // Carry an incomplete UTF-8 sequence over to the next piece.
                    ByteBuffer chunk = ByteBuffer.allocate(pending.remaining() + payload.length);
                    chunk.put(pending).put(payload).flip();
                    CharBuffer text = CharBuffer.allocate(chunk.remaining());
                    // With endOfInput false, a trailing incomplete sequence stays unread in chunk
                    // and is kept as pending. Example: a three-byte character split 2+1 yields no
                    // text for the first two bytes, then the whole character on the next WRTE.
                    decoder.decode(chunk, text, false);
                    pending = chunk;
                    text.flip();
                    if (text.length() > 0) {
                        listener.onOutput(text.toString());
                    }
                }
            } else if (header[0] == A_CLSE) {
                // A CLSE before any OKAY or WRTE means the device refused to open the shell.
                if (remoteId == 0) {
                    throw new AdbException("设备拒绝了 shell 请求");
                }
                write(A_CLSE, localId, remoteId, new byte[0]);
                // Decodes all bytes at once, so the result does not depend on how the output was
                // split; bytes left in pending are never passed to the listener.
                return new String(all.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    @Override
    public void close() {
        // tlsSocket goes first; the second close of the same socket underneath it raises no error.
        for (Closeable closeable : new Closeable[] {tlsSocket, socket}) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void write(int command, int arg0, int arg1, byte[] payload) throws IOException {
        writeMessage(output, command, arg0, arg1, payload);
    }

    private byte[] read(int[] header) throws AdbException, IOException {
        return readMessage(input, header);
    }

    /** Header: command, arg0, arg1, length, checksum, magic, all little-endian. */
    static void writeMessage(OutputStream output, int command, int arg0, int arg1, byte[] payload)
            throws IOException {
        int checksum = 0;
        for (byte value : payload) {
            // Sums unsigned byte values; the total may overflow int and simply wraps.
            checksum += value & 0xff;
        }
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length)
                .putInt(checksum).putInt(~command);
        output.write(header.array());
        output.write(payload);
        output.flush();
    }

    /** Fills header with command, arg0, arg1 and length, and returns the payload. */
    static byte[] readMessage(InputStream input, int[] header) throws AdbException, IOException {
        byte[] raw = new byte[HEADER_SIZE];
        // A fresh unbuffered DataInputStream each time reads no bytes ahead; readFully throws
        // EOFException if the stream ends inside the header.
        new DataInputStream(input).readFully(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        header[0] = buffer.getInt();
        header[1] = buffer.getInt();
        header[2] = buffer.getInt();
        header[3] = buffer.getInt();
        // The checksum is skipped, matching A_VERSION.
        buffer.getInt();
        if (buffer.getInt() != ~header[0]) {
            throw new AdbException("ADB 报文校验失败");
        }
        // Rejects a negative or oversized length before the payload array is allocated.
        if (header[3] < 0 || header[3] > MAX_PAYLOAD) {
            throw new AdbException("ADB 报文长度异常：" + header[3]);
        }
        byte[] payload = new byte[header[3]];
        new DataInputStream(input).readFully(payload);
        return payload;
    }
}
