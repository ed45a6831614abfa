/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): a reference to movie data (in memory or by URL).
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.util.QTHandle;

public class DataRef {
    /**
     * The arguments are ignored here; QuickTime's DataRef refers to the given data.
     */
    public DataRef(QTHandle handle, int type, String extension) throws QTException {
    }

    public DataRef(String url) throws QTException {
    }
}
