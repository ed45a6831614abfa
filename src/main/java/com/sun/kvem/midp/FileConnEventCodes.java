package com.sun.kvem.midp;

/**
 * This interface defines the event codes used by FileConnection support
 */

public interface FileConnEventCodes {
    /**
     * Codes are parsed with Integer.parseInt when injected and also used as button action
     * commands, so they must remain numeric strings.
     */
    final static String FILE_SYSTEM_MOUNTED   = "6000";
    final static String FILE_SYSTEM_UNMOUNTED = "6001";
}
