package com.sun.kvem.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * createUID must never give a UID that isUIDValid rejects.
     */
    @Test
    void everyCreatedUidIsValid() {
        // About one CRC in 16 is below 0x10000000; 300 UIDs meet such a CRC all but surely.
        for (int i = 0; i < 300; i++) {
            String uid = Utils.createUID();
            assertTrue(Utils.isUIDValid(uid), uid);
        }
    }
}
