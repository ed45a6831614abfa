/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): the player of a movie. A Movie can't be had without
 * QuickTime, so every call reports an error.
 */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;

public class MoviePlayer {
    public MoviePlayer(Movie movie) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public float getVolume() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void setVolume(float volume) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void setTime(int time) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void setRate(float rate) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public QDRect getDisplayBounds() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void setDisplayBounds(QDRect bounds) throws QTException {
        throw new QTException("QuickTime is not installed");
    }
}
