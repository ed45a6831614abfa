/*
 * Bridges a native MIDI player to the Java Sound API. Each numeric player id maps to a MIDIPlayer
 * in a shared table, and every static entry point looks up that id and forwards the call,
 * returning a fixed fallback value when the id is unknown. A single server socket is bound to a
 * free port when the class loads. During init each player blocks until a client connects to it,
 * and at end of media the player writes an int -1 and then the media length in microseconds to
 * that client. Players are driven as init, createSequence or createSequence2, prefetch, start and
 * stop, then deallocate and close; playTone is separate and plays one note on its own thread.
 */
package com.sun.kvem.mma;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;

/**
 * external native methods and a socket server
 *  implementation for MIDI Player.
 *
*/

public class MMAMidiBridge {

    /**
     * Maps Integer player ids to MIDIPlayer instances. init stores each new player here and
     * replaces any player already held under the same id; every other entry point only reads the
     * table.
     */
    private static Hashtable playersHash = new Hashtable(2);
    private static final boolean DEBUG = false;  
    /**
     * Meta type 47 is the standard MIDI end-of-track event; meta() compares against it to detect
     * the end of playback.
     */
    private static final int META_EVENT_END_OF_MEDIA = 47;

    /**
     * Used only as a shared lock object, so start, stop, setMediaTime and getMediaTime of every
     * player serialize on the same monitor.
     */
    private static MMAMidiBridge bridge = new MMAMidiBridge(); 

    /**
     * Used by the pitch case of common: a shift moved into 0..4000 and multiplied by this factor
     * lands in the 14-bit bend range 0..16383.
     */
    private static final float pitchFactor = 4.09575F; // 16383/4000
    private static ServerSocket serverSocket = null;
    private static int port = 0;
    /**
     * Marker int written to the client socket ahead of the media length when playback reaches its
     * end.
     */
    private static final int END_OF_MEDIA = -1;
    /**
     * Channel index used by ToneThread; tones play only when the synthesizer offers at least 16
     * channels, so that this index exists.
     */
    static final int TONE_CHANNEL = 15;

    static {  
        try { 
            // Port 0 asks the system for any free port. If binding fails, the exception is
            // swallowed, port stays 0 and every later init returns false.
            serverSocket = new ServerSocket(0);
            port = serverSocket.getLocalPort();
        } catch (Exception ex) { }
    }

    /**
     * Tells the native side which local port to connect to. A client must connect there for init
     * to return, because init blocks in accept.
     */
    public static int getPort()  { 
        return port; 
    }
    
    /** 
     * create a MIDIPlayer, initialize 
     */
    public static boolean init(  int player) {
        // A port above zero means the server socket was bound. The player is stored before its
        // init runs, so its id stays in the table even when init then fails.
        if (port > 0) {
            MIDIPlayer p =  new MIDIPlayer();
            playersHash.put(new Integer(player), p);
            return p.init();
        }
        return false;
    }

    /**
     * Dispatches a typed control request, as handled by MIDIPlayer.common, to the player; returns
     * -1 when the id is unknown.
     */
    public static int common( int player, int event, int type, int data) {
        int ret = -1;

        Object p = playersHash.get(new Integer(player));
        if (p == null) return ret;

        ret =  ((MIDIPlayer)p).common(event, type, data);

        return ret;
    }

    public static int getPitch( int player) {
        Object p = playersHash.get(new Integer(player));
        if (p == null) return 0;
        
        return ((MIDIPlayer)p).getPitch();
    }

    /**
     * @param player
     * @param msg sequence of 3-byte short MIDI messages
     */
    public static int LongMsg(int player, byte[] msg, int off, int len) {
        // Returns len when every message was sent, and -1 for an unknown id or any failure.
        int ret = -1;

        Object p = playersHash.get(new Integer(player));
        if (p == null) return ret;

        ret = ((MIDIPlayer)p).LongMsg( msg, off, len);
        return ret;
    }

    /**
     * Parses a standard MIDI file image. Returns 0 on success, and 2 both for an unknown id and
     * for data MidiSystem cannot parse.
     */
    public static  int createSequence( int player, byte[] data, int len) {
        int ret = 2;

        Object p = playersHash.get(new Integer(player));
        if (p == null) return ret;

        ret = ((MIDIPlayer)p).createSequence( data, len);

        return ret;
    }

     /**
      * Builds a sequence from packed tick/event integers instead of file bytes. Returns len on
      * success, and -1 for an unknown id or any failure.
      */
     public static int createSequence2( int player, int[] data, int len, int type, int pitch) {
        int ret = -1;

        Object p = playersHash.get(new Integer(player));
        if (p == null) return ret;

        ret =  ((MIDIPlayer)p).createSequence2( data, len, type, pitch);

        return ret;
    }

    /**
     * Prefetch
     */
    public static int prefetch( int  player) {
        // The default 2 for an unknown id matches the player's own code for failing to open the
        // sequencer or synthesizer; 3 means the sequence was rejected.
        int ret = 2;

        Object p = playersHash.get(new Integer(player));
        if (p == null) return ret;

        ret = ((MIDIPlayer)p).prefetch();

        return ret;
    }
    /**
     * Start
     */
    public static int start( int player) {
        // The player returns 0 once the sequencer runs, so -1 here only marks an unknown id.
        int ret = -1;
        Object p = playersHash.get(new Integer(player));
        if (p == null) return ret;

        ret = ((MIDIPlayer)p).start();

        return ret;
    }
    /**
     * Stop
     */
    public static void stop( int player) {
        Object p = playersHash.get(new Integer(player));
        if (p == null) return;
        ((MIDIPlayer)p).stop();
    }
    /**
     * Deallocate
     */
    public static void deallocate( int player) {
        // Leaves the player in the table. It can be prefetched again, because prefetch reopens a
        // closed sequencer.
        Object p = playersHash.get(new Integer(player));
        if (p == null) return;
        ((MIDIPlayer)p).deallocate();
    }
    /**
     * Set time in micro seconds
     * return the actual time which is available.
     */
    public static int setMediaTime( int player, int value) {
        // Returns the position actually recorded, which can differ from value: a seek past the
        // duration is clamped to the duration.
        int time = 0;
        Object p = playersHash.get(new Integer(player));
        if (p == null) return time;

        time = ((MIDIPlayer)p).setMediaTime(value);

        return time;
    }
    /**
     * Get time in micro seconds
     */
    public static int getMediaTime( int player) {
        // Position in microseconds; 0 for an unknown id.
        int time = 0;

        Object p = playersHash.get(new Integer(player));
        if (p == null) return time;

        
        time = ((MIDIPlayer)p).getMediaTime();

        return time;
    }

    public static int getDuration( int player) {
        // Length in microseconds of the loaded sequence; 0 before one is loaded or after
        // deallocate.
        int time = 0;

        Object p = playersHash.get(new Integer(player));
        if (p == null) return time;

        time = ((MIDIPlayer)p).getDuration();

        return time;
    }
    /**
     * end the playack and close the connection for socket I/O
     */
    public static boolean close(int player) {
        // Releases the player's resources but leaves its id in the table; later calls through that
        // id find its sequencer and synthesizer null.
        boolean ret = false;

        Object p = playersHash.get(new Integer(player));
        if (p == null) return ret;

        ret = ((MIDIPlayer)p).close();

        return ret;
    }

    /**
     * Returns 1 as soon as the tone thread starts, without waiting for the note to end;
     * overlapping calls each get their own thread.
     */
    public static int playTone(  int note, int volume, int duration) {

        ToneThread tone = new ToneThread( note, volume, duration);
        tone.start();
        return 1;
    }

  
    /** 
     * MIDIPlayer.java - implementation for midi media player
     */
    static final class MIDIPlayer  implements MetaEventListener
    {
        /**
         * Connection accepted from the shared server socket; meta() writes end-of-media notices to
         * out, and close() shuts both.
         */
        private Socket clientSocket = null;
        private DataOutputStream out;
        /**
         * sequencer plays the loaded Sequence and synth is the synthesizer it drives. synthesizer
         * is a second reference to that same object, cleared by close(), and receiver feeds synth
         * directly for immediate messages.
         */
        private Sequencer sequencer;
        private Synthesizer synthesizer, synth;
        private Receiver receiver;
        private Sequence sequence;
        /**
         * Reused by the short-message case of common. createSequence2 instead makes a new message
         * for each event, because every MidiEvent added to the track keeps a reference to its
         * message.
         */
        private ShortMessage midism;
        /**
         * duration and mediaTime are in microseconds. A mediaTime of -1 means the current position
         * must be read from the sequencer rather than from this field.
         */
        private long duration = 0;
        private long mediaTime = 0;
        /**
         * meta() sets eom when the end-of-track event arrives. started tracks a start not yet
         * followed by stop or end of media. onOnPastEom marks a seek at or past the duration, so
         * that start keeps the clamped mediaTime instead of switching to the live position.
         */
        private boolean eom = false;
        private  boolean started = false;
        /**
         * Volume in percent, 0..100. setVolume converts it to controller 7 values, and each
         * createSequence call resets it to 100.
         */
        private int volume = 100;
        private boolean onOnPastEom = false;
        /**
         * Fetched from synthesizer on the first volume or pitch change and cached until close.
         */
        MidiChannel[] channels = null;
        /**
         * Last pitch shift accepted by common, clamped to -2000..2000.
         */
        private int pitch = 0;

        MIDIPlayer () {}
      
        /**
         * Blocks until a client connects to the shared server socket, then obtains an unconnected
         * sequencer (the false argument) and the default synthesizer. Any failure returns false,
         * and fields set before the failure keep their values.
         */
        boolean init() {
            try {
                clientSocket = serverSocket.accept();
                out = new DataOutputStream (clientSocket.getOutputStream());
                sequencer = MidiSystem.getSequencer(false);
                synth = MidiSystem.getSynthesizer();
                receiver = synth.getReceiver();
                // The sequencer is no synthesizer of its own: it plays through synth, whose
                // channels carry volume, pitch bend and polyphony; short messages go to synth too.
                sequencer.getTransmitter().setReceiver(synth.getReceiver());
                synthesizer = synth;
            } catch (Exception ex) {
                return false;
            }
            
            return true;
        }

        /**
         * return: 1 in success
                  -1 not support 
         *
         */
        int common(int event, int type, int data) {
            // A type not listed in the switch returns 1; any exception, including invalid message
            // bytes, yields -1.
            int ret = 1;

          boolean supported = true;
          
            try 
            {
                if ((sequencer == null)||(synthesizer == null)||(receiver == null)) 
                    return -1;

                if (!supported) 
                    return -1;
                    
                switch(type) {
                case 1: { // shortMsg
                    if (midism == null) 
                        midism = new ShortMessage();
                    
                    // data holds the low byte first. For example, 0x403C90 gives status 0x90,
                    // data1 0x3C and data2 0x40: a note-on for key 60 at velocity 64 on channel 0.
                    // Timestamp -1 requests immediate delivery.
                    midism.setMessage(data & 0xff, 
                                      (data & 0xff00)>>8, 
                                  (data & 0xff0000)>>16);
                    
                    receiver.send( midism, -1);
                    break;
                    }
                case 11: // VOLUME
                    // Returns the requested volume unchanged; setVolume applies it to every
                    // channel.
                    ret = data;
                    volume = data; 
                    setVolume();
                    break;
                case 12: // maxPolyphony
                    ret = synthesizer.getMaxPolyphony();
                    break;
                case 110: //  getTickPosition:
                    ret = (int)sequencer.getTickPosition();         
                    break;
                case 111: //  setTickPosition:
                    sequencer.setTickPosition( data);
                    ret = (int)sequencer.getTickPosition();         
                    break;
                case 120: //  getTempoInBPM:
                    ret = (int)sequencer.getTempoInBPM();
                    break;
                case 121: { //  setTempoInBPM:
                    // BPM is passed and returned as a whole number, so the fractional part of the
                    // sequencer's tempo is dropped on the way back.
                    float bpm = (float)data;
                    sequencer.setTempoInBPM(bpm);
                    ret = (int)sequencer.getTempoInBPM();
                    break;
                    }
                case 130: //  getTempoFactor:
                    {
                    // The tempo factor is exchanged as fixed point scaled by 100000 and rounded: a
                    // factor of 1.5 returns 150000, and a zero factor reports 100000.
                    if (sequencer == null||sequencer.getTempoFactor() == 0) {
                        ret = 100000;   
                    } else {
                        ret = (int)(sequencer.getTempoFactor() * 100000 + 0.5);
                    }
                    break;
                    }
                case 131: //  setTempoFactor:
                    if (sequencer == null) {
                        ret = 100000;
                    } else {
                        // For example, data 50000 sets a factor of 0.5. The value returned is the
                        // factor the sequencer actually kept, encoded the same way.
                        sequencer.setTempoFactor((float)data/100000);
                        ret = (int)(sequencer.getTempoFactor() * 100000 + 0.5);
                    }
                    break;
                case 140: //  getSequencerPitch:
                    ret = getPitch();
                    break;
                case 141: { //  setSequencerPitch:
                    if (synthesizer == null) {
                        ret = 0;
                        break;
                    }                        

                    // map -2000..2000 onto the 14-bit pitch bend range
                    if (data >= 2000) {
                        data = 2000;
                        ret = 16383;
                    } else if(data <= -2000) {
                        data = -2000;
                        ret = 0;
                    } else if(data == 0) {
                        ret = (1 << 13); // 8192
                    } else {
                        // Worked example: data 1000 gives 3000 * 4.09575 + 0.5 = 12287.75,
                        // truncated to 12287, and data -1000 gives 4096. The clamps that follow
                        // keep any rounding within 0..16383.
                        ret = (int)((data + 2000) * pitchFactor + 0.5);
                        if (ret < 0)
                            ret = 0;
                        if (ret > 16383)
                            ret = 16383;
                    }

                    if (channels == null)
                        channels = synthesizer.getChannels();

                    // Notes on every channel are turned off before the bend changes, so no note
                    // keeps sounding across the change.
                    for (int i = 0; i < channels.length; i++)
                        channels[i].allNotesOff();
                    
                    // Index 9 is the General MIDI percussion channel, and it is not pitch bent.
                    for (int i = 0; i < channels.length; i++)
                        if (i != 9)
                            channels[i].setPitchBend(ret);
                    
                    // Stores and returns the clamped shift, not the bend value: data 2500 returns
                    // 2000.
                    pitch = data;
                    ret = pitch;
                    break;
                    }
                } 
                
            } 
            catch (Exception ex) { 
              ret = -1;
            }

            return ret;
        }

          
        int getPitch() {
            return pitch;
        }

        // 0 ~ 100
        private void setVolume() {
            // Example: volume 50 gives 0.5 * 127 = 63.5, truncated to 63, and volume 100 gives
            // 127; the value is sent as controller 7 (channel volume) on every channel.
            if (channels == null)
                channels = synthesizer.getChannels();

          int val = -1;
            val = (int) ((((float)volume) / 100f) * 127f);
            for (int i = 0; i < channels.length; i++)
                channels[i].controlChange(7 /* VOLUME */, val);
        }

        /**
         * @param msg sequence of 3-byte short MIDI messages
         */
        int LongMsg(byte[] msg, int off, int len) {
            ShortMessage sm = new ShortMessage();
            int ret = -1;
            try {
                common(1, 0, 0);
                // Walks len bytes three at a time from off: off 0 and len 6 send msg[0..2] and
                // then msg[3..5]. An invalid triple or an index outside msg ends the loop through
                // the catch, which returns -1.
                for(int i=off; i<off+len; i+=3) {
                    sm.setMessage(msg[i]&0xFF, msg[i+1]&0xFF, msg[i+2]&0xFF);
                    receiver.send( sm, -1);
                }
              ret = len;
            }
            catch(Exception e)
            {
            }
            return ret;
        }
        
        /** 
        * Wraps mediadata with IO streams, creates Sequence
        */
        int createSequence( byte[] data, int len) {
            // Playback state is reset before parsing, so a failed parse still leaves eom, started
            // and mediaTime cleared and duration at 0.
            eom = false;
            duration = 0;
            volume = 100;
            started = false;
            onOnPastEom = false;
            mediaTime = 0;

            // get a MIDI sequence
            MidiStream ms = new MidiStream(data, len);
            // MidiStream exposes only the first len bytes of data. The buffering adds the
            // mark/reset support that MidiSystem's file readers may need.
            BufferedInputStream bis = new BufferedInputStream(ms);
            try {
                sequence = MidiSystem.getSequence(bis);
                duration = sequence.getMicrosecondLength();
                return 0;
            } catch (Exception ex)
            {
                // 2 marks data that cannot be parsed, the same code the wrapper returns for an
                // unknown player.
                return 2;            
            }
        }       

         int createSequence2( int[] data, int len, int type, int pitch) {
            try {
                eom = false;
                duration = 0;
                volume = 100;
                started = false;
                onOnPastEom = false;
                mediaTime = 0;
              common(1, 0, 0);

              // Here pitch is the parameter, not the field. The resolution in ticks per quarter
              // note is pitch divided by the integer part of 120/type: type 60 and pitch 480 give
              // 480 / 2 = 240.
              Sequence seq = new Sequence(Sequence.PPQ, 
                                          pitch/((int)(120.0/(double)type)));
              Track track = seq.createTrack();
            
              // data holds pairs of (tick, packed status/key/value)
              for (int i=0; i<len; i+=2) {
                  // Each pair holds a tick in data[i]. In data[i+1], the low byte is the status,
                  // the next byte the key and the third byte the value, so 0x7F3C90 becomes status
                  // 0x90, key 60 and value 127. Entries with status 0 are skipped.
                  int eventType = (data[i+1] &  0xff);
                    if (eventType != 0) {
                        int val = (data[i+1] &  0xff0000)>>16;
                        int key = (data[i+1] &  0xff00)>>8;
                    midism = new ShortMessage();
                    midism.setMessage(eventType, key, val);
                    track.add(new MidiEvent(midism, data[i]));
                    }
                }
              
                sequence = seq;
                // The duration comes from the sequence just built, so getDuration reflects these
                // events.
                duration = sequence.getMicrosecondLength();
                return len;

            } catch (Exception ex) {
                return -1;
            }
        }       

        /** 
         * Opens the sequencer and synthesizer and loads the sequence.
         */
        int prefetch() {
            try {
                // The meta listener is added only when this call opens the sequencer, so repeated
                // prefetches on an open sequencer do not register it again.
                if (!sequencer.isOpen()) {
                    sequencer.open();
                    sequencer.addMetaEventListener(this);
                }
                if (!synth.isOpen()) {
                    synth.open();
                }

            } catch (Exception ex)
            {
                return 2;
            }
            // With no sequence loaded, the call still succeeds after applying the volume.
            if (sequence == null) {
              setVolume();
                return 0;
            } else if (sequencer != null) {
                try {
                    // The sequencer is stopped before the sequence is swapped in and rewound to
                    // the start.
                    sequencer.stop();
                    sequencer.setSequence(sequence);
                    
                    sequencer.setMicrosecondPosition(0);
                    setVolume();
                } catch (InvalidMidiDataException ex)
                {
                    // 3 means the sequencer rejected the sequence.
                    return 3;
                }
            } 

            return 0;
        }
        /**
         * Starts the sequencer.
         */
        int  start() {
            int ret = -1;

            /* if the current position is at the end of media, set it to
             * the begining and start from there 
             */
            if (eom) {
                // A start after end of media plays from 0. meta() has already set started to
                // false, so setMediaTime does not recurse into start.
                eom = false;
                setMediaTime(0);
            }

            synchronized (bridge) {
                    started = true;
                    sequencer.start();
                    // The stored volume is reapplied on each start, through the VOLUME case of
                    // common.
                    common(1, 11, volume);

                    // Unless the last seek went past the end, mediaTime becomes -1 so that
                    // getMediaTime reads the live sequencer position.
                    if (!onOnPastEom)
                        mediaTime = -1;    
                    ret = 0;

                
            }
            return ret;
        }

        /**
         * Stops the sequencer and sets <I>started</I> to <I>false</I>.
         */
        void stop() {
                // The sequencer is stopped outside the lock, and only started is guarded.
                // setMediaTime calls this while holding the same lock, which works because Java
                // monitors are reentrant.
                sequencer.stop();
            synchronized(bridge) {
                started = false;
            } 
        }
        
        /**
         * Stops and closes the sequencer.
         */
        void deallocate() { 
            try {
                if (sequencer != null) {
                  // Pauses of 200 ms surround stop. An interrupt during either pause skips the
                  // remaining steps, including closing the sequencer and clearing duration.
                  Thread.sleep( 200);
                    sequencer.stop();
                    Thread.sleep( 200);
                    sequencer.close();
                }

                duration = 0;
            } catch (InterruptedException iex) {
            }
        }

        int setMediaTime( int microsec) {
          int ret;
          synchronized(bridge) 
          {                    
            // Each seek clears the past-end flag, and it is set again below only when microsec
            // reaches the duration.
            onOnPastEom = false;

            boolean restart = false;
            // A running player is stopped for the seek and restarted afterwards; start re-enters
            // this monitor on the same thread.
            if (started) {
              restart = true;
              stop();
            }

                if (sequencer != null) { 
                    sequencer.setMicrosecondPosition(microsec);

                    // Examples with a duration of 5000000: a seek to 0 records 0. A seek to
                    // 7000000 records 5000000 and sets onOnPastEom. A seek to 2000000 records the
                    // sequencer's position, or 2000000 if the sequencer still reads 0.
                    if (microsec == 0) 
                        mediaTime = 0;
                    else if (duration > 0 && microsec >= duration) {
                        mediaTime = duration;
                        onOnPastEom = true;
                    } else {
                        mediaTime = sequencer.getMicrosecondPosition();
                        if (mediaTime == 0 && microsec > 0)
                            mediaTime = microsec;    
                    }
                } else 
                    mediaTime = 0;

                // The return value is taken before any restart, so it reflects the seek even
                // though start may then set mediaTime to -1.
                ret = (int)mediaTime;
            
                if (restart)
                  start();
                
                // The volume is reapplied after every seek.
                common(1, 11, volume);
                
            }
            return ret; 
        }

        int  getMediaTime() {
           int ret;
            // mediaTime == -1 means the position comes from the sequencer
            if (eom && mediaTime == -1) {
                ret = (int)duration;
            } else {
                synchronized(bridge) {
                
                    if (mediaTime != -1) {
                        ret = (int)mediaTime;
                    } else if (sequencer != null) {
                      ret = (int)sequencer.getMicrosecondPosition();
                    // Live positions under 25000 microseconds (25 ms) are reported as 0.
                    if (ret < 25000)
                        ret = 0;
                    } else {
                        ret = 0;
                    }
                }
            }
            return ret;
        } 

        int  getDuration() {
            return (int)duration;
        } 
        
        /**
         * Runs when the sequencer delivers a meta event. On end of track it sets eom, clears
         * started and sends the client an int -1 followed by the sequence length as a long;
         * failures while writing are ignored.
         */
        public void meta(MetaMessage meta) {
            try {
                if (meta.getType() == META_EVENT_END_OF_MEDIA) {
                  eom = true;
                  started = false;
                  if(out != null) {
                  out.writeInt( END_OF_MEDIA );
                  out.writeLong(sequencer.getMicrosecondLength());

                  }
                }
              } catch (Exception e) { }
        }

        /** close OutputStreams */
        boolean close()  {
              // Returns false if closing either the stream or the socket throws, but still
              // releases everything else.
              boolean ret = true;
              try { 
                if(out != null) {
                    out.close();
                    out = null;
                }
              } catch(IOException ioex) {
                    ret = false;
                }

                try {       
                    if(clientSocket != null) {
                            clientSocket.close();
                    clientSocket = null;
                }
              } catch(IOException ioex) {
                    ret = false;
                }
                // Nulling these fields makes later common calls return -1 through its null check.
                sequencer = null;
                synthesizer = null;
                if (receiver != null) {
                    receiver.close();
                }
                receiver = null;
                if (synth != null) {
                    synth.close();
                }
                synth = null;
                if (channels != null) {
                    for (int i = 0; i < channels.length; i++) {
                        channels[i] = null;
                    }
                }
                channels = null;
                sequence = null;

                
                return ret;
        }
    } 
}
