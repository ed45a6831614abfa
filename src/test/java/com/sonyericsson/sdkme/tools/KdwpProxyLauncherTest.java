/*
 * Compiles a one-class program whose main joins its arguments with spaces into the system property
 * kdp.args, packs it into a jar, and checks that KdwpProxyLauncher.start loads that class from the
 * jar and calls its main with the proxy's command line. A second launcher that names a class the
 * jar lacks must return false from start.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** The launcher loads the KDWP proxy class from the jar it is given and calls its main. */
class KdwpProxyLauncherTest {

    @Test
    void loadsTheJarAndCallsItsMainWithTheProxyArguments() throws Exception {
        File dir = Files.createTempDirectory("kdp").toFile();
        File source = new File(dir, "KdpStub.java");
        try (FileWriter w = new FileWriter(source)) {
            w.write("public class KdpStub { public static void main(String[] a) {"
                    + " System.setProperty(\"kdp.args\", String.join(\" \", a)); } }");
        }
        // The run returns 0 only when compiling succeeds; with no -d option the class file lands
        // beside the source, which is where the next step reads KdpStub.class from.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
        File jar = new File(dir, "kdp.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("KdpStub.class"));
            out.write(Files.readAllBytes(new File(dir, "KdpStub.class").toPath()));
        }

        KdwpProxyLauncher launcher = new KdwpProxyLauncher(jar.getPath(), "KdpStub", "/classes", true,
                2800, null, -1, null, 2801, null, null, null);
        assertTrue(launcher.start());
        assertEquals("-l 2800 -r 127.0.0.1 2801 -p -cp /classes", System.getProperty("kdp.args"));
        assertFalse(new KdwpProxyLauncher(jar.getPath(), "NoSuchClass", null, true, 1, null, -1,
                null, 2, null, null, null).start());
    }
}
