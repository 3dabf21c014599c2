/*
 * Tracks one strong signal across observations under a lock: observe returns true only when a
 * previously strong signal turns off, while disabled, inactive or suppressed states report
 * nothing.
 */
package com.garnolio.guard;

final class TargetRuntimeRelapseState {
	public boolean lastSignal;
	public boolean suppressed;
	public boolean disabled;
	public boolean armed;

	public final synchronized boolean observe(boolean active, boolean strongSignal, boolean baseSignal) {
		if (disabled || !active) return false;
		// A base-only signal that follows a strong one sets suppressed, and after that observe
		// always returns false.
		if (baseSignal && !strongSignal && lastSignal) {
			suppressed = true;
			lastSignal = false;
			armed = false;
			return false;
		}
		if (suppressed) return false;
		boolean dropped = lastSignal && !strongSignal;
		lastSignal = strongSignal;
		if (!strongSignal) armed = false;
		return dropped;
	}

	public final synchronized boolean isRelapseReady() {
		return !disabled && armed && lastSignal && !suppressed;
	}

	public final synchronized void enable() {
		disabled = false;
	}
}
