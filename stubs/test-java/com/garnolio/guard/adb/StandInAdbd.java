/*
 * Stand-in for the device's adb daemon (adbd), whose wireless debugging pairing and connect ports
 * cannot be had off a device. Listens on two ephemeral loopback ports and is built from the app's
 * own server side: the pairing port does the TLS 1.3 handshake, TlsExport, SPAKE2 through
 * new AdbPairingCrypto(false, ...), decrypts the client's key block (closing the connection when
 * that fails, as adbd does on a wrong code) and answers with its own. The connect port speaks the
 * ADB transport AdbClient speaks (CNXN, STLS, TLS with a paired client key, OPEN "shell:") and
 * runs each command through this machine's shell (/system/bin/sh, else sh), returning its output.
 */
package com.garnolio.guard.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

/**
 * Each of the two accept loops hands every connection to its own daemon thread. When the pairing
 * port accepts a client's key block, it adds the public key from that client's certificate to a
 * shared list. The connect port checks that list after STLS, so a client must pair with this same
 * instance before it can connect.
 */
public final class StandInAdbd implements Closeable {
    private static final int PEER_INFO_SIZE = 8192;

    private final AdbKey key;
    private final String pairingCode;
    private final ServerSocket pairingServer;
    private final ServerSocket connectServer;
    /**
     * Paired keys live only in this list for the life of the instance, whereas adbd stores them so
     * they survive a restart.
     */
    private final List<PublicKey> pairedKeys = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    /** serverKey is adbd's own key; pairingCode is the 6 digits its pairing dialog would show. */
    public StandInAdbd(AdbKey serverKey, String pairingCode) throws IOException {
        this.key = serverKey;
        this.pairingCode = pairingCode;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pairingServer = new ServerSocket(0, 8, loopback);
        connectServer = new ServerSocket(0, 8, loopback);
        acceptLoop(pairingServer, true);
        acceptLoop(connectServer, false);
    }

    public String host() {
        return pairingServer.getInetAddress().getHostAddress();
    }

    public int pairingPort() {
        return pairingServer.getLocalPort();
    }

    public int connectPort() {
        return connectServer.getLocalPort();
    }

    public boolean paired() {
        return !pairedKeys.isEmpty();
    }

    @Override
    public void close() {
        closed = true;
        try {
            pairingServer.close();
        } catch (IOException ignored) {
        }
        try {
            connectServer.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop(ServerSocket server, boolean pairing) {
        Thread thread = new Thread(() -> {
            while (!closed) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException error) {
                    return;
                }
                Thread worker = new Thread(() -> {
                    try (Socket ignored = socket) {
                        if (pairing) {
                            pair(socket);
                        } else {
                            serve(socket);
                        }
                    } catch (Exception error) {
                        // The connection ends; the client sees it closed.
                    }
                }, "stand-in-adbd-conn");
                worker.setDaemon(true);
                worker.start();
            }
        }, pairing ? "stand-in-adbd-pair" : "stand-in-adbd-connect");
        thread.setDaemon(true);
        thread.start();
    }

    private SSLSocket startTls(Socket socket) throws Exception {
        SSLSocket tls = (SSLSocket) key.sslContext().getSocketFactory()
                .createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        tls.setUseClientMode(false);
        tls.setNeedClientAuth(true);
        AdbKey.restrictToTls13(tls);
        tls.startHandshake();
        return tls;
    }

    private void pair(Socket socket) throws Exception {
        SSLSocket tls = startTls(socket);
        DataInputStream in = new DataInputStream(tls.getInputStream());
        DataOutputStream out = new DataOutputStream(tls.getOutputStream());
        AdbPairingCrypto crypto = new AdbPairingCrypto(false,
                AdbPairingCrypto.passwordFor(pairingCode, TlsExport.exportKeyingMaterial(tls)),
                new SecureRandom());
        byte[] clientMessage = readPacket(in, 0);
        writePacket(out, 0, crypto.ownMessage());
        if (!crypto.initCipher(clientMessage)) {
            return;
        }
        byte[] clientInfo = crypto.decrypt(readPacket(in, 1));
        if (clientInfo == null || clientInfo.length != PEER_INFO_SIZE) {
            return;
        }
        pairedKeys.add(tls.getSession().getPeerCertificates()[0].getPublicKey());
        ByteBuffer info = ByteBuffer.allocate(PEER_INFO_SIZE);
        byte[] own = key.adbPublicKey();
        info.put((byte) 0).put(own, 0, Math.min(own.length, PEER_INFO_SIZE - 1));
        writePacket(out, 1, crypto.encrypt(info.array()));
        tls.close();
    }

    private static byte[] readPacket(DataInputStream in, int type) throws IOException {
        int version = in.readUnsignedByte();
        int actualType = in.readUnsignedByte();
        int length = in.readInt();
        if (version != 1 || actualType != type || length <= 0 || length > 16384) {
            throw new IOException("bad pairing packet");
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    private static void writePacket(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(1);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    private void serve(Socket socket) throws Exception {
        int[] header = new int[4];
        AdbClient.readMessage(socket.getInputStream(), header);
        if (header[0] != AdbClient.A_CNXN) {
            return;
        }
        AdbClient.writeMessage(socket.getOutputStream(), AdbClient.A_STLS, AdbClient.A_STLS_VERSION, 0, new byte[0]);
        AdbClient.readMessage(socket.getInputStream(), header);
        if (header[0] != AdbClient.A_STLS) {
            return;
        }
        SSLSocket tls = startTls(socket);
        // Like adbd: only a key that went through pairing may connect.
        if (!pairedKeys.contains(tls.getSession().getPeerCertificates()[0].getPublicKey())) {
            return;
        }
        InputStream in = tls.getInputStream();
        OutputStream out = tls.getOutputStream();
        AdbClient.writeMessage(out, AdbClient.A_CNXN, AdbClient.A_VERSION, AdbClient.MAX_PAYLOAD,
                "device::\0".getBytes(StandardCharsets.UTF_8));
        int nextId = 1;
        while (true) {
            byte[] payload = AdbClient.readMessage(in, header);
            // Every message other than OPEN is skipped, so a client's CLSE is not acted on.
            // Because runShell blocks until its command ends, only one stream runs at a time,
            // whereas adbd multiplexes streams.
            if (header[0] != AdbClient.A_OPEN) {
                continue;
            }
            int clientId = header[1];
            String service = new String(payload, StandardCharsets.UTF_8);
            if (service.endsWith("\0")) {
                service = service.substring(0, service.length() - 1);
            }
            // Only shell: is opened; adbd also serves other services such as sync:, which this
            // stub refuses with CLSE.
            if (!service.startsWith("shell:")) {
                AdbClient.writeMessage(out, AdbClient.A_CLSE, 0, clientId, new byte[0]);
                continue;
            }
            int ownId = nextId++;
            AdbClient.writeMessage(out, AdbClient.A_OKAY, ownId, clientId, new byte[0]);
            runShell(service.substring("shell:".length()), ownId, clientId, in, out, header);
        }
    }

    private static void runShell(String command, int ownId, int clientId, InputStream in,
                                 OutputStream out, int[] header) throws Exception {
        String shell = new File("/system/bin/sh").canExecute() ? "/system/bin/sh" : "sh";
        Process process = new ProcessBuilder(shell, "-c", command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        byte[] buffer = new byte[4096];
        try (InputStream output = process.getInputStream()) {
            int count;
            while ((count = output.read(buffer)) > 0) {
                AdbClient.writeMessage(out, AdbClient.A_WRTE, ownId, clientId, Arrays.copyOf(buffer, count));
                // Each write waits for the client's OKAY, as in adb's flow control.
                do {
                    AdbClient.readMessage(in, header);
                } while (header[0] != AdbClient.A_OKAY);
            }
        }
        process.waitFor();
        AdbClient.writeMessage(out, AdbClient.A_CLSE, ownId, clientId, new byte[0]);
    }
}
