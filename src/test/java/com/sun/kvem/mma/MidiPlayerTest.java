/*
 * Writes a one-note MIDI sequence as a type 0 file in memory, plays it through MMAMidiBridge and
 * reads the end-of-media event the bridge sends on its port. Every bridge call uses the same id 5
 * that init set up.
 */
package com.sun.kvem.mma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.junit.jupiter.api.Test;

/** The device plays a MIDI file through the bridge and hears of its end on the bridge's port. */
class MidiPlayerTest {

    @Test
    void sequenceIsPlayedToItsEnd() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 480);     // 120 bpm: a quarter note is 0.5 s
        Track track = seq.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
        // Note off at tick 240 is half a 480-tick quarter note, 0.25 s, so duration and end time
        // are 250000 microseconds.
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 240));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, file);
        byte[] midi = file.toByteArray();

        try (Socket device = new Socket(InetAddress.getLoopbackAddress(), MMAMidiBridge.getPort())) {
            device.setSoTimeout(10000);
            assertTrue(MMAMidiBridge.init(5));
            assertEquals(0, MMAMidiBridge.createSequence(5, midi, midi.length));
            assertEquals(250000, MMAMidiBridge.getDuration(5));
            assertEquals(0, MMAMidiBridge.prefetch(5));
            assertEquals(0, MMAMidiBridge.start(5));
            DataInputStream events = new DataInputStream(device.getInputStream());
            // The event is an int code followed by a long media time.
            assertEquals(-1, events.readInt());                // END_OF_MEDIA
            assertEquals(250000, events.readLong());
            assertEquals(250000, MMAMidiBridge.getMediaTime(5));
            MMAMidiBridge.deallocate(5);
            assertTrue(MMAMidiBridge.close(5));
        }
    }
}
