/*
 * Stand-in for QuickTime for Java (quicktime.*, Apple's native QuickTime binding, not served; no QuickTime on
 * this machine): the error every QuickTime call reports.
 */
package quicktime;

public class QTException extends Exception {
    private final int errorCode;

    public QTException(int errorCode) {
        super("QuickTime error " + errorCode);
        this.errorCode = errorCode;
    }

    public QTException(String message) {
        super(message);
        this.errorCode = -1;
    }

    public int errorCode() {
        return errorCode;
    }
}
