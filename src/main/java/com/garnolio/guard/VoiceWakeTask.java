/*
 * Performs one of two jobs for the voice wake service: code 0 starts a listening session, and any
 * other code ends a session that has run too long. Starting checks that the service is live,
 * enabled and idle, that the microphone is granted, and that the guard is active, then marks the
 * session active and arms the timeout. The timeout posted is the service's timeoutTask. When it
 * runs on a session that is still active, it cancels the recognizer and hands off to
 * retryWithBackoff.
 */
package com.garnolio.guard;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.speech.SpeechRecognizer;

// 语音唤醒服务的启动监听与响应超时任务
public final class VoiceWakeTask implements Runnable {
    public final int action;
    public final VoiceWakeService service;

    public VoiceWakeTask(final VoiceWakeService service, final int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                final VoiceWakeTask timeout = service.timeoutTask;
                final Handler handler = service.handler;
                // Returns quietly when the service is destroyed, has no recognizer, is disabled or
                // is already in a session, so repeated posts cannot start a second session.
                if (service.destroyed || service.recognizer == null
                    || !VoiceWakeService.isVoiceWakeEnabled(service)
                    || service.sessionActive)
                    return;
                if (service.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                    service.stopWithError("麦克风权限已失效，请在授权中心重新授予");
                    return;
                }
                // While the guard is inactive, the service stays waiting and tries again after
                // 1000 ms.
                if (!((GuardApp) service.getApplicationContext()).engine.isGuardActive()) {
                    service.showStatus("防护未开启，语音唤醒待命", false);
                    service.scheduleRestart(1000L);
                    return;
                }
                try {
                    // sessionActive is set before startListening so that the timeout sees the
                    // session, and each failure path resets it.
                    service.sessionActive = true;
                    service.showStatus("正在连接语音识别服务", false);
                    service.recognizer.startListening(service.recognizerIntent);
                    // Removing before posting leaves a single pending timeout, 30 seconds after
                    // this start.
                    handler.removeCallbacks(timeout);
                    handler.postDelayed(timeout, 30000L);
                } catch (final SecurityException ignored) {
                    service.sessionActive = false;
                    service.stopWithError(
                        "系统拒绝访问麦克风，请检查麦克风隐私开关与权限");
                } catch (final RuntimeException ignored) {
                    service.sessionActive = false;
                    service.retryWithBackoff("语音识别服务暂时不可用");
                }
            }
            default -> {
                // A session that has already ended leaves nothing to cancel.
                if (service.destroyed || !service.sessionActive) {
                    return;
                }
                service.sessionActive = false;
                VoiceWakeService.listening = false;
                final SpeechRecognizer recognizer = service.recognizer;
                if (recognizer != null) {
                    try {
                        recognizer.cancel();
                    } catch (final RuntimeException ignored) {
                    }
                }
                service.retryWithBackoff("语音服务响应超时");
            }
        }
    }
}
