package com.sonyericsson.sdkme.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Drive types of the file-system roots, as the file explorer's root providers filter them. */
class DriveTypeCheckerTest {

    /**
     * Uses the first root the JVM lists, so the test runs on whichever machine's first drive.
     */
    @Test
    void aRootHasAStorageTypeAndOtherLettersHaveNoRoot() {
        char root = File.listRoots()[0].getAbsolutePath().charAt(0);
        int type = DriveTypeChecker.getDriveType(root);
        assertTrue(type >= 2 && type <= 6, "type " + type);
        // '#' is no drive letter, so it must give 1, unlike any real root.
        char none = '#';
        assertEquals(1, DriveTypeChecker.getDriveType(none));
    }
}
