package com.sun.kvem.mma;

import com.sun.kvem.Screen;
import com.sun.mmedia.MediaBridge;
import com.sun.mmedia.MediaException;
import com.sun.mmedia.MovieFrames;
import com.sun.mmedia.VideoPlayer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ImageProducer;

import quicktime.QTException;
import quicktime.app.view.QTImageProducer;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieDrawingComplete;

/**
 * Video player on top of QTPlayer. It keeps two bounds, windowed (movieBounds) and full-screen
 * (fullScreenBounds), and getMovieBounds picks one by the fullScreen flag.
 */
public class QTMoviePlayer extends QTPlayer implements VideoPlayer {
    /**
     * The producer of the image to be displayed.
     */
    private QTImageProducer imgProducer;
    /**
     * Windowed bounds. initMovie fills in the size and the setters below change it only while not
     * in full-screen mode.
     */
    private Rectangle movieBounds = new Rectangle();
    /**
     * Holds refference to screen management class.
     */
    private Screen screen;
    /**
     * Bounds for the video in full-screen-mode.
     */
    private Rectangle fullScreenBounds;
    /**
     * Is the video in full-screen-mode ?
     */
    private boolean fullScreen = false;

    /**
     * Calls the superclass constructor.
     */
    public QTMoviePlayer() {
        super();
    }

    /**
     * @see com.sun.kvem.mma.QTPlayer#init(byte[],String)
     */
    public void init(byte[] data, String extension) throws MediaException {
        super.init(data, extension);
        // Must run after super.init, because initMovie reads getMoviePlayer(), which is null until
        // the superclass has loaded the movie.
        initMovie();
    }

    /**
     * @see com.sun.kvem.mma.QTPlayer#init(String,String)
     */
    public void init(String url, String extension) throws MediaException {
        super.init(url, extension);
        initMovie();
    }

    /**
     * Sets the object that encapsulate platform specific
     * functions for managing display.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /**
     * Shrinks <code>movieRect</code> to fit the screen.
     */
    private void fitMovieInScreen(QDRect movieRect) {
        // Needs setScreen to have been called first; screen is otherwise null.
        Rectangle screenRect = screen.getDisplayBoundsInFace();
        float movieWidth = (float) movieRect.getWidth();
        float movieHeight = (float) movieRect.getHeight();
        float screenWidth = screenRect.width;
        float screenHeight = screenRect.height;
        float scaleX = movieWidth / screenWidth;
        float scaleY = movieHeight / screenHeight;
        // Only shrinks. When both ratios are 1 or less the movie already fits and movieRect is
        // left unchanged.
        if ((scaleX > 1) || (scaleY > 1)) {
            int newMovieWidth;
            int newMovieHeight;
            if (scaleX > scaleY) {
                // fit by width
                newMovieWidth = (int) screenWidth;
                newMovieHeight = (int) (screenHeight / scaleY);
            } else {
                newMovieWidth = (int) (screenWidth / scaleX);
                newMovieHeight = (int) screenHeight;
            }
            movieRect.resize(newMovieWidth, newMovieHeight);
        }
    }

    /**
     * Helper function for init methods
     */
    private void initMovie() throws MediaException {
        QDRect movieBounds;
        try {
            // The bounds read from the player are written back as they are, and the size is then
            // copied into movieBounds for the image producer.
            movieBounds = getMoviePlayer().getDisplayBounds();
            getMoviePlayer().setDisplayBounds(movieBounds);
        } catch (QTException e) {
            throw new MediaException(e);
        }
        // Only the size is copied; the x/y location of movieBounds stays as set by
        // setXLocation/setYLocation.
        getMovieBounds().setSize(movieBounds.getWidth(), movieBounds.getHeight());
    }

    /**
     * Sets the drawing complete hook on the media.
     */
    private void setDrawingCompleteHook(final QTImageProducer producer) throws QTException {
        // The hook fires after each frame the movie draws and pushes the new frame to the
        // producer's consumers. Returning 0 reports success; a QuickTime error is passed back as
        // its error code.
        getMovie().setDrawingCompleteProc(0,
                new MovieDrawingComplete() {
                    public int execute(Movie m) {
                        try {
                            producer.updateConsumers(null);
                        } catch (QTException e) {
                            return e.errorCode();
                        }
                        return 0;
                    }
                });
    }

    /**
     * Helper method
     */
    private QTImageProducer createImageProducer() throws QTException {
        // The producer is sized from getMovieBounds(), so it follows whichever mode (windowed or
        // full-screen) is active when it is created.
        return new QTImageProducer(getMoviePlayer(),
                new Dimension(getMovieBounds().width, getMovieBounds().height));
    }

    /**
     * Checks that the movie bounds have a positive size.
     */
    private boolean validateBounds() {
        return (getMovieBounds().width > 0) && (getMovieBounds().height > 0);
    }

    /**
     * Creates the image producer and its drawing hook on the first start,
     * then starts the movie.
     */
    public void start() throws MediaException {
        // The producer is created once, on the first start; later starts reuse it. With a zero
        // width or height no producer is made, and getImageProducer stays null.
        if (imgProducer == null) {
            if (validateBounds()) {
                try {
                    imgProducer = createImageProducer();
                    setDrawingCompleteHook(imgProducer);
                } catch (QTException e) {
                    throw new MediaException(e);
                }
            }
        }
        super.start();
    }

    /**
     * Removes the drawing complete Proc
     */
    public void close() throws MediaException {
        try {
            // The hook must be removed before super.close(), which nulls the movie.
            getMovie().removeDrawingCompleteProc();
        } catch (QTException e) {
            throw new MediaException(e);
        }
        super.close();
    }

    /**
     * Returns the image producer for the loaded resource.
     *
     * @return an image producer or <code>null</code> if this player
     * has no visual component
     */
    public ImageProducer getImageProducer() {
        return imgProducer;
    }

    /**
     * For visual resources such as images and video, returns the resource's
     * width in pixels.
     *
     * @return width in pixels
     */
    public int getResourceWidth() {
        return getMovieBounds().width;
    }

    /**
     * For visual resources such as images and video, returns the resource's
     * height in pixels.
     *
     * @return height in pixels
     */
    public int getResourceHeight() {
        return getMovieBounds().height;
    }

    /**
     * The media "time" is given in microseconds. The real time "time" differs
     * from media "time" due to either streaming overhead or
     * frame's duration.
     * In general, the media "time" type is undetermined.
     */
    public long mapFrameToTime(int frame) {
        try {
            if (frame < 0) return -1;
            // Frames are counted in time-scale units. Example: time scale 600, frame 300 gives
            // 1000000*300/600 = 500000 microseconds. A negative frame gives -1.
            return (long) (1000000 * (float) frame / getMovie().getTimeScale());
        } catch (QTException e) {
            return -1;
        }
    }

    /**
     * The media "time" is given in microseconds. The real time "time"
     * differs from media "time" due to either streaming overhead or
     * frame's duration.
     * In general, the media "time" type is undetermined.
     */
    public int mapTimeToFrame(long time) {
        try {
            if (time < 0) return 0;
            // Inverse of mapFrameToTime: 500000 microseconds at time scale 600 rounds to frame
            // 300. Negative time gives frame 0; a QuickTime error gives -1.
            return Math.round(((float) time / 1000000) * getMovie().getTimeScale());
        } catch (QTException e) {
            return -1;
        }
    }

    /**
     * @see com.sun.mmedia.VideoPlayer#skip(int frames)
     */
    public int skip(int frames) throws MediaException {
        // Returns the number of frames actually moved, which is smaller than requested when seek
        // clamps the target.
        int frame = mapTimeToFrame(getMediaTime());
        return seek(frame + frames) - frame;
    }

    /**
     * Helper method that returns the QT movie duration in
     * seconds.
     */
    private long getMovieDuration() throws QTException {
        Movie movie = getMovie();
        // Result is in seconds, truncated to a whole number. Example: duration 6000 at time scale
        // 600 and rate 1 gives 10.
        float rate = movie.getRate();
        if (rate == 0) {
            rate = 1;
        }
        float duration = ((float) movie.getDuration()) / movie.getTimeScale()
                / rate;
        return (long) duration;
    }

    /**
     * Helper function for seek() method
     *
     * @param frame the requested frame.
     * @return a value <code>frame</code> may take
     * if it is out of range
     */
    private int validateFrameNumber(int frame) throws QTException {
        // The last frame is taken from whole seconds only, so any fraction of a second at the end
        // cannot be reached by seek.
        int maxFrame = mapTimeToFrame(getMovieDuration() * 1000000);
        if (frame > maxFrame) {
            frame = maxFrame;
        } else if (frame < 0) {
            frame = 0;
        }
        return frame;
    }

    /**
     * @param frame the requested frame.
     * @return an actual frame number
     */
    public int seek(int frame) throws MediaException {
        try {
            frame = validateFrameNumber(frame);
            setMediaTime(mapFrameToTime(frame));
            return frame;
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    /**
     * The flag is set before the producer is rebuilt so createImageProducer picks up the new
     * bounds. Full-screen bounds are computed only once and then reused. Before the first start
     * there is no producer to replace.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreenBounds == null) {
            setFullScreenBounds();
        }
        if (imgProducer == null) {
            return;
        }
        try {
            QTImageProducer imageProducer = createImageProducer();
            setImageProducer(imageProducer);
            setDrawingCompleteHook(imageProducer);
        } catch (QTException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies MovieFrames so the display switches to the new producer.
     */
    private void setImageProducer(QTImageProducer imgProducer) {
        this.imgProducer = imgProducer;
        // Notifies MMA about change.
        MovieFrames.getInstance().updatePlayer(MediaBridge.getMediaPlayer(
                this));
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Returns either <code>fullScreenBounds</code> or <code>movieBounds</code>
     */
    public Rectangle getMovieBounds() {
        // fullScreenBounds is always computed by setFullScreen before the flag can be true, so
        // this does not return null through that path.
        if (fullScreen) {
            return fullScreenBounds;
        } else {
            return movieBounds;
        }
    }

    /**
     * @see #setFullScreen
     *      Calculates the bounds and location
     *      for <code>fullScreenBounds</code>.
     */
    private void setFullScreenBounds() {
        QDRect rect = getVideoRect();
        Rectangle screenBounds = screen.getDisplayBoundsInFace();
        int x, y, fullScreenWidth, fullScreenHeight;
        // Scales to fill the tighter dimension and centres along the other. Example: screen
        // 240x320, video 176x144: the video is wider in aspect than the screen, so the width becomes
        // 240, the height 144*240/176 = 196 (integer division) and y = (320-196)/2 = 62.
        if (rect.getWidth() * screenBounds.height < rect.getHeight() * screenBounds.width) {
            // add the horizontal space
            fullScreenHeight = screenBounds.height;
            fullScreenWidth = rect.getWidth() * screenBounds.height
                    / rect.getHeight();
            x = (screenBounds.width - fullScreenWidth) / 2;
            y = 0;
        } else {
            // add vertical space
            fullScreenWidth = screenBounds.width;
            fullScreenHeight = rect.getHeight() * screenBounds.width
                    / rect.getWidth();
            x = 0;
            y = (screenBounds.height - fullScreenHeight) / 2;
        }
        fullScreenBounds = new Rectangle();
        fullScreenBounds.setLocation(x, y);
        fullScreenBounds.setSize(fullScreenWidth, fullScreenHeight);
    }

    /**
     * Get the bounds, that the media will be displayed in
     */
    private QDRect getVideoRect() {
        QDRect videoRect;
        try {
            videoRect = getMoviePlayer().getDisplayBounds();
        } catch (QTException e) {
            e.printStackTrace();
            return null;
        }
        return videoRect;
    }

    /**
     * Sets the display bounds of the movie player.
     */
    private void setVideoRect(QDRect videoRect) {
        try {
            getMoviePlayer().setDisplayBounds(videoRect);
        } catch (QTException e) {
            e.printStackTrace();
        }
    }

    /**
     * The position and size setters are ignored in full-screen mode, which keeps fullScreenBounds
     * fixed.
     */
    public void setWidth(int width) {
        if (!fullScreen) {
            movieBounds.setSize(width, movieBounds.height);
        }
    }

    public void setHeight(int height) {
        if (!fullScreen) {
            movieBounds.setSize(movieBounds.width, height);
        }
    }

    public void setXLocation(int x) {
        if (!fullScreen) {
            movieBounds.setLocation(x, movieBounds.y);
        }
    }

    public void setYLocation(int y) {
        if (!fullScreen) {
            movieBounds.setLocation(movieBounds.x, y);
        }
    }
}
