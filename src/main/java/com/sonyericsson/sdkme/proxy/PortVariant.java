package com.sonyericsson.sdkme.proxy;

/**
 * A class to represent the various driver variations for a given machine,  and to execute the
 * logic to map between a boolean array (implicitly assumed to be CTS, DSR, RING, CD) and a
 * port's connection state.
 *
 */

final class PortVariant {
    String variantName;
    private int[] pinModes;

    PortVariant(String name, int[] modes) {
        variantName = name;
        pinModes = modes;
    }

    /**
     * Resolves the state of the pins as suggested by this variant.
     * Pin modes: 1 = HI connected, LO disconnected; 2 = HI disconnected, LO connected;
     * 3 = HI undecided, LO contradicted; 4 = HI contradicted, LO undecided; 5 = ignored.
     *
     * @param pinstates boolean array of {@code variant} implied length which encodes the pin states, to be
     *          resolved using the pin mask.
     * @return 1 (connected), 2 (disconnected), 3 (undecided) or 4 (contradicted)
     */
    final int resolveState(boolean[] pinstates) {
        // Starts undecided, so a variant whose pins are all ignored or undecided resolves to 3.
        int pinDecision = 3;
        int result = 3;

        // The pin array must be at least as long as pinModes, or indexing throws.
        for (int p = 0; p < pinModes.length; p++) {
            pinDecision = 3;

            // A mode outside 1 to 5 falls through and counts as undecided.
            switch (pinModes[p]) {
                case 1:
                    pinDecision = pinstates[p] ? 1 : 2;
                    break;
                case 2:
                    pinDecision = pinstates[p] ? 2 : 1;
                    break;
                case 3:
                    pinDecision = pinstates[p] ? 3 : 4;
                    break;
                case 4:
                    pinDecision = pinstates[p] ? 4 : 3;
                    break;
                case 5:
                    // ignore this pin completely
                    pinDecision = 3;
                    break;
            }

            // Example {1,3,4,4} with CTS high, DSR low: CTS gives 1, DSR low gives contradicted 4,
            // so the result is 4.
            if ((pinDecision == 4) || (result == 4)) {
                // result cannot be changed to anything but 4
                result = 4;
            } else if (pinDecision == 3) {
                // the pin decision doesn't tell us anything more, leave result alone
            } else if (result == 3) {
                // we have a determination for the first time
                result = pinDecision;
            } else if (result != pinDecision) {
                // conflicting determinations
                result = 4;
            }
        }

        return result;
    }
}
