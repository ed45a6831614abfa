package com.sun.kvem;

import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Test helper: one emulator run through ProfileEnvironment.start, as midp.Main starts it (one
 * run a VM: the bridges keep their state in static fields, so a test class using this is named
 * *RunTest and gets a VM of its own), and the means to look into it.
 */
public final class EmulatorRun {

    private final Thread thread;
    private volatile Object exitValue;

    /**
     * Starts the run of the device with the arguments; prefs, when not null, is a properties file
     * laid over the emulator settings (as -Xprefs: does).
     */
    public EmulatorRun(String device, String[] args, File prefs) throws Exception {
        ProfileEnvironment env = new ProfileEnvironment();
        // Set before start, so the run uses synchronous mode from the beginning.
        ProfileEnvironment.setSynchronousMode(true);
        env.setCmdLineProperties(prefs);
        ProfileConfiguration config = (ProfileConfiguration) env.createConfiguration();
        config.setDeviceName(device);
        // start blocks for the whole run, so it runs on its own thread; exitValue is volatile
        // because another thread reads it.
        thread = new Thread(() -> exitValue = ProfileEnvironment.start(config, args));
        thread.start();
    }

    /** The device component (EMDevice) once it is showing. */
    public JComponent device() throws InterruptedException {
        waitFor(() -> Screen.getStaticComponent() != null && Screen.getStaticComponent().isShowing());
        return Screen.getStaticComponent();
    }

    /** The color of the face image (the device screen) at x, y. */
    public static int face(int x, int y) {
        // The mask drops the alpha byte, so results compare as plain 0xRRGGBB.
        return Screen.getInstance().getFaceImage().getRGB(x, y) & 0xFFFFFF;
    }

    /** The showing frame of that title. */
    public static Frame frame(String title) {
        for (Frame f : Frame.getFrames()) {
            // the WMA support puts the phone number in front: "+5550000 - DefaultColorPhone"
            if (f.isShowing() && (title.equals(f.getTitle()) || f.getTitle().endsWith(" - " + title))) {
                return f;
            }
        }
        return null;
    }

    /** Closes the frame as its close button does. */
    public static void close(Frame frame) throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(
                new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    /** Waits up to 20 s for the run to end and returns ProfileEnvironment.start's value. */
    public Object exitValue() throws InterruptedException {
        thread.join(20000);
        // A distinct string, so a hung run is told apart from any value start returns, null
        // included.
        return thread.isAlive() ? "still running" : exitValue;
    }

    /** Polls the condition for up to 20 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 polls 100 ms apart give the 20 s.
        for (int i = 0; i < 200; i++) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // the screen is being built
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Writes a MIDlet suite (JAR with manifest, and its JAD) of the given MIDlet entries. */
    public static File writeSuite(File dir, String name, String... midlets) throws IOException {
        StringBuilder attributes = new StringBuilder("MIDlet-Name: " + name + "\n"
                + "MIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        // MIDlet entries are numbered from 1 in the order given.
        for (int i = 0; i < midlets.length; i++) {
            attributes.append("MIDlet-" + (i + 1) + ": " + midlets[i] + "\n");
        }
        // The manifest is built from the same attributes as the JAD, so the two agree.
        Manifest manifest = new Manifest(new ByteArrayInputStream(
                ("Manifest-Version: 1.0\n" + attributes).getBytes(StandardCharsets.UTF_8)));
        File jar = new File(dir, "suite.jar");
        try (OutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // no classes: the device VM stand-in runs none
        }
        File jad = new File(dir, "suite.jad");
        // The jar is closed by now, so MIDlet-Jar-Size is its final length. Each call overwrites
        // suite.jar and suite.jad in dir.
        Files.write(jad.toPath(), (attributes + "MIDlet-Jar-URL: suite.jar\nMIDlet-Jar-Size: "
                + jar.length() + "\n").getBytes(StandardCharsets.UTF_8));
        return jad;
    }
}
