// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
// An RS-232 port: line settings, modem control lines and event notification.
package javax.comm;

import java.util.TooManyListenersException;

/**
 * The constant values match javax.comm. That API also defines PARITY_MARK, PARITY_SPACE,
 * FLOWCONTROL_RTSCTS_IN and FLOWCONTROL_XONXOFF_IN, and has more members than the abstract ones
 * declared here.
 */
public abstract class SerialPort extends CommPort {
    public static final int DATABITS_5 = 5;
    public static final int DATABITS_6 = 6;
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_RTSCTS_OUT = 2;
    public static final int FLOWCONTROL_XONXOFF_OUT = 8;

    public abstract int getBaudRate();

    public abstract int getDataBits();

    public abstract int getStopBits();

    public abstract int getParity();

    public abstract void sendBreak(int millis);

    public abstract void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException;

    public abstract int getFlowControlMode();

    public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException;

    public abstract void setDTR(boolean dtr);

    public abstract void setRTS(boolean rts);

    public abstract boolean isCTS();

    public abstract boolean isDSR();

    public abstract boolean isRI();

    public abstract boolean isCD();

    public abstract void addEventListener(SerialPortEventListener listener) throws TooManyListenersException;

    public abstract void notifyOnCTS(boolean enable);

    public abstract void notifyOnDSR(boolean enable);

    public abstract void notifyOnRingIndicator(boolean enable);

    public abstract void notifyOnCarrierDetect(boolean enable);
}
