/*
 * Tests ModulesRegistry's static module set through reflection. One test holds the registry's
 * mutex so that the last module leaves while a waitForExit thread is blocked on that mutex. The
 * other test has four threads each register and deregister 20000 modules at once, then checks that
 * the set is back at its starting size.
 */
package com.sun.kvem.environment;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ModulesRegistryTest {

    @Test
    void waitForExitReturnsWhenTheLastModuleLeavesJustBeforeItWaits() throws Exception {
        Field modules = ModulesRegistry.class.getDeclaredField("modules");
        Field mutex = ModulesRegistry.class.getDeclaredField("mutex");
        modules.setAccessible(true);
        mutex.setAccessible(true);
        // modules that other tests' runs left open stay out of this one
        Object others = modules.get(null);
        // With an empty set, the one module registered below is the last one, so removing it must
        // release the waiter.
        modules.set(null, new HashSet<>());
        Object module = new Object();
        ModulesRegistry.registerModule(module);
        Thread waiter = new Thread(ModulesRegistry::waitForExit);
        waiter.setDaemon(true);
        try {
            synchronized (mutex.get(null)) {
                waiter.start();
                // the waiter has seen the module and waits for the mutex
                while (waiter.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(10);
                }
                ModulesRegistry.deregisterModule(module);
            }
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        } finally {
            // Restoring the saved set gives the other tests back any modules they left registered.
            modules.set(null, others);
        }
    }

    @Test
    void modulesRegisteringAndLeavingOnSeveralThreadsAllLeave() throws Exception {
        Field modules = ModulesRegistry.class.getDeclaredField("modules");
        modules.setAccessible(true);
        // Other tests may leave modules in the set, so the check compares sizes instead of
        // expecting zero.
        int before = ((Set<?>) modules.get(null)).size();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    Object module = new Object();
                    ModulesRegistry.registerModule(module);
                    ModulesRegistry.deregisterModule(module);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(before, ((Set<?>) modules.get(null)).size());
    }
}
