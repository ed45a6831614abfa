/*
 * Saves the emulator's face image as numbered PNG files in a folder derived from the emulator
 * launch arguments. getInstance keeps one shared grabber. Its constructor registers a cleanup
 * listener on the enclosing Window, then resolveProperties works out the midlet name, skin name
 * and folder, and setupStorage prepares the folder and writer. takeSnapshot runs SnapshotAction on
 * a daemon thread, and the m_takingSnapshot flag, locked on m_snapshotAction, allows one capture
 * at a time.
 */
package com.sonyericsson.emulationtools;

import com.sun.kvem.Device;
import com.sun.kvem.EMDevice;
import com.sun.kvem.Screen;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.sound.sampled.SourceDataLine;

public class SnapshotGrabber {

    // the device that is taking the snapshot
    protected EMDevice m_device;

    // file output management
    protected File m_snapshotStorage;
    /**
     * File-name parts set by resolveProperties; with defaults a file is named like
     * midlet_snapshot_1.png.
     */
    protected String m_midletName;
    protected String m_skinName;
    /**
     * Set true only by setupStorage once both the folder and a PNG writer are found; until then
     * takeSnapshot does nothing.
     */
    protected boolean m_enabled = false;
    /**
     * Kept across captures, so numbering continues from the last file written by this instance.
     */
    protected int m_index = 0;
    protected ImageWriter m_imgWriter;

    // use a runnable to take the snapshot to not block the main thread
    protected Runnable m_snapshotAction = new SnapshotAction();
    /**
     * Read and written only while holding the m_snapshotAction lock: set in takeSnapshot, cleared
     * in SnapshotAction's finally block.
     */
    protected boolean m_takingSnapshot = false;

    /**
     * Reset to null by SnapshotWindowListener, so the next getInstance call builds a new grabber
     * for the new device.
     */
    protected static SnapshotGrabber m_inst = null;

    // emulator run params
    protected final static String SNAPSHOT_DIR = "/snapshots";
    /**
     * The trailing space is part of the match; the JAD path is taken to start right after it.
     */
    protected final static String DESCRIPTOR_ARG = "-descriptor ";

    protected final static String SNAPSHOT_FORMAT = "png";
    protected final static String SNAPSHOT_SOUND_FILE = "camera.wav";

    /**
     * Returns an initialized SnapshotGrabber (one per running emulator).
     *
     * @param device the running device implementation
     * @return a SnapshotGrabber instance
     */
    public static SnapshotGrabber getInstance(final EMDevice device) {

        // After the emulator window closes, m_inst is null again and the passed device is used for
        // a fresh instance.
        if (m_inst == null) {
            m_inst = new SnapshotGrabber(device);
        }

        return m_inst;
    }

    /**
     * Makes snapshot images
     */
    public void takeSnapshot() {

        if (m_enabled) {
            synchronized (m_snapshotAction) {
                // A request made while a capture is running is dropped, not queued.
                if (!m_takingSnapshot) {
                    m_takingSnapshot = true;
                    Thread t = new Thread(m_snapshotAction);
                    // Daemon, so a pending capture does not keep the JVM alive.
                    t.setDaemon(true);
                    t.start();
                }
            }
        }

    }

    protected FileOutputStream getUniqueFile() throws IOException {

        File f = null;
        do {
            // Incremented before use, so the first name ends in _1; if _1 and _2 already exist the
            // loop stops at _3.
            m_index++;
            f = new File(m_snapshotStorage, m_midletName + "_" + m_skinName + "_" + m_index + "." + SNAPSHOT_FORMAT);

        } while (f.exists());

        // createNewFile returns false if the file appeared after the exists check; the IOException
        // is reported by SnapshotAction.
        if (!f.createNewFile()) {
            throw new IOException("Could not create snapshot file " + f.getAbsolutePath());
        }

        return new FileOutputStream(f);
    }

    /**
     * Will make sure that the storage directory exists and attempt to create it if necessary.
     */
    protected synchronized void setupStorage() {

        try {

            if (!m_snapshotStorage.exists()) {
                if (!m_snapshotStorage.mkdirs()) {
                    throw new IOException("Could not create snapshot storage directory path.");
                }
            }

            Iterator imgwriters = ImageIO.getImageWritersBySuffix(SNAPSHOT_FORMAT);

            if (imgwriters.hasNext()) {
                m_imgWriter = (ImageWriter) imgwriters.next();

            } else {
                throw new IOException("No imagewriter found for " + SNAPSHOT_FORMAT + " format");
            }

            // Reached only when both steps succeed; any failure prints a message and leaves
            // snapshots disabled.
            m_enabled = true;

        } catch (IOException ioe) {
            System.err.println("Could not setup snapshot storage [" + m_snapshotStorage.getAbsolutePath()
                    + "] : " + ioe.getMessage());
        }

    }

    /**
     * Parses properties and derives the snapshot storage location.
     */
    protected void resolveProperties() {

        final String runParams = Device.getProperty("kvem.emul.arguments");
        final String skinDescFile = Device.getProperty("kvem.device.file");

        // set defaults
        m_snapshotStorage = new File(SNAPSHOT_DIR);
        // Defaults used when no descriptor argument is found: folder /snapshots and name midlet.
        m_midletName = "midlet";

        if (runParams != null) {

            int descriptorIndex = runParams.indexOf(DESCRIPTOR_ARG);
            // For "-descriptor C:\apps\game.jad" the index is 0 and the name starts at 12, giving
            // jadLocation "C:\apps\game".
            int midletNameStart = descriptorIndex < 0 ? -1 : descriptorIndex + DESCRIPTOR_ARG.length();
            int midletNameEnd = runParams.indexOf(".jad", midletNameStart);

            // With no descriptor argument, midletNameStart is -1 and this check rejects whatever
            // indexOf found.
            if (midletNameStart >= 0 && midletNameEnd > midletNameStart) {
                String jadLocation = runParams.substring(midletNameStart, midletNameEnd);

                // strip jad name from jad location
                int lastPathSep = jadLocation.lastIndexOf('\\');

                // Backslash is tried first; forward slash only when no backslash exists.
                if (lastPathSep < 0) {
                    lastPathSep = jadLocation.lastIndexOf('/');
                }

                // For "C:\apps\game" this gives jadDir "C:\apps", midlet name "game" and folder
                // "C:\apps/snapshots"; with no separator jadDir is empty and the folder is
                // /snapshots.
                String jadDir = lastPathSep < 0 ? "" : jadLocation.substring(0, lastPathSep);
                m_midletName = jadLocation.substring(lastPathSep + 1);

                // append the snapshot directory to the jad directory
                m_snapshotStorage = new File(jadDir + SNAPSHOT_DIR);
            }

        }

        m_skinName = "snapshot";
        if (skinDescFile != null) {
            int lastSep = skinDescFile.lastIndexOf('\\');

            if (lastSep < 0) {
                lastSep = skinDescFile.lastIndexOf('/');
            }

            if (lastSep >= 0) {
                // replaceAll takes a regex, so every ".properties" is removed:
                // "skins/phone.properties" becomes "phone". A bare file name with no separator
                // keeps the default.
                m_skinName = skinDescFile.substring(lastSep + 1).replaceAll("\\.properties", "");
            }
        }
    }

    /**
     * Initialize state and storage path.
     */
    protected void init() {

        // resolveProperties must run first because setupStorage uses m_snapshotStorage.
        resolveProperties();
        setupStorage();
    }

    protected SnapshotGrabber(EMDevice device) {
        m_device = device;

        // remove the snapshot facilities when the emulator is shut down
        Container c = m_device;
        // Walks up the parents to the top-level Window that hosts the device.
        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }

        // Without a Window no cleanup listener is added and m_inst stays set.
        if (c != null && c instanceof Window) {
            ((Window) c).addWindowListener(new SnapshotWindowListener());
        }

        init();
    }

    // camera sound state
    protected static transient boolean m_sound = false;
    /**
     * Static, so shared by every instance and surviving window close except where windowClosed
     * resets it.
     */
    protected static transient boolean m_preloaded = false;
    protected static SourceDataLine m_sdl = null;
    protected static byte[] m_sample;

    /**
     * Starts a background thread once; the thread currently does nothing.
     */
    public static void preload() {
        if (!m_preloaded) {
            m_preloaded = true;
            Runnable r = new Runnable() {

                public void run() {
                }
            };
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Does some cleanup when the emulator terminates.
     */
    protected class SnapshotWindowListener implements WindowListener {

        public void windowClosed(WindowEvent e) {
            // Drops the shared instance and device; the sound line is closed only when sound is
            // on.
            m_inst = null;
            m_sample = null;
            m_device = null;
            if (m_sound && m_sdl != null) {
                m_sdl.close();
                m_sdl = null;
            }
        }

        public void windowActivated(WindowEvent e) {
        }

        public void windowClosing(WindowEvent e) {

        }

        public void windowDeactivated(WindowEvent e) {
        }

        public void windowDeiconified(WindowEvent e) {
        }

        public void windowIconified(WindowEvent e) {
        }

        public void windowOpened(WindowEvent e) {
        }
    }

    protected class SnapshotAction implements Runnable {

        public void run() {
            FileOutputStream fos = null;
            try {
                // feedback: turn the backlight on briefly
                m_device.setBacklight(true);

                fos = getUniqueFile();

                // The face image is encoded while holding the device's AWT tree lock.
                synchronized (m_device.getTreeLock()) {
                    ImageIO.write(Screen.getInstance().getFaceImage(), SNAPSHOT_FORMAT, fos);
                }
                // m_index still holds the number just used in the file name.
                System.out.println("Snapshot " + m_index + " stored in " + m_snapshotStorage);

                if (m_sound) {
                    long t = System.currentTimeMillis();
                    // play the camera sound unless the line is already playing
                    if (!m_sdl.isActive()) {
                        try {
                            m_sdl.write(m_sample, 0, m_sample.length);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (IOException ioe) {
                // Only IOExceptions are reported here; the finally block runs for every outcome.
                System.err.println("Error when taking snapshot: " + ioe.getMessage());
            } finally {

                m_device.setBacklight(false);

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioex) {
                    }
                }
                // Cleared under the same lock takeSnapshot uses, so the next request can start a
                // capture.
                synchronized (m_snapshotAction) {
                    m_takingSnapshot = false;
                }

            }

        }

    }
}
