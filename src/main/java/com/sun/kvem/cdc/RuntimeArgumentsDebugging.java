package com.sun.kvem.cdc;

import com.sun.jme.toolkit.vm.Launcher;

import kdp.KDP;

/**
 * Appends the arguments to the KVM necessary for -debugger mode to the runtime
 * arguments.
 */
public class RuntimeArgumentsDebugging {
    private Launcher runtimeArguments;
    private KDP debugProxy;

    public void setRuntimeArguments(final Launcher runtimeArguments) {
        this.runtimeArguments = runtimeArguments;
    }

    public void setDebugProxy(final KDP debugProxy) {
        this.debugProxy = debugProxy;
    }

    /**
     * Adds "-debugger -port N", where N is the proxy's KDWP port, so that port must be assigned
     * first.
     */
    public void create() {
        runtimeArguments.appendArgument("-debugger");
        runtimeArguments.appendArgument("-port");
        runtimeArguments.appendArgument(Integer.toString(debugProxy.getKdwpPort()));
    }
}
