// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
    public UnsupportedCommOperationException() {
    }

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
