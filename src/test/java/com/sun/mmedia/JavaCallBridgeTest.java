/*
 * Checks that a player reached through the integer handle from JavaCallBridge turns full-screen
 * mode on and off and stays visible afterwards. The mmapi.soundPlayer property names SilentPlayer,
 * whose constructor records itself in last, so the test can look up the matching MediaPlayer
 * through MediaBridge.
 */
package com.sun.mmedia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The device's calls on a player, through the handles JavaCallBridge gives out. */
class JavaCallBridgeTest {

    /** A player that plays nothing; the bridge makes it from the mmapi.soundPlayer setting. */
    public static class SilentPlayer implements Player {
        /**
         * Overwritten by every construction, so it holds the most recently made instance; it is
         * static and shared across tests.
         */
        static SilentPlayer last;
        public SilentPlayer() { last = this; }
        public void init(byte[] data, String extension) {}
        public void init(String url, String extension) {}
        public void start() {}
        public void stop() {}
        public void close() {}
        public void setMediaTime(long mediaTime) {}
        public long getMediaTime() { return 0; }
        public long getDuration() { return 0; }
        public void setRate(long rate) {}
        public long getRate() { return 100000; }
        public void setVolume(long volume) {}
        public long getVolume() { return 100; }
        public void resume() {}
        public boolean isStopped() { return true; }
    }

    @Test
    void fullScreenIsSetOnAndOff() {
        System.setProperty("mmapi.soundPlayer", SilentPlayer.class.getName());
        try {
            // Called only after the property is set, because the property names the player class
            // to be constructed.
            int id = JavaCallBridge.createSoundPlayer("audio/x-wav", "file:clip.wav");
            JavaCallBridge.setVisible(id, true);
            JavaCallBridge.setDisplayFullScreen(id, true);
            MediaPlayer player = MediaBridge.getMediaPlayer(SilentPlayer.last);
            assertTrue(player.isFullScreenMode());
            JavaCallBridge.setDisplayFullScreen(id, false);
            assertFalse(player.isFullScreenMode());
            assertTrue(player.isVisible(), "leaving full screen hid the player");
        } finally {
            // Cleared even when an assertion fails, so later tests don't pick up SilentPlayer.
            System.clearProperty("mmapi.soundPlayer");
        }
    }
}
