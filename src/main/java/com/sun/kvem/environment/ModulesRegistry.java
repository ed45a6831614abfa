package com.sun.kvem.environment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModulesRegistry {

    /**
     * Synchronized set, used from several threads; only the wait and notify go through the mutex,
     * with a recheck before the wait.
     */
    private static Set modules = Collections.synchronizedSet(new HashSet());

    private static Object mutex = new Object();

    private static Debug debug = Debug.create(ModulesRegistry.class);

    public static void registerModule(Object module) {
        modules.add(module);
        debug.println(3, "Module registered ({0} exists)", new Integer(modules.size()));
    }

    public static void deregisterModule(Object module) {
        modules.remove(module);
        debug.println(3, "Module de-registered ({0} left)", new Integer(modules.size()));
        // Wakes waitForExit only when the last module leaves.
        if (modules.isEmpty()) {
            synchronized (mutex) {
                mutex.notifyAll();
            }
        }
    }

    public static void waitForExit() {
        debug.println(3, "Waiting for modules to exit");
        // Rechecks emptiness after each wakeup; an interrupt is logged and the wait continues.
        while (!modules.isEmpty()) {
            debug.println(3, "Waiting for {0} more modules to exit", new Integer(modules.size()));
            synchronized (mutex) {
                try {
                    // rechecked under the mutex: the last module may have left meanwhile
                    if (!modules.isEmpty()) {
                        mutex.wait();
                    }
                } catch (InterruptedException e) {
                    debug.exception(1, e);
                }
            }
        }
        debug.println(3, "No more modules running");
    }
}
