/*
 * Runs as a Messenger-bound service in the app's ":packaging" process and is driven by the client
 * session through messages. Incoming messages are handled by PackagingMessageHandler on the main
 * looper. Replies go out through sendToClient, which stamps each Bundle with the current jobId.
 * While jobActive is set, flushTask drains the single pendingBundle slot under lock every 150 ms.
 * The static helpers create, fingerprint and self-test an RSA signing identity in the Android
 * Keystore. When the client disappears before a completion marker exists, killIfOrphaned ends this
 * process so the job does not keep running on its own.
 */
package com.garnolio.guard;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import javax.security.auth.x500.X500Principal;

public final class PackagingService extends Service {
  public static final int NO_VALUE = 0;
  /**
   * Both executors run their tasks one at a time, and onDestroy interrupts both with shutdownNow.
   */
  public final ExecutorService worker = Executors.newSingleThreadExecutor();
  public final ScheduledExecutorService scheduler =
      Executors.newSingleThreadScheduledExecutor();
  public final Messenger serviceMessenger =
      new Messenger(
          new Handler(Looper.getMainLooper(), new PackagingMessageHandler(this)));
  /**
   * Guards the pendingBundle handoff between whatever thread fills the slot and flushTask on the
   * main thread.
   */
  public final Object lock = new Object();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The slot is read and set to null inside one lock, so a bundle written at the same time is
   * either sent on this tick or kept for the next one, never sent twice. The task reposts itself
   * only while jobActive is true, so clearing the flag stops the loop after at most one more run.
   * onUnbind also removes it explicitly.
   */
  public final Runnable flushTask = new Runnable() {
    @Override
    public void run() {
      final Bundle bundle;
      synchronized (lock) {
        bundle = pendingBundle;
        pendingBundle = null;
      }
      if (bundle != null && jobActive) {
        sendToClient(3, bundle);
      }
      if (jobActive) {
        mainHandler.postDelayed(this, 150L);
      }
    }
  };

  public Messenger clientMessenger;
  public ScheduledFuture scheduledTask;
  public Bundle pendingBundle;
  /**
   * Added to every outgoing bundle under "job", and used to find this job's completion marker in
   * the cache directory.
   */
  public String jobId;
  /**
   * Volatile because it is read by the main-thread flush loop and the lifecycle callbacks without
   * taking lock.
   */
  public volatile boolean jobActive;

  /**
   * Returns early when the alias already exists, so the key pair is created once and later calls
   * reuse it. The certificate starts one day (86 400 000 ms) in the past and ends 30 years from
   * now. The serial is a random 128-bit value plus one, which gives a range of 1 to 2^128 and is
   * never zero or negative.
   */
  public static void ensureIdentityKey(KeyStore keyStore)
      throws InvalidAlgorithmParameterException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    if (keyStore.containsAlias("installation-identity-xn-rsa-v4")) {
      return;
    }
    final Calendar expiry = Calendar.getInstance();
    expiry.add(Calendar.YEAR, 30);
    final KeyPairGenerator generator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
    generator.initialize(
        new KeyGenParameterSpec.Builder(
                "installation-identity-xn-rsa-v4",
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setCertificateSubject(new X500Principal("CN=XN"))
            .setCertificateSerialNumber(
                new BigInteger(128, new SecureRandom()).add(BigInteger.ONE))
            .setCertificateNotBefore(new Date(System.currentTimeMillis() - 86_400_000L))
            .setCertificateNotAfter(expiry.getTime())
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setKeySize(3072)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .build());
    // The returned pair is discarded because the keystore keeps it under the alias, and later
    // readers load it from there.
    generator.generateKeyPair();
  }

  /**
   * Hashes the DER-encoded certificate with SHA-256 and hex-encodes it. The session later accepts
   * only 64 lowercase hex characters. Returns an empty string when no identity key has been
   * created.
   */
  public static String getIdentityFingerprint()
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    final Certificate certificate =
        keyStore.getCertificate("installation-identity-xn-rsa-v4");
    if (certificate == null) {
      return "";
    }
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    return SignatureGuard.hex(digest.digest(certificate.getEncoded()));
  }

  /**
   * On API 28 and later it compares Application.getProcessName directly. Older releases scan the
   * running processes for this pid. A missing manager, a null list or no match all give false, so
   * killIfOrphaned never kills a process it cannot identify.
   */
  public static boolean isPackagingProcess(Context context) {
    final String packagingProcess = context.getPackageName() + ":packaging";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return packagingProcess.equals(Application.getProcessName());
    }
    final ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    final List<ActivityManager.RunningAppProcessInfo> processes =
        activityManager == null ? null : activityManager.getRunningAppProcesses();
    if (processes == null) {
      return false;
    }
    for (ActivityManager.RunningAppProcessInfo process : processes) {
      if (process.pid == android.os.Process.myPid()) {
        return packagingProcess.equals(process.processName);
      }
    }
    return false;
  }

  /**
   * Signs 32 random bytes and checks the signature against the certificate's public key. This
   * throws when the key and certificate do not belong together, before any real signing relies on
   * them.
   */
  public static void selfTestSignature(PrivateKey key, X509Certificate certificate)
      throws GeneralSecurityException {
    if (key == null || certificate == null) {
      throw new GeneralSecurityException("签名密钥不完整");
    }
    final byte[] nonce = new byte[32];
    new SecureRandom().nextBytes(nonce);
    final Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(key);
    signer.update(nonce);
    final byte[] signature = signer.sign();
    final Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(certificate.getPublicKey());
    verifier.update(nonce);
    if (!verifier.verify(signature)) {
      throw new GeneralSecurityException("签名密钥自检失败");
    }
  }

  /**
   * Changes the caller's bundle in place. A RemoteException means the client is gone, so the
   * process may end itself here.
   */
  public final void sendToClient(int type, Bundle bundle) {
    bundle.putString("job", jobId);
    final Message message = Message.obtain(null, type);
    message.setData(bundle);
    try {
      clientMessenger.send(message);
    } catch (RemoteException ignored) {
      killIfOrphaned();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return serviceMessenger.getBinder();
  }

  /**
   * Returning false means onRebind is never called, and a later client gets a fresh onBind.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    if (jobActive) {
      killIfOrphaned();
    }
    mainHandler.removeCallbacks(flushTask);
    return false;
  }

  /**
   * An existing complete.bin under cache/bootstrap/job-<id> means the job finished, so the process
   * stays alive. With no jobId that check is skipped. The kill happens only inside the packaging
   * process, so a call from the main process does nothing.
   */
  public final void killIfOrphaned() {
    if (jobId != null) {
      final File doneFile =
          new File(new File(new File(getCacheDir(), "bootstrap"), "job-" + jobId), "complete.bin");
      if (doneFile.isFile()) {
        return;
      }
    }
    if (isPackagingProcess(this)) {
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }

  @Override
  public void onDestroy() {
    // The orphan check runs before the executors are shut down, while jobActive still reflects the
    // job.
    if (jobActive) {
      killIfOrphaned();
    }
    worker.shutdownNow();
    scheduler.shutdownNow();
    super.onDestroy();
  }
}
