package zayit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Stand-in for the device VM that the emulator starts as kvm.executable.path (toolkit/bin/zayit):
 * the native VM and its class libraries are not here, and no MIDlet code is run. It is started as
 * "zayit LIME_TRACE=.. LIME_SYNCH=.. COMMAND_PORT=.. EVENT_PORT=.. -- [VM arguments]", connects
 * through LimeClient, reads the MIDlet suite named by -descriptor (and the JAR of -classpath),
 * and draws its MIDlet list on the device screen through the graphics bridge. The keys, commands
 * and system events the emulator window sends move the selection, show the chosen MIDlet's
 * descriptor entries, pause, resume and end the run.
 */
public class DeviceVM {

    static final String GRAPHICS = "com.sun.kvem.midp.GraphicsBridge";
    static final String EVENTS = "com.sun.kvem.midp.EventBridge";
    static final String COMMANDS = "com.sun.kvem.midp.CommandManager";

    // Event types and system event values of com.sun.kvem.midp.EventBridge
    static final int KEY_DOWN = 0, KEY_REPEAT = 2, COMMAND = 7, KEY_TYPED = 9, SYSTEM = 11;
    static final int SUSPEND_ALL = 1, RESUME_ALL = 2, SHUTDOWN = 3;
    // Game actions of the MIDP Canvas
    static final int UP = 1, DOWN = 6, FIRE = 8;
    // Command types and the indexes this VM gives its commands
    static final int TYPE_SCREEN = 1, TYPE_BACK = 2, TYPE_EXIT = 7;
    static final int CMD_EXIT = 1, CMD_LAUNCH = 2, CMD_BACK = 3;
    // Drawing: anchor TOP|LEFT, font face/style/size of the graphics bridge
    static final int TOP_LEFT = 16 | 4, PLAIN = 0, BOLD = 1;

    private final LimeClient lime;
    private final Properties suite;
    private final List midlets = new ArrayList();
    private int width;
    private int height;
    private int lineHeight;
    private int selected = 0;
    private boolean running = false;
    private boolean paused = false;
    private String status = "";

    DeviceVM(LimeClient lime, Properties suite) {
        this.lime = lime;
        this.suite = suite;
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
        new DeviceVM(client, suite).run();
        client.close();
        System.exit(0);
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

    /** Acts on one event; false ends the run. */
    boolean handle(int[] event) throws IOException {
        switch (event[0]) {
        case SYSTEM:
            if (event[1] == SHUTDOWN) {
                return false;
            }
            paused = event[1] == SUSPEND_ALL ? true : event[1] == RESUME_ALL ? false : paused;
            break;
        case COMMAND:
            if (event[1] == CMD_EXIT) {
                return false;
            }
            setRunning(event[1] == CMD_LAUNCH && !midlets.isEmpty());
            break;
        case KEY_DOWN:
        case KEY_REPEAT:
            if (paused) {
                return true;
            }
            String name = (String) lime.call(EVENTS, "getKeyNameForKeyCode", event[1]);
            status = "Key " + (name != null ? name : String.valueOf(event[1]));
            int action = ((Integer) lime.call(EVENTS, "getGameActionForKeyCode", event[1])).intValue();
            if (!running && action == UP && selected > 0) {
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
        this.running = running;
        showCommands();
    }

    /** The soft button commands: Exit and Launch on the list, Back and Exit in a MIDlet. */
    private void showCommands() throws IOException {
        lime.call(COMMANDS, "addCommand", "Exit", null, TYPE_EXIT, 1, CMD_EXIT, Boolean.FALSE);
        if (running) {
            lime.call(COMMANDS, "addCommand", "Back", null, TYPE_BACK, 1, CMD_BACK, Boolean.FALSE);
        } else if (!midlets.isEmpty()) {
            lime.call(COMMANDS, "addCommand", "Launch", null, TYPE_SCREEN, 1, CMD_LAUNCH,
                      Boolean.FALSE);
        }
        lime.call(COMMANDS, "closeCommandSet");
    }

    /** Draws the MIDlet list, or the selected MIDlet's entries, and shows them. */
    void draw() throws IOException {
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
            };
            for (int i = 0; i < lines.length; i++, y += lineHeight) {
                text(0x000000, PLAIN, 2, y, lines[i]);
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
        lime.call(GRAPHICS, "drawChars", color, 0, null, 0, 0, style, 0, x, y, TOP_LEFT,
                  s.toCharArray());
    }
}
