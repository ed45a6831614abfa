// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent event);
}
