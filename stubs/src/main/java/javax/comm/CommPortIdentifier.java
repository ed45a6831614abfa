// Stand-in for the javax.comm API (not served on Maven Central): the members the project calls.
// The port registry: on first use it loads each driver named by a "driver=<class>" line of
// javax.comm.properties (in the folder the javax.comm.properties system property names, else
// <java.home>/lib), creates it and calls its initialize(), which registers the driver's ports
// with addPortName. open() asks the driver for the port and records the owner until it closes.
package javax.comm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps one identifier per port name, and a later addPortName replaces an earlier one.
 * getPortIdentifiers enumerates a snapshot of the list. An identifier is owned from open until
 * CommPort.close finds it by its port instance. Unlike javax.comm, this stub sends no ownership
 * events and has no parallel ports.
 */
public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    /** The registered ports; null until the drivers have been loaded. */
    private static Vector masterIdList;

    private final String name;
    private final int portType;
    private final CommDriver driver;
    private CommPort port;
    private String owner;

    private CommPortIdentifier(String name, int portType, CommDriver driver) {
        this.name = name;
        this.portType = portType;
        this.driver = driver;
    }

    private static synchronized Vector ports() {
        if (masterIdList == null) {
            masterIdList = new Vector();
            String dir = System.getProperty("javax.comm.properties");
            if (dir == null) {
                dir = System.getProperty("java.home") + File.separator + "lib";
            }
            loadDriver(dir + File.separator + "javax.comm.properties");
        }
        return masterIdList;
    }

    private static void loadDriver(String propsFile) {
        if (masterIdList == null) {
            masterIdList = new Vector();
        }
        try (BufferedReader in = new BufferedReader(new FileReader(propsFile))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0
                        || !line.substring(0, eq).trim().equalsIgnoreCase("driver")) {
                    continue;
                }
                try {
                    CommDriver driver = (CommDriver) Class.forName(line.substring(eq + 1).trim())
                            .getDeclaredConstructor().newInstance();
                    driver.initialize();
                } catch (Exception e) {
                    System.err.println("javax.comm: cannot load driver " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            // no properties file: no ports
        }
    }

    public static void addPortName(String portName, int portType, CommDriver driver) {
        Vector list = masterIdList != null ? masterIdList : ports();
        synchronized (CommPortIdentifier.class) {
            for (int i = 0; i < list.size(); i++) {
                if (((CommPortIdentifier) list.get(i)).name.equals(portName)) {
                    list.remove(i);
                    break;
                }
            }
            list.add(new CommPortIdentifier(portName, portType, driver));
        }
    }

    public static Enumeration getPortIdentifiers() {
        return ((Vector) ports().clone()).elements();
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        Vector list = ports();
        synchronized (CommPortIdentifier.class) {
            for (int i = 0; i < list.size(); i++) {
                CommPortIdentifier id = (CommPortIdentifier) list.get(i);
                if (id.name.equals(portName)) {
                    return id;
                }
            }
        }
        throw new NoSuchPortException("No such port: " + portName);
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return portType;
    }

    public synchronized boolean isCurrentlyOwned() {
        return owner != null;
    }

    public synchronized String getCurrentOwner() {
        return owner;
    }

    /**
     * The timeout is ignored. javax.comm waits up to that many milliseconds for the owner to give
     * the port up after an ownership request, while this stub throws at once.
     */
    public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
        if (owner != null) {
            throw new PortInUseException(owner);
        }
        port = driver.getCommPort(name, portType);
        if (port == null) {
            throw new PortInUseException("Unknown Application");
        }
        owner = appName;
        return port;
    }

    static void portClosed(CommPort closed) {
        Vector list = ports();
        synchronized (CommPortIdentifier.class) {
            for (int i = 0; i < list.size(); i++) {
                CommPortIdentifier id = (CommPortIdentifier) list.get(i);
                synchronized (id) {
                    if (id.port == closed) {
                        id.port = null;
                        id.owner = null;
                    }
                }
            }
        }
    }
}
