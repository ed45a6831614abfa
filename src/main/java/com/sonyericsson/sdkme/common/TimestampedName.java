/*
 * Builds a file name that carries the local time of construction, placed before the last
 * extension. The name is computed once in the constructor and returned unchanged by toString.
 */
package com.sonyericsson.sdkme.common;

import java.util.Calendar;

/**
 * Helper to create a 'name-yyyyMMdd-HHmmss.ext' file name
 */
final class TimestampedName {
    private String name;

    TimestampedName(String name) {
        this.name = addTimestamp(name);
    }

    public final String toString() {
        return name;
    }

    /**
     * The split uses the last dot anywhere in the string. With no dot, the whole string is the
     * base and no extension is appended.
     */
    private final String addTimestamp(final String oldFile) {
        int lastDot = oldFile.lastIndexOf('.');
        String name = null;
        String ext = null;
        if (lastDot != -1) {
            name = oldFile.substring(0, lastDot);
            ext = oldFile.substring(lastDot + 1);
        } else {
            name = oldFile;
        }
        Calendar date = Calendar.getInstance();
        StringBuffer newName = new StringBuffer(name);
        newName.append('-');
        // The year is appended as its full number, unpadded. Month, day and time fields go through
        // twoDigits, so the stamp has a fixed width.
        newName.append(date.get(Calendar.YEAR));
        newName.append(twoDigits(date.get(Calendar.MONTH) + 1)); // month is 0 based
        newName.append(twoDigits(date.get(Calendar.DATE)));
        newName.append('-');
        newName.append(twoDigits(date.get(Calendar.HOUR_OF_DAY)));
        newName.append(twoDigits(date.get(Calendar.MINUTE)));
        newName.append(twoDigits(date.get(Calendar.SECOND)));
        if (ext != null) {
            newName.append('.');
            newName.append(ext);
        }
        return newName.toString();
    }

    /* Pads single-digit numbers with a leading zero */
    private final String twoDigits(int number) {
        // For example, 12 returns "12" and 7 becomes "07", keeping each field two characters wide.
        if (number >= 10) {
            return Integer.toString(number);
        } else {
            StringBuffer result = new StringBuffer("0");
            result.append(number);
            return result.toString();
        }
    }
}
