package com.sun.kvem.cdc;

import com.sun.jme.emulator.generic.ArgumentProcessor;
import com.sun.jme.toolkit.device.debugging.rmiimpl.DebuggingImpl;
import com.sun.jme.toolkit.util.net.SocketLocator;
import com.sun.jme.toolkit.util.propstrparser.PropStringParser;

import kdp.KDP;

/**
 * Process the -XrunKDP: argument.
 */
public class XrunkdpArgumentProcessor implements ArgumentProcessor {

    private static final int DEFAULT_DEBUGGER_PORT = 2800;
    private static final int DEFAULT_JDWP_PORT = 5086;

    private KDP debugProxy;
    private DebuggingImpl debugging;

    public void setDebugProxy(final KDP debugProxy) {
        this.debugProxy = debugProxy;
    }

    public void setDebugging(final DebuggingImpl debugging) {
        this.debugging = debugging;
    }

    public int process(final String[] args, int i) {
        if (args[i].startsWith("-XrunKDP:")) {
            // The prefix is stripped and the rest is parsed as options. Without a port option,
            // JDWP falls back to 5086.
            PropStringParser parser = PropStringParser.createInstance(args[i].substring("-XrunKDP:".length()));

            int jdwpPort = parser.getIntValue("port", DEFAULT_JDWP_PORT);

            // find a free port to listen to KDWP requests on
            int kdwpPort = (new SocketLocator()).findFreePort(DEFAULT_DEBUGGER_PORT);

            // set up the Debug Proxy to translate KDWP to JDWP
            debugProxy.setKvmHost("127.0.0.1"); // always assume the local host
            debugProxy.setJdwpPort(jdwpPort);
            // The search starts at 2800, so the KDWP port may be higher than that default.
            debugProxy.setKdwpPort(kdwpPort);

            // point the emulator at the debugger's JDWP port
            debugging.setJdwpPortNumber(jdwpPort);

            // Consumes exactly one argument. Others return i unchanged so another processor can
            // take them.
            i++;
        }

        return i;
    }
}
