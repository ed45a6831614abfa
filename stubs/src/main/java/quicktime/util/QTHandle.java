/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): a handle holding a copy of the given bytes.
 */
package quicktime.util;

import quicktime.QTException;

public class QTHandle {
    private final byte[] data;

    public QTHandle(byte[] data) throws QTException {
        this.data = (byte[]) data.clone();
    }
}
