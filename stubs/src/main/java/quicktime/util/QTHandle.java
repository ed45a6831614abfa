/*
 * Stand-in for QuickTime for Java (quicktime.*, not served): a handle to the given bytes.
 */
package quicktime.util;

import quicktime.QTException;

public class QTHandle {
    /**
     * This stub does not keep the bytes, unlike QuickTime's QTHandle, which holds them.
     */
    public QTHandle(byte[] data) throws QTException {
    }
}
