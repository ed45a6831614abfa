package zayit;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the device VM that the emulator starts as kvm.executable.path (toolkit/bin/zayit):
 * the native VM and its class libraries are not here, and no MIDlet code is run. It is started as
 * "zayit LIME_TRACE=.. LIME_SYNCH=.. COMMAND_PORT=.. EVENT_PORT=.. -- [VM arguments]", connects
 * through LimeClient, reads the MIDlet suite named by -descriptor (and the JAR of -classpath),
 * and draws its MIDlet list on the device screen through the graphics bridge. The keys, commands
 * and system events the emulator window sends move the selection, show the chosen MIDlet's
 * descriptor entries, pause, resume and end the run. Launching a MIDlet plays its sound through the
 * media bridges: the first WAV file of the JAR (WavBridge), or else a tone (MMAMidiBridge). The
 * chosen MIDlet's screen is a form: a text and a password field, edited in the emulator's text
 * editor, and a popup choice of the suite's MIDlets; other system events (from the external event
 * generator) are answered with the data the generator holds for them, and the form shows what
 * the device's sensors (SensorProxyServer) measure, read again each second. Of the application
 * manager it plays -install and -transient <url> (OTAInstaller; a transient suite is removed when
 * the run ends), -run <storage number or name> of an installed suite, and -list, -storageNames
 * and -remove <storage number, name or all>, which print their result and exit.
 */
public class DeviceVM {

    static final String GRAPHICS = "com.sun.kvem.midp.GraphicsBridge";
    static final String EVENTS = "com.sun.kvem.midp.EventBridge";
    static final String COMMANDS = "com.sun.kvem.midp.CommandManager";
    static final String TEXT = "com.sun.kvem.midp.TextEditor";
    static final String POPUP = "com.sun.kvem.midp.PopupChoiceGroupManager";
    static final String WAV = "com.sun.kvem.mma.WavBridge";
    static final String MIDI = "com.sun.kvem.mma.MMAMidiBridge";

    // Event types and system event values of com.sun.kvem.midp.EventBridge
    static final int KEY_DOWN = 0, KEY_REPEAT = 2, COMMAND = 7, KEY_TYPED = 9, SYSTEM = 11;
    static final int SUSPEND_ALL = 1, RESUME_ALL = 2, SHUTDOWN = 3, TEXT_EDITED = 13;
    // Events of the memory monitor window: run the garbage collector, stop monitoring
    static final int RUN_GC = -1000, STOP_MONITOR_MEMORY = -1001;
    static final int DEFAULT_HEAP = 512 * 1024;
    static final String MEMORY_LISTENER = "com.sun.kvem.memorymon.MemoryListener";
    static final String EVENT_GENERATOR = "com.sun.kvem.midp.ExternalEventGeneratorWin";
    static final String SENSORS = "com.sun.kvem.sensor.SensorProxyServer";
    /** Interval of the sensor readings on the MIDlet form, in milliseconds. */
    static final int SENSOR_INTERVAL = 1000;
    static final int REPAINT = 8;
    /** Separator of the fields of a contactless (NFC) message. */
    static final char NFC_SEPARATOR = '\u00bf';
    // Game actions of the MIDP Canvas
    static final int UP = 1, DOWN = 6, FIRE = 8;
    // Command types and the indexes this VM gives its commands; the command handler's own
    // commands for opening and closing its menu
    static final int TYPE_SCREEN = 1, TYPE_BACK = 2, TYPE_EXIT = 7, TYPE_ITEM = 8;
    static final int CMD_EXIT = 1, CMD_LAUNCH = 2, CMD_BACK = 3, CMD_EDIT = 4;
    static final int MENU_INVOKE = -1, MENU_DISMISS = -2;
    // Text field constraints, and the items of the MIDlet form
    static final int ANY = 0, PASSWORD = 0x10000, MAX_SIZE = 64;
    static final int ITEM_TEXT = 0, ITEM_PASSWORD = 1, ITEM_MIDLET = 2;
    // Drawing: anchor TOP|LEFT, font face/style/size of the graphics bridge
    static final int TOP_LEFT = 16 | 4, PLAIN = 0, BOLD = 1;

    private final LimeClient lime;
    private final Properties suite;
    private final String jar;
    private final List midlets = new ArrayList();
    private int width;
    private int height;
    private int lineHeight;
    private int selected = 0;
    private volatile boolean running = false;
    /** The number of the device's sensors, asked for when a MIDlet form is first shown. */
    private int sensorCount = -1;
    private boolean paused = false;
    private volatile String status = "";
    private int item = ITEM_TEXT;
    private int edited = ITEM_TEXT;
    /** While the emulator's text editor is open the form is not drawn again over it. */
    private volatile boolean editing;
    private final String[] fields = {"", ""};
    private boolean popupShown = false;
    private Monitor monitor = new Monitor(DEFAULT_HEAP, null);
    private boolean monitorMemory = false;

    DeviceVM(LimeClient lime, Properties suite, String jar) {
        this.lime = lime;
        this.suite = suite;
        this.jar = jar;
        for (int i = 1; suite.getProperty("MIDlet-" + i) != null; i++) {
            midlets.add(suite.getProperty("MIDlet-" + i).split(",", 3));
        }
    }

    public static void main(String[] argv) throws IOException {
        Properties lime = new Properties();
        List vmArgs = new ArrayList();
        boolean afterSeparator = false;
        for (int i = 0; i < argv.length; i++) {
            if (afterSeparator) {
                vmArgs.add(argv[i]);
            } else if (argv[i].equals("--")) {
                afterSeparator = true;
            } else if (argv[i].indexOf('=') > 0) {
                lime.setProperty(argv[i].substring(0, argv[i].indexOf('=')),
                                 argv[i].substring(argv[i].indexOf('=') + 1));
            }
        }
        Properties suite = readSuite(option(vmArgs, "-descriptor"), option(vmArgs, "-classpath"));
        LimeClient client = new LimeClient("127.0.0.1",
                Integer.parseInt(lime.getProperty("COMMAND_PORT")),
                Integer.parseInt(lime.getProperty("EVENT_PORT")),
                "1".equals(lime.getProperty("LIME_SYNCH")));
        File storage = new File(property(vmArgs, "system.storage_root", "."));
        if (vmArgs.contains("-list") || vmArgs.contains("-storageNames")
                || vmArgs.contains("-remove")) {
            manage(storage, vmArgs);
            client.close();
            System.exit(0);
        }
        // An over-the-air install (-install <url> of -Xjam:install, -transient <url>, or the
        // ams.url of a jammode URL) fetches the suite first; the installed suite is the one shown.
        String otaUrl = otaUrl(vmArgs);
        String status = "";
        String jar = option(vmArgs, "-classpath");
        File[] installed = null;
        if (otaUrl != null) {
            try {
                installed = new OTAInstaller(client, storage).install(otaUrl);
                suite = readSuite(installed[0].getPath(), installed[1].getPath());
                jar = installed[1].getPath();
                status = "Installed " + installed[0].getName();
            } catch (IOException e) {
                status = "Install failed: " + e.getMessage();
            }
        }
        // -run <storage number or name> shows an installed suite
        if (option(vmArgs, "-run") != null) {
            List<File> jads = OTAInstaller.find(storage, option(vmArgs, "-run"));
            if (jads.isEmpty()) {
                status = "Not installed: " + option(vmArgs, "-run");
            } else {
                jar = OTAInstaller.jar(jads.get(0)).getPath();
                suite = readSuite(jads.get(0).getPath(), jar);
            }
        }
        DeviceVM vm = new DeviceVM(client, suite, jar);
        vm.status = status;
        vm.monitor = client.monitor = new Monitor(heapSize(option(vmArgs, "-heapsize")),
                                                  option(vmArgs, "-jprof"));
        vm.monitorMemory = vmArgs.contains("-monitormemory");
        vm.run();
        vm.monitor.writeProfile();
        if (installed != null && vmArgs.contains("-transient")) {
            installed[0].delete();
            installed[1].delete();
        }
        client.close();
        System.exit(0);
    }

    /**
     * The application manager's -list (storage number and name, suite name, vendor and version
     * of each installed suite), -storageNames and -remove <storage number, name or all>, each a
     * line on the standard output, which the emulator passes on.
     */
    static void manage(File storage, List args) throws IOException {
        String remove = option(args, "-remove");
        List<File> jads = remove != null ? OTAInstaller.find(storage, remove)
                          : Arrays.asList(OTAInstaller.installed(storage));
        if (jads.isEmpty()) {
            System.out.println(remove != null ? "Not installed: " + remove : "No suites installed");
        }
        for (int i = 0; i < jads.size(); i++) {
            File jad = jads.get(i);
            String name = OTAInstaller.storageName(jad);
            if (remove != null) {
                OTAInstaller.jar(jad).delete();
                jad.delete();
                System.out.println("Removed " + name);
            } else if (args.contains("-storageNames")) {
                System.out.println(name);
            } else {
                Properties suite = readSuite(jad.getPath(), null);
                System.out.println("[" + (i + 1) + "] " + name + ": "
                        + suite.getProperty("MIDlet-Name", "") + ", "
                        + suite.getProperty("MIDlet-Vendor", "") + ", "
                        + suite.getProperty("MIDlet-Version", ""));
            }
        }
    }

    /** The URL of an OTA install in the VM arguments, or null. */
    static String otaUrl(List args) {
        int i = Math.max(args.indexOf("-install"), args.indexOf("-transient"));
        for (i = i < 0 ? args.size() : i + 1; i < args.size(); i++) {
            if (!"-force".equals(args.get(i))) {
                return (String) args.get(i);
            }
        }
        return property(args, "ams.url", null);
    }

    /** The value of a -Dname=value VM argument, or the default. */
    static String property(List args, String name, String def) {
        for (int i = 0; i < args.size(); i++) {
            if (((String) args.get(i)).startsWith("-D" + name + "=")) {
                return ((String) args.get(i)).substring(name.length() + 3);
            }
        }
        return def;
    }

    /** Bytes of a -heapsize value (such as 512kB); without one the VM's own 512 kB. */
    static int heapSize(String value) {
        if (value == null) {
            return DEFAULT_HEAP;
        }
        String digits = value.replaceAll("[^0-9]", "");
        return Integer.parseInt(digits) * (value.toLowerCase().endsWith("mb") ? 1024 * 1024
                                            : value.toLowerCase().endsWith("kb") ? 1024 : 1);
    }

    /** The value after the option in the VM arguments, or null. */
    static String option(List args, String name) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? (String) args.get(i + 1) : null;
    }

    /**
     * The suite's attributes: those of the descriptor (JAD, UTF-8 "Name: value" lines), with the
     * JAR manifest's where the descriptor lacks them.
     */
    static Properties readSuite(String descriptor, String jar) throws IOException {
        Properties suite = new Properties();
        if (jar != null && new File(jar).isFile()) {
            JarFile jarFile = new JarFile(jar);
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                Attributes a = manifest.getMainAttributes();
                for (Object key : a.keySet()) {
                    suite.setProperty(key.toString(), a.getValue(key.toString()));
                }
            }
            jarFile.close();
        }
        if (descriptor != null) {
            Reader r = new InputStreamReader(new FileInputStream(descriptor), "UTF-8");
            Properties jad = new Properties();
            jad.load(r);
            r.close();
            suite.putAll(jad);
        }
        return suite;
    }

    void run() throws IOException {
        monitor.enter("zayit.DeviceVM", "run", "()");
        try {
            runEvents();
        } finally {
            monitor.exit();
        }
    }

    private void runEvents() throws IOException {
        if (monitorMemory) {
            monitor.monitorMemory(((Integer) lime.call(MEMORY_LISTENER, "startListening")).intValue());
        }
        listenToEventSocket(((Integer) lime.call(EVENT_GENERATOR, "getPort")).intValue());
        // registers this device with the WMA server (started if none runs): its phone number
        lime.call("com.sun.kvem.midp.io.j2se.wma.client.WMAClientBridge", "initializeWMASupport");
        lime.call(GRAPHICS, "initialize");
        lime.call(EVENTS, "initialize");
        int[] display = (int[]) lime.call(GRAPHICS, "getDisplayParams");
        width = display[0];
        height = display[1];
        int[] font = (int[]) lime.call(GRAPHICS, "getFontInfo", PLAIN, PLAIN, PLAIN);
        lineHeight = font[0] + font[1] + font[2] + 2;
        showCommands();
        draw();
        while (lime.waitForEvent()) {
            int[] event = (int[]) lime.call(EVENTS, "getEvent", Boolean.FALSE, new Long(0));
            if (event != null && !handle(event)) {
                return;
            }
        }
    }

    /**
     * Shows what comes on the external event generator's event socket (the contactless tags the
     * NFC panel attaches, its transactions): the message is the status line.
     */
    private void listenToEventSocket(int port) throws IOException {
        if (port <= 0) {
            return;
        }
        final Socket socket = new Socket("localhost", port);
        Thread reader = new Thread("Event socket") {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        status = "NFC: " + in.readUTF().replace(NFC_SEPARATOR, ' ');
                        lime.call(EVENTS, "injectEvent", REPAINT, 0, 0, 0);
                    }
                } catch (IOException e) {
                    // the emulator closed the event socket
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Has the MIDlet form drawn again each SENSOR_INTERVAL, with the sensors' new readings. */
    private void readSensorsWhileRunning() {
        Thread ticker = new Thread("Sensor readings") {
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(SENSOR_INTERVAL);
                        if (running && !editing) {
                            lime.call(EVENTS, "injectEvent", REPAINT, 0, 0, 0);
                        }
                    }
                } catch (Exception e) {
                    // the run ended
                }
            }
        };
        ticker.setDaemon(true);
        ticker.start();
    }

    /**
     * A line a sensor: its quantity and what each channel measures now (the sensor's
     * description and data as SensorProxyServer gives them).
     */
    private List sensorLines() throws IOException {
        List lines = new ArrayList();
        for (int s = 0; s < sensorCount; s++) {
            DataInputStream info = new DataInputStream(new ByteArrayInputStream(
                    (byte[]) lime.call(SENSORS, "getSensorInfo", s)));
            readString(info); // URL
            readString(info); // description
            readString(info); // model
            StringBuffer line = new StringBuffer(readString(info) + ":");
            readString(info); // context
            info.readInt(); // connection type
            info.readInt(); // buffer size
            boolean available = info.readBoolean();
            info.readBoolean(); // availability push
            info.readBoolean(); // condition push
            int channels = info.readInt();
            for (int c = 0; available && c < channels; c++) {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(
                        (byte[]) lime.call(SENSORS, "getData", s, c)));
                int type = data.readByte();
                data.readInt(); // values
                data.readBoolean(); // valid
                data.readFloat(); // uncertainty
                line.append(' ').append(type == 1 ? String.format("%.2f", data.readDouble())
                                        : String.valueOf(data.readInt()));
            }
            lines.add(available ? line.toString() : line + " unavailable");
        }
        return lines;
    }

    /** A string of SensorProxyServer's data: its length, then its characters. */
    private static String readString(DataInputStream in) throws IOException {
        char[] chars = new char[in.readInt()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    /** Acts on one event; false ends the run. */
    boolean handle(int[] event) throws IOException {
        monitor.enter("zayit.DeviceVM", "handle", "([I)");
        try {
            monitor.allocate("[I", 4, event.length);
            return act(event);
        } finally {
            monitor.exit();
        }
    }

    private boolean act(int[] event) throws IOException {
        switch (event[0]) {
        case RUN_GC:
            monitor.collect();
            return true;
        case REPAINT:
            break;
        case STOP_MONITOR_MEMORY:
            monitor.stopMemory();
            return true;
        case SYSTEM:
            if (event[1] == SHUTDOWN) {
                return false;
            } else if (event[1] == SUSPEND_ALL || event[1] == RESUME_ALL) {
                paused = event[1] == SUSPEND_ALL;
            } else if (event[1] == TEXT_EDITED) {
                editing = false;
                fields[edited] = (String) lime.call(TEXT, "getEditedText");
            } else {
                // an external event: its data is asked for by the event's value
                Object data = lime.call(EVENTS, "getExternalEventData", String.valueOf(event[1]));
                status = "Event " + event[1] + (data != null ? ": " + data : "");
            }
            break;
        case COMMAND:
            if (event[1] == CMD_EXIT) {
                return false;
            } else if (event[1] == MENU_INVOKE) {
                lime.call(COMMANDS, "showMenu");
                return true;
            } else if (event[1] == MENU_DISMISS) {
                lime.call(COMMANDS, "hideMenu");
            } else if (event[1] == CMD_EDIT) {
                select();
            } else {
                setRunning(event[1] == CMD_LAUNCH && !midlets.isEmpty());
            }
            break;
        case KEY_DOWN:
        case KEY_REPEAT:
            if (paused) {
                return true;
            }
            String name = (String) lime.call(EVENTS, "getKeyNameForKeyCode", event[1]);
            status = "Key " + (name != null ? name : String.valueOf(event[1]));
            int action = ((Integer) lime.call(EVENTS, "getGameActionForKeyCode", event[1])).intValue();
            if (popupShown) {
                // the popup passes its select key on once it is closed
                popupShown = false;
                selected = ((Integer) lime.call(POPUP, "getPopupSelectionIndex")).intValue();
                showCommands();
            } else if (running && action == UP && item > ITEM_TEXT) {
                item--;
            } else if (running && action == DOWN && item < ITEM_MIDLET) {
                item++;
            } else if (running && action == FIRE) {
                select();
            } else if (!running && action == UP && selected > 0) {
                selected--;
            } else if (!running && action == DOWN && selected < midlets.size() - 1) {
                selected++;
            } else if (!running && action == FIRE && !midlets.isEmpty()) {
                setRunning(true);
            }
            break;
        case KEY_TYPED:
            if (!paused) {
                status = "Typed '" + (char) event[1] + "'";
            }
            break;
        default:
            return true;
        }
        draw();
        return true;
    }

    private void setRunning(boolean running) throws IOException {
        if (running && !this.running && sensorCount < 0) {
            sensorCount = ((Integer) lime.call(SENSORS, "getSensorCount")).intValue();
            if (sensorCount > 0) {
                readSensorsWhileRunning();
            }
        }
        this.running = running;
        showCommands();
        if (running) {
            playSound();
        }
    }

    /** Plays the first WAV file of the suite's JAR on the WAV bridge's data port, or else a tone. */
    private void playSound() throws IOException {
        JarFile jarFile = null;
        JarEntry wav = null;
        if (jar != null && new File(jar).isFile()) {
            jarFile = new JarFile(jar);
            for (Enumeration e = jarFile.entries(); wav == null && e.hasMoreElements(); ) {
                JarEntry entry = (JarEntry) e.nextElement();
                wav = entry.getName().toLowerCase().endsWith(".wav") ? entry : null;
            }
        }
        if (wav == null) {
            lime.call(MIDI, "playTone", 69, 100, 300);
        } else {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(
                         new BufferedInputStream(jarFile.getInputStream(wav)))) {
                AudioFormat f = in.getFormat();
                int port = ((Integer) lime.call(WAV, "realize", 1)).intValue();
                if (port > 0 && ((Boolean) lime.call(WAV, "open", 1, (int) f.getSampleRate(),
                        f.getSampleSizeInBits(), f.getChannels(), 4096)).booleanValue()) {
                    try (Socket data = new Socket("127.0.0.1", port)) {
                        DataOutputStream out = new DataOutputStream(data.getOutputStream());
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.writeInt(n);
                            out.write(buf, 0, n);
                            data.getInputStream().read();
                        }
                        lime.call(WAV, "drain", 1);
                    }
                }
                lime.call(WAV, "close", 1);
            } catch (UnsupportedAudioFileException e) {
                status = wav.getName() + ": " + e.getMessage();
            }
        }
        if (jarFile != null) {
            jarFile.close();
        }
    }

    /**
     * Acts on the focused item of the MIDlet form: a text field is edited in the emulator's text
     * editor, the MIDlet choice opens a popup of the suite's MIDlets.
     */
    private void select() throws IOException {
        if (item == ITEM_MIDLET) {
            for (int i = 0; i < midlets.size(); i++) {
                lime.call(POPUP, "addPopupElement", midlet(i, 0), 0, 0, 0);
            }
            popupShown = true;
            lime.call(POPUP, "closePopupElementsSet", selected, 4, (4 + 2 * ITEM_MIDLET) * lineHeight,
                      width, height, width / 2, Boolean.FALSE, Boolean.FALSE);
        } else {
            edited = item;
            editing = true;
            lime.call(TEXT, "editText", fields[item], item == ITEM_PASSWORD ? PASSWORD : ANY,
                      MAX_SIZE, fields[item].length());
        }
    }

    /** The soft button commands: Exit and Launch on the list, Back and Exit in a MIDlet. */
    private void showCommands() throws IOException {
        lime.call(COMMANDS, "addCommand", "Exit", null, TYPE_EXIT, 1, CMD_EXIT, Boolean.FALSE);
        if (running) {
            lime.call(COMMANDS, "addCommand", "Back", null, TYPE_BACK, 1, CMD_BACK, Boolean.FALSE);
            lime.call(COMMANDS, "addCommand", "Edit", null, TYPE_ITEM, 1, CMD_EDIT, Boolean.FALSE);
        } else if (!midlets.isEmpty()) {
            lime.call(COMMANDS, "addCommand", "Launch", null, TYPE_SCREEN, 1, CMD_LAUNCH,
                      Boolean.FALSE);
        }
        lime.call(COMMANDS, "closeCommandSet");
    }

    /** Draws the MIDlet list, or the selected MIDlet's form, and shows them. */
    void draw() throws IOException {
        if (popupShown || !((Boolean) lime.call(COMMANDS, "canUseScreen")).booleanValue()) {
            return; // the popup or the command menu is on the screen
        }
        fill(0xFFFFFF, 0, 0, width, height);
        String title = running ? midlet(selected, 0) : suite.getProperty("MIDlet-Name", "MIDlet suite");
        fill(0x3050A0, 0, 0, width, lineHeight + 2);
        text(0xFFFFFF, BOLD, 2, 1, title);
        int y = lineHeight + 4;
        if (running) {
            String[] lines = {
                "Class: " + midlet(selected, 2),
                "Icon: " + midlet(selected, 1),
                "Suite: " + suite.getProperty("MIDlet-Name", "") + " "
                    + suite.getProperty("MIDlet-Version", ""),
                "Vendor: " + suite.getProperty("MIDlet-Vendor", ""),
                "Text: " + fields[ITEM_TEXT],
                "Password: " + fields[ITEM_PASSWORD].replaceAll(".", "*"),
                "MIDlet: " + midlet(selected, 0),
            };
            for (int i = 0; i < lines.length; i++, y += lineHeight) {
                if (i == 4 + item) {
                    fill(0x000080, 0, y - 1, width, lineHeight);
                }
                text(i == 4 + item ? 0xFFFFFF : 0x000000, PLAIN, 2, y, lines[i]);
            }
            List sensors = sensorLines();
            for (int i = 0; i < sensors.size(); i++, y += lineHeight) {
                text(0x006000, PLAIN, 2, y, (String) sensors.get(i));
            }
        } else if (midlets.isEmpty()) {
            text(0x000000, PLAIN, 2, y, "No MIDlets in the suite");
        } else {
            for (int i = 0; i < midlets.size(); i++, y += lineHeight) {
                if (i == selected) {
                    fill(0x000080, 0, y - 1, width, lineHeight);
                }
                text(i == selected ? 0xFFFFFF : 0x000000, PLAIN, 4, y, (i + 1) + ". " + midlet(i, 0));
            }
        }
        String bottom = paused ? "Paused" : status;
        text(0x606060, PLAIN, 2, height - lineHeight, bottom);
        // The scroll icons show where the selection is in the list: offset and visible part in %
        int n = running ? 1 : Math.max(1, midlets.size());
        lime.call(GRAPHICS, "setVerticalScroll", n > 1 ? selected * 100 / (n - 1) : 0, 100 / n);
        lime.call(GRAPHICS, "refresh", 0, 0, width, height);
    }

    /** Part of the MIDlet-n entry: 0 name, 1 icon, 2 class. */
    private String midlet(int index, int part) {
        String[] entry = (String[]) midlets.get(index);
        return part < entry.length ? entry[part].trim() : "";
    }

    private void fill(int color, int x, int y, int w, int h) throws IOException {
        lime.call(GRAPHICS, "drawRect", color, 0, null, 0, x, y, w, h, Boolean.TRUE, 0, 0);
    }

    private void text(int color, int style, int x, int y, String s) throws IOException {
        monitor.allocate("[C", 2, s.length());
        lime.call(GRAPHICS, "drawChars", color, 0, null, 0, 0, style, 0, x, y, TOP_LEFT,
                  s.toCharArray());
    }
}
