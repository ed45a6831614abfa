// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
// A change on a serial port's lines, sent to its SerialPortEventListener.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
    public static final int CTS = 3;
    public static final int DSR = 4;
    public static final int CD = 6;

    private final int eventType;
    private final boolean oldValue;
    private final boolean newValue;

    public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue) {
        super(source);
        this.eventType = eventType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getEventType() {
        return eventType;
    }

    public boolean getOldValue() {
        return oldValue;
    }

    public boolean getNewValue() {
        return newValue;
    }
}
