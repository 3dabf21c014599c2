/*
 * Predicate whose behaviour depends on mode. Mode 0 matches map entries whose automatic-threat
 * value has the argument as its source file. Any other mode matches tracks that
 * MusicLibrary.isSameTrack pairs with the argument. If the argument or input does not fit the
 * mode, the casts throw ClassCastException.
 */
package com.garnolio.guard;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class MatchPredicate
implements Predicate {
    public final Object argument;
    public final int mode;

    public MatchPredicate(int mode, Object argument) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.mode) {
            case 0: {
                // Threat entry whose source is the given file
                File file = (File)this.argument;
                Map.Entry entry = (Map.Entry)obj;
                ConcurrentHashMap.KeySetView queuedFiles = TrendAntivirusEngine.queuedFiles;
                return file.equals(((TrendAntivirusEngine.AutomaticThreat)entry.getValue()).sourceFile);
            }
            default: {
                MusicTrack musicTrack = (MusicTrack)this.argument;
                return MusicLibrary.isSameTrack((MusicTrack)obj, musicTrack);
            }
        }
    }
}
