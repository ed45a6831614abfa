package com.sun.kvem.extension;

import java.lang.reflect.Field;
import java.util.EventObject;

/**
 * An EmulatorEvent is sent to all registered
 * {@link EmulatorListener}s to inform them the KEmulator events. All
 * event types are described below.
 */
public class EmulatorEvent extends EventObject {

    /**
     * An emulator session has started: the emulator has opened its
     * environment, but a midlet has not been chosen to be executed
     * yet.
     */
    public final static int EMULATOR_SESSION_STARTED = 1;

    /**
     * An emulator session has finished.
     */
    public final static int EMULATOR_SESSION_ENDED = 2;

    /**
     * Emulator is ready for execution. That happens after classpath has
     * been checked for all errors and virtual device is ready to be
     * executed. This method is called once for each execution session of
     * the emulator, before a midlet is launched.
     */
    public final static int EMULATOR_EXECUTION_STARTED = 3;

    /**
     * Emulator execution ended. This method is called once for each
     * execution. session. Called only when emulator is gracefully
     * finished. If the emulator is killed via "Kill" button this routine will
     * not be called.
     */
    public final static int EMULATOR_EXECUTION_ENDED = 4;

    /**
     * A Midlet execute request has started. Called before calling
     * startMIDlet method on Application Manager.
     */
    public final static int EMULATOR_MIDLET_STARTED = 5;

    /**
     * A Midlet execute request has ended. Called after calling
     * startMIDlet method on Application Manager.
     */
    public final static int EMULATOR_MIDLET_ENDED = 6;

    /**
     * Holds one of the EMULATOR_* constants, though the constructor accepts any int.
     */
    private final int type;

    /**
     * Constructs a emulator event.
     * @param source source that triggered the event.
     * @param type type of the event
     */
    public EmulatorEvent(final Object source, final int type) {
        super(source);
        this.type = type;
    }

    /**
    * Returns type of the event.
     * @return type of event
     */
    public int getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String toString() {
        // Looks up the type name by reflection across public EMULATOR_* fields, so subclasses that
        // add constants are covered too; e.g. type 3 gives
        // "EmulatorEvent[type=EMULATOR_EXECUTION_STARTED]".
        StringBuffer b = new StringBuffer();
        b.append("EmulatorEvent[type=");

        String typeName = String.valueOf(type);
        try {
            Field[] fields = getClass().getFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName().startsWith("EMULATOR_")) {
                    // getInt(null) requires static int fields; any other field throws and the
                    // numeric name is kept.
                    if (fields[i].getInt(null) == type) {
                        typeName = fields[i].getName();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // ignore -- use typeName from numeric value
        }

        b.append(typeName);
        b.append("]");
        return b.toString();
    }

}
