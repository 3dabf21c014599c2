/*
 * Runs a foreground microphone service that repeatedly starts speech recognition sessions while
 * voice wake is enabled and protection is on, and asks the engine for help when a recognized
 * candidate contains the fixed wake phrase. The static helpers run on the activity side: they
 * write the "enabled" flag and a message to the "voice-wake" preferences, then start or stop the
 * service, and the service re-reads that flag before each step. Restarts, timeouts and the
 * watchdog are all posted on one main-looper handler; sessionActive marks a single live listen
 * cycle, and restartTask is the only path into startListening. Errors lead to a quick restart, a
 * single switch from on-device to system recognition, an exponential backoff, or a stop that
 * disables the feature and stores a message.
 */
package com.garnolio.guard;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

public final class VoiceWakeService extends Service implements RecognitionListener {
    private static final String CHANNEL_ID = "voice-wake";
    private static final int NOTIFICATION_ID = 43;
    /**
     * Static and volatile so they can be read without a service instance; running is set in
     * onCreate and cleared in onDestroy, and applyEnabled uses it to decide whether a start is
     * needed.
     */
    public static volatile boolean running;
    public static volatile boolean listening;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable restartTask = new Runnable() { public void run() { startListening(); } };
    /**
     * Armed for 12 s by onEndOfSpeech; if no result or error has closed the session by then, it
     * ends the session itself and restarts after 300 ms.
     */
    public final Runnable timeoutTask = new Runnable() {
        public void run() {
            if (sessionActive) { sessionActive = false; listening = false; scheduleRestart(300); }
        }
    };
    /**
     * Posted once from onCreate and reposted every second until onDestroy clears the handler or
     * voice wake is disabled. If protection turns off during a session, it cancels the recognizer
     * so the microphone is not left open, and the restart then becomes a 1 s idle poll inside
     * startListening.
     */
    public final Runnable watchdog = new Runnable() {
        public void run() {
            if (destroyed || !isVoiceWakeEnabled(VoiceWakeService.this)) return;
            if (!((GuardApp) getApplicationContext()).engine.isProtectionEnabled()) {
                if (sessionActive) { sessionActive = false; handler.removeCallbacks(timeoutTask); listening = false; if (recognizer != null) try { recognizer.cancel(); } catch (RuntimeException ignored) {} scheduleRestart(1000); }
                showStatus("防护未开启，语音唤醒待命", false);
            }
            handler.postDelayed(this, 1000);
        }
    };
    public Intent recognizerIntent;
    public SpeechRecognizer recognizer;
    public boolean onDevice;
    /**
     * Limits the switch from on-device to system recognition to one attempt per service instance,
     * whether the switch happens in onCreate or in onError.
     */
    public boolean fallbackTried;
    /**
     * Counts consecutive failures for retryWithBackoff; a completed result, no-match or speech
     * timeout sets it back to zero.
     */
    public int errorCount;
    public boolean sessionActive;
    public boolean destroyed;
    /**
     * elapsedRealtime of the last help request; 0 means none has been sent yet.
     */
    public long lastTriggerTime;

    public static boolean isVoiceWakeEnabled(Context c) { return c.getSharedPreferences("voice-wake", MODE_PRIVATE).getBoolean("enabled", false); }
    public static String getMessage(Context c) { return c.getSharedPreferences("voice-wake", MODE_PRIVATE).getString("message", "开启后监听固定求助短语"); }

    /**
     * Returns false when enabling is refused, and every refusal goes through disableWithMessage so
     * the flag ends false with a stored reason. Checks run in order: microphone permission,
     * general recognizer availability, then on-device availability on API 31+, and only after that
     * is the flag stored and the service started.
     */
    public static boolean applyEnabled(MainActivity activity, boolean enabled) {
        Intent service = new Intent(activity, VoiceWakeService.class);
        if (!enabled) {
            activity.getSharedPreferences("voice-wake", MODE_PRIVATE).edit().putBoolean("enabled", false).putString("message", "语音唤醒已关闭").apply();
            listening = false; activity.stopService(service); return true;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            disableWithMessage(activity, "尚未获得麦克风权限，请在授权中心主动授予"); return false;
        }
        boolean available = false;
        try { available = SpeechRecognizer.isRecognitionAvailable(activity); } catch (RuntimeException ignored) {}
        if (!available) {
            try { available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity); } catch (RuntimeException ignored) {}
        }
        if (!available) { disableWithMessage(activity, "没有向应用开放的语音识别服务；输入法语音输入可能使用私有服务，请在系统设置中启用兼容的语音识别服务"); return false; }
        // Read before true is written, so an already running service that was already enabled is
        // not sent another start command that would reschedule listening.
        boolean wasEnabled = isVoiceWakeEnabled(activity);
        activity.getSharedPreferences("voice-wake", MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
        if (!running || !wasEnabled) {
            // startForegroundService can throw when the app is not allowed to start one from its
            // current state; the failure becomes a stored disable message instead of a crash.
            try { activity.startForegroundService(service); } catch (RuntimeException ignored) { disableWithMessage(activity, "系统未允许启动麦克风服务，请保持 Moonshot 在前台后重新开启"); return false; }
        }
        return true;
    }

    public static void disableWithMessage(MainActivity activity, String message) {
        activity.getSharedPreferences("voice-wake", MODE_PRIVATE).edit().putBoolean("enabled", false).putString("message", message).apply();
        listening = false; activity.stopService(new Intent(activity, VoiceWakeService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * startForeground must follow the activity's startForegroundService promptly, so the
     * notification channel and foreground state come before the recognizer is built. On API 29+
     * the microphone foreground type is declared.
     */
    @Override public void onCreate() {
        super.onCreate(); running = true;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "语音唤醒", NotificationManager.IMPORTANCE_LOW));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                androidx.core.app.ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification("正在准备语音服务"), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification("正在准备语音服务"));
            }
        } catch (RuntimeException ignored) { stopWithError("麦克风服务启动被系统限制，请回到应用重新开启"); return; }
        // Asks for free-form Simplified Chinese recognition with partial results and up to 5
        // candidates, all of which checkWakePhrase scans.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toLanguageTag())
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        // This local shadows the field; the field onDevice is set only by createRecognizer when it
        // succeeds.
        boolean onDevice = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { try { onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(this); } catch (RuntimeException ignored) {} }
        // When on-device creation fails, fallbackTried is used up here, so onError will not try
        // the same switch again.
        if (!createRecognizer(onDevice)) {
            fallbackTried = true;
            if (!createRecognizer(false)) { stopWithError("无法连接语音识别服务，请检查系统语音服务设置"); return; }
        }
        // Listening itself begins from onStartCommand; the watchdog only starts once a recognizer
        // exists.
        handler.post(watchdog);
    }

    @Override public void onDestroy() {
        destroyed = true; running = false; listening = false;
        // Clears the watchdog, restart and timeout before the recognizer is released, so no queued
        // task touches it afterwards.
        handler.removeCallbacksAndMessages(null);
        releaseRecognizer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // recognizer is null when onCreate stopped early. START_NOT_STICKY keeps the system from
        // recreating the service after a kill; only applyEnabled starts it again.
        if (!isVoiceWakeEnabled(this) || recognizer == null) { stopSelf(); return START_NOT_STICKY; }
        scheduleRestart(200); return START_NOT_STICKY;
    }

    /**
     * Always releases the previous recognizer first. On failure the field is left null and false
     * is returned; this.onDevice changes only on success.
     */
    public boolean createRecognizer(boolean onDevice) {
        releaseRecognizer();
        try {
            if (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
            else { boolean available = false; try { available = SpeechRecognizer.isRecognitionAvailable(this); } catch (RuntimeException ignored) {} if (!available) return false; recognizer = SpeechRecognizer.createSpeechRecognizer(this); }
            this.onDevice = onDevice; recognizer.setRecognitionListener(this); return true;
        } catch (RuntimeException ignored) { releaseRecognizer(); return false; }
    }

    /**
     * The listener is detached before cancel and destroy, so callbacks from the old instance do
     * not reach this service's session logic.
     */
    public void releaseRecognizer() {
        sessionActive = false; handler.removeCallbacks(timeoutTask);
        if (recognizer != null) {
            try { recognizer.setRecognitionListener(null); recognizer.cancel(); recognizer.destroy(); } catch (RuntimeException ignored) {}
            recognizer = null;
        }
    }

    public Notification buildNotification(String text) {
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Moonshot 语音唤醒").setContentText(text).setContentIntent(contentIntent)
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }

    /**
     * Removing the pending restart first keeps at most one restartTask queued, and the latest
     * delay replaces any earlier one. Nothing is posted once the service is destroyed or the flag
     * is cleared.
     */
    public void scheduleRestart(long delayMs) { handler.removeCallbacks(restartTask); if (!destroyed && isVoiceWakeEnabled(this)) handler.postDelayed(restartTask, delayMs); }

    public void stopWithError(String message) {
        // If the flag is already off, the activity has stored its own message, so the service
        // stops without overwriting it.
        if (!isVoiceWakeEnabled(this)) { stopSelf(); return; }
        showStatus(message, false);
        getSharedPreferences("voice-wake", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        handler.removeCallbacksAndMessages(null);
        ((GuardApp) getApplicationContext()).engine.updateFeatureStatus("voiceWake", "", false, message);
        stopSelf();
    }

    public void retryWithBackoff(String message) {
        if (destroyed || !isVoiceWakeEnabled(this)) return;
        // Reaching 5 consecutive errors stops the feature instead of retrying.
        if (++errorCount >= 5) { stopWithError(message + "，已暂停语音唤醒；检查语音服务后手动重新开启"); return; }
        // Doubles from 2 s: the first error waits 2 s, the second 4 s, the third 8 s and the
        // fourth 16 s, with a 30 s ceiling.
        long delay = Math.min(30000L, 2000L << (errorCount - 1));
        showStatus(message + "，" + (delay / 1000) + " 秒后重试", false);
        scheduleRestart(delay);
    }

    // 仅在文案变化时才写入设置并刷新通知。
    public void showStatus(String message, boolean listeningNow) {
        // listening is updated on every call, even when the text is unchanged and nothing is
        // written.
        listening = listeningNow;
        if (!message.equals(getMessage(this))) {
            getSharedPreferences("voice-wake", MODE_PRIVATE).edit().putString("message", message).apply();
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(message));
        }
    }

    private void startListening() {
        // The sessionActive guard keeps sessions from overlapping when several restarts fire.
        if (destroyed || sessionActive || !isVoiceWakeEnabled(this) || recognizer == null) return;
        // 麦克风与语音识别只服务于防护开启期间的语音监督；其他状态不得录音。
        if (!((GuardApp) getApplicationContext()).engine.isProtectionEnabled()) { showStatus("防护未开启，语音唤醒待命", false); scheduleRestart(1000); return; }
        sessionActive = true;
        // A throw while the permission is revoked stops the feature for good; any other throw is
        // treated as a temporary fault and retried with backoff.
        try { recognizer.startListening(recognizerIntent); } catch (RuntimeException ignored) {
            sessionActive = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) stopWithError("麦克风权限已被撤销");
            else retryWithBackoff("语音服务暂时不可用");
        }
    }

    @Override public void onReadyForSpeech(Bundle params) {
        // The "waiting for phrase" status and listening=true appear only once the recognizer
        // reports it is ready.
        if (sessionActive && isVoiceWakeEnabled(this) && ((GuardApp) getApplicationContext()).engine.isProtectionEnabled()) showStatus("正在等待“小楠小楠，帮助我”", true);
    }
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    /**
     * Replaces any earlier timeout, so the 12 s counts from the latest end of speech.
     */
    @Override public void onEndOfSpeech() { if (!sessionActive) return; handler.removeCallbacks(timeoutTask); handler.postDelayed(timeoutTask, 12000); }

    @Override public void onPartialResults(Bundle partial) {
        checkWakePhrase(partial); // 不等待完整识别结束即可尽早触发。
    }

    @Override public void onResults(Bundle results) {
        if (!sessionActive || destroyed || !isVoiceWakeEnabled(this)) return;
        checkWakePhrase(results);
        // checkWakePhrase clears sessionActive on a match and has already scheduled its 1.5 s
        // restart, so returning here keeps that delay.
        if (!sessionActive) return;
        // A normal result with no match counts as success, which resets errorCount and restarts
        // after 500 ms.
        sessionActive = false; listening = false; errorCount = 0;
        handler.removeCallbacks(timeoutTask); scheduleRestart(500);
    }

    /**
     * Each candidate is normalized and tested with contains, so extra words around the phrase
     * still match. On a match the session ends, the recognizer is cancelled and a restart follows
     * 1.5 s later. The help request is sent only when the previous one is more than 5 s old, so
     * the phrase heard again in the session that restarts 1.5 s later is ignored.
     */
    public void checkWakePhrase(Bundle bundle) {
        if (bundle == null || destroyed || !sessionActive || !isVoiceWakeEnabled(this) || !((GuardApp) getApplicationContext()).engine.isProtectionEnabled()) return;
        ArrayList<String> candidates = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (candidates == null) return;
        for (String candidate : candidates) {
            if (normalizePhrase(candidate).contains("小楠小楠帮助我")) {
                // 5 秒内的重复识别结果不重复发起求助。
                long now = SystemClock.elapsedRealtime();
                if (lastTriggerTime == 0 || now - lastTriggerTime > 5000) {
                    lastTriggerTime = now;
                    ((GuardApp) getApplicationContext()).engine.requestHelp("voiceWake", "");
                }
                sessionActive = false; handler.removeCallbacks(timeoutTask); listening = false;
                if (recognizer != null) try { recognizer.cancel(); } catch (RuntimeException ignored) {}
                scheduleRestart(1500); break;
            }
        }
    }

    /**
     * Strips whitespace and both full-width and ASCII commas, full stops, exclamation and question
     * marks, so the phrase still matches with a full-width comma between its two halves.
     */
    private static String normalizePhrase(String text) { return (text == null ? "" : text).replaceAll("[\\s，。！？、,.!?]", ""); }

    @Override public void onEvent(int type, Bundle params) {}

    @Override public void onError(int error) {
        // Errors after the session has been closed, such as those following a cancel, are ignored.
        if (destroyed || !sessionActive || !isVoiceWakeEnabled(this)) return;
        sessionActive = false; listening = false; handler.removeCallbacks(timeoutTask);
        // 防护未开启时不处理错误内容，只等待下一次重新监听。
        if (!((GuardApp) getApplicationContext()).engine.isProtectionEnabled()) { scheduleRestart(1000); return; }
        // Silence and no-match are normal idle outcomes: they restart after 800 ms and do not
        // count as failures.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            errorCount = 0; scheduleRestart(800); return;
        }
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) { stopWithError("系统拒绝访问麦克风，请检查麦克风隐私开关与权限"); return; }
        // 设备端识别失败时改用系统语音识别服务，只尝试一次。
        if (onDevice && !fallbackTried) {
            // Reached only by an on-device recognizer that has not yet switched; the system
            // service must be available before the switch is used up.
            boolean available = false;
            try { available = SpeechRecognizer.isRecognitionAvailable(this); } catch (RuntimeException ignored) {}
            if (available) {
                fallbackTried = true;
                if (createRecognizer(false)) { showStatus("正在切换系统语音识别服务", false); scheduleRestart(1000); return; }
                // The system service was reported available, but creating its recognizer failed,
                // so no recognizer is left to use.
                stopWithError("设备端和系统语音服务均无法连接，请检查系统语音设置后重新开启"); return;
            }
        }
        // Checked after the fallback, so an on-device recognizer without Chinese support first
        // gets a chance on the system service.
        if (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) { stopWithError("当前识别服务缺少中文识别支持，请在系统语音设置中启用或下载中文语音模型"); return; }
        String reason;
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: reason = "语音服务网络不可用"; break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: reason = "语音服务正被其他应用占用"; break;
            case SpeechRecognizer.ERROR_AUDIO: reason = "麦克风暂时不可用"; break;
            // Unknown codes keep their numeric value in the status text.
            default: reason = "语音识别服务返回错误（" + error + "）";
        }
        retryWithBackoff(reason);
    }

}
