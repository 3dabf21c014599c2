/*
 * Holds one immutable record of a possible manual target: where it came from, its track id and
 * label, and flags for how the user picked it, stamped with a time. isConfirmed asks whether an
 * explicit gesture backs the pick. isRecent asks whether the pick has a label, is at most five
 * seconds old and carries any user-origin flag.
 */
package com.garnolio.guard;

final class ManualTargetPolicy$Candidate {
        public final String source;
        public final String trackId;
        public final String label;
        public final boolean pinned;
        public final boolean queued;
        public final boolean manualOverride;
        public final boolean shortcutHeld;
        public final boolean longPressed;
        public final boolean doubleTapped;
        public final boolean voiceTriggered;
        public final boolean fromUser;
        public final long timestamp;

        public ManualTargetPolicy$Candidate(String source, String trackId, String label, boolean pinned, boolean queued,
                boolean manualOverride, boolean shortcutHeld, boolean longPressed, long timestamp) {
            // The shorter constructor sets doubleTapped, voiceTriggered and fromUser to false. In
            // the full constructor the timestamp moves to tenth position, between doubleTapped and
            // voiceTriggered.
            this(source, trackId, label, pinned, queued, manualOverride, shortcutHeld, longPressed, false, timestamp, false, false);
        }

        public final boolean isConfirmed() {
            // && binds tighter than ||, so a double tap confirms only when the candidate is also
            // queued, while each of the other three flags confirms on its own.
            return this.manualOverride
                    || this.voiceTriggered
                    || this.shortcutHeld
                    || this.longPressed
                    || this.doubleTapped && this.queued;
        }

        public final boolean isRecent(long now) {
            // Example: a labelled, pinned candidate stamped at 10000 is recent for any now from
            // 10000 to 15000 inclusive. A now before the timestamp, a negative timestamp, or a
            // null or empty label makes it not recent. Unlike isConfirmed, pinned and fromUser
            // count here and queued does not.
            return this.label != null && !this.label.isEmpty() && this.timestamp >= 0L && now >= this.timestamp
                    && now - this.timestamp <= 5000L
                    && (this.pinned || this.manualOverride || this.shortcutHeld || this.longPressed || this.doubleTapped
                            || this.voiceTriggered || this.fromUser);
        }

        public ManualTargetPolicy$Candidate(
                String source,
                String trackId,
                String label,
                boolean pinned,
                boolean queued,
                boolean manualOverride,
                boolean shortcutHeld,
                boolean longPressed,
                boolean doubleTapped,
                long timestamp,
                boolean voiceTriggered,
                boolean fromUser) {
            this.source = source;
            this.trackId = trackId;
            this.label = label;
            this.pinned = pinned;
            this.queued = queued;
            this.manualOverride = manualOverride;
            this.shortcutHeld = shortcutHeld;
            this.doubleTapped = doubleTapped;
            this.longPressed = longPressed;
            this.timestamp = timestamp;
            this.voiceTriggered = voiceTriggered;
            this.fromUser = fromUser;
        }
    }
