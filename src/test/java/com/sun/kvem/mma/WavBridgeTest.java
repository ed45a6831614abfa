package com.sun.kvem.mma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The device plays WAV samples through the bridge: realize gives the data port, open the line, then length-prefixed
 * chunks, each answered with one status byte. The test sound device (src/test/resources/alsa-file.conf, set by the
 * pom) writes what is played into target/alsa-out-8000.raw.
 */
class WavBridgeTest {

    @Test
    void samplesTheDeviceSendsArePlayed() throws Exception {
        byte[] samples = new byte[8000];              // 0.5 s of 8 kHz 16-bit mono
        for (int i = 0; i < samples.length; i += 2) {
            // The argument advances by π/20 per byte, so one period is 40 bytes or 20 samples: 400
            // Hz at 8 kHz. The low byte comes first.
            short v = (short) (Math.sin(i * Math.PI / 20) * 12000);
            samples[i] = (byte) v;
            samples[i + 1] = (byte) (v >> 8);
        }
        File played = new File("target/alsa-out-8000.raw");
        played.delete();
        // realize, called before open, returns the data port for player 7.
        int port = WavBridge.realize(7);
        assertTrue(port > 0);
        assertTrue(WavBridge.open(7, 8000, 16, 1, 4096));
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            InputStream in = s.getInputStream();
            // Two chunks of 4000 bytes, each preceded by its length as an int. Each is answered
            // with status byte 0 before the next is sent.
            for (int off = 0; off < samples.length; off += 4000) {
                out.writeInt(4000);
                out.write(samples, off, 4000);
                assertEquals(0, in.read());
            }
            // Draining before close lets every sample reach the output file.
            WavBridge.drain(7);
            assertTrue(WavBridge.close(7));
        }
        byte[] sound = Files.readAllBytes(played.toPath());
        // Only the first 8000 bytes are compared, since the output may be longer.
        assertArrayEquals(samples, Arrays.copyOf(sound, Math.min(sound.length, samples.length)));
        // A second close returns false once the player is gone.
        assertFalse(WavBridge.close(7), "a closed player is gone");
    }
}
