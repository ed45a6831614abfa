/*
 * Plays one note per thread on channel 15 of a synthesizer shared by all tones. run opens the
 * synthesizer on first use, sends note on, sleeps for duration milliseconds and sends note off. If
 * the synthesizer fails to load or open, or has fewer than 16 channels, every tone does nothing.
 */
package com.sun.kvem.mma;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;

class ToneThread extends Thread {
    private static Synthesizer synth;
    private static MidiChannel channels[];
    private static boolean supported;

    private int note;
    private int volume;
    private int duration;

    static {
        try { 
            synth = MidiSystem.getSynthesizer();
            channels = synth.getChannels();
            if (channels != null && channels.length >= 16)
                supported = true;
        } catch (Exception ex) { 
            synth = null;
        }
    }
    
    ToneThread( int note, int volume, int duration) {
        this.note = note;
        this.volume = volume;
        this.duration = duration;
    }
    
    public void run()  { 
        if (!supported)
            return;

        try {
            if (!synth.isOpen())
                synth.open();
        } catch (MidiUnavailableException ex) {
            return;
        }
        
        channels[MMAMidiBridge.TONE_CHANNEL].programChange(73);

        channels[MMAMidiBridge.TONE_CHANNEL].noteOn(note, volume);
        try {
            sleep(duration);
        } catch (InterruptedException ix) { }
        // Note off is sent even when the sleep is interrupted, which ends the tone early.
        channels[MMAMidiBridge.TONE_CHANNEL].noteOff(note, volume);
    }
}
