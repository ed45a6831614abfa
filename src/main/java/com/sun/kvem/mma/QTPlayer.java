/*
 * Wraps a QuickTime movie as a Player. Each init builds a DataRef from bytes or a URL, opens the
 * QuickTime session if none is open, and loads the movie and a MoviePlayer from it; start, stop,
 * resume and close then drive playback. Times are kept in microseconds and converted through the
 * movie's time scale and rate. While stopped, mediaTime holds the position and getMediaTime
 * returns it without asking the movie. The movie and its player stay null until init succeeds, so
 * init must come before the playback methods.
 */
package com.sun.kvem.mma;

import com.sun.mmedia.MediaException;
import com.sun.mmedia.Player;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.app.view.MoviePlayer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

public class QTPlayer implements Player {

    /**
     * Both stay null before init and again after close; subclasses reach them through the
     * protected getters.
     */
    private Movie movie;
    private MoviePlayer moviePlayer;
    /**
     * Starts true, so a setMediaTime call before start only records the time.
     */
    private boolean isStopped = true;
    /**
     * Makes TaskAllMovies.addMovieAndStart run once per player, however often start is called.
     */
    private boolean scheduled = false;
    // In microseconds
    private long mediaTime = 0;
    /**
     * Fixed-point rate where 100000 is normal speed, e.g. 50000 is half speed; it survives stop so
     * that resume can restore it.
     */
    private long qtRate = 100000L;
    /**
     * Volume on a 0 to 100 scale; duration and timeScale are in the movie's own units, e.g. a
     * duration of 3000 at scale 600 is 5 seconds.
     */
    private long volume;
    private int duration;
    private int timeScale;

    public void init(byte[] data, String extension) throws MediaException {
        // The QuickTime session is opened once per process and stays open for the other players
        // when this one fails.
        initQT();
        DataRef movieDataRef;
        try {
            QTHandle movieDataHandle = new QTHandle(data);
            // 1835625829 is the four-char code 'mime'
            movieDataRef = new DataRef(movieDataHandle,
                    1835625829, extension);
        } catch (QTException e) {
            throw new MediaException(e);
        }
        init(movieDataRef);
    }

    public void init(String url, String extension) throws MediaException {
        initQT();
        DataRef movieDataRef;
        try {
            movieDataRef = new DataRef(url);
        } catch (QTException e) {
            throw new MediaException(e);
        }
        init(movieDataRef);
    }

    private void init(DataRef movieDataRef) throws MediaException {
        try {
            movie = Movie.fromDataRef(movieDataRef, 257);
            movie.setActive(false);
            moviePlayer = new MoviePlayer(movie);
            //Get values now before the movie is closed
            volume = (long) (moviePlayer.getVolume() * 100);
            duration = movie.getDuration();
            timeScale = movie.getTimeScale();
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    private void initQT() throws MediaException {
        if (QTSession.isInitialized()) return;
        try {
            QTSession.open();
        } catch (QTException e) {
            QTSession.close();
            throw new MediaException(e);
        }
    }

    public void start() throws MediaException {
        try {
            if (!scheduled) {
                TaskAllMovies.addMovieAndStart();
                //Only add to task the first time.
                scheduled = true;
            }
            movie.start();
        } catch (QTException e) {
            e.printStackTrace();
            throw new MediaException(e);
        }
        isStopped = false;
    }

    public void resume() throws MediaException {
        setMediaTime(mediaTime);
        try {
            // Restores the saved fixed-point rate, e.g. 150000 becomes 1.5.
            movie.setRate(((float) qtRate) / 100000L);
        } catch (QTException e) {
            e.printStackTrace();
            throw new MediaException(e);
        }
        isStopped = false;
    }

    public void stop() throws MediaException {
        if (!isStopped) {
            // Captures the position before the rate drops to zero, because getMediaTime reads the
            // movie only while playing.
            mediaTime = getMediaTime();
            try {
                // A rate of zero pauses the movie without losing its position.
                movie.setRate((float) 0);
            } catch (QTException e) {
                throw new MediaException(e);
            }
            isStopped = true;
        }
    }

    public void close() throws MediaException {
        // Stopping first saves the last position before the movie and player references are
        // dropped.
        stop();
        TaskAllMovies.removeMovie();

        movie = null;
        moviePlayer = null;
    }

    /**
     * @param time "in microseconds"
     */
    public void setMediaTime(long time) throws MediaException {
        try {
            this.mediaTime = time;
            if (!isStopped) {
                // Example: 2500000 microseconds at time scale 600 and rate 1 gives 2.5*600 = 1500.
                moviePlayer.setTime(
                        (int) ((float) mediaTime / 1000000L * movie.getTimeScale() * movie.getRate()));
            }
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    /**
     * Returns the presentation time, in microseconds
     */
    public long getMediaTime() throws MediaException {
        if (isStopped) return mediaTime;
        long time;
        try {
            time = movie.getTime();
        } catch (QTException e) {
            throw new MediaException(e);
        }
        // Converts time-scale units to microseconds and divides by the rate, e.g. 1500 at scale
        // 600 gives 2500000 at rate 1 and 1250000 at rate 2.
        return (long) (1000000 * (((float) time / timeScale) / getMovieRate()));
    }

    /**
     * Returns the presentation duration, in microseconds
     */
    public long getDuration() throws MediaException {
        // Uses the duration and scale cached at init with the current rate, e.g. 3000 at scale 600
        // gives 5000000 microseconds at rate 1.
        return (long) (1000000 * (((float) duration / timeScale) /
                getMovieRate()));
    }

    private float getMovieRate() throws MediaException {
        float rate;
        try {
            // a zero rate is treated as normal speed
            rate = movie.getRate() == 0 ? (float) 1 : movie.getRate();
        } catch (QTException e) {
            throw new MediaException(e);
        }
        return rate;
    }

    public void setRate(long rate) throws MediaException {
        try {
            qtRate = rate;
            // The rate is stored before the call, so getRate returns it even if the player throws.
            moviePlayer.setRate(((float) qtRate) / 100000L);
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    /**
     * Returns the rate as an integer fixed point number
     * scaled by a factor of 100,000
     */
    public long getRate() throws MediaException {
        return qtRate;
    }

    /**
     * @param volume between 0 and 100.0
     */
    public void setVolume(long volume) throws MediaException {
        try {
            this.volume = volume;
            // Maps the 0 to 100 scale to QuickTime's, e.g. 60 becomes 0.6.
            moviePlayer.setVolume((float) volume / 100L);
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    public long getVolume() throws MediaException {
        return volume;
    }

    public boolean isStopped() {
        return isStopped;
    }

    protected MoviePlayer getMoviePlayer() {
    	return moviePlayer;
    }
    
    protected Movie getMovie() {
    	return movie;
    }
}
