package com.sun.mmedia;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Implements native interface which handles interaction with underlying
 * multimedia framework, which in theory is platform dependent.
 * The rest of media extensions in KEM classes should be more or less
 * independent of it.
 *
 */
public class JavaCallBridge {
    //this stuff here to keep track of which iPlayer/mediaPlayer goes with which id.

    /**
     * unique playerId
     */
    private static int counter = 0;
    /**
     * maps playerId to Piece of Data associated with it
     */
    private static Hashtable handleToPlayerId = new Hashtable();

    /**
     * get the handle used for a new player
     * associated with the player and
     * stores the init data
     *
     * @return internal identifier of a piece of sound data
     */
    public static int createSoundPlayer (String mediaType, String URL)
    {
        // Pre-increment, so the first handle is 1. These handles are separate from the player ids
        // MediaBridge hands out. No player is created here; it is created the first time the
        // handle's player id is resolved.
        counter++;

        log("mediaType " + mediaType);
        log("URL " + URL);

        // The handle maps only to staged data. All doBuffering calls for a handle must come before
        // any call that resolves its player id: bytes that arrive after the player exists stay in
        // PlayerData and are never sent.
        handleToPlayerId.put(new Integer(counter),
                new PlayerData(mediaType, URL, false)
        );
        return counter;
    }

    public static int createVideoPlayer (String mediaType, String URL)
    {
        // Shares the counter with createSoundPlayer, so sound and video handles never collide.
        counter++;
        handleToPlayerId.put(new Integer(counter),
                new PlayerData(mediaType, URL, true));
        return counter;
    }

    /**
     * Store the next piece of data for the player.
     * @param id internal identifier of a piece of sound data
     */
    public static void doBuffering(int id, byte [] data){
        ((PlayerData)handleToPlayerId.get(new Integer (id))).
                doBuffering(data);
        // An id that was never created, or was already closed, makes the lookup above throw
        // NullPointerException before this point.
        log("id " + id);
        log("doBuffering" + data.length);
    }

    /**
     * Get playback duration of a piece of sound data
     * @param id internal identifier of a piece of sound data
     * @return duration playback duration of the piece of sound data (in ms)
     */
    public static long getDuration(int id) {

        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer (id))).getPlayerId();

        log("id " + id);
        // log discards its text, but the argument is still evaluated, so the player is queried
        // twice.
        log("getDuration " + MediaBridge.getDuration(playerId));

        // Divided by 1000 to give milliseconds, e.g. 7,500,000 becomes 7500. The -1 that
        // MediaBridge returns on failure becomes 0 through integer division.
        return MediaBridge.getDuration(playerId)/1000;
    }

    /**
     * Get current playback position of a piece of sound data
     * @param id      id internal identifier of a piece of sound data
     * @return the current playback position in the piece of sound data (in ms)
     */
    public static long getTime(int id) {

        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer (id))).getPlayerId();

        log("id " + id);
        log("getTime " + MediaBridge.getMediaTime(playerId));

        // Same scaling as getDuration: 2,000,000 becomes 2000, and -1 becomes 0.
        return MediaBridge.getMediaTime(playerId)/1000;
    }

    /**
     * Set current playback position of a piece of sound data
     * @param id internal identifier of a piece of sound data
     * @param time the desired playback position (in ms)
     */
    public static void setTime(int id, long time) {

        // Scaled up by 1000 to the unit MediaBridge uses, e.g. 2500 becomes 2,500,000. The actual
        // position that MediaBridge returns is discarded.
        long ms = time*1000;

        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer (id))).getPlayerId();

        log("id " + id);
        log("setTime " + ms);

        MediaBridge.setMediaTime(playerId, ms);
    }

    /**
     * close the player,
     * remove the playerId from the hashTable
     * @param id  identifier used to communicate with native lib
     */
    public static void close(int id) {
        // Removed before the player id is resolved, so the handle is gone even if closing fails. A
        // handle that was never used still creates its player here, and that player is closed at
        // once.
        int playerId = ((PlayerData)handleToPlayerId.remove(
                new Integer (id))).getPlayerId();

        log("id " + id);
        log("close ");

        MediaBridge.close(playerId);
    }

    /**
     * Start or resume piece of sound data playback
     * @param id internal identifier of a piece of sound data
     */
    public static void start(int id) {

        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer (id))).getPlayerId();

        log("id " + id);
        log("start ");

        MediaBridge.start(playerId);
    }

    /**
     * Stop piece of sound data playback
     * @param id internal identifier of a piece of sound data
     */
    public static void stop(int id) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer (id))).getPlayerId();

        log("id " + id);
        log("stop ");

        MediaBridge.stop(playerId);
    }

    /**
     * Sets the x of the display area
     *
     * @param id    identifier used to communicate with native lib
     * @param x     x of the display area
     */
    public static void setDisplayX(int id, int x) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("setDisplayX ");

        MediaBridge.setDisplayX(playerId, x);
    }

    /**
     * Sets the y of the display area
     *
     * @param id    identifier used to communicate with native lib
     * @param y     y of the display area
     */
    public static void setDisplayY(int id, int y) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("setDisplayY ");

        MediaBridge.setDisplayY(playerId, y);
    }

    /**
     * Sets the width of the display area
     *
     * @param id    identifier used to communicate with native lib
     * @param width width of the display area
     */
    public static void setDisplayWidth(int id, int width) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("setDisplayWidth ");

        MediaBridge.setDisplayWidth(playerId, width);
    }

    /**
     * Sets the height of the display area
     *
     * @param id    identifier used to communicate with native lib
     * @param height    height of the display area
     */
    public static void setDisplayHeight(int id, int height) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("setDisplayHeight ");

        MediaBridge.setDisplayHeight(playerId, height);
    }

    /**
     * Get the native width of the source media (video) in pixels
     *
     * @param id  identifier used to communicate with native lib
     * @return source media native width in pixels
     */
    public static int getSourceWidth (int id) {
        int sourceWidth = -1;
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("getSourceWidth ");

        return MediaBridge.getSourceWidth(playerId);
    }

    /**
     * Get the native height of the source media (video) in pixels
     *
     * @param id  identifier used to communicate with native lib
     * @return source media native height in pixels
     */
    public static int getSourceHeight (int id) {
        int sourceHeight = -1;
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("getSourceHeight ");

        return MediaBridge.getSourceHeight(playerId);
    }

    /**
     * Make the player visible
     *
     * @param id  identifier used to communicate with native lib
     * @param visible boolean visible/invisible
     */
    public static void setVisible (int id, boolean visible) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();
        log("id " + id);
        MediaBridge.setVisible(playerId, visible);
    }

    public static void setDisplayFullScreen (int id, boolean on) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("setDisplayFullScreen " + on);

        MediaBridge.setDisplayFullScreen(playerId, on);
    }

    /**
     * sets the current playback rate in fixed-point integral units
     * of milliseconds.
     *
     * @param  id   identifier to communiate with native library
     * @param  rate playback rate expressed in milliseconds units
     */
    public static void setRate(int id, int rate) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("setRate " + rate);

        MediaBridge.setRate(playerId, rate);
    }

    /**
     *
     * @param  id   identifier to communiate with native library
     * @return playback rate expressed in milliseconds units
     */
    public static int getRate(int id) {

        // The long rate is narrowed to int; a failure result of -1 passes through as -1.
        return (int)MediaBridge.getRate(
                ((PlayerData)handleToPlayerId.get(
                        new Integer(id))).getPlayerId());
    }

    /**
     *
     * @param  id   identifier to communiate with native library
     * @return fast forward or rewind playback rate expressed in
     * milliseconds units for this player
     */
    public static int getMaxRate(int id) {
        log("getMaxRate");

        // Fixed bound for every player; the id is not consulted and MediaBridge is not queried.
        return 800000;
    }

    public static int getMinRate(int id) {
        log("getMinRate");

        // Fixed lower bound, likewise independent of the id.
        return 10000;
    }

    /**
     * @param  id   identifier to communiate with native library
     * @param  volume playback volume
     */
    public static void setVolume(int id, int volume) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("setVolume " + volume);

        MediaBridge.setVolume(playerId, volume);
    }

    /**
     * @return time corresponding to the requested frame number
     */
    public static int mapFrameToTime(int id, int frame) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("mapFrameToTime " + frame);

        // Narrowed from long; a failure result of -1 stays -1.
        return (int)MediaBridge.mapFrameToTime(playerId, frame);
    }

    /**
     * @return frame number corresponding to the requested time
     * (specified in ms)
     */
    public static int mapTimeToFrame(int id, int time) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("mapTimeToFrame " + time);

        // The int time widens to the long that MediaBridge takes.
        return MediaBridge.mapTimeToFrame(playerId, time);
    }

    /**
     * moves the current position to the given frame.
     * @return the new frame number
     */
    public static int seek(int id, int frame) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("seek " + frame);

        return MediaBridge.seek(playerId, frame);
    }

    /**
     * moves the current position relative to the current position.
     * @return the new frame number
     */
    public static int skip(int id, int frame) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        log("skip " + frame);

        return MediaBridge.skip(playerId, frame);
    }

    public static void setVideoAlpha(boolean on, int mode) {
        // Applies to the shared MovieFrames instance rather than to one player, so no id is taken.
        MovieFrames.getInstance().setVideoAlpha(on, mode);
    }

    public static void resume(int id) {
        // idToPlayerId looks up with an autoboxed key, which equals new Integer(id) by value and
        // so finds the same entry as the other methods.
        MediaBridge.resume(idToPlayerId(id));
    }

    public static byte[] snapshot(int id, String encoding) {
        int playerId = ((PlayerData)handleToPlayerId.get(
                new Integer(id))).getPlayerId();

        log("id " + id);
        // keep only the part after "=" (e.g. "encoding=png" -> "png")
        if (encoding != null) {
            // With no "=", indexOf gives -1, so the whole string is kept. With several, everything
            // after the first remains, e.g. "a=b=c" gives "b=c".
            encoding = encoding.substring(encoding.indexOf("=")+1,
                    encoding.length());
        }

        log("snapshot " + encoding);

        // read the image in 256 byte chunks until the stream is exhausted
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] b = null;
        // MediaBridge keeps one image stream open between calls and closes it when a read reaches
        // the end, so the loop must run until null; stopping early would make the next snapshot
        // continue this one. A failed read also returns null and ends the loop.
        while (((b = MediaBridge.readImage(encoding, playerId, 0, 256))
                != null)) {
            bao.write(b, 0, b.length);
        }

        // An empty array when the first read already returns null.
        return bao.toByteArray();
    }

    //get player registered with this handle
    private static int idToPlayerId(int id) {
        return ((PlayerData)handleToPlayerId.get(id)).getPlayerId();
    }

    public static void put_status_string (String s) {
       // The status text goes to log, which discards it.
       log(s);
    }

    /**
     * Discards its argument; log calls in this class have no effect beyond building their strings.
     */
    private static void log(String str) {
    }

    /**
     * Staged state for one handle: what is needed to create the player and, once it exists, its
     * MediaBridge id (-1 until then).
     */
    static class PlayerData{
        private boolean isVideo = false;
        private String mediaType;
        private String URL;
        private int playerId=-1;

        private ByteArrayOutputStream resourceData =
                new ByteArrayOutputStream();

        PlayerData(String mediaType, String URL, boolean isVideo ) {
            this.mediaType = mediaType;
            this.URL = URL;
            this.isVideo = isVideo;
        }

        /**
         * Fetch data to buffer.
         */
        public void doBuffering(byte[] data)  {
            try {
                // OutputStream declares IOException for write, hence the try. A null array also
                // fails here and is only printed, so the buffer keeps its earlier bytes.
                resourceData.write(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * MediaBridge stages data and URL in static fields that the next createSound or
         * createVideo consumes, so both must be set immediately before creation.
         */
        private int initPlayer() {
            log("initPlayer " + mediaType + " "
                    + resourceData.toByteArray().length);

            // An empty buffer is not sent, so MediaBridge falls back to the URL.
            if (resourceData.toByteArray().length > 0) {
                MediaBridge.writeData(resourceData.toByteArray());
            }
            // Ignored by MediaBridge if a URL is already staged.
            MediaBridge.setUrl(URL);
            if (isVideo) {
                return MediaBridge.createVideo(mediaType);
            } else {
                return MediaBridge.createSound(mediaType);
            }
        }

        public int getPlayerId() {
            // -1 means not yet created. MediaBridge also returns -1 when creation fails, so a
            // failed player is attempted again on the next call, and the buffered bytes are
            // re-sent.
            if (playerId ==-1) {
                playerId = initPlayer();
            }
            return playerId;
        }
    }
}
