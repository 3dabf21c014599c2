/*
 * Sets or clears FLAG_SECURE on a window from the "privacyMode" flag in the "ui" preferences,
 * which defaults to off.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.WindowManager;

abstract class PrivacyWindowPolicy {
	public static void applyPrivacyFlag(Context context, Window window) {
		if (window == null) {
			return;
		}
		final WindowManager.LayoutParams attributes = window.getAttributes();
		final int flags = computePrivacyFlags(context, attributes.flags);
		// Attributes are written back only when the flag actually changes, so repeated calls with
		// an unchanged setting trigger no window update.
		if (flags != attributes.flags) {
			attributes.flags = flags;
			window.setAttributes(attributes);
		}
	}

	public static int computePrivacyFlags(Context context, int currentFlags) {
		final SharedPreferences ui = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
		final boolean enabled = ui.getBoolean("privacyMode", false);
		return enabled
				? currentFlags | WindowManager.LayoutParams.FLAG_SECURE
				: currentFlags & ~WindowManager.LayoutParams.FLAG_SECURE;
	}

}
