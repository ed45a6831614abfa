// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
// An open port of a driver; close() releases it in its CommPortIdentifier.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
    protected String name;

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public void close() {
        CommPortIdentifier.portClosed(this);
    }

    public abstract void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException;

    public abstract void disableReceiveTimeout();
}
