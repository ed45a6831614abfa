/*
 * Runs the kjavac tool in process through Main.run on a small MIDlet project written to a
 * temporary directory, then checks the exit code and what the build leaves on disk. The project
 * helper writes one source file, a manifest and a JAD under Hello/. Each test changes only the
 * body of startApp or adds a library under Hello/lib. A run that returns 0 must leave Hello.jar
 * beside the JAD, a JAD whose MIDlet-Jar-Size equals that JAR's length, and compiled classes under
 * Hello/classes. A run that returns 1 must leave no JAR.
 */
package com.sun.kvem.ktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.kvem.environment.PropertiesFile;

/**
 * kjavac (ktools.Main) builds a project from its JAD: compile against the MIDP API, preverify,
 * JAR and JAD; a compile error fails the build.
 */
class KjavacTest {

    /**
     * Text shared by the descriptor and the manifest; MIDlet-1 names hello.Hello as its third
     * comma-separated field, which the packaging test reads back from the JAR manifest.
     */
    private static final String JAD = "MIDlet-1: Hello, , hello.Hello\n"
        + "MIDlet-Jar-URL: Hello.jar\nMIDlet-Name: Hello\nMIDlet-Vendor: Test\n"
        + "MIDlet-Version: 1.0\nMicroEdition-Configuration: CLDC-1.1\n"
        + "MicroEdition-Profile: MIDP-2.0\n";

    /**
     * Lays out dir/Hello/src/hello/Hello.java, dir/Hello/bin/MANIFEST.MF and
     * dir/Hello/bin/Hello.jad and returns the JAD. The startApp argument is pasted verbatim as the
     * method body, so it must be valid Java statements for a build that is meant to succeed.
     */
    private static File project(Path dir, String startApp) throws Exception {
        Path src = Files.createDirectories(dir.resolve("Hello/src/hello"));
        Files.writeString(src.resolve("Hello.java"), "package hello;\n"
            + "import javax.microedition.midlet.MIDlet;\n"
            + "import javax.microedition.lcdui.*;\n"
            + "public class Hello extends MIDlet {\n"
            + "  protected void startApp() { " + startApp + " }\n"
            + "  protected void pauseApp() {}\n"
            + "  protected void destroyApp(boolean u) {}\n}\n");
        Path bin = Files.createDirectories(dir.resolve("Hello/bin"));
        // The manifest is the JAD without its MIDlet-Jar-URL line, the one attribute that names
        // the JAR itself.
        Files.writeString(bin.resolve("MANIFEST.MF"), JAD.replace("MIDlet-Jar-URL: Hello.jar\n", ""));
        Path jad = bin.resolve("Hello.jad");
        Files.writeString(jad, JAD);
        return jad.toFile();
    }

    @Test
    void packagesAProjectFromItsJad(@TempDir Path dir) throws Exception {
        // String concatenation compiles to the StringBuffer calls the CLDC API holds.
        File jad = project(dir, "Display.getDisplay(this).setCurrent(new Form(\"Hi \" + this));");

        // Exit code 0 is the success signal; the JAR, size and classes checks that follow only
        // hold after it.
        assertEquals(0, new Main("kjavac").run(new String[] {"-deploy", jad.getPath()}));

        File jar = new File(jad.getParentFile(), "Hello.jar");
        try (JarFile j = new JarFile(jar)) {
            assertNotNull(j.getEntry("hello/Hello.class"));
            // split(",")[2] on "Hello, , hello.Hello" gives " hello.Hello", which trim reduces to
            // the class name.
            assertEquals("hello.Hello", j.getManifest().getMainAttributes().getValue("MIDlet-1")
                .split(",")[2].trim());
        }
        PropertiesFile written = new PropertiesFile(jad);
        // The rewritten JAD must carry the exact byte length of the JAR that was written.
        assertEquals(String.valueOf(jar.length()), written.getProperty("MIDlet-Jar-Size"));
        // The JAD sits in Hello/bin, so two parents up is Hello, and the compiled class must be at
        // Hello/classes/hello/Hello.class.
        assertTrue(new File(jad.getParentFile().getParentFile(), "classes/hello/Hello.class").isFile());
    }

    @Test
    void obfuscatingRenamesAllButTheMidlet(@TempDir Path dir) throws Exception {
        // The anonymous Object subclass compiles to a second class, hello.Hello$1, which is the
        // class expected to come out under a short name.
        File jad = project(dir, "new Form(\"\" + new Object() { public String toString() { return \"Hi\"; } });");

        // The empty string is the argument that belongs to the option before it; the JAD path
        // stays last.
        assertEquals(0, new Main("kjavac").run(new String[] {"-deploy", "-obfuscate", "", jad.getPath()}));

        try (JarFile j = new JarFile(new File(jad.getParentFile(), "Hello.jar"))) {
            assertNotNull(j.getEntry("hello/Hello.class"));
            // Hello must keep its name because MIDlet-1 points to it, while the anonymous class is
            // looked up under the short name a.
            assertNotNull(j.getEntry("hello/a.class"), "ProGuard renamed the anonymous class");
        }
    }

    @Test
    void aCompileErrorFailsTheBuild(@TempDir Path dir) throws Exception {
        // MIDP's Form has no constructor that takes an int, so this source fails to compile.
        File jad = project(dir, "Display.getDisplay(this).setCurrent(new Form(42));");

        // Exit code 1 signals the failure, and no JAR may be left behind.
        assertEquals(1, new Main("kjavac").run(new String[] {"-deploy", jad.getPath()}));
        assertFalse(new File(jad.getParentFile(), "Hello.jar").exists());
    }

    @Test
    void aCutOffLibraryFailsEveryBuild(@TempDir Path dir) throws Exception {
        File jad = project(dir, "");
        // Builds a valid ZIP holding one 4000-byte entry of random data, then keeps only its first
        // 1000 bytes. The central directory comes after the entry data, so the library on disk is
        // an archive cut off before it.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            byte[] data = new byte[4000];
            // Seed 1 makes the bytes, and so the cut archive, the same on every run.
            new Random(1).nextBytes(data);
            out.putNextEntry(new ZipEntry("util/U.class"));
            out.write(data);
        }
        Path lib = Files.createDirectories(dir.resolve("Hello/lib")).resolve("util.jar");
        Files.write(lib, Arrays.copyOf(zip.toByteArray(), 1000));

        assertEquals(1, new Main("kjavac").run(new String[] {"-deploy", jad.getPath()}));
        // A second build over the same tree must also fail, so nothing the first attempt left
        // behind lets it through.
        assertEquals(1, new Main("kjavac").run(new String[] {"-deploy", jad.getPath()}), "built again");
        assertFalse(new File(jad.getParentFile(), "Hello.jar").exists());
    }
}
