/*
 * Copies the JDWP port number found by an arguments parser into the debugging settings when start
 * runs; setArgumentsParser must be called first.
 */
package com.sun.kvem.cdc;

import com.sun.jme.emulator.generic.ArgumentsParser;
import com.sun.jme.toolkit.device.debugging.rmiimpl.DebuggingImpl;

public final class DebuggingInfo extends DebuggingImpl {
    private ArgumentsParser argumentsParser;

    public void setArgumentsParser(final ArgumentsParser argumentsParser) {
        this.argumentsParser = argumentsParser;
    }

    public void start() {
        setJdwpPortNumber(argumentsParser.getJdwpPortNumber());
    }

}
