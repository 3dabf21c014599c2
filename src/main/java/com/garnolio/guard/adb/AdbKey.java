package com.garnolio.guard.adb;

import android.content.SharedPreferences;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The RSA-2048 key this app presents to adbd. It is created once, kept in the PreferenceStore,
 * and shown to the peer both as the ADB public key (pairing) and as the TLS client certificate
 * (pairing and connect).
 */
public final class AdbKey {
    private static final String ALIAS = "adbkey";
    private static final String PROTOCOL = "TLSv1.3";

    private final String name;
    private final PrivateKey privateKey;
    private final RSAPublicKey publicKey;
    private final X509Certificate certificate;
    private SSLContext sslContext;

    public AdbKey(PreferenceStore store, String name) throws AdbException.KeyStore {
        this.name = name;
        try {
            KeyPair pair = store.load();
            if (pair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                pair = generator.generateKeyPair();
                store.save(pair.getPrivate());
            }
            privateKey = pair.getPrivate();
            publicKey = (RSAPublicKey) pair.getPublic();
            certificate = AdbCertificate.build(pair);
        } catch (GeneralSecurityException | RuntimeException error) {
            throw new AdbException.KeyStore("无法读取或生成 ADB 密钥", error);
        }
    }

    /**
     * Both handshakes must run on TLS 1.3, which adbd requires.
     */
    public static void restrictToTls13(SSLSocket socket) {
        socket.setEnabledProtocols(new String[] {PROTOCOL});
    }

    /** The key in adb's own public key format, followed by " name\0". */
    public byte[] adbPublicKey() {
        return AdbPublicKeyEncoder.encode(publicKey, name);
    }

    /**
     * A TLS 1.3 context from the default provider that always presents this key's certificate.
     * The peer's certificate is not checked: adbd presents a self-signed one, and the pairing
     * secret is bound to the session through the exported keying material instead.
     */
    public synchronized SSLContext sslContext() throws AdbException {
        if (sslContext == null) {
            try {
                SSLContext context = SSLContext.getInstance(PROTOCOL);
                context.init(new KeyManager[] {new KeyChooser()},
                        new TrustManager[] {new PeerTrust()}, null);
                sslContext = context;
            } catch (GeneralSecurityException error) {
                throw new AdbException("无法建立 TLS 1.3 环境", error);
            }
        }
        return sslContext;
    }

    /** Keeps the private key as Base64 PKCS#8 under "adbkey"; the public half is derived. */
    public static final class PreferenceStore {
        private final SharedPreferences preferences;

        public PreferenceStore(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        KeyPair load() throws GeneralSecurityException {
            String stored = preferences.getString(ALIAS, null);
            if (stored == null || stored.isEmpty()) {
                return null;
            }
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored)));
            return new KeyPair(factory.generatePublic(
                    new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
        }

        void save(PrivateKey key) throws GeneralSecurityException {
            // commit, so the key that gets paired is on disk before pairing starts.
            if (!preferences.edit().putString(ALIAS, Base64.getEncoder().encodeToString(key.getEncoded())).commit()) {
                throw new GeneralSecurityException("ADB 密钥无法保存");
            }
        }
    }

    /** Offers the one key whatever issuers the peer asks for. */
    private final class KeyChooser extends X509ExtendedKeyManager {
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] {ALIAS};
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return ALIAS;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[] {ALIAS};
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return ALIAS;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[] {certificate};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return privateKey;
        }
    }

    private static final class PeerTrust extends X509ExtendedTrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
