/*
 * Collects lines added to the libsu output list into a shared buffer and passes the buffered text
 * to PrivilegedManagerClient.recordRootEvidence, but only while the root channel is requested. The
 * buffer is trimmed from the front, so it never holds more than 65536 characters.
 */
package com.garnolio.guard;

import android.content.Context;

/** Collects root shell output lines, keeps the last 65536 characters and records them as root evidence. */
class RootOutputCollector extends com.topjohnwu.superuser.CallbackList<String> {
    public final Context context;
    public final StringBuilder buffer;

    public RootOutputCollector(java.util.List<String> output, Context context, StringBuilder buffer) {
        super(output);
        this.context = context;
        this.buffer = buffer;
    }

    @Override
    public final void onAddElement(String item) {
        String line = item;
        // Lines are not buffered at all while the root channel is off.
        if (!RootStarter.isRootChannel(context)) return;
        // The buffer is locked because the caller's StringBuilder is shared.
        synchronized (buffer) {
            buffer.append(line == null ? "" : line).append('\n');
            // Oldest text is dropped first: a buffer of 65530 characters plus a 10-character line
            // and its newline reaches 65541, so the first 5 characters are deleted.
            if (buffer.length() > 65536)
                buffer.delete(0, buffer.length() - 65536);
            String text = buffer.toString();
            PrivilegedManagerClient.recordRootEvidence(text);
        }
    }
}
