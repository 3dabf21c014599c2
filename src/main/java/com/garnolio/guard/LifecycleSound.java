/*
 * Plays a short notification-stream tone for lifecycle feedback, only when the lifecycle-sound
 * flag in the ui preferences is on, the ringer is in normal mode and notification volume is above
 * zero. The tone lasts 110 ms and the generator is passed to a ToneStopper posted on the main
 * looper 220 ms later.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

abstract class LifecycleSound {
    /**
     * 在启用生命周期音效时播放提示音。
     *
     * @param instance 实例
     * @param revoke 为 true 时播放确认音，否则播放否定音
     */
    public static void playFeedbackTone(MainActivity instance, boolean revoke) {
        SharedPreferences stored = instance.getSharedPreferences("ui", Context.MODE_PRIVATE);
        if (stored.getBoolean("lifecycle-sound", false)) {
            AudioManager audioManager = instance.getSystemService(AudioManager.class);
            if (audioManager != null
                    && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                try {
                    // Volume 25 is a percentage of the notification stream volume; ACK is chosen
                    // for revoke being true and NACK otherwise.
                    ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 25);
                    generator.startTone(
                            revoke
                                    ? ToneGenerator.TONE_PROP_ACK
                                    : ToneGenerator.TONE_PROP_NACK,
                            110);
                    // The delay is twice the tone length, so the stopper runs after the tone has
                    // finished.
                    new Handler(Looper.getMainLooper()).postDelayed(new ToneStopper(generator, 1), 220L);
                } catch (RuntimeException ignored) {
                    AppLog.log("WARN", "sound", "音效设备不可用");
                }
            }
        }
    }
}
