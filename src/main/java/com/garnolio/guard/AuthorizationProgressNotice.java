package com.garnolio.guard;

abstract class AuthorizationProgressNotice {
    public static final AuthorizationProgressSession session = new AuthorizationProgressSession();

    // Ends the session only while the token still owns it, then posts to the main thread.
    public static void endSession(long token) {
        synchronized (session) {
            // Token 0 means no session, so it never ends one. A token from an earlier session is
            // ignored.
            if (token == 0 || session.token != token) return;
            session.token = 0;
        }
        // The hide is posted after the lock is released, so the lock is not held while handing off
        // to the main thread.
        NativeNotice.mainHandler.post(() -> NativeNotice.hideProgress());
    }
}
