// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
package javax.comm;

public class NoSuchPortException extends Exception {
    public NoSuchPortException() {
    }

    public NoSuchPortException(String message) {
        super(message);
    }
}
