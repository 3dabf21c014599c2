/*
 * Holds a progress session's start time and owning token; zero means unowned.
 */
package com.garnolio.guard;

final class AuthorizationProgressSession {
    public long startedAt;
    public long token;

    public AuthorizationProgressSession() {}
}
