/*
 * Checks that Debug writes its messages to the file named by the debug.log system property. It
 * sets the property first, then loads a second copy of Debug in its own class loader, so that
 * copy's static setup reads the new value.
 */
package com.sun.kvem.environment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DebugTest {

    @Test
    void messagesGoToTheLogFileThatDebugLogNames() throws Exception {
        Path log = Files.createTempFile("debug", ".log");
        System.setProperty("debug.log", log.toString());
        // The new loader's parent is the platform loader, so it defines Debug again from this
        // location instead of reusing the copy already loaded.
        URL classes = Debug.class.getProtectionDomain().getCodeSource().getLocation();
        // a fresh copy of the class, so that its static initialisation opens the log
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes },
                                                        ClassLoader.getPlatformClassLoader())) {
            Class<?> debug = Class.forName(Debug.class.getName(), true, loader);
            Object d = debug.getMethod("create", int.class).invoke(null, 1);
            debug.getMethod("println", int.class, String.class).invoke(d, 1, "logged");
            // Closing the static logWriter flushes the message before the file is read.
            Field writer = debug.getDeclaredField("logWriter");
            writer.setAccessible(true);
            ((Writer) writer.get(null)).close();
        } finally {
            System.clearProperty("debug.log");
        }
        assertTrue(Files.readString(log).contains("logged"));
        Files.delete(log);
    }
}
