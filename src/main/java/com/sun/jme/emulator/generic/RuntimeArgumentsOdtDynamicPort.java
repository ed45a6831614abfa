/*
 * Fills port placeholders into two configured argument strings, splits each into separate
 * arguments, and adds them before or after a launcher's existing arguments. The socket address
 * provider and the launcher must be set before create runs. Either argument string may be left
 * null to skip that side.
 */
package com.sun.jme.emulator.generic;

import com.sun.jme.toolkit.remoting.bridge.SocketAddressProviderDynamic;
import com.sun.jme.toolkit.util.CmdLineSplitter;
import com.sun.jme.toolkit.vm.Launcher;

import java.util.List;

/**
 * Used by ODT to add arguments when dynamic ports are used.
 */
public class RuntimeArgumentsOdtDynamicPort {

    private String prependArguments;
    private String appendArguments;

    private Launcher runtimeArguments;
    private SocketAddressProviderDynamic javameSocketAddressProvider;

    public void setJavameSocketAddressProvider(final SocketAddressProviderDynamic javameSocketAddressProvider) {
        this.javameSocketAddressProvider = javameSocketAddressProvider;
    }

    public void setRuntimeArguments(final Launcher runtimeArguments) {
        this.runtimeArguments = runtimeArguments;
    }

    public void setPrependArguments(String prependArguments) {
        this.prependArguments = prependArguments;
    }

    public void setAppendArguments(String appendArguments) {
        this.appendArguments = appendArguments;
    }

    public void create() {
        CmdLineSplitter splitter = new CmdLineSplitter();
        splitter.setProperty("%REMOTING_PORT%", "0"); // always 0 (dynamic)
        // The notification placeholder takes the provider's local port, read once here. Both
        // properties are set before either string is split, so the prepended and appended
        // arguments see the same values.
        splitter.setProperty("%NOTIFICATION_PORT%", Integer.toString(javameSocketAddressProvider.getLocalPort()));

        if (prependArguments != null) {
            List list = splitter.splitCommandLine(prependArguments);
            runtimeArguments.prependArguments(list);
        }
        if (appendArguments != null) {
            List list = splitter.splitCommandLine(appendArguments);
            runtimeArguments.appendArguments(list);
        }
    }
}
