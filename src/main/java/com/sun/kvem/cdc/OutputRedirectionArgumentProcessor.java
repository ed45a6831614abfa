package com.sun.kvem.cdc;

import com.sun.jme.emulator.generic.ArgumentProcessor;
import com.sun.jme.toolkit.device.outputredirect.rmiimpl.OutputRedirectionImpl;

/**
 * Process the -stdoutport and -stderrport arguments.
 */
public class OutputRedirectionArgumentProcessor implements ArgumentProcessor {
    private OutputRedirectionImpl outputRedirection;

    public void setOutputRedirection(final OutputRedirectionImpl outputRedirection) {
        this.outputRedirection = outputRedirection;
    }

    /**
     * Returns the index of the next unprocessed argument. For example, "-stdoutport 7000" at i
     * gives i+2. A flag in last position gives i+1. Any other argument returns i unchanged.
     */
    public int process(final String[] args, int i) {
        if (args[i].equals("-stdoutport")) {
            if (i + 1 < args.length) {
                // A non-numeric value sets the port to -1 rather than failing.
                outputRedirection.setStdoutPortNumber(parseInt(args[++i], -1));
            }
            i++;
        }
        else if (args[i].equals("-stderrport")) {
            if (i + 1 < args.length) {
                outputRedirection.setStderrPortNumber(parseInt(args[++i], -1));
            }
            i++;
        }
        return i;
    }

    /**
     * Parse a string as an integer.
     *
     * @param stringValue The string to parse.
     * @param defaultValue The value to use if parsing fails.
     *
     * @return The numeric value parsed from the input string, or the default
     *         value if parsing failed.
     */
    private static int parseInt(final String stringValue, final int defaultValue) {
        int value;

        try {
            value = Integer.parseInt(stringValue);
        }
        catch (NumberFormatException e) {
            value = defaultValue;
        }

        return value;
    }

}
