/*
 * Turns media locators, input streams and data sources into players, and reports which content
 * types and protocols the device can handle. A static table maps both protocol names and MIME
 * types to class names; createDataSource reads it by protocol and getPlayerFromType reads it by
 * content type, and both create instances by reflection. The supported lists are fixed per
 * protocol or type and are then filtered by boolean device configuration properties. Short tones
 * go to native code, and one lazily started background thread polls the native tone handles and
 * frees them when each tone ends.
 */
package javax.microedition.media;

import com.sun.kvem.DeviceConfiguration;
import com.sun.mmedia.BasicPlayer;
import com.sun.mmedia.CameraPlayer;
import com.sun.mmedia.MIDIPlayer;
import com.sun.mmedia.MidiTonePlayer;
import com.sun.mmedia.Mime;
import com.sun.mmedia.VideoPlayer2;
import com.sun.mmedia.protocol.BasicDS;
import com.sun.mmedia.protocol.CommonDS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.protocol.DataSource;

/**
 * Java MMAPI Manager implementation
 */
public final class Manager {

    /**
     * Device locator for custom tone sequence source.
     */
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    /**
     * Device locator for custom midi sequence source.
     */
    public static final String MIDI_DEVICE_LOCATOR = "device://midi";

    /**
     *  Error messages
     */
    private static String DS_ERR = "Cannot create a DataSource for: ";

    /**
     * Locator for accessing video capture device.
     */
    private static final String VIDEO_CAPTURE_LOCATOR = "capture://video";

    /**
     * Prefix for player creation errors; getPlayerFromType and the stream overload of createPlayer
     * put the type or cause after it.
     */
    private static String PL_ERR = "Cannot create a Player for: ";

    /**
     * Watcher thread for playing tones, or null when none runs; it is created by playTone and set
     * back to null by the thread itself before it exits, both under playToneThreadLock.
     */
    private static volatile PlayToneThread playToneThread = null;
    /**
     * Guards creating, handing off to and retiring the tone watcher thread, so that playTone never
     * hands a handle to a thread that is about to exit.
     */
    private static Object playToneThreadLock = new Object();

    /** keeps key value pairs of protocol and content type handlers
     */
    private static Hashtable handlers;

    /* static init */
    static {
        // One table serves two kinds of lookup: keys like "http" or "file" resolve to DataSource
        // classes, and MIME keys resolve to BasicPlayer classes.
        handlers = new Hashtable();

        // Both network and local file locators use the same data source class.
        handlers.put( "http", "com.sun.mmedia.protocol.CommonDS" );

        // enable access to local files
        handlers.put( "file", "com.sun.mmedia.protocol.CommonDS" );

        // MMAPI extension for reading .wav files from a line device
        handlers.put( "capture", "com.sun.mmedia.protocol.WavCapture" );
        // players by content type
        handlers.put( "audio/x-wav", "com.sun.mmedia.WavPlayer" );
        // Standard and SP-MIDI both go to the same player class.
        handlers.put( "audio/midi", "com.sun.mmedia.MIDIPlayer" );
        handlers.put( "audio/sp-midi", "com.sun.mmedia.MIDIPlayer" );
        handlers.put( "audio/x-tone-seq", "com.sun.mmedia.MidiTonePlayer" );
        // GIF content is bound to the gif image player
        handlers.put( "image/gif", "com.sun.mmedia.GIFPlayer" );
        // A later put with the same key replaces the earlier value, so this line leaves the GIF
        // entry as it was.
        handlers.put( "image/gif", "com.sun.mmedia.GIFPlayer" );
        // Sony Ericsson special supports for Logical Players
        // have AMRPlayer handle most of the media types
        handlers.put( "audio/imelody", "com.sonyericsson.mmedia.iMelodyPlayer" );
        // AMR, MP3, MPEG video and 3GPP all map to one player class; createPlayer(DataSource)
        // sends video/mpeg to VideoPlayer2 before this table is read.
        handlers.put( "audio/amr", "com.sonyericsson.mmedia.AMRPlayer" );
        handlers.put( "audio/mpeg", "com.sonyericsson.mmedia.AMRPlayer" );
        handlers.put( "video/mpeg", "com.sonyericsson.mmedia.AMRPlayer" );
        handlers.put( "video/3gpp", "com.sonyericsson.mmedia.AMRPlayer" );

        // Native media setup runs once, after the handler table is filled.
        initMMedia();
    }

    /**
     * Returns a native handle for the tone, which playTone treats as a failure when it is 0.
     */
    private static native int  nPlayTone( int note, int duration, int volume );

    /**
     * The watcher thread treats a nonzero result as meaning the tone has finished and its slot can
     * be cleared.
     */
    private static native int  nStopTone( int handle );

    private static native void initMMedia();

    /**
     * Created on first use by getSystemTimeBase.
     */
    private static TimeBase sysTimeBase = null;

    /**
     * Can't create instances of this class; just call the static methods.
     */
    private Manager() {
    }

    /**
     * Result is the built-in list for the protocol, with entries removed when their device
     * property is false. Example: protocol null with default settings drops amr, mpeg audio,
     * imelody and 3gpp (all default false), so 7 of the 11 types remain.
     */
    public static String[] getSupportedContentTypes( String protocol ) {
        String[] res;

        // Special case for "file" protocol
        // Do not return any supported content types if  local file delivery is
        // explicitly disabled in the device configuration
        if( protocol != null && protocol.equals( "file" ) &&
               !DeviceConfiguration.getDeviceBooleanProperty( "mm.protocol.file", false ) ) {
            // File delivery is off unless "mm.protocol.file" is set, so "file" reports nothing
            // even though the built-in list has entries for it.
            return new String[ 0 ];
        }

        // Unknown protocols give an empty array here, so the filter loop below simply yields an
        // empty result.
        res = getSupportedContentTypesOrig( protocol );
        if( res != null ) {
            Vector v = new Vector();
            for( int i = 0; i < res.length; i++ ) {
                String s = res[ i ];
                boolean supported = true;

                // Types with no branch below stay supported; wav, midi, video/mpeg and rgb565
                // default to on, and the rest default to off.
                if( s.equals( "audio/x-wav" ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.format.wav", true );
                } else if( s.equals( "audio/midi" ) || s.equals( "audio/sp-midi" ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.format.midi", true );
                } else if( s.equals( "audio/amr" ) || s.equals( "audio/amr-wb" ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.format.amr", false );
                } else if( s.equals( "audio/mpeg" ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.format.mp3", false );
                } else if( s.equals( "video/mpeg" ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.format.video", true );
                } else if( s.equals( "audio/imelody" ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.format.imy", false );
                } else if( s.equals( "video/3gpp" ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.format.3gp", false );
                } else if( s.equals( "video/vnd.sun.rgb565" ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.supports.video.capture", true );
                }

                if( supported ) {
                    v.addElement( s );
                }
            }

            // The Vector is copied into an array sized to the kept entries, which keeps their
            // original order.
            res = new String[ v.size() ];
            for( int i = 0; i < v.size(); i++ ) {
                res[ i ] = ( String )v.elementAt( i );
            }
        }

        return res;
    }

    /**
     * A null protocol means "any protocol" and returns every type. An unknown protocol gets an
     * empty array rather than null.
     */
    private static String[] getSupportedContentTypesOrig( String protocol ) {

        if( protocol == null ) {
            return new String[] {
                        "audio/x-tone-seq",
                        "audio/x-wav",
                        "audio/midi",
                        "audio/sp-midi",
                        "image/gif",
                        "video/mpeg",
                        "video/vnd.sun.rgb565",
                        "audio/imelody",
                        "audio/amr",
                        "audio/mpeg",
                        "video/3gpp"
                    };
        } else if( protocol.equals( "device" ) ) {
            return new String[] {
                        "audio/x-tone-seq",
                        "audio/midi"
                    };

        } else if( protocol.equals( "http" ) || protocol.equals( "file" ) ) {
            return new String[] {
                        "audio/x-tone-seq",
                        "audio/x-wav",
                        "audio/midi",
                        "audio/sp-midi",
                        "image/gif",
                        "video/mpeg",
                        "audio/imelody",
                        "audio/amr",
                        "audio/mpeg",
                        "video/3gpp"
                    };
        } else if( protocol.equals( "capture" ) ) {
            return new String[] {
                        "audio/x-wav",
                        "video/vnd.sun.rgb565"
                    };
        }

        return new String[ 0 ];
    }

    /**
     * Filters the built-in protocol list by device properties. Example: "audio/x-wav" yields http,
     * file and capture; with default settings "file" is dropped, leaving http and capture.
     */
    public static String[] getSupportedProtocols( String content_type ) {
        String[] res = getSupportedProtocolsOrig( content_type );

        if( res != null ) {
            Vector v = new Vector();
            for( int i = 0; i < res.length; i++ ) {
                String s = res[ i ];
                boolean supported = true;

                if( s.equals( "capture" ) ) {
                    // Capture stays listed if either the video capture flag or the capture control
                    // flag is on, and both default to true.
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.supports.video.capture", true ) ||
                                   DeviceConfiguration.getDeviceBooleanProperty( "mm.control.capture", true );
                } else if( ( s.equals( "file" ) ) ) {
                    supported = DeviceConfiguration.getDeviceBooleanProperty( "mm.protocol.file", false );
                }

                if( supported ) {
                    v.addElement( s );
                }
            }

            res = new String[ v.size() ];
            for( int i = 0; i < v.size(); i++ ) {
                res[ i ] = ( String )v.elementAt( i );
            }
        }

        return res;
    }

    /**
     * A null type lists all four protocols, an unrecognized type gets an empty array, and device
     * locators are listed only for tone sequences and MIDI.
     */
    private static String[] getSupportedProtocolsOrig( String content_type ) {
        String[] res;
        if( content_type == null ) {
            res = new String[] {
                      "device",
                      "http",
                      "file",
                      "capture"
                  };
        } else if( content_type.equals( "audio/x-tone-seq" ) ) {
            res = new String[] {
                      "device",
                      "http",
                      "file"
                  };
        } else if( content_type.equals( "audio/x-wav" ) ) {
            res = new String[] {
                      "http",
                      "file",
                      "capture"
                  };
        } else if( content_type.equals( "audio/midi" ) ) {
            res = new String[] {
                      "http",
                      "file",
                      "device"
                  };
        } else if( content_type.equals( "audio/sp-midi" ) ) {
            res = new String[] {
                      "http",
                      "file"
                  };
        } else if( content_type.equals( "image/gif" ) ) {
            res = new String[] {
                      "http",
                      "file"
                  };
        } else if( content_type.equals( "video/mpeg" ) ) {
            res = new String[] {
                      "http",
                      "file"
                  };
        } else if( content_type.equals( "video/vnd.sun.rgb565" ) ) {
            res = new String[] {
                      "capture"
                  };
        } else if( content_type.equals( "audio/imelody" ) ||
                      content_type.equals( "audio/amr" ) ||
                      content_type.equals( "audio/mpeg" ) ||
                      content_type.equals( "video/3gpp" ) ) {
            res = new String[] {
                      "http",
                      "file"
                  };
        } else {
            res = new String[ 0 ];
        }

        return res;
    }

    /**
     * Create a media Player
     */
    public static Player createPlayer( String locator ) throws IOException, MediaException {
        String tmpStr;
        int idx;

        if( locator == null ) {
            throw new IllegalArgumentException();

        }

        // The whole locator is lowercased before matching, so the fixed device locators match in
        // any case; the capture player receives this lowercased form.
        tmpStr = locator.toLowerCase();

        // check if its a synth tone player, a midi player or a video capture player
        if( tmpStr.equals( TONE_DEVICE_LOCATOR ) ) {
            BasicPlayer p = new MidiTonePlayer();
            return p;
        } else if( tmpStr.equals( MIDI_DEVICE_LOCATOR ) ) {
            BasicPlayer p = new MIDIPlayer();
            return p;
        } else if( tmpStr.startsWith( VIDEO_CAPTURE_LOCATOR ) ) {
            BasicPlayer p = new CameraPlayer( tmpStr, false );
            return p;
        }

        // otherwise the locator has to have a protocol
        String theProtocol = null;
        idx = tmpStr.indexOf( ':' );
        if( idx != -1 ) {
            theProtocol = tmpStr.substring( 0, idx );
        } else {
            throw new MediaException( "malformed locator" );
        }

        // check protocol
        String[] supp = getSupportedProtocols( Mime.ext2Mime( tmpStr ) );
        boolean found = false;
        for( int i = 0; i < supp.length; i++ ) {
            if( theProtocol.equals( supp[ i ] ) ) {
                found = true;
                break;
            }
        }

        // The protocol must appear in the filtered list for the locator's type; "file" therefore
        // fails here unless the device enables it.
        if( found == false ) {
            throw new MediaException( "Player cannot be created for " + locator );
        }

        // The original, non-lowercased locator is passed on, so paths and query text keep their
        // case.
        DataSource ds = createDataSource( locator );
        Player pp = null;
        try {
            pp = createPlayer( ds );
        } catch( MediaException ex ) {
            // The data source was connected by createDataSource, so it is disconnected before the
            // error is rethrown.
            ds.disconnect();
            throw ex;
        } catch( IOException ex ) {
            ds.disconnect();
            throw ex;
        }

        return pp;
    }

    /**
     * Wraps the stream in a CommonDS labeled with the given type and hands it to
     * createPlayer(DataSource).
     */
    public static Player createPlayer( InputStream stream, String type ) throws IOException, MediaException {
        if( stream == null ) {
            throw new IllegalArgumentException();
        }

        if( type == null ) {
            throw new MediaException( PL_ERR + "cannot determine the media type" );
        }

        // Handler keys are lowercase, so the type is lowercased to match them.
        type = type.toLowerCase();

        CommonDS ds = new CommonDS();
        ds.setInputStream( stream );
        ds.setContentType( type );

        try {
            return createPlayer( ds );
        } catch( IOException ex ) {
            // Only MediaException leaves this overload for creation failures, since an IOException
            // is rewrapped with the player error prefix.
            throw new MediaException( PL_ERR + ex.getMessage() );
        }
    }

    /**
     * Plays one tone through native code. The note must be 0 to 127 and the duration positive. A
     * volume of 0 returns without playing, and a native handle of 0 raises MediaException.
     */
    public static void playTone( int note, int duration, int volume )
    throws MediaException {
        if( note < 0 || note > 127 || duration <= 0 ) {
            throw new IllegalArgumentException( "bad param" );
        }

        if( duration == 0 || volume == 0 ) {
            return;
        }

        // Playback is asynchronous; the handle is kept by the watcher thread until nStopTone
        // reports the tone finished.
        int handle = nPlayTone( note, duration, volume );
        if( handle == 0 ) {
            throw new MediaException( "can't play tone" );
        }

        // Pause listeners are told a tone started before its handle is registered.
        BasicPlayer.notifyPauseListener( "Tone" );

        // Holding the lock across the null check and addHandle keeps the watcher from retiring
        // between the two steps.
        synchronized( playToneThreadLock ) {
            if( playToneThread == null ) {
                playToneThread = new PlayToneThread();
            }

            playToneThread.addHandle( handle );
        }
    }

    /**
     * Looks up the handler class name for the type, creates a new instance of
     * Player and returns it. A player of unstarted state is returned.
     *
     * @param type player type
     * @return the new player
     */
    private static BasicPlayer getPlayerFromType( String type )
    throws IOException, MediaException {
        Class handlerClass;
        String className;
        BasicPlayer p = null;

        // An unmapped or null type fails here with the type in the message, e.g. "Cannot create a
        // Player for: video/x-foo".
        if( type == null || ( className = ( String )handlers.get( type ) ) == null ) {
            throw new MediaException( PL_ERR + type );
        }

        try {
            handlerClass = Class.forName( className );
            // The handler class is built through its no-argument constructor and cast to
            // BasicPlayer; a missing class, failed constructor or wrong type all become
            // MediaException.
            p = ( BasicPlayer )handlerClass.newInstance();
        } catch( Exception e ) {
            // get rid of java.lang.Exception stuff
            throw new MediaException( PL_ERR + e.getMessage() );
        }

        return p;
    }

    /**
     * Connects the source first, because its content type is read only after connecting.
     */
    public static Player createPlayer( DataSource source )
    throws IOException, MediaException {
        if( source == null ) {
            throw new IllegalArgumentException();
        }

        source.connect();
        String contentType = source.getContentType();

        // MPEG video goes straight to VideoPlayer2, which takes the content type in its
        // constructor.
        if( contentType.equals( "video/mpeg" ) ) {
            VideoPlayer2 vp = new VideoPlayer2( contentType );
            vp.setSource( source );
            return vp;
        }

        // Every other type is resolved through the handler table, and the source is attached to
        // the new player.
        BasicPlayer bp = getPlayerFromType( contentType );
        bp.setSource( source );
        return bp;
    }

    private static DataSource createDataSource( String locator )
    throws IOException, MediaException {
        Class protoClass;
        DataSource res;
        // This lookup uses the protocol key, e.g. "capture" resolves to the WAV capture source
        // class.
        String className = ( String )handlers.get( BasicDS.getProtocol( locator ) );

        if( className == null ) {
            throw new MediaException( DS_ERR + locator );
        }

        try {
            protoClass = Class.forName( className );
            res = ( DataSource )protoClass.newInstance();
            ( ( BasicDS )res ).setLocator( locator );
            res.connect();
        } catch( IOException e ) {
            // I/O and media errors pass through unchanged; only reflection or cast failures are
            // wrapped with the data source prefix.
            throw e;
        } catch( MediaException e ) {
            throw e;
        } catch( Exception e ) {
            throw new MediaException( DS_ERR + e.getMessage() );
        }

        return res;
    }

    /**
     * Get the system TimeBase associated with the Manager.
     *
     * @return A TimeBase object representing the system time base.
     */
    public static TimeBase getSystemTimeBase() {
        // Lazily creates the shared time base once and returns the same instance afterwards.
        if( sysTimeBase == null ) {
            sysTimeBase = new SystemTimeBase();
        }
        return sysTimeBase;
    }

    /**
     * Polls native tone handles and frees each one when its tone ends. Handles live in a fixed
     * table where 0 marks a free slot. addHandle and the poll in run synchronize on this object,
     * so notifyAll/wait pass control between them when the table is full.
     */
    private static class PlayToneThread extends Thread {
        /**
         * At most 12 tones can be tracked at the same time.
         */
        private static final int MAX_HANDLES = 12;
        private int[] handles;

        PlayToneThread() {
            handles = new int[ MAX_HANDLES ];
            // The thread starts as soon as it is built, so the first handle is already polled on
            // the thread's next pass.
            start();
        }

        /**
         * Tries 5 times to find a free slot. Each full table wakes the poller and waits up to 1
         * second, so a caller can block for about 5 seconds. If no slot frees up, the handle is
         * not stored.
         */
        synchronized void addHandle( int handle ) {
            int index;
            int maxCount = 5;

            do {
                index = getFirstFreeHandleIndex();
                if( index < 0 ) {
                    // notify that thread that
                    // we are waiting while free space appears
                    notifyAll();
                    try {
                        wait( 1000 );
                    } catch( InterruptedException ie ) {
                    }
                } else {
                    handles[ index ] = handle;
                }
            } while( --maxCount > 0 && index < 0 );
        }

        /**
         * Returns the lowest index holding 0, or -1 when all 12 slots are in use.
         */
        private int getFirstFreeHandleIndex() {
            for( int i = 0; i < MAX_HANDLES; i++ ) {
                if( handles[ i ] == 0 ) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Each pass waits up to 5 seconds, or less if addHandle notifies, then checks every
         * handle. noPlay counts consecutive passes where nothing was still playing.
         */
        public void run() {
            int noPlay = 0;
            do {
                synchronized( this ) {
                    try {
                        wait( 5000 );
                    } catch( InterruptedException ie ) {
                    }
                    boolean stillPlays = false;
                    boolean someFinished = false;
                    for( int i = 0; i < MAX_HANDLES; i++ ) {
                        if( handles[ i ] != 0 ) {
                            // check if tone still plays & clear pointer
                            if( nStopTone( handles[ i ] ) != 0 ) {
                                handles[ i ] = 0;
                                someFinished = true;
                            } else {
                                stillPlays = true;
                            }
                        }
                    }

                    if( !stillPlays ) {
                        noPlay++;
                    } else {
                        noPlay = 0;
                    }
                    // Wakes any addHandle caller waiting for a slot to open.
                    if( someFinished ) {
                        notifyAll();
                    }
                }

                // After more than two passes in a row (at least 15 seconds when not notified) with
                // nothing still playing, the thread considers exiting.
                if( noPlay > 2 ) {
                    synchronized( playToneThreadLock ) {
                        int index = getFirstFreeHandleIndex();
                        // The exit test takes playToneThreadLock, so playTone cannot add a handle
                        // in between; clearing the reference makes the next playTone start a new
                        // thread.
                        if( index == 0 ) {
                            playToneThread = null;
                            break;
                        }
                    }
                }
            } while( true );
        }
    }
}
