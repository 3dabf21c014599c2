/*
 * Runs one of two background jobs picked by kind. Kind 0 drains a file-descriptor stream into a
 * UTF-8 string. Any other kind asks a Privileges object to request Shizuku permission and returns
 * whatever that call returns.
 */
package com.garnolio.guard;

import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OutputReadingCallable implements Callable {
    public final int kind;
    public final Object target;

    public OutputReadingCallable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() throws IOException {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                {
                    InputStream stream = (ParcelFileDescriptor.AutoCloseInputStream) target;
                    AtomicBoolean started = ShizukuStarter.started;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Reads the stream to its end but keeps at most 64 KiB of it.
                    while (true) {
                        int read = stream.read(buffer);
                        if (read == -1) {
                            // The bytes are decoded once, at end of stream, so a multi-byte
                            // character split between two reads is still joined correctly.
                            return output.toString(StandardCharsets.UTF_8.name());
                        }
                        // Once 65536 bytes are kept, count is zero and later reads are consumed
                        // but dropped; e.g. with 65000 kept and 4096 read, only 536 are written.
                        int count = Math.min(read, 65536 - output.size());
                        if (count > 0) {
                            output.write(buffer, 0, count);
                        }
                    }
                }
            default:
                return ((Privileges) target).requestShizukuPermission();
        }
    }
}
