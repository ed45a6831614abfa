/*
 * Appends one configured value to a launcher's argument list when start runs; both setters must be
 * called first.
 */
package com.sun.jme.emulator.generic;

import com.sun.jme.toolkit.vm.Launcher;

public class RuntimeArguments {
    private Launcher runtimeArguments;
    private String value;

    public void setRuntimeArguments(final Launcher runtimeArguments) {
        this.runtimeArguments = runtimeArguments;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void start() throws Exception {
        if (runtimeArguments == null) {
            throw new IllegalStateException("runtimeArguments field not set!");
        }
        // A null or empty value is rejected rather than appended to the launcher as a blank
        // argument.
        if (value == null || value.length() == 0) {
            throw new IllegalStateException("value field not set!");
        }
        runtimeArguments.appendArgument(value);
    }
}
