/*
 * Stand-in for QuickTime for Java (quicktime.*, Apple's native QuickTime binding, not served): the session.
 * QuickTime is not installed here, so a session never opens and open() reports that.
 */
package quicktime;

public final class QTSession {
    private QTSession() {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static void open() throws QTException {
        throw new QTException("QuickTime is not installed");
    }

    public static void close() {
    }
}
