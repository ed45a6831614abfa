/*
 * Routes calls, keyed by integer player id, to VideoPlayer objects held in a shared table, and
 * returns a fixed fallback value when no player is registered under that id. The static
 * initializer reads screen geometry from GraphicsBridge and passes the screen component to
 * LCDUIRenderer before any other member can run. getPort lazily opens a server socket on a free
 * port. open registers a player only once that port is positive, so getPort must be called first,
 * while openCamera registers unconditionally. A second table maps Canvas widget ids to players so
 * that menu and incoming-call events can reach them.
 */
package com.sun.kvem.mma;

import com.sun.kvem.Screen;
import com.sun.kvem.midp.GraphicsBridge;

import java.awt.Rectangle;
import java.net.ServerSocket;
import java.util.Hashtable;

public class VideoBridge2 {
    
    static Screen screen;
    static Rectangle faceBounds;
    static Rectangle displayBounds;
    /**
     * Maps Integer player id to VideoPlayer. It also serves as the lock in closePort; because
     * Hashtable's own methods lock on the same instance, put and remove calls elsewhere cannot
     * interleave with that emptiness check.
     */
    private static Hashtable playersHash = new Hashtable(2);
    /**
     * Maps widget id strings to players; initDisplayMode adds only ids that start with "Canvas".
     */
    static Hashtable widgetHash = new Hashtable(2);

    static ServerSocket serverSocket = null;
    /**
     * -1 means no socket is open; getPort treats any value of 0 or below as "not yet opened".
     */
    static int port = -1;

    static {
        // Initialization must happen before the screen field is read, since the bounds and
        // renderer setup below all depend on it.
        GraphicsBridge.initialize();
        screen = GraphicsBridge.screen;

        faceBounds = screen.getFaceBoundsInComponent();
        displayBounds = screen.getDisplayBoundsInFace();

        LCDUIRenderer.setLCDUIComponent( screen.getComponent() );

        screen.getFaceSize();
        screen.getDisplaySize();
    }

    private static void initServer() {
        try {
            // Port 0 asks the operating system to bind to any free local port, and getLocalPort
            // then reports which one was chosen.
            serverSocket = new ServerSocket(0);
            port = serverSocket.getLocalPort();
        } catch( Exception ex ) {
            // Resetting both fields makes getPort return -1 on this call and try again on the next
            // one.
            serverSocket = null;
            port = -1;
            System.err.println( "Failed to inintialize VideoBridge2 server socket connection: " + ex.getMessage() );
        }
    }

    private static void finiServer() {
        try {
            // The null check makes repeated calls harmless once the socket has been closed.
            if( serverSocket != null ) {
                serverSocket.close();
                serverSocket = null;
                port = -1;
            }
        } catch( Exception ex ) {
            System.err.println( "Failed to terminate VideoBridge2 server socket connection: " + ex.getMessage() );
        }
    }

    public static int getPort() {
        // The socket is opened on first use, and later calls reuse it; after a failed open, port
        // stays -1, so the next call retries.
        if( port <= 0 ) {
            initServer();
        }
        return port;
    }

    /**
     * The socket is closed only when no players remain registered, yet the method reports true
     * either way.
     */
    public static boolean closePort() {
        synchronized( playersHash ) {
            if( playersHash.size() == 0 ) {
                finiServer();
            }
        }
        return true;
    }

    public static boolean open(int playerId, String str, long duration, int fmt) {
        // Registration depends on a live server port, so calling open before getPort, or after a
        // failed getPort, returns false and stores nothing.
        if( port > 0 ) {
            VideoPlayer player = new VideoPlayer( playerId, str, duration, fmt );
            playersHash.put( new Integer( playerId ), player );
            return true;
        }
        return false;
    }

    public static void openCamera(int playerId) {
        // A camera player is registered whether or not a server port exists.
        VideoPlayer player = new VideoPlayer( playerId );
        playersHash.put( new Integer( playerId ), player );
    }

    public static void setEnableShutter(int playerid, boolean isEnabled) {
        Object o = playersHash.get( new Integer( playerid ) );
        if( o != null ) {
            ((VideoPlayer)o).setEnableShutter( isEnabled );
        }
    }

    /**
     * Example: ISO 200 with ExposureTime 1500 gives (2)^2 / 0.25 = 16, and log2(16) = 4. ISO 100
     * with ExposureTime 6000 gives 1, so the result is 0. An ExposureTime of 0 makes the quotient
     * infinite, and Math.round followed by the int cast then yields -1.
     */
    public static int getEVvalue( int ISO, int ExposureTime ) {
        // EV = log2( (ISO/100)^2 / (ExposureTime/6000) )
        return (int)Math.round( Math.log( Math.pow( (double)ISO/100, 2.0 )/( (double)ExposureTime/6000 ) )/Math.log(2.0) );
    }

    public static void setFlashMode(int playerid, int FlashMode) {
        Object o = playersHash.get( new Integer( playerid ) );
        if( o != null ) {
            ((VideoPlayer)o).setFlashMode( FlashMode );
        }
    }

    /**
     * Removing the last entry lets a later closePort close the server socket.
     */
    static void remove( int playerId ) {
        playersHash.remove( new Integer( playerId ) );
    }

    /**
     * Each lifecycle call from here through close delegates to the player and returns false when
     * the id is unknown.
     */
    public static boolean init(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).init();
        }
        return false;
    }

    public static boolean realize(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).realize();
        }
        return false;
    }

    public static boolean prefetch(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).prefetch();
        }
        return false;
    }

    public static boolean start(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).start();
        }
        return false;
    }

    public static boolean stop(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).stop();
        }
        return false;
    }

    public static boolean deallocate(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).deallocate();
        }
        return false;
    }

    public static boolean close(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).close();
        }
        return false;
    }

    /**
     * Time-valued queries from here on use -1 to signal an unknown player id.
     */
    public static long setMediaTime(int playerId, long now) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).setMediaTime( now );
        }
        return (long)-1;
    }

    public static long getMediaTime(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).getMediaTime();
        }
        return (long)-1;
    }

    public static long getDuration(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).getDuration();
        }
        return (long)-1;
    }

    public static void setMute(int playerId, boolean mute) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            ((VideoPlayer)o).setMute( mute );
        }
    }

    public  static boolean isMuted(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).isMuted();
        }
        return false;
    }

    /**
     * Volume calls report 0 for an unknown id.
     */
    public static int setLevel(int playerId, int level) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).setLevel( level );
        }
        return 0;
    }

    public static int getLevel(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).getLevel();
        }
        return 0;
    }

    public static boolean setStopTime(int playerId, long stopTime) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).setStopTime( stopTime );
        }
        return false;
    }

    /**
     * Widget events look the player up by widget id, not by player id, so only players shown on a
     * Canvas can receive them.
     */
    static void showMenu( String widgetId ) {
        Object o = widgetHash.get( widgetId );
        if( o != null ) {
            ((VideoPlayer)o).showMenu();
        }
    }

    static void showInComingCall( String widgetId ) {
        Object o = widgetHash.get( widgetId );
        if( o != null ) {
            ((VideoPlayer)o).showInComingCall();
        }
    }

    public static boolean initDisplayMode(int playerId, int s, String widgetId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o == null ) {
            return false;
        } else {
            VideoPlayer player = (VideoPlayer)o;
            player.initDisplayMode( s, widgetId );
            // Only Canvas-hosted players are recorded in widgetHash; other display modes are set
            // on the player but are not reachable through showMenu or showInComingCall.
            if( widgetId.startsWith( "Canvas" ) ) {
                widgetHash.put( widgetId, player );
            }
            return true;
        }
    }

    public static void setVisible(int playerId, boolean visible) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            ((VideoPlayer)o).setVisible( visible );
        }
    }

    /**
     * Returns null when no player is registered under the id.
     */
    public static int[] getRGBSnapshot(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).getRGBSnapshot();
        }
        return null;
    }

    /**
     * The rate range is the same for every player id; 100000 also serves as the default rate for
     * unknown players.
     */
    public static int getMaxRate(int playerId) {
        return 200000;
    }

    public static int getMinRate(int playerId) {
        return 100000;
    }

    public static int getRate(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).getRate();
        }
        return 100000;
    }

    public static int setRate(int playerId, int newRate) {

        Object o = playersHash.get( new Integer( playerId ) );

        // For example, a request of 50000 is raised to 100000 and one of 250000 is lowered to
        // 200000; values already in range pass through unchanged.
        int rate = newRate;
        
        if( o != null ) {
            int minRate = getMinRate( playerId );
            int maxRate = getMaxRate( playerId );
            if ( newRate < minRate) {
                rate =  minRate;
            } else if (newRate > maxRate) {
                rate =  maxRate;
            }
            return ((VideoPlayer)o).setRate( rate );
        }
        // For an unknown player, 100000 is returned without any clamping.
        return 100000;
    }

    public static int seek(int playerId, int toFrame) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).seek( toFrame );
        }
        // seek signals an unknown id with -1, while skip below reports 0 frames skipped.
        return -1;
    }

    public static int skip(int playerId, int frames) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).skip( frames );
        }
        return 0;
    }

    public static long mapFrameToTime(int playerId, int frame) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).mapFrameToTime( frame );
        }
        return (long)-1;
    }

    public static int mapTimeToFrame(int playerId, long now) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).mapTimeToFrame( now );
        }
        return -1;
    }

    /**
     * Reports the source media dimensions from the player, or -1 for an unknown id.
     */
    public static int getWidth(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).getSourceWidth();
        }
        return -1;
    }

    public static int getHeight(int playerId) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).getSourceHeight();
        }
        return -1;
    }

    /**
     * Both the source and destination rectangles are passed to the player unchanged; 0 is returned
     * for an unknown id.
     */
    public static int setBounds(
        int playerId,
        int srcX, int srcY, int srcWidth, int srcHeight,
        int dstX, int dstY, int dstWidth, int dstHeight
    ) {
        Object o = playersHash.get( new Integer( playerId ) );
        if( o != null ) {
            return ((VideoPlayer)o).setBounds( srcX, srcY, srcWidth, srcHeight, dstX, dstY, dstWidth, dstHeight );
        }
        return 0;
    }
}
