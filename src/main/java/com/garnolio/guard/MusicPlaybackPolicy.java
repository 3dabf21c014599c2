package com.garnolio.guard;

import java.io.IOException;

/**
 * The rules playback follows: which stream URLs may be played, the state a playback session is in,
 * and the tokens that let a late answer to an older request be dropped.
 */
abstract class MusicPlaybackPolicy {

    /** A stream URL is trusted when MusicApiClient's media URL check accepts it. */
    public static boolean isTrustedMusicUrl(String url) {
        try {
            MusicApiClient.validateMediaUrl(url);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One immutable playback state. status is "idle", "loading", "playing", "paused", "stopped" or
     * "error"; message is what the screen shows for "error". id is the request version: each play
     * request takes the previous id + 1, and callbacks carrying another id are stale.
     */
    public static final class State {
        public final long id;
        public final MusicTrack track;
        public final String status;
        public final String message;

        public State(long id, MusicTrack track, String status, String message) {
            this.id = id;
            this.track = track;
            this.status = status;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * The one playback session of the process. state is replaced whole, under the session lock, so
     * a reader holding the lock (or keeping the State it got) sees id, track and status together.
     */
    public static final class Session {
        public State state = new State(0L, null, "idle", "");

        public synchronized State getState() {
            return state;
        }

        public synchronized boolean isCurrent(long id) {
            return state.id == id;
        }

        /** True while request id is still being resolved or prepared. */
        public synchronized boolean isLoading(long id) {
            return state.id == id && "loading".equals(state.status);
        }

        /** loading / playing / paused of request id become status with message; other states stay. Returns whether it changed. */
        public synchronized boolean move(long id, String status, String message) {
            if (state.id != id || !isActive(state.status)) return false;
            state = new State(id, state.track, status, message);
            return true;
        }

        /** Ends the current request; the track stays so it can be played again. Returns the new state. */
        public synchronized State stop() {
            if (isActive(state.status)) state = new State(state.id, state.track, "stopped", "");
            return state;
        }
    }

    public static boolean isActive(String status) {
        return "loading".equals(status) || "playing".equals(status) || "paused".equals(status);
    }

    /**
     * A request counter. begin or next makes a token current and pending; isCurrent tells whether a
     * token is still the newest; finish settles the current token once, so of a timeout and a
     * failure for one request only the first is reported.
     */
    public static final class Tokens {
        public long current;
        public boolean pending;

        public synchronized void begin(long token) {
            current = token;
            pending = true;
        }

        public synchronized long next() {
            begin(current + 1L);
            return current;
        }

        public synchronized boolean isCurrent(long token) {
            return current == token;
        }

        public synchronized boolean finish(long token) {
            if (current != token || !pending) return false;
            pending = false;
            return true;
        }
    }
}
