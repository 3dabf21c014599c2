/*
 * Holds a single expiry time for a review window, with no checks or logic of its own.
 */
package com.garnolio.guard;

final class InterventionReviewWindow {
    public long expiresAt;

    public InterventionReviewWindow() {}
}
