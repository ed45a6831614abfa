/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): a reference to movie data (in memory or by URL).
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.util.QTHandle;

public class DataRef {
    final QTHandle handle;
    final int type;
    final String name;

    public DataRef(QTHandle handle, int type, String extension) throws QTException {
        this.handle = handle;
        this.type = type;
        this.name = extension;
    }

    public DataRef(String url) throws QTException {
        this(null, 0, url);
    }
}
