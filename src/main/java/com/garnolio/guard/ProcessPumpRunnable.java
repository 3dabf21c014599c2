/*
 * Serves a ShizukuExtensionServer.RemoteProcess on a worker thread. Kind 0 aborts it and kind 1
 * closes it, while kinds 2 and 3 pump its stdout and stderr into the write ends of their pipes.
 * Other kinds copy the caller's stdin pipe into the process's input.
 */
package com.garnolio.guard;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pumps the streams of a remote process, aborts or closes it.
 * Logic dispatched by kind constant.
 */
public final class ProcessPumpRunnable implements Runnable {
    public final int kind;
    public final ShizukuExtensionServer.RemoteProcess remote;

    public ProcessPumpRunnable(ShizukuExtensionServer.RemoteProcess remote, int kind) {
        this.kind = kind;
        this.remote = remote;
    }

    @Override
    public final void run() {
        // Checked exceptions of the remote process propagate unchanged.
        try {
            switch (kind) {
                case 0:
                    remote.abort();
                    break;
                case 1:
                    remote.close();
                    break;
                case 2:
                    remote.pump(remote.process.getInputStream(), remote.stdoutPipe[1]);
                    break;
                case 3:
                    remote.pump(remote.process.getErrorStream(), remote.stderrPipe[1]);
                    break;
                default:
                    try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(remote.stdinPipe[0]);
                            OutputStream output = remote.process.getOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int total = 0;
                        int read;
                        // Copies in 4096-byte chunks, flushing each so the process sees input at
                        // once, until closing is set or the pipe reaches end of stream.
                        while (!remote.closing.get() && (read = input.read(buffer)) != -1) {
                            // More than 65536 bytes in total aborts before the chunk that crossed
                            // the limit is written; for example 16 full chunks reach exactly 65536
                            // and still pass.
                            if ((total += read) > 65536) {
                                remote.abort();
                                break;
                            }
                            output.write(buffer, 0, read);
                            output.flush();
                        }
                    } catch (IOException ignored) {
                        remote.abort();
                    }
                    break;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call, and the erased cast rethrows the original
     * throwable unchanged; it never returns, and the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
