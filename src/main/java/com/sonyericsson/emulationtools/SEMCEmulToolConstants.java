package com.sonyericsson.emulationtools;

/**
 * Public Constants(String keys) available to configure the emulation.
 */
public interface SEMCEmulToolConstants {

    /**
     * Property key for the arguments passed to the emulator.
     */
    public final static String PROP_EMUL_ARGS = "kvem.emul.arguments";

}
