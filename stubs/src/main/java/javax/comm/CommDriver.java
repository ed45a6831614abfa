// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
// A driver named in javax.comm.properties ("driver=<class>") is created and initialized by
// CommPortIdentifier; it registers its ports with addPortName and opens them in getCommPort.
package javax.comm;

public interface CommDriver {
    void initialize();

    CommPort getCommPort(String portName, int portType);
}
