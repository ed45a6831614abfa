/*
 * Stand-in for QuickTime for Java (quicktime.*, Apple's native QuickTime binding, not served): a movie. Without
 * QuickTime no movie can be made from data, so fromDataRef reports an error; the other members are the ones the
 * toolkit's QuickTime players call.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.movies.media.DataRef;

public class Movie {
    private Movie() {
    }

    public static Movie fromDataRef(DataRef ref, int flags) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void setActive(boolean active) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public int getDuration() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public int getTimeScale() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public int getTime() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void start() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public float getRate() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void setRate(float rate) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void setDrawingCompleteProc(int flags, MovieDrawingComplete proc) throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public void removeDrawingCompleteProc() throws QTException {
        throw new QTException("QuickTime is not installed");
    }
}
