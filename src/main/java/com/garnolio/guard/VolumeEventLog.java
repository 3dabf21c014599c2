/*
 * Parses text log output for music-stream setStreamVolume entries and returns those that are new
 * since the previous call, at most 1.8 s older than sampleTime, made without the volume UI flag,
 * and sent by a package other than this one or system UI. previousLines holds the matching lines
 * from the last call, and the first call only records them. sampleTime must be wall-clock epoch
 * milliseconds, because it is compared with log timestamps read in the system time zone.
 */
package com.garnolio.guard;

import android.media.AudioManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VolumeEventLog {
    /**
     * Groups 1–6 are month, day, hour, minute, second and millisecond; group 7 is the volume
     * index, 8 the hex flags with an optional 0x, and 9 the calling package.
     */
    public static final Pattern logPattern = Pattern.compile(
        "(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})[:.](\\d{3}).*"
            + "setStreamVolume\\(stream:(?:STREAM_MUSIC|3)\\s+index:(\\d+)\\s+"
            + "flags:(?:0x)?([0-9a-fA-F]+)\\) from ([A-Za-z][A-Za-z0-9_.]+)");

    public HashSet previousLines = new HashSet();
    public boolean hasPrevious;

    public final ArrayList parseVolumeEvents(long sampleTime, String output, String ownPackage) {
        ArrayList events = new ArrayList();
        // Output longer than 1,000,000 characters returns an empty list and leaves previousLines
        // and hasPrevious unchanged.
        if (output.length() > 1_000_000) return events;
        HashSet currentLines = new HashSet();
        // Log lines have no year, so the year of sampleTime is assumed.
        int year = Instant.ofEpochMilli(sampleTime).atZone(ZoneId.systemDefault()).getYear();
        for (String line : output.split("\\r?\\n")) {
            // At most 512 matching lines are kept; later lines are neither recorded nor reported.
            if (currentLines.size() >= 512) break;
            Matcher match = logPattern.matcher(line);
            if (!match.find()) continue;
            currentLines.add(line);
            // 第一次读取只记录已有日志，之后只处理新出现的行。
            if (!hasPrevious || previousLines.contains(line)) continue;
            try {
                // The millisecond group is multiplied by 1,000,000 to give nanoseconds. An
                // impossible date or an unparseable number throws, and the catch below skips that
                // line.
                long eventTime = LocalDateTime.of(
                    year, Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2)),
                    Integer.parseInt(match.group(3)), Integer.parseInt(match.group(4)),
                    Integer.parseInt(match.group(5)), Integer.parseInt(match.group(6)) * 1_000_000)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                long ageMillis = sampleTime - eventTime;
                // For example, with a sample at 10:00:05.000, an event at 10:00:03.500 (age 1500)
                // is kept, one at 10:00:03.000 (age 2000) is dropped, and future timestamps are
                // dropped.
                if (ageMillis < 0 || ageMillis > 1800) continue;
                int flags = Integer.parseInt(match.group(8), 16);
                String packageName = match.group(9);
                if ((flags & AudioManager.FLAG_SHOW_UI) != 0
                    || packageName.equals(ownPackage) || packageName.equals("com.android.systemui")) continue;
                events.add(new Event(Integer.parseInt(match.group(7)), packageName));
            } catch (RuntimeException ignored) { }
        }
        // The set is replaced rather than merged, so a line that drops out of the output and later
        // reappears counts as new.
        previousLines = currentLines;
        hasPrevious = true;
        return events;
    }

    public static final class Event {
        public final int volumeIndex;
        public final String packageName;

        public Event(int volumeIndex, String packageName) {
            this.volumeIndex = volumeIndex;
            this.packageName = packageName;
        }
    }
}
