/*
 * Loads a named device resource once and turns it into something that can be replayed. Sampled
 * audio becomes an open Clip, with μ-law and A-law converted to signed PCM first. Any other
 * readable resource is handed to the MIDI Sequencer. thisSound holds whichever stage was reached,
 * and null after a load failure. play picks the player by type, blocks until the sound ends and
 * rewinds it; playAsynch runs play on a new thread, and close releases the open line or sequencer.
 */
package com.sun.kvem;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;

public class SoundFile {

    /**
     * Holds an AudioInputStream or BufferedInputStream during construction, then a Clip or
     * Sequencer. It is null after a failure, and it stays an AudioInputStream when no audio line
     * could be opened, in which case play returns false.
     */
    private Object thisSound;
    /**
     * Set by the meta listener on the sequencer's thread and polled by playMidi.
     */
    private boolean midiEOM;

    private static final Debug debug = Debug.create(SoundFile.class);

    /**
     * Shared by all instances, so the "Cannot access audio system" warning is printed once until a
     * clip opens again.
     */
    private static boolean audioLineAvailable = true;

    public SoundFile(String name) {
	URL url = DevicePropertyManager.getResource(Device.getProperties(),
						    name);

	try {
	    // A missing resource raises IOException; a format the sampled API cannot read goes to the
	    // generic catch and is retried as raw bytes for MIDI.
	    thisSound = AudioSystem.getAudioInputStream(url);
	    debug.println(1, "Sound: Loaded sampled file {0}", url.toExternalForm());
        } catch (IOException ex) {
            Debug.warning("Sound " + url.toExternalForm() + " does not exist");
            thisSound = getDefaultSound();
	} catch (Exception ex) {
	    // try every other file type!
	    try {
		InputStream in = url.openStream();
		// Wraps the raw stream in a 1024-byte buffer before it goes to the sequencer.
		thisSound = new BufferedInputStream(in, 1024);
		debug.println(1, "Sound: [" + ex + "] loaded BufferedInputStream file");
	    } catch (Exception e) {
		Debug.warning("'" + name + "' is not valid sound file");
		thisSound = getDefaultSound();
		return;
	    }
	}
	if (thisSound instanceof AudioInputStream) {
	    try {
		AudioInputStream ain = (AudioInputStream)thisSound;
		Clip clip;
		AudioFormat cFormat = ain.getFormat();
		// Handle Law stuff
		if (cFormat.getEncoding() == AudioFormat.Encoding.ULAW ||
		    cFormat.getEncoding() == AudioFormat.Encoding.ALAW) {
		    // Example: 8-bit mono μ-law with 1-byte frames becomes 16-bit signed big-endian PCM
		    // with 2-byte frames at the same rate.
		    AudioFormat tmp = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED ,
						      cFormat.getSampleRate(),
						      cFormat.getSampleSizeInBits() * 2,
						      cFormat.getChannels(),
						      cFormat.getFrameSize() * 2,
						      cFormat.getFrameRate(),
						      true);
		    ain = AudioSystem.getAudioInputStream(tmp, ain);
		    cFormat = tmp;
		}
		// Buffer size is the frame count times the converted frame size; for 8000 frames at 2
		// bytes that is 16000 bytes.
		clip = (Clip)AudioSystem.getLine(
		    new DataLine.Info(Clip.class, ain.getFormat(),
			(int)ain.getFrameLength() * cFormat.getFrameSize()));
		clip.open(ain);
		thisSound = clip;
		// Re-arms the warning, so a later line failure is reported again.
		audioLineAvailable = true;
	    } catch (LineUnavailableException e) {
		if (audioLineAvailable) {
		    Debug.warning("Cannot access audio system");
		    audioLineAvailable = false;
		}
		return;
	    } catch (Exception ex) {
		debug.exception(1, ex);
		System.err.println(ex);
		thisSound = getDefaultSound();
		return;
	    }
	} else if (thisSound instanceof Sequence ||
		   thisSound instanceof BufferedInputStream) {
	    Sequencer sequencer;
	    try {
		sequencer = MidiSystem.getSequencer();
		sequencer.open();
		if (thisSound instanceof Sequence) {
		    sequencer.setSequence((Sequence)thisSound);
		} else {
		    sequencer.setSequence((BufferedInputStream)thisSound);
		}
	    } catch (InvalidMidiDataException e) {
		Debug.warning("'" + name + "' is not valid sound file");
		thisSound = getDefaultSound();
		return;
	    } catch (Exception ex) {
		ex.printStackTrace();
		thisSound = getDefaultSound();
		return;
	    }
	    // The listener flags end of track, which ends the wait loop in playMidi.
	    sequencer.addMetaEventListener(new MetaEventListener() {
		public void meta(MetaMessage meta) {
		    // 47 is the MIDI end-of-track meta event
		    if (meta.getType() == 47) {
			midiEOM = true;
		    }
		}
	    });
	    thisSound = sequencer;
	}
    }

    /**
     * Synchronous play
     */
    public synchronized boolean play() {
	// Synchronized, so overlapping playAsynch calls on one instance play one after another.
	if (thisSound instanceof Sequencer) {
	   return playMidi();
	} else if (thisSound instanceof Clip) {
	   return playSampled();
	}
	return false;
    }

    /**
     * Asynchronous play. No indication of completion exists with
     * this API. Return value is ignored
     */
    public void playAsynch() {
	// Each call starts a new thread, and the result of play is discarded.
	new Thread(new Runnable() {
	    public void run() {
		play();
	    }
	 }).start();
    }

    private boolean playMidi() {
	if (thisSound instanceof Sequencer) {
	    Sequencer sequencer = (Sequencer)thisSound;
	    // Cleared before start, so the end flag from an earlier play does not stop this one at
	    // once.
	    midiEOM = false;
	    sequencer.start();
	    while (! midiEOM) {
		try {
		    // Polls every 99 ms; an interrupt ends the wait early and playback is stopped.
		    Thread.sleep(99);
		} catch (Exception ex) {
		    break;
		}
	    }
	    // Stopping and rewinding lets the next play start from the beginning.
	    sequencer.stop();
	    sequencer.setMicrosecondPosition(0);
	    return true;
	} else {
	    return false;
	}
    }

    private boolean playSampled() {
	if (thisSound instanceof Clip) {
	    Clip clip = (Clip)thisSound;
	    clip.start();
	    try {
		// The first pause gives the clip time to become active, so the isActive loop below does
		// not exit before playback starts.
		Thread.sleep(99);
	    } catch (Exception e) {
	    }
	    while (clip.isActive()) {
		try {
		    Thread.sleep(99);
		} catch (Exception ex) {
		    break;
		}
	    }
	    clip.stop();
	    // Rewinds so the clip can be replayed.
	    clip.setFramePosition(0);
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Yields null, which leaves the instance with nothing to play; play then returns false.
     */
    private Object getDefaultSound() {
	return null;
    }

    /**
     * Close this sound.
     */
    public void close() {
	// Nothing to release when loading failed.
	if (thisSound == null) {
	    return;
	}
	if (thisSound instanceof Clip) {
	    Clip clip = (Clip)thisSound;
	    if (clip.isOpen()) {
	        clip.close();
	    }
	}
	if (thisSound instanceof Sequencer) {
	    Sequencer sequencer = (Sequencer)thisSound;
	    if (sequencer.isOpen()) {
		sequencer.close();
	    }
	}
    }
}
