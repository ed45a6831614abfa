package com.sun.kvem.sensor.util;

/**
 * Told when an action of a script a ScriptPlayer plays fails.
 */
public interface ScriptFailureListener {

    /**
     * Called on the player's thread, before listeners are told the play is no longer playing.
     */
    void failure(Throwable tr);
}
