package com.sun.kvem.mma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * The device asks the media bridge for a tone. The test sound device (src/test/resources/alsa-file.conf, set by the
 * pom) writes what is played into target/alsa-out-44100.raw.
 */
class MMAMidiBridgeTest {

    @Test
    void toneIsPlayedOnTheSoundDevice() throws Exception {
        File played = new File("target/alsa-out-44100.raw");
        // Removing earlier output makes sure only sound from this test counts.
        played.delete();
        // A return of 1 means the tone request was accepted.
        assertEquals(1, MMAMidiBridge.playTone(69, 127, 400));
        boolean sound = false;
        // Polls every 200 ms for up to 10 s, because the file fills while the tone plays. Silence
        // is all zero bytes, so any nonzero byte counts as sound.
        for (long end = System.currentTimeMillis() + 10000; !sound && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            if (played.exists()) {
                for (byte b : Files.readAllBytes(played.toPath())) {
                    if (b != 0) {
                        sound = true;
                        break;
                    }
                }
            }
        }
        assertTrue(sound, "no sound was played");
    }
}
