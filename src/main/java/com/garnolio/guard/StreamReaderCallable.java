/*
 * Reads one stream of process through PrivilegedInstaller.readLimitedString: standard output when
 * mode is 0 and standard error otherwise. Separate instances let each stream be read by its own
 * task.
 */
package com.garnolio.guard;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class StreamReaderCallable implements Callable {
    public final int mode;
    public final Process process;

    public StreamReaderCallable(Process process, int mode) {
        this.mode = mode;
        this.process = process;
    }

    @Override
    public Object call() throws IOException {
        if (mode == 0) {
            return PrivilegedInstaller.readLimitedString(process.getInputStream());
        }
        return PrivilegedInstaller.readLimitedString(process.getErrorStream());
    }
}
