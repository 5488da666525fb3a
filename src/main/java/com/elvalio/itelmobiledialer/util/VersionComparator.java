package com.elvalio.itelmobiledialer.util;

/**
 * Compares dotted version names part by part as numbers, so "2.10" is newer than "2.9". A missing
 * part counts as 0 and a part that is not a number counts by its digits only.
 */
public class VersionComparator {
    private final String version;

    public VersionComparator(String version) {
        this.version = version;
    }

    /** Positive when this version is newer than the other, negative when older, 0 when equal. */
    public int compare(String other) {
        String[] mine = version.trim().split("\\.");
        String[] theirs = other.trim().split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int difference = Long.compare(part(mine, i), part(theirs, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
