package com.sun.mmedia;

import com.sun.kvem.Device;
import com.sun.kvem.Screen;
import com.sun.kvem.ScreenImplMMAPI;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.midp.GraphicsBridge;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Implements native interface which handles interaction with underlying
 * multimedia framework, which in theory is platform dependent.
 * The rest of media extensions in KEM classes should be more or less
 * independent of it.
 */
public class MediaBridge {

    /** Screen (window) we are rendering to */
    private static Screen screen;
    private JComponent screenComponent;

    public void setScreen(Screen screen) {
        // Writes a static field through an instance method, so the last screen set on any instance
        // is shared by all of them.
        this.screen = screen;
    }
    public void start() {
        // setScreen and setScreenComponent must be called first; otherwise null is handed to
        // MovieFrames.
        MovieFrames.getInstance().setScreen(screen);
        MovieFrames.getInstance().setScreenComponent(screenComponent);
    }
    public void setScreenComponent(JComponent screenComponent) {
        this.screenComponent = screenComponent;
    }

    /**
     * Keyed by the ids init hands out; entries leave the map only through close.
     */
    private static Map<Integer, MediaPlayer> players =
            new HashMap<Integer, MediaPlayer>();
    /**
     * Last failure recorded by a bridge call. Most methods clear it on entry, so getError reflects
     * the most recent call; resume does not clear it.
     */
    private static Exception error;

    /**
     * Source of the identifier handed out to each new player instance
     */
    private static int counter = 0;

    /**
     * Indicates that video playback has been paused
     */
    private static boolean videoPaused = false;

    /**
     * Snapshot stream held open across readImage calls. There is one at a time, and it belongs to
     * whichever player opened it.
     */
    private static InputStream imgInput = null;

    /**
     * Staged input for the next init; staged bytes take precedence over url. Both fields are
     * shared by all callers and are cleared after a successful init.
     */
    private static ByteArrayOutputStream resourceData = null;
    private static String url = null;


    /**
     * Appends, so several calls accumulate into one resource until init consumes it.
     */
    public static void writeData(byte[] data) {
        error = null;
        try {
            if (resourceData == null) {
                resourceData = new ByteArrayOutputStream();
            }
            resourceData.write(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }
    public static void setUrl(String u) {
        // The first staged URL wins; later calls are ignored until init clears it.
        if (url == null) {
            url = u;
        }
    }


    /**
     * Initializes resources used by sound playback library
     * Needs to be called for each player instance called on midp side
     * @param  mediaType mediaType the content type (format) for playback, in
     *           terms of its MIME type
     * @return  unique numerical identifier of player instance
     */
    public static int createSound(String mediaType) {
        error = null;
        int playerID = -1;
        try {
            // WMA content selects a different resource property, and thus a different player
            // class. A null mediaType gets the default sound player.
            if (mediaType != null && mediaType.equals("audio/x-ms-wma")) {
                playerID = init("mmapi.wmaSoundPlayer", mediaType);
            } else {
                playerID = init("mmapi.soundPlayer", mediaType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        // -1 on failure with error set, except when init reports the failure through a dialog; in
        // that case error stays null.
        return playerID;
    }
    /**
     * Initializes resources used by video playback library
     * Needs to be called for each player instance called on midp side
     * @param  mediaType mediaType the content type (format) for playback, in
     *           terms of its MIME type
     * @return  unique numerical identifier of player instance
     */
    public static int createVideo(String mediaType) {
        error = null;
        int playerID = -1;
        try {
            playerID = init("mmapi.videoPlayer", mediaType);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        // Same failure contract as createSound.
        return playerID;
    }

    /**
     * Initializes a player
     * @param  className   A string encoding the Player class name
     *          to instantiate.
     *          Depending on the value of this parameter you can
     *          use either sound or other type of player.
     * @param  mediaType mediaType the content type (format) for playback, in
     *           terms of its MIME type
     * @return  unique numerical identifier of player instance
     * @throws  Exception
     */
    private static int init(String className, String mediaType) throws Exception {
        // Serializes player creation and id assignment.
        synchronized (players) {
            Player p = null;
            try {
                // The resource property names a class that must implement Player and have a public
                // no-argument constructor. A missing property or class surfaces as an Exception
                // below.
                p =  (Player)Class.
                     forName(Resources.getResources().
                     getProperty(className)).
                     newInstance();
                if (resourceData != null) {
                    p.init(resourceData.toByteArray(), mediaType);
                } else {
                    // Reached only with no staged bytes; a null url throws here and ends as
                    // MediaException.
                    if (url.startsWith("capture")) {
                        // A capture URL plays a file instead: lib/media/viewFinder.mpg, unless
                        // camera.src.file names another file. A relative name is resolved against
                        // lib/media, and a blank value is ignored.
                        String resPath = ToolkitDirs.LIB + "media" +
                                         File.separator;

                        // toolkit default
                        File f = new File(resPath + "viewFinder.mpg");

                        String mediaSrc = Device.getProperty(
                                "camera.src.file");
                        if (mediaSrc != null && !mediaSrc.trim().equals("")) {
                            f = new File(mediaSrc);
                            // try relative to lib/media
                            if (!f.isAbsolute()) {
                                f = new File(resPath + mediaSrc);
                            }
                        }
                        FileInputStream fis = new FileInputStream(f);
                        // read into mem
                        ByteArrayOutputStream byteWrite =
                                new ByteArrayOutputStream();
                        byte[] t = new byte[256];
                        // read returns -1 at end of file; each write copies only the bytes
                        // actually read.
                        int i = fis.read(t);
                        while (i > -1) {
                            byteWrite.write(t, 0, i);
                            i = fis.read(t);
                        }
                        // The file is decoded as MPEG whatever mediaType was requested.
                        p.init(byteWrite.toByteArray(), "video/mpeg");
                    } else {
                        p.init(url, mediaType);
                    }
                }
            } catch (Exception ex) {
                // Every Exception, including a missing class, becomes a MediaException whose
                // message carries the media type; the cause is not attached to it.
                System.out.println("url " + url);
                ex.printStackTrace();
                //wrap any exceptions into MediaException
                throw new MediaException(
                     ToolkitResources.
                     getString("MMAPI_INIT_FAILED.MEDIA_TYPE")
                     + " " + mediaType);
            } catch (Throwable t) {
                // Only Errors reach this branch, since every Exception is caught above. The user
                // is shown an installation message, and -1 is returned without setting error.
                javax.swing.JOptionPane.showMessageDialog(
                    null,
                    ToolkitResources.
                    getString("MMAPI_INIT_FAILED.INSTALL"),
                    "",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);

                // no point in returning a real ID
                return -1;
            }

            // Cleared only after success. When init fails, the staged bytes and URL remain and are
            // used by the next creation.
            resourceData = null;
            url = null;

            // Post-increment, so ids start at 0 and never equal the -1 failure value.
            int playerID = counter++;
            players.put(new Integer(playerID), new MediaPlayer(p, playerID));
            return playerID;
        }
    }
    /**
     * get the MediaPlayer associated with the Player
     *
     * @param p the Player associated with the MediaPlayer
     * @return the MediaPlayer associated with the Player
     */
    public static MediaPlayer getMediaPlayer(Player p){
        // Linear scan comparing with equals; returns null when the player is not registered.
        Iterator i = players.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();
            if(((MediaPlayer)
                 me.getValue()).getPlayer()
                .equals(p)) {
                return (MediaPlayer)me.getValue();
            }
        }
        return null;
    }
    public static void resume(int playerId) {
        try {
            // An unknown id throws NullPointerException, which is caught and stored.
            players.get(new Integer(playerId)).resume();
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * Starts the playback
     * @param playerId  handle to the playing instance of sound player
     */
    public static void start(int playerId) {
        error = null;
        try {
            MediaPlayer p = players.get(new Integer(playerId));
            // Video players are added to the screen implementation after playback starts. The cast
            // requires Screen.getInstance() to be a ScreenImplMMAPI, and any failure is stored in
            // error.
            p.start();
            if (p.isVideo()) {
                ((ScreenImplMMAPI)Screen.getInstance()).addMediaPlayer(p);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    public static void stop(int playerId) {
        error = null;
        try {
            Player p = (Player)players.get(new Integer(playerId));
            // Unknown ids are ignored.
            if (p != null) {
                p.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    public static void deallocate(int playerId) {

    }

    public static void close(int playerId) {
        error = null;
        try {
            // Removed before closing, so the id is invalid afterwards even if close throws.
            MediaPlayer p = players.remove(
                    new Integer(playerId));
            if (p != null) {
                p.close();
                // Video players are also detached from the screen they were added to in start.
                if (p.isVideo()) {
                    ((ScreenImplMMAPI)Screen.getInstance()).
                            removeMediaPlayer(p);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * Sets current playback position of a piece of sound data
     *
     * @param playerId internal identifier of a piece of sound data
     * @param time     the desired playback position
     * @return the actual position in the piece of sound data
     */
    public static long setMediaTime(int playerId, long time) {
        error = null;
        long ret = -1;
        try {
            Player p  = (Player)players.get(new Integer(playerId));
            if (p != null) {
                         p.setMediaTime(time);
            }
            // Returns the position read back after the change, not the requested one; an unknown
            // id gives -1.
            ret = getMediaTime(playerId);

        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return ret;
    }

    /**
     * @return time corresponding to the requested frame number
     */
    public static long mapFrameToTime(int playerId, int frame) {

        error = null;
        long time = -1;
        try {
            // An unknown id throws inside the try and yields -1 with error set.
            time = ((VideoPlayer)players.get(new Integer(playerId)))
                    .mapFrameToTime(frame);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return time;
    }

    /**
     * @return frame number corresponding to the requested time
     */
    public static int mapTimeToFrame(int playerId, long time) {
        error = null;
        int frame = -1;
        try {
            frame = ((VideoPlayer)players.get(new Integer(playerId)))
                    .mapTimeToFrame(time);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return frame;
    }

    /**
     * moves the current position to what you specify "frame"
     * @return the new frame number
     */
    public static int seek(int playerId, int frame) {
        error = null;
        int newFrame = -1;
        try {
            // Same failure result as mapFrameToTime.
            newFrame = ((VideoPlayer)players.get(
                    new Integer(playerId))).seek(frame);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return newFrame;
    }

    /**
     * skips back or forward "frame" units from the current position.
     * @return the new frame number
     */
    public static int skip(int playerId, int frame) {
        error = null;
        int newFrame = -1;
        try {
            newFrame = ((VideoPlayer)players.get(
                    new Integer(playerId))).skip(frame);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return newFrame;
    }

    /**
     * Gets current playback position of a piece of sound data
     * @param playerId internal identifier of a piece of sound data
     * @return the current playback position in the piece of sound data
     */
    public static long getMediaTime(int playerId) {
        error = null;
        long time = -1;
        try {
            Player p  = (Player)players.get(new Integer(playerId));
            if (p != null) {
                time = p.getMediaTime();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return time;
    }

    /**
     * Gets current playback duration of a piece of sound data
     * @param playerId internal identifier of a piece of sound data
     * @return current playback duration of a piece of sound data
     */
    public static long getDuration(int playerId) {
        error = null;
        long duration = -1;
        try {
            // An unknown id yields -1 with error set.
            duration = ((Player)players.get(new Integer(playerId)))
                    .getDuration();
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return duration;
    }

    /**
     * set the playback rate (used by ffwd and rewind)
     * @param playerId internal identifier of a piece of sound data
     * @param rate rate
     */
    public static void setRate (int playerId, long rate) {
        error = null;
        try {
            ((Player)players.get(new Integer(playerId))).setRate(rate);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * Gets the playback rate (used by ffwd and rewind)
     * @param playerId internal identifier of a piece of sound data
     */
    public static long getRate (int playerId) {
        error = null;
        long rate = -1;
        try {
            rate = ((Player)players.get(new Integer(playerId))).getRate();
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return rate;
    }

    /**
     * sets volume level
     * @param playerId internal identifier of a piece of sound data
     * @param ml playback volume level
     */
    public static void setVolume(int playerId, long ml) {
        error = null;
        try {
            ((Player)players.get(new Integer(playerId))).setVolume(ml);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * gets volume level
     */
    public static long getVolume(int playerId) {
        long level = -1;
        error = null;
        try {
            level = ((Player)players.get(
                    new Integer(playerId))).getVolume();
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return level;
    }

    /**
     * Sets the x of the display area
     * @param playerId    identifier used to communicate with native lib
     * @param x     x of the display area
     */
    public static void setDisplayX(int playerId, int x) {
        error = null;
        try {
            MediaPlayer p  = players.get(new Integer(playerId));
            if (p != null) {
                p.setXLocation(x);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * Sets the y of the display area
     * @param playerId    identifier used to communicate with native lib
     * @param y     y of the display area
     */
    public static void setDisplayY(int playerId, int y) {
        error = null;
        try {
            MediaPlayer p  = players.get(new Integer(playerId));
            if (p != null) {
                p.setYLocation(y);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * Sets the width of the display area
     * @param playerId    identifier used to communicate with native lib
     * @param width width of the display area
     */
    public static void setDisplayWidth(int playerId, int width) {
        error = null;
        try {
            MediaPlayer p  = players.get(new Integer(playerId));
            if (p != null) {
                p.setWidth(width);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * Sets the height of the display area
     * @param playerId  identifier used to communicate with native lib
     * @param height height of the display area
     */
    public static void setDisplayHeight(int playerId, int height) {
        error = null;
        try {
            MediaPlayer p  = players.get(new Integer(playerId));
            if (p != null) {
                p.setHeight(height);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * return source width in pixels,
     * what about sound...
     * @param playerId  identifier used to communicate with native lib
     * @return source width in pixels
     */
    public static int getSourceWidth(int playerId) {
        // Returns 0, not -1, for an unknown id or on failure.
        int resourceWidth = 0;
        error = null;
        try {
            MediaPlayer p  = players.get(new Integer(playerId));
            if (p != null) {
                resourceWidth = p.getResourceWidth();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return resourceWidth;
    }

    /**
     * return source height in pixels
     * @param playerId  identifier used to communicate with native lib
     * @return source height in pixels
     */
    public static int getSourceHeight(int playerId) {
        int resourceHeight = 0;
        error = null;
        try {
            MediaPlayer p  = players.get(new Integer(playerId));
            if (p != null) {
                resourceHeight = p.getResourceHeight();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
        return resourceHeight;
    }

    /**
     * set clipping area
     * @param playerId  identifier used to communicate with native lib
     * @param x  left x
     * @param y  top y
     * @param width  width of the area
     * @param height  height of the area
     */
    public static void setClippingArea(int playerId,
            int x, int y, int width, int height) {
        error = null;
        try {
            // An unknown id throws, and the exception is recorded in error.
            players.get(new Integer(playerId))
                    .setClippingArea(new Rectangle(x, y, width, height));
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * Make the player visible
     * @param playerId  identifier used to communicate with native lib
     * @param visible boolean visible/invisible
     */
    public static void setVisible(int playerId, boolean visible) {
        error = null;
        try {
            MediaPlayer p  = players.get(new Integer(playerId));
            if (p != null) {
                p.setVisible(visible);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * make displayable go fullscreen
     * @param playerId  identifier used to communicate with native lib
     * @param enabled whether full screen mode is on
     */
    public static void setDisplayFullScreen(int playerId, boolean enabled){
        error = null;
        try {
            players.get(new Integer(playerId)).setFullScreenMode(enabled);
        } catch (Exception ex) {
            ex.printStackTrace();
            error = ex;
        }
    }

    /**
     * read the next chunk of the image from the started player
     *
     * @param imgType    an image type/format for the snapshot (JPEG, GIF, etc).
     *                   This parameter is an object of type String and
     *                   contains an image type as one of some possible
     *                   encoding types
     * @param playerID  identifier used to communicate with native lib
     * @param offset    offset in the chunk buffer to read into
     * @param length    maximum number of bytes to read
     * @return the bytes read, or null when the image is exhausted or on error
     */
    public static byte[] readImage(String imgType, int playerID, int offset, int length) {
        byte[] imgArray=null;
        byte[] imgSlice = new byte[offset + length];
        error = null;
        try {
            // The first call opens the stream for this player and format. Later calls keep reading
            // that stream and ignore both arguments until it is exhausted.
            if (imgInput == null) {
                MediaPlayer p  = players.get(new Integer(playerID));
                imgInput = ((ScreenImplMMAPI)Screen.getInstance()).getImageAsStream(p, imgType);
            }
            // Reads up to length bytes into imgSlice at offset; a short read produces a smaller
            // array.
            int bytesRead = imgInput.read(imgSlice, offset, length);

            if (bytesRead != -1) {
                imgArray = new byte[bytesRead];
                System.arraycopy(imgSlice, offset, imgArray, 0, bytesRead);
            } else {
                // At end of stream, the stream is closed and reset so the next snapshot opens a
                // fresh one, and null ends the caller's loop.
                imgInput.close();
                imgInput = null;
            }
        } catch (Exception ex) {
            // On failure the stream is left as it was, and null is returned.
            ex.printStackTrace();
            error = ex;
        }
        return imgArray;
    }

    public static boolean isVideoPaused() {
        return videoPaused;
    }

    public static void pauseVideoPlayback() {
        // Only the flag changes; no player is touched here.
        videoPaused = true;
        System.out.println("pauseVideoPlayback");
    }

    public static void resumeVideoPlayback() {
        videoPaused = false;
        System.out.println("resumeVideoPlayback");
    }

    public static byte[] getError() {
        String ex = "";
        // Prefers the message, falling back to toString when the message is null or empty.
        if (error != null) {
            ex = error.getMessage();
            if (ex == null || ex.equals("")) {
                ex = error.toString();
            }
        }
        // With no stored error the result is an empty array, not null.
        byte[] b = null;
        try {
            b = ex.getBytes("utf-8");
        } catch (Exception ex1) {}
        return b;
    }

    /**
     * Set if the shutter button on the Viewfinder is enabled
     *
     * @param handle            Media handle (ignored)
     * @param shutterEnabled    If the shutter button is enabled
     */
    public static void setEnableShutter(int handle, boolean shutterEnabled) {
        // Locks the face screen so the icon drawing and the repaint of its region do not
        // interleave with other drawing that holds the same lock. The handle is not used.
        synchronized (GraphicsBridge.screen) {
            GraphicsBridge.drawShutterEnabledIcon(shutterEnabled);
            GraphicsBridge.screen.updateFace(196, 0, 14, 10);
        }
    }

    /**
     * Set the flash mode for the Viewfinder
     *
     * @param handle    Media handle (ignored)
     * @param flashMode The flashmode we are interested in
     */
    public static void setFlashMode(int handle, int flashMode) {
        synchronized (GraphicsBridge.screen) {
            GraphicsBridge.drawFlashIcon(flashMode);
            // Same locking as setEnableShutter; the handle is not used.
            GraphicsBridge.screen.updateFace(180, 0, 16, 10);
        }
    }
}
