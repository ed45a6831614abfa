// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
package javax.comm;

public class PortInUseException extends Exception {
    /** The application that holds the port. */
    public String currentOwner;

    public PortInUseException(String currentOwner) {
        super("Port currently owned by " + currentOwner);
        this.currentOwner = currentOwner;
    }
}
