/*
 * Wraps a Player with the display state the emulator's video layer needs: visibility, a
 * full-screen flag, on-screen bounds, an optional clipping area and a numeric id. Playback calls
 * pass straight through to the wrapped player. Frame, seek and image calls cast it to VideoPlayer,
 * so they need isVideo() to be true. MovieFrames reads the bounds, clipping area and visibility of
 * each registered wrapper when it paints.
 */
package com.sun.mmedia;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;

public class MediaPlayer implements VideoPlayer {

    private Player player;
    private boolean visible;
    private boolean fullScreen;
    private Rectangle movieBounds;
    private Rectangle movieClippingArea;
    private int playerId;

    /**
     * The bounds start at the origin with the resource's native size. They are created only for
     * video players, so the bounds setters and getters below need a video player.
     */
    public MediaPlayer(Player player, int id) {

        this.player = player;
        this.playerId = id;

        // isVideo() must be checked before calling getResourceWidth(), because that method casts
        // the player to VideoPlayer.
        if (isVideo()) {
            movieBounds =
                    new Rectangle(0, 0, getResourceWidth(), getResourceHeight());
        }

    }

    public void init(byte[] data, String extension) throws MediaException {
        player.init(data, extension);
    }

    public void init(String url, String extension) throws MediaException {
        player.init(url, extension);
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    /**
     * Closing also hides the wrapper, so MovieFrames stops painting its frames even while it stays
     * registered.
     */
    public void close() throws MediaException {
        player.close();
        setVisible(false);
    }

    public void resume() throws MediaException {
        player.resume();
    }

    public void setMediaTime(long mediaTime) throws MediaException {
        player.setMediaTime(mediaTime);
    }

    public long getMediaTime() throws MediaException {
        return player.getMediaTime();
    }

    public long getDuration() throws MediaException {
        return player.getDuration();
    }

    /**
     * This call and the other VideoPlayer calls below throw ClassCastException when the wrapped
     * player is audio only.
     */
    public long mapFrameToTime(int frame) {
        return ((VideoPlayer) player).mapFrameToTime(frame);
    }

    public int mapTimeToFrame(long time) {
        return ((VideoPlayer) player).mapTimeToFrame(time);
    }

    public int skip(int delta) throws com.sun.mmedia.MediaException {
        return ((VideoPlayer) player).skip(delta);
    }

    public int seek(int frame) throws com.sun.mmedia.MediaException {
        return ((VideoPlayer) player).seek(frame);
    }

    public void setRate(long rate) throws MediaException {
        player.setRate(rate);
    }

    public long getRate() throws MediaException {
        return player.getRate();
    }

    public void setVolume(long volume) throws MediaException {
        player.setVolume(volume);
    }

    public long getVolume() throws MediaException {
        return player.getVolume();
    }

    public boolean isStopped() {
        return player.isStopped();
    }

    public ImageProducer getImageProducer() {
        return ((VideoPlayer) player).getImageProducer();
    }

    public int getResourceWidth() {
        return ((VideoPlayer) player).getResourceWidth();
    }

    public int getResourceHeight() {
        return ((VideoPlayer) player).getResourceHeight();
    }

    public boolean isFullScreenMode() {
        return fullScreen;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setFullScreenMode(boolean b) {
        fullScreen = b;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    /**
     * The setters below rebuild the rectangle in place and keep the three other values. For
     * example, bounds (10,20,176,144) after setWidth(100) become (10,20,100,144).
     */
    public void setWidth(int width) {
        movieBounds.setBounds((int) movieBounds.getX(), (int) movieBounds.getY(),
                width, (int) movieBounds.getHeight());

    }

    public void setHeight(int height) {
        movieBounds.setBounds((int)
                movieBounds.getX(), (int) movieBounds.getY(), (int) movieBounds.getWidth(), height);

    }

    public void setXLocation(int x) {
        movieBounds.setBounds(x, (int) movieBounds.getY(),
                (int) movieBounds.getWidth(), (int) movieBounds.getHeight());
    }

    public void setYLocation(int y) {
        movieBounds.setBounds((int)
                movieBounds.getX(), y, (int) movieBounds.getWidth(), (int) movieBounds.getHeight());
    }

    /**
     * Returns the live rectangle, not a copy, so changes a caller makes move the drawn movie too.
     */
    public Rectangle getMovieBounds() {
        return movieBounds;
    }

    /**
     * This stays null until it is set, and a null area means MovieFrames draws without clipping.
     */
    public Rectangle getClippingArea() {
        return movieClippingArea;
    }

    public void setClippingArea(Rectangle rectangle) {
        movieClippingArea = rectangle;
    }

    public int getPlayerId() {
        return playerId;
    }

    public boolean isVideo() {
        return (player instanceof VideoPlayer);

    }

    public boolean equals(Object object) {
        return ((MediaPlayer) object).playerId == playerId;
    }

    public Player getPlayer() {
        return player;
    }

}
