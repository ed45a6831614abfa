/*
 * Copies the stdout and stderr port numbers found by an arguments parser into the output
 * redirection settings when start runs; the parser must be set first.
 */
package com.sun.kvem.cdc;

import com.sun.jme.emulator.generic.ArgumentsParser;
import com.sun.jme.toolkit.device.outputredirect.rmiimpl.OutputRedirectionImpl;

public final class OutputRedirectionInfo extends OutputRedirectionImpl {
    private ArgumentsParser argumentsParser;

    public void setArgumentsParser(final ArgumentsParser argumentsParser) {
        this.argumentsParser = argumentsParser;
    }

    public void start() {
        setStdoutPortNumber(argumentsParser.getStdoutPortNumber());
        setStderrPortNumber(argumentsParser.getStderrPortNumber());
    }
}
