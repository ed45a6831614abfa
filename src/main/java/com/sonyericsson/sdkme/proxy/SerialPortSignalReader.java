package com.sonyericsson.sdkme.proxy;

import javax.comm.SerialPort;

/**
 * Compares a {@code SerialPort}'s current control pin settings with those
 * recorded in a built-in table, and uses these data to infer the connection state of the
 * port.
 *
 */

public final class SerialPortSignalReader {

    /**
     * The device drivers to compare the modem control signal status against, in order to identify the port.
     */
    private PortDriver[] portDrivers = null;

    /**
     * The one and only instance of this class, which is managed internally by the class.
     * Pin modes are given for CTS, DSR, RING and CD, see {@link PortVariant#resolveState(boolean[])}.
     */
    private static SerialPortSignalReader registry = new SerialPortSignalReader((
            new PortDriver[] {
                    new PortDriver(
                            "Win32SerialPort",
                            new PortVariant[] {
                                    new PortVariant("DCU-11", new int[] {1, 3, 5, 3}),
                                    new PortVariant("Serial", new int[] {1, 3, 4, 4}),
                                    new PortVariant("BOB(*)", new int[] {1, 3, 4, 4}),
                                    new PortVariant("BT D-Link", new int[] {1, 1, 4, 1}),
                                    new PortVariant("DSS SyncStation", new int[] {1, 4, 4, 4}),
                                    new PortVariant("Moses (loopback)", new int[] {4, 4, 4, 1})

                            }),
                    new PortDriver(
                            "InfraredSerialPort",
                            new PortVariant[] {
                                    new PortVariant("IRDA", new int[] {2, 2, 2, 2})
                            }),
                     new PortDriver(
                    	"TCPCommPort",
                         new PortVariant[]{
                             new PortVariant("IRDA", new int[] {1, 1, 4, 1})
                         })
            }));

    /**
     * Constructor used to build the static singleton instance.
     *
     * @param drivers the array of {@link PortDriver PortDriver}s to attach to this instance
     */
    SerialPortSignalReader(PortDriver[] drivers) {
        // The array is kept as given, not copied.
        portDrivers = drivers;
    }

    /**
     * Determines the {@link SignalStatus signal status} of a given {@link SerialPort serial port}.
     * This is the only publicly callable routine of this class.
     *
     * @param port the port to resolve
     * @return the signal status of the given port
     */
    public static final SignalStatus getSignalStatus(SerialPort port) {
        // All lookups go through the single static table; the constructor is package-private.
        return registry.buildStatus(port);
    }

    /**
     * Resolves the given {@link SerialPort serial port}'s &quot;connection state&quot; by reference to the
     * known {@linkplain PortDriver PortDrivers}' {@link PortVariant PortVariants} using the
     * {@link PortVariant#resolveState(boolean[]) PortVariant.resolveState()} method.
     *
     * @param port the port to interrogate
     * @return the {@link SignalStatus signal status}
     */
    private final SignalStatus buildStatus(SerialPort port) {
        // Drivers are matched by substring of the port's runtime class name, and the first match
        // in table order wins.
        String className = port.getClass().getName();
        PortDriver driver = null;
        SignalStatus result = null;

        for (int drv = 0; drv < portDrivers.length; drv++) {
            if (portDrivers[drv].matches(className)) {
                driver = portDrivers[drv];
                break;
            }
        }

        // Pin order must match the pinModes order in every PortVariant: CTS, DSR, RING, CD.
        boolean[] pins = new boolean[]{ port.isCTS(), port.isDSR(), port.isRI(), port.isCD() };

        // An unmatched class yields no variant lists, which SignalStatus reports as ambiguous
        // (state 3).
        if (driver == null) {
            result = new SignalStatus("unknown:" + className, pins, null, null, null);
        } else {
            // variants resolving to connected (1), disconnected (2) and undecided (3)
            result = new SignalStatus(
                                    className,
                                    pins,
                                    driver.getVariantNames(pins, 1),
                                    driver.getVariantNames(pins, 2),
                                    driver.getVariantNames(pins, 3));
        }

        return result;
    }
}
