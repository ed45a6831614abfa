package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;

/**
 *  Alert type that plays the sound configured for it in the device
 *  properties, either a sampled audio file or a MIDI sequence.
 */
class SoundAlert extends AlertType {

    /** Properties corresponding to the AlertTypes, indexed accordingly */
    private static final String[] PROPERTY_ALERT = {
        null, "alert.info.sound", "alert.warning.sound",
        "alert.error.sound", "alert.alarm.sound",
        "alert.confirmation.sound", "vibrator.sound" };

    /** Property for the default Alert sound when none else found */
    private static final String PROPERTY_ALERT_DEFAULT = "alert.default.sound";

    /**
     * Name of the file that identifies the sound
     */
    private String soundFileName;

    /**
     * Sequence of the sound, if any
     */
    private Sequence sequence;

    /**
     * Clip data of the sound, if any
     */
    private byte[] clipData;

    /**
     * Clip format of the sound, if any
     */
    private AudioFormat clipFormat;

    /**
     * Clip of the sound, if any
     */
    private Clip clip;

    /** Debug instance */
    private static final Debug debug
        = Debug.create(SoundAlert.class);

    /** Indicator if the audio system has already complained about no
     *  audio lines available.*/
    private static boolean audioLineAvailable = true;

    /**
     * Indicator if the sound is being executed.
     */
    private volatile boolean soundRunning = false;

    /**
     * The duration of the alert.
     */
    private long duration = 0;

    /**
     * Indicator that the alert duration has changed and may need to be
     * updated in this object.
     */
    private boolean durationChanged = false;

    /**
     * Constructs a SoundAlert object
     * @param alertType one of the constants from <class>Alert</class>.
     */
    public SoundAlert(int alertType) {
        try {
            soundFileName =
                Device.getProperty(PROPERTY_ALERT[alertType],
                    Device.getProperty(PROPERTY_ALERT_DEFAULT));
        } catch(ArrayIndexOutOfBoundsException x){
            soundFileName = null;
        }

        AudioInputStream stream = null;
        boolean loadedOk = soundFileName != null;
        URL url = null;
        if (loadedOk) {
            url = DevicePropertyManager.getResource(
                Device.getProperties(), soundFileName);
            try {   // First we try sampled formats
                stream = AudioSystem.getAudioInputStream(url);
                // Any other exception leaves stream null, and the file is then tried as MIDI.
                debug.println(1, "Sound: Loaded sampled file {0}", url.toExternalForm());
            } catch (IOException e) { 
                Debug.warning("Sound " + url.toExternalForm() +
                              " does not exist");
                loadedOk = false;
            } catch (Exception e) {
            }
        }
        if (loadedOk && stream == null){
            try {  // Try to load a MIDI sequence
                sequence = MidiSystem.getSequence(url);
                debug.println(1, "Sound: loaded MIDI file");
            } catch (InvalidMidiDataException e) {
                Debug.warning("'" + soundFileName + "' is not valid audio or MIDI file");
                loadedOk = false;
            } catch (Exception e) {
                Debug.warning("'" + soundFileName + "' is not valid audio or MIDI file");
                loadedOk = false;
            }
        }

        if (loadedOk && stream != null)
        try {
            clipFormat = stream.getFormat();
            // A clip needs PCM, so other encodings are converted to 16-bit signed little-endian.
            // The frame size is 2 bytes per channel, for example 4 for stereo.
            if (!clipFormat.getEncoding().equals(
                     AudioFormat.Encoding.PCM_SIGNED) &&
                !clipFormat.getEncoding().equals(
                     AudioFormat.Encoding.PCM_UNSIGNED))
            {
                clipFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    clipFormat.getSampleRate(), 16, clipFormat.getChannels(),
                    2 * clipFormat.getChannels(), clipFormat.getSampleRate(),
                    false);
                stream = AudioSystem.getAudioInputStream(clipFormat, stream);
                clipFormat = stream.getFormat();
            }
            DataLine.Info info = new DataLine.Info(Clip.class, clipFormat);
            if (stream.getFrameLength() != AudioSystem.NOT_SPECIFIED){
                // The buffer holds the whole clip. For example, 44100 frames of 4 bytes each give
                // 176400 bytes. Reading stops early if the stream ends short.
                int size = (int)(stream.getFrameLength() *
                                 clipFormat.getFrameSize());
                clipData = new byte[size];
                int offset = 0;
                int rc = 0;
                do {
                    rc = stream.read(clipData, offset, size - offset);
                    if (rc > 0)
                        offset += rc;
                } while (offset < size && rc > 0);
            } else {
                // With no known length, the stream is read in 4 KB chunks until end of stream.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int rc = 0;
                do {
                    rc = stream.read(buffer, 0, buffer.length);
                    if (rc <= 0)
                        break;
                    baos.write(buffer, 0, rc);
                } while (true);
                clipData = baos.toByteArray();
            }
            clip = (Clip) AudioSystem.getLine(info);
            // The flag is static, so the warning is printed once across all alerts until a line is
            // obtained again.
            audioLineAvailable = true;
        } catch (LineUnavailableException e) {
            if(audioLineAvailable){
                Debug.warning("Cannot access audio system");
                audioLineAvailable = false;
            }
            loadedOk = false;
        } catch (Exception e) {
            debug.exception(1, e);
            System.err.println(e);
            loadedOk = false;
        } finally {
           // The guard above ensures stream is non-null here.
           try { stream.close(); } catch (IOException e2) {}
        }
        // Partly loaded data is dropped, so playAlert later sees neither a sequence nor a clip.
        if(!loadedOk){
            close();
            setDefaultSound();
        }
    }

    /**
     * Plays the sound of this alert, if any.
     *
     * @return true if the alert was executed, false otherwise
     */
    @Override
    public boolean playAlert(){
        // A MIDI sequence takes precedence if both were somehow set.
        if (sequence != null) {
            return playMidi();
        } else if (clip != null) {
            return playSampled();
        }
        return false;
    }

    /**
     * Sets alert duration.
     * @param duration alert duration
     */
    @Override
    public synchronized void setDuration(int duration){
        // The flag lets a playback already in progress pick up the new deadline.
        this.duration = duration;
        durationChanged = true;
    }

    /**
     * Play the MIDI sound for the specified duration.
     * @return true if succeeded, false otherwise
     */
    private boolean playMidi(){
        long terminate = 0;
        // soundRunning is tested and set under the lock, so overlapping calls return false instead
        // of playing twice.
        synchronized(this){
            if(soundRunning)
                return false;
            // With no duration, terminate stays 0 and the sequence plays once.
            if(duration > 0){
                terminate = System.currentTimeMillis() + duration;
                durationChanged = false;
            }
            soundRunning = true;
        }
        if (sequence != null){
            Sequencer sequencer = null;
            try {
                sequencer = MidiSystem.getSequencer();
                sequencer.open();
                sequencer.setSequence(sequence);
                // The sequence is replayed from the start until the deadline passes.
                do {
                    sequencer.setMicrosecondPosition(0);
                    sequencer.start();
                    // Give the sequencer time to start
                    try {
                        // isRunning can report false before playback has begun, so a pause is
                        // taken before polling.
                        Thread.sleep(100);
                    } catch (Exception e) {}
                    while (sequencer.isRunning()) {
                        synchronized(this){
                            if(durationChanged){
                                terminate = duration > 0 ?
                                    System.currentTimeMillis() + duration : 0;
                                durationChanged = false;
                            }
                        }
                        // Stop once the duration, if any, has elapsed
                        if(terminate > 0 &&
                           System.currentTimeMillis() > terminate)
                            break;
                        try {
                            Thread.sleep(100);
                        }  catch (Exception e) {
                            break;
                        }
                    }
                } while(System.currentTimeMillis() < terminate);
                sequencer.stop();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // soundRunning is cleared before returning, so finally also closes the sequencer
                // after a successful play.
                soundRunning = false;
                return true;
            } catch (Exception e) {
                debug.exception(1, e);
                soundRunning = false;
            } finally {
                if (sequencer != null && !soundRunning)
                    sequencer.close();
            }
        }
        return false;
    }

    /**
     * Play the clip sound for the specified duration.
     * @return true if succeeded, false otherwise
     */
    private boolean playSampled(){
        if (clip == null || clipData == null || clipFormat == null)
            return false;

        long terminate = 0;
        try {
            synchronized(this){
                if(soundRunning)
                    return false;
                if (!clip.isOpen()) {
                    // The deadline is computed only on the call that opens the clip. The finally
                    // block closes the clip after each play, so normally every call opens it.
                    clip.open(clipFormat, clipData, 0, clipData.length);
                    if(duration > 0){
                        terminate = System.currentTimeMillis() + duration;
                        durationChanged = false;
                    }
                }
                soundRunning = true;
            }
            do {
                // The clip is rewound and replayed until the deadline passes. With no duration it
                // plays once.
                clip.setFramePosition(0);
                clip.start();
                // Give the clip some time to start
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
                while (clip.isActive()) {
                    synchronized(this){
                        if(durationChanged){
                            terminate = duration > 0 ?
                                System.currentTimeMillis() + duration : 0;
                            durationChanged = false;
                        }
                    }
                    // Stop once the duration, if any, has elapsed
                    if(terminate > 0 &&
                       System.currentTimeMillis() > terminate)
                        break;
                    try {
                        Thread.sleep(100);
                    }  catch (InterruptedException e) {
                        break;
                    }
                }
            } while(System.currentTimeMillis() < terminate);
            clip.stop();
            soundRunning = false;
            return true;
        } catch (LineUnavailableException e) {
            if (audioLineAvailable) {
                Debug.warning("Cannot access audio system");
                audioLineAvailable = false;
            }
            soundRunning = false;
        } catch (Exception e) {
            debug.exception(1, e);
            soundRunning = false;
        } finally {
            // The clip is closed after every finished or failed play, but not when another call is
            // still playing it.
            if (clip != null && !soundRunning)
                clip.close();
        }
        return false;
    }

    /**
     * Switches to the implementation-specific default alert sound.
     * No default sound is provided.
     */
    private void setDefaultSound(){
    }

    /**
     * Closes the alert and releases the loaded sound data.
     */
    @Override
    public void close() {
        if (clip != null){
            if (clip.isOpen())
                clip.close();
        }
        // Clearing the references makes playAlert return false from now on.
        sequence = null;
        clip = null;
        clipData = null;
        clipFormat = null;
    }
}
