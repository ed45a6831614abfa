package com.sun.kvem.mma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The device records through the capture bridge: open, start, then each read's samples arrive on the capture
 * port. The test sound device (src/test/resources/alsa-file.conf, set by the pom) captures src/test/resources/alsa-in.raw.
 */
class AudioCaptureTest {

    @Test
    void capturedSamplesReachTheDevice() throws Exception {
        byte[] sound = Files.readAllBytes(new File("src/test/resources/alsa-in.raw").toPath());
        // The device end is connected before open, and the samples of each read arrive on this
        // connection.
        try (Socket device = new Socket(InetAddress.getLoopbackAddress(), AudioCapture.getPort())) {
            device.setSoTimeout(10000);
            // 8000 Hz, 16-bit, mono: 4000 bytes are 2000 samples, a quarter of a second.
            assertTrue(AudioCapture.open(8000, 16, 1, 0));
            assertEquals(1, AudioCapture.command(1, 0));         // RECORDER_START
            assertEquals(4000, AudioCapture.read(4000));
            InputStream in = device.getInputStream();
            byte[] got = new byte[4000];
            assertEquals(4000, in.readNBytes(got, 0, 4000));
            // The bytes arrive unchanged, equal to the start of alsa-in.raw.
            assertArrayEquals(Arrays.copyOf(sound, 4000), got);
            assertEquals(1, AudioCapture.command(3, 0));         // RECORDER_STOP
            // Once stopped, a read returns 0 bytes.
            assertEquals(0, AudioCapture.read(4000), "a stopped recorder reads nothing");
        }
    }
}
