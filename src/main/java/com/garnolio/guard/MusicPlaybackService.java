package com.garnolio.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The foreground service that plays one track at a time. MusicTask opens a request (a new session
 * state "loading" with id = previous id + 1) and sends PLAY with that id and the track; the service
 * resolves the stream URL off the main thread (MultiTaskRunnable), builds the MediaPlayer
 * (MultiStepTask kind 5), takes audio focus and starts once prepared (MusicPreparedListener).
 * Every answer carries its request id, and one that is no longer current is dropped. All state
 * changes run on the main thread; the state itself lives in the static session, so the screen can
 * read it whether or not the service is running.
 */
public final class MusicPlaybackService extends Service {
    public static final String ACTION_PLAY = "com.garnolio.guard.music.PLAY";
    public static final String ACTION_PAUSE = "com.garnolio.guard.music.PAUSE";
    public static final String ACTION_STOP = "com.garnolio.guard.music.STOP";
    public static final String CHANNEL_ID = "music";
    public static final int NOTIFICATION_ID = 4101;
    /** How long a request may stay loading before it fails as timed out. */
    public static final long LOAD_TIMEOUT_MS = 30000L;

    public static final AudioAttributes AUDIO_ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

    /** The running service, or null. Set in onCreate, cleared in onDestroy. */
    public static volatile MusicPlaybackService instance;
    public static final MusicPlaybackPolicy.Session session = new MusicPlaybackPolicy.Session();
    /** The play request the service last took up; pending until it starts playing, fails, pauses or stops. */
    public static final MusicPlaybackPolicy.Tokens requests = new MusicPlaybackPolicy.Tokens();
    /** One ticket per audio focus request; releasing focus moves on, so a late focus callback is ignored. */
    public static final MusicPlaybackPolicy.Tokens focusSession = new MusicPlaybackPolicy.Tokens();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ExecutorService resolver = Executors.newCachedThreadPool();
    public Future<?> resolving;
    public MediaPlayer player;
    public MusicTrack currentTrack;
    /** The request the current player belongs to. */
    public long currentId = -1L;
    public boolean prepared;
    public boolean playbackStarted;
    public boolean released;
    public AudioFocusRequest focusRequest;
    public int lastStartId;

    /** A copy of one playback state for the screen. */
    public static final class Snapshot {
        public final String status;
        public final String message;
        public final MusicTrack track;

        public Snapshot(MusicPlaybackPolicy.State state) {
            this.status = state.status;
            this.message = state.message;
            this.track = state.track;
        }
    }

    /** Starts the service with a command for request id; if it cannot be started the request fails. */
    public static void sendCommand(Context context, String action, long id, MusicTrack track) {
        Intent intent = new Intent(context, MusicPlaybackService.class).setAction(action).putExtra("id", id);
        if (track != null) intent.putExtra("track", track.toJson().toString());
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException e) {
            failRequest(id, "播放服务无法启动，请重试");
        }
    }

    /** Marks request id as failed with message, if it is still the current, unfinished request. */
    public static void failRequest(long id, String message) {
        session.move(id, "error", message);
    }

    /**
     * Resumes a paused, prepared player; otherwise plays the session's track again as a new
     * request. The caller has checked consent.
     */
    public static void play(MusicActivity activity) {
        MusicPlaybackService service = instance;
        MusicPlaybackPolicy.State state = session.getState();
        if (service != null && service.player != null && service.prepared && "paused".equals(state.status) && state.id == service.currentId) {
            service.startPlayback(state.id);
        } else if (state.track != null) {
            new MusicTask(activity, state.track, 0).run();
        }
    }

    /** Pauses a loading or playing request. A pause while loading drops the request's player. */
    public static void pause() {
        MusicPlaybackPolicy.State state = session.getState();
        if (!"loading".equals(state.status) && !"playing".equals(state.status)) return;
        if (!session.move(state.id, "paused", "")) return;
        requests.finish(state.id);
        MusicPlaybackService service = instance;
        if (service == null) return;
        boolean paused = false;
        if (service.player != null && service.prepared && service.currentId == state.id) {
            try {
                service.player.pause();
                paused = true;
            } catch (IllegalStateException ignored) {
            }
        }
        if (!paused) service.resetPlayer();
        service.releaseFocus();
        service.updateSessionState();
    }

    /** Stops the current request, keeping its track, and lets the service end. */
    public static void stopPlayback() {
        MusicPlaybackPolicy.State state = session.stop();
        requests.finish(state.id);
        MusicPlaybackService service = instance;
        if (service != null) service.updatePlayback(state);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent == null ? null : intent.getAction();
        long id = intent == null ? -1L : intent.getLongExtra("id", -1L);
        // A service started with startForegroundService has to enter the foreground even when the
        // command turns out to be stale.
        startInForeground(session.getState());
        if (ACTION_PLAY.equals(action) && session.isLoading(id)) {
            requests.begin(id);
            resetPlayer();
            releaseFocus();
            // Posted, so of several PLAY commands arriving together only the newest starts.
            mainHandler.post(new EmergencyPromptTask(5, id));
        } else if (ACTION_PAUSE.equals(action) && session.isCurrent(id)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            mainHandler.post(new EmergencyPromptTask(6, id));
        }
        updateSessionState();
        return START_NOT_STICKY;
    }

    /** Resolves the stream URL of request id and arms its timeout. */
    public void startFor(long id) {
        MusicPlaybackPolicy.State state = session.getState();
        if (released || state.id != id || !"loading".equals(state.status)) return;
        if (resolving != null) resolving.cancel(true);
        resolving = resolver.submit(new MultiTaskRunnable(this, state.track, id, 3));
        mainHandler.postDelayed(new PlaybackNoticeTask(this, id, 0), LOAD_TIMEOUT_MS);
    }

    /** The STOP command for request id. */
    public void stopFor(long id) {
        if (session.isCurrent(id)) stopPlayback();
    }

    /** A stream URL for request token, resolved elsewhere: the player is built as for a URL resolved here. */
    public void onSourceResolved(long token, String source) {
        MusicPlaybackPolicy.State state = session.getState();
        if (state.id == token) new MultiStepTask(this, token, state.track, source, 5).run();
    }

    /** Takes audio focus and starts the prepared player for request id. */
    public void startPlayback(long id) {
        if (released || player == null || !session.isCurrent(id)) return;
        if (!requestFocus()) {
            failPlayback(id, "其他应用正在占用音频，请稍后重试");
            return;
        }
        if (!session.move(id, "playing", "")) {
            releaseFocus();
            return;
        }
        try {
            player.start();
        } catch (IllegalStateException e) {
            failPlayback(id, "播放中断，请检查网络或重新选择曲目");
            return;
        }
        playbackStarted = true;
        requests.finish(id);
        updateSessionState();
    }

    /** Ends request id with the error state and message, if it is still current. */
    public void failPlayback(long id, String message) {
        if (!session.isCurrent(id)) return;
        requests.finish(id);
        resetPlayer();
        releaseFocus();
        failRequest(id, message);
        updateSessionState();
    }

    /** Applies a state the session moved to: a state that is no longer active tears the player down. */
    public void updatePlayback(MusicPlaybackPolicy.State state) {
        if (!MusicPlaybackPolicy.isActive(state.status)) {
            resetPlayer();
            releaseFocus();
        }
        updateSessionState();
    }

    /**
     * Shows the session state in the foreground notification while it is active; otherwise leaves
     * the foreground and stops the service.
     */
    public void updateSessionState() {
        if (released) return;
        MusicPlaybackPolicy.State state = session.getState();
        if (MusicPlaybackPolicy.isActive(state.status) && startInForeground(state)) return;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // Only the newest start command stops the service, so a PLAY sent meanwhile keeps it.
        stopSelf(lastStartId);
    }

    /** False when the system refuses the foreground; an active request then fails, as it could not keep playing. */
    public boolean startInForeground(MusicPlaybackPolicy.State state) {
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(state), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            return true;
        } catch (RuntimeException e) {
            if (MusicPlaybackPolicy.isActive(state.status) && session.isCurrent(state.id)) {
                requests.finish(state.id);
                resetPlayer();
                releaseFocus();
                failRequest(state.id, "播放服务无法启动，请重试");
            }
            return false;
        }
    }

    public Notification buildNotification(MusicPlaybackPolicy.State state) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MusicActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text = "playing".equals(state.status) ? "正在播放" : "paused".equals(state.status) ? "已暂停"
                : "loading".equals(state.status) ? "正在准备播放" : "error".equals(state.status) ? state.message : "已停止";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(state.track == null ? "音乐" : state.track.title)
                .setContentText(text)
                .setContentIntent(open)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setOngoing(MusicPlaybackPolicy.isActive(state.status));
        if ("loading".equals(state.status) || "playing".equals(state.status))
            builder.addAction(android.R.drawable.ic_media_pause, "暂停", commandIntent(ACTION_PAUSE, state.id, 1));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", commandIntent(ACTION_STOP, state.id, 2));
        return builder.build();
    }

    public PendingIntent commandIntent(String action, long id, int requestCode) {
        Intent intent = new Intent(this, MusicPlaybackService.class).setAction(action).putExtra("id", id);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Asks for full audio focus under a new ticket; the listener for an older ticket is ignored. */
    public boolean requestFocus() {
        releaseFocus();
        long ticket = focusSession.next();
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AUDIO_ATTRIBUTES)
                .setOnAudioFocusChangeListener(new MusicAudioFocusListener(this, ticket), mainHandler)
                .build();
        return getSystemService(AudioManager.class).requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void releaseFocus() {
        focusSession.next();
        if (focusRequest != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
    }

    public void resetPlayer() {
        MediaPlayer old = player;
        player = null;
        prepared = false;
        playbackStarted = false;
        if (old != null) {
            try {
                old.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        released = true;
        if (instance == this) instance = null;
        if (resolving != null) resolving.cancel(true);
        resolver.shutdownNow();
        resetPlayer();
        releaseFocus();
        // Killed while a request it took up is still active: that request ends. A newer request,
        // opened after this service was told to stop, is left for the next instance.
        synchronized (session) {
            if (requests.isCurrent(session.state.id)) stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
