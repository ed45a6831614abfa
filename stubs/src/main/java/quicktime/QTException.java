/*
 * Stand-in for QuickTime for Java (quicktime.*, Apple's native QuickTime binding, not served; no QuickTime on
 * this machine): the error every QuickTime call reports.
 */
package quicktime;

public class QTException extends Exception {
    public QTException(String message) {
        super(message);
    }

    /**
     * Always -1 in this stub; QuickTime's QTException gives the error code of the failed call.
     */
    public int errorCode() {
        return -1;
    }
}
