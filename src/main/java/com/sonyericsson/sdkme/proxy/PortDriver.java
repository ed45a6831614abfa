package com.sonyericsson.sdkme.proxy;

import java.util.Vector;

/**
 * A collection of {@linkplain PortVariant PortVariants} for a class of ports, which
 * list the ways to identify the driver's presence on a per-port basis.
 *
 * The drivers are identified by a {@code String} contained in the port's class name.
 *
 */
final class PortDriver {
    /** the {@code String} used to identify this particular driver in the data */
    private String driverName;
    /**
     * Each variant's pin modes are read in the order CTS, DSR, RING, CD.
     */
    private PortVariant[] variants = null;

    /**
     * Creates a PortDriver object with the given ID and {@link PortVariant PortVariants}.
     *
     * @param name the driver name
     * @param moreVariants the array of {@linkplain PortVariant PortVariants} to associate with the driver
     */
    PortDriver(String name, PortVariant[] moreVariants) {
        driverName = name;
        variants = moreVariants;
    }

    /**
     * True when the driver name appears anywhere in the class name, not only as a whole name.
     */
    final boolean matches(String className) {
        if (className.indexOf(driverName) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks over the list of {@linkplain PortVariant PortVariants} and returns a string array
     * of the names of those which resolve the modem control signal boolean array
     * to the given state.
     *
     * @param modemControl the modem control lines, encoded as a boolean array
     * @param resultType the state value, as returned by {@link PortVariant#resolveState(boolean[])},
     * of the variants to return
     * @return the array of variant names in the order encountered, or <code>null</code> if none match
     */
    final String[] getVariantNames(boolean[] modemControl, int resultType) {
        Vector matches = new Vector();
        for (int v = 0; v < variants.length; v++) {
            if (variants[v].resolveState(modemControl) == resultType) {
                matches.add(variants[v].variantName);
            }
        }

        // Returns null instead of an empty array; SignalStatus relies on null to mean no match.
        if (matches.size() == 0) {
            return null;
        } else {
            return (String[]) matches.toArray(new String[0]);
        }
    }

}
