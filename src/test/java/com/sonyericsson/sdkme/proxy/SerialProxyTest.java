/*
 * Starts the GUI with -autoconnect:true against a PhoneStandIn reached through a TCP-backed serial
 * port, then drives the connected proxy through ordered tests. startProxy writes the sdkhome and
 * javax.comm property files that GUI reads, starts the phone, and waits for state 2, which the
 * control port reports as CONNECTED. The tests share the static GUI.serialProxy, so their @Order
 * matters: later tests disconnect and reconnect it, and the last three build ESLIPConnections on
 * ports registered under new names. stop disconnects and disposes the shell once all tests are
 * done.
 */
package com.sonyericsson.sdkme.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.eslip.BusyPortException;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnection;
import com.sonyericsson.sdkme.io.eslip.ESLIPException;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.tools.ProxyClient;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.XmlElement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import phone.PhoneStandIn;

/**
 * The connection proxy as its window starts it, against the phone stand-in on a TCP-backed serial
 * port: connect, the tool bridge, SITUP, the control port, a busy port and reconnecting.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialProxyTest {

    /**
     * Listens on phonePort, where TESTPORT is mapped; shared by all tests and stopped in stop.
     */
    static PhoneStandIn phone;
    static int phonePort;
    static int controlPort;
    /**
     * Tool-side port the proxy bridges to PhoneStandIn.TOOL_PORT; send reaches the phone through
     * it.
     */
    static int toolPort;
    /**
     * Daemon thread running the GUI's constructor, so a GUI still open after the tests does not
     * keep the JVM alive.
     */
    static Thread ui;

    /**
     * Binds port 0 so the system picks a port, then closes the socket and returns the number,
     * which was free at that moment.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startProxy() throws Exception {
        // A fresh sdkhome per run, so the property files written below are the only ones the proxy
        // reads.
        File home = Files.createTempDirectory("sdkhome").toFile();
        File lib = new File(home, "lib");
        lib.mkdirs();
        phonePort = freePort();
        controlPort = freePort();
        toolPort = freePort();
        try (FileWriter w = new FileWriter(new File(lib, "sdkme.properties"))) {
            // Maps TESTPORT to the phone's port, selects it as the comm port, and sets the control
            // port and the tool-port mapping used by controlPortAnswers… and send.
            w.write("proxy.tcpcommport.1=TESTPORT,127.0.0.1," + phonePort + "\ncomm=TESTPORT\n"
                    + "port.instancecontrol=" + controlPort + "\nport.map.tcpip." + toolPort + "="
                    + PhoneStandIn.TOOL_PORT + "\ntool.default.tcpip.port=" + toolPort + "\nping.time=0\n");
        }
        try (FileWriter w = new FileWriter(new File(lib, "javax.comm.properties"))) {
            // Makes javax.comm load TCPCommDriver, which serves the TESTPORT entry above.
            w.write("driver=" + TCPCommDriver.class.getName() + "\n");
        }
        try (FileWriter w = new FileWriter(new File(lib, "settings.properties"))) {
            // The baud rate connectsAndShowsThePhone expects to find in serialSettings.
            w.write("setting.baud.rate=57600\n");
        }
        // Both properties are set before the GUI starts, since it reads them when it builds the
        // proxy.
        System.setProperty("sdkhome", home.getPath());
        System.setProperty("javax.comm.properties", lib.getPath());
        // the port registry is loaded once a JVM: another test may have loaded it already
        new TCPCommDriver().initialize();
        // The phone must be listening before the GUI auto-connects, or the first connect finds no
        // peer.
        phone = new PhoneStandIn(phonePort);
        phone.start();
        ui = new Thread(() -> new GUI(new String[] {"-autoconnect:true"}));
        ui.setDaemon(true);
        ui.start();
        // Blocks until the auto-connect reaches state 2, so every test starts with a connected
        // proxy.
        waitForState(2);
    }

    @AfterAll
    static void stop() {
        // Disconnects only a connected proxy; a test that left it in another state is not
        // disconnected again.
        if (GUI.serialProxy != null && GUI.serialProxy.getConnectionState() == 2) {
            GUI.serialProxy.disconnect(false);
        }
        Display display = GUI.serialProxy.gui.display;
        if (!display.isDisposed()) {
            // SWT widgets may only be touched on the display's thread, so the shell is disposed
            // through asyncExec rather than from the test thread.
            display.asyncExec(() -> GUI.shell.dispose());
        }
        phone.stop();
    }

    static void waitForState(int state) throws InterruptedException {
        // Polls every 100 ms for up to 30 s; on timeout it falls through to the asserts, which
        // fail with both state names.
        long end = System.currentTimeMillis() + 30000;
        while ((GUI.serialProxy == null || GUI.serialProxy.getConnectionState() != state)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNotNull(GUI.serialProxy);
        // Compares names rather than numbers so a failure reads as state names.
        assertEquals(SerialProxy.stateName(state), SerialProxy.stateName(GUI.serialProxy.getConnectionState()));
    }

    /**
     * The phone stand-in listens on its port, as the system's socket tables show: no client has
     * it (it stops listening while one has).
     */
    static boolean phoneListens() throws Exception {
        // /proc/net/tcp shows ports in upper-case hex: port 5000 gives ":1388", matched against
        // the end of the local address field.
        String local = String.format(":%04X", phonePort);
        // Both IPv4 and IPv6 tables are checked, since the phone's socket may be listed in either;
        // where neither file exists, the method returns false.
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            Path path = Paths.get(table);
            if (Files.exists(path)) {
                for (String line : Files.readAllLines(path)) {
                    String[] fields = line.trim().split("\\s+");
                    // Field 1 is the local address and field 3 the socket state, where 0A is the
                    // kernel's LISTEN state; the header line's fields never match.
                    if (fields[1].endsWith(local) && fields[3].equals("0A")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void waitForFreePort() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 50 ms for up to 30 s until the phone listens again, as it does once its
        // previous client has gone.
        while (!phoneListens() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(phoneListens(), "the phone's port is free");
    }

    static XmlElement send(XmlElement command) {
        // A new ToolAssistant per command, using the proxy's logger, sent through ProxyClient with
        // a 20 s timeout.
        ToolAssistant assistant = new ToolAssistant(GUI.serialProxy.getLogger());
        return new ProxyClient(assistant).sendCommandWithTimeout(command, 20000, false);
    }

    static String childAttr(XmlElement e, String child, String attr) {
        // Returns the named attribute of the first child with that name, or null when there is
        // none, which makes the callers' Long.parseLong fail.
        for (Iterator i = e.childIterator(); i.hasNext();) {
            XmlElement c = (XmlElement) i.next();
            if (c.getName().equals(child)) {
                return c.getAttribute(attr);
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void connectsAndShowsThePhone() {
        assertEquals("StandIn-P1", SerialProxy.phoneInfo);
        // Both counters being positive shows traffic in each direction during the connect.
        assertTrue(GUI.serialProxy.sentBytes > 0 && GUI.serialProxy.receivedBytes > 0);
        // the baud rate saved by the settings dialog is the one used
        assertEquals(57600, GUI.serialProxy.serialSettings.getBaudRate());
    }

    @Test
    @Order(2)
    void toolCommandsReachThePhoneThroughTheBridge() {
        // Free memory is read before and after a gc command; the second reading must be strictly
        // larger, which only holds if the gc reached the phone.
        XmlElement before = send(new XmlElement("memory"));
        assertEquals("memory", before.getName());
        assertEquals("status", send(new XmlElement("gc")).getName());
        XmlElement after = send(new XmlElement("memory"));
        assertTrue(Long.parseLong(childAttr(after, "free", "bytes"))
                > Long.parseLong(childAttr(before, "free", "bytes")));
    }

    @Test
    @Order(3)
    void largeInstallWithFrameBytesArrivesWhole() throws Exception {
        // 3000 bytes, so the exact count can be checked in the storage total below.
        byte[] jar = new byte[3000];
        for (int i = 0; i < jar.length; i++) {
            // Index 0, 3, 6… gets 0xC0 and index 1, 4, 7… gets 0xDB, the bytes the test's name
            // calls frame bytes; index 2, 5, 8… gets its own low byte, e.g. 5 at index 5.
            jar[i] = (byte) (i % 3 == 0 ? 0xC0 : i % 3 == 1 ? 0xDB : i);
        }
        XmlElement install = new XmlElement("install");
        install.setAttribute("name", "Big");
        XmlElement jad = new XmlElement("jad");
        jad.appendData("MIDlet-Name: Big\nMIDlet-Vendor: T\nMIDlet-Version: 1.0\nMIDlet-1: Big, , big.Big\n"
                .getBytes("UTF-8"));
        install.addChild(jad);
        XmlElement jarElement = new XmlElement("jar");
        // The declared size must match the data appended next.
        jarElement.setAttribute("size", Integer.toString(jar.length));
        jarElement.appendData(jar);
        install.addChild(jarElement);
        XmlElement status = send(install);
        // Code "0" is the status of a successful install.
        assertEquals("0", status.getAttribute("code"));
        XmlElement storage = send(new XmlElement("storage"));
        // Used space is total minus free, so it counts only what is stored on the phone.
        long used = Long.parseLong(childAttr(storage, "total", "bytes"))
                - Long.parseLong(childAttr(storage, "free", "bytes"));
        // the preinstalled suite (12 KB jar, 2 KB RMS) and the 3000 bytes just sent
        assertEquals(12 * 1024 + 2048 + 3000, used);
    }

    @Test
    @Order(4)
    void situpOpensATcpConnectionForThePhone() throws Exception {
        // The try closes the server socket after the assert, which also ends a thread still
        // waiting in accept.
        try (ServerSocket echo = new ServerSocket(0)) {
            // Answers a single connection: one read of up to 64 bytes, written back in upper case;
            // errors end the thread without output.
            Thread t = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    byte[] b = new byte[64];
                    int n = s.getInputStream().read(b);
                    OutputStream out = s.getOutputStream();
                    out.write(new String(b, 0, n, "UTF-8").toUpperCase().getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                }
            });
            t.start();
            // The phone asks for a connection to the echo server; the upper-cased reply proves
            // data crossed the proxy both ways.
            assertEquals("HELLO", phone.situp("127.0.0.1", echo.getLocalPort(), "hello"));
        }
    }

    @Test
    @Order(5)
    void controlPortAnswersStatusAndPhone() throws Exception {
        InstanceControl control = new InstanceControl(controlPort);
        assertEquals("CONNECTED", control.getStatus());
        try (Socket s = new Socket("127.0.0.1", controlPort)) {
            // The control port takes line commands ending in CR LF.
            s.getOutputStream().write("PHONE\r\n".getBytes());
            InputStream in = s.getInputStream();
            // readAllBytes returns only when the control port closes the connection, so the answer
            // is the whole reply.
            assertEquals("StandIn-P1", new String(in.readAllBytes()));
        }
    }

    @Test
    @Order(5)
    void controlPortAnswersAfterAClientDroppedItsConnection() throws Exception {
        try (Socket s = new Socket("127.0.0.1", controlPort)) {
            // the client goes away without a command: its close resets the connection
            s.setSoLinger(true, 0);
        }
        // A fresh status query still answers after the reset, so a dropped client does not stop
        // the control port.
        assertEquals("CONNECTED", new InstanceControl(controlPort).getStatus());
    }

    @Test
    @Order(6)
    void busyPortIsReportedAndReconnectWorks() throws Exception {
        // The proxy must let go of TESTPORT before another client can hold it.
        GUI.serialProxy.disconnect(false);
        waitForState(0);
        // Saved now, since open below needs the same settings the proxy used.
        SerialParameters settings = GUI.serialProxy.serialSettings;
        // The phone only listens again once the proxy's connection has gone.
        waitForFreePort();
        try (Socket holder = new Socket("127.0.0.1", phonePort)) {
            // the phone answers the holder: the port is its
            holder.setSoTimeout(20000);
            holder.getOutputStream().write("AT\r".getBytes("US-ASCII"));
            StringBuilder answer = new StringBuilder();
            // Reads one character at a time until "OK" appears or the stream ends; the 20 s socket
            // timeout bounds the wait.
            for (int c; answer.indexOf("OK") < 0 && (c = holder.getInputStream().read()) != -1;) {
                answer.append((char) c);
            }
            // With the phone busy with the holder, opening TESTPORT must fail with
            // BusyPortException naming the port.
            BusyPortException busy = assertThrows(BusyPortException.class,
                    () -> SerialSocketController.open(settings, false, GUI.serialProxy.getLogger()));
            assertEquals("TESTPORT", busy.getPortName());
        }
        // The holder's close frees the phone; waiting again prevents the reconnect from racing it.
        waitForFreePort();
        GUI.serialProxy.connect(false);
        waitForState(2);
        assertEquals("CONNECTED", new InstanceControl(controlPort).getStatus());
    }

    @Test
    @Order(7)
    void connectsOnAPortOpenedBefore() throws Exception {
        // as a start with -autoconnect:false leaves it: the port open, its reader in a read
        GUI.serialProxy.disconnect(false);
        waitForState(0);
        waitForFreePort();
        // The returned controller is not kept, so the port stays open with its reader running.
        SerialSocketController.open(GUI.serialProxy.serialSettings, false, GUI.serialProxy.getLogger());
        // The reader waits a second before it blocks in its read; 1.5 s makes sure it is there
        // when connect runs.
        Thread.sleep(1500);
        GUI.serialProxy.connect(false);
        waitForState(2);
    }

    /** The proxy's settings for a serial port of this name, which its driver opens with open. */
    static SerialParameters portNamed(String name, Callable<CommPort> open) {
        // Each call registers its own driver under a new name, so every test's port opens through
        // its own callable.
        CommPortIdentifier.addPortName(name, CommPortIdentifier.PORT_SERIAL, new CommDriver() {
            public void initialize() {
            }

            public CommPort getCommPort(String portName, int type) {
                try {
                    return open.call();
                } catch (Exception e) {
                    // A failing open yields a null port for the caller to handle.
                    return null;
                }
            }
        });
        // A clone, so changing the port name leaves the proxy's own serialSettings untouched.
        SerialParameters settings = (SerialParameters) GUI.serialProxy.serialSettings.clone();
        settings.setPort(name);
        return settings;
    }

    @Test
    @Order(8)
    void portClosedAndReopenedAtOnceStaysOpen() throws Exception {
        try (ServerSocket phoneSide = new ServerSocket(0)) {
            // A Vector, since the accept thread adds to it while the test thread runs.
            Vector<Socket> links = new Vector<>();
            Thread accept = new Thread(() -> {
                try {
                    // Keeps every accepted socket; the loop ends when the try closes phoneSide and
                    // accept throws.
                    while (true) {
                        links.add(phoneSide.accept());
                    }
                } catch (IOException e) {
                }
            });
            accept.setDaemon(true);
            accept.start();
            ESLIPConnection connection = new ESLIPConnection(
                    portNamed("REOPEN", () -> new TCPCommPort("127.0.0.1", phoneSide.getLocalPort())));
            connection.openCommPort();
            // the reader waits a second, then blocks in its read
            Thread.sleep(1500);
            // Holding the connection's monitor keeps the old reader, which waits for the
            // connection, from running until both the close and the reopen are done.
            synchronized (connection) {
                connection.closeCommPort();
                connection.openCommPort();
                // the old reader ends meanwhile, and waits for the connection
                Thread.sleep(500);
            }
            Thread.sleep(500);
            // The write must succeed, which it only does if the reopened port is still open after
            // the old reader ended.
            connection.write("AT\r".getBytes("US-ASCII"));
            connection.closeCommPort();
        }
    }

    /**
     * A serial line to a phone that answers each AT command, with its echo until ATE0, in one
     * write. Unlike the socket of the TCP-backed port, it lets two threads wait in a read at once;
     * a read gives up after the receive timeout set when it began.
     */
    static SerialPort phoneLine() throws IOException {
        // Bytes the phone writes to `phone` are read from `fromPhone`.
        PipedInputStream fromPhone = new PipedInputStream();
        PipedOutputStream phone = new PipedOutputStream(fromPhone);
        return new SerialPort() {
            // Set by enableReceiveTimeout, cleared to 0 by disableReceiveTimeout; 0 means a read
            // does not wait.
            int timeout;
            // Collects written characters up to the next CR.
            StringBuilder line = new StringBuilder();
            boolean echo = true;

            public InputStream getInputStream() {
                return new InputStream() {
                    public int read() {
                        // Only the array read is supported, so a caller using single-byte reads
                        // fails at once.
                        throw new UnsupportedOperationException();
                    }

                    public int read(byte[] b, int off, int len) throws IOException {
                        // The timeout is read once, so a change during the wait applies only to
                        // the next read.
                        int wait = timeout;
                        // Sleeps in 10 ms steps while nothing has arrived: a 1000 ms timeout
                        // allows up to 100 steps; interrupts are ignored.
                        for (int waited = 0; fromPhone.available() == 0 && waited < wait; waited += 10) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }
                        // Locking and reading at most what is available means a read never blocks,
                        // so two waiting readers cannot both hang on one byte.
                        synchronized (fromPhone) {
                            int n = Math.min(len, fromPhone.available());
                            // Returns 0, not -1, when the timeout passes with no data.
                            return n == 0 ? 0 : fromPhone.read(b, off, n);
                        }
                    }
                };
            }

            public OutputStream getOutputStream() {
                return new OutputStream() {
                    public void write(int b) throws IOException {
                        line.append((char) b);
                        // Each CR completes a command; its echo and reply go out in one write so a
                        // reader gets them together.
                        if (b == '\r') {
                            String command = line.toString().trim();
                            // "ATE0\r" is answered with "ATE0\r\r\nOK\r\n"; after it "AT\r" gets
                            // only "\r\nOK\r\n"; AT*ESSTCP gets CONNECT instead of OK.
                            phone.write(((echo ? line : "") + (command.equals("AT*ESSTCP") ? "\r\nCONNECT\r\n"
                                    : "\r\nOK\r\n")).getBytes("US-ASCII"));
                            // Updated after the write, so ATE0's own reply still carries its echo.
                            echo &= !command.equals("ATE0");
                            // Cleared so the next command starts empty.
                            line.setLength(0);
                        }
                    }
                };
            }

            public void enableReceiveTimeout(int t) { timeout = t; }
            public void disableReceiveTimeout() { timeout = 0; }
            public int getBaudRate() { return 115200; }
            public int getDataBits() { return 8; }
            public int getStopBits() { return 1; }
            public int getParity() { return 0; }
            public void sendBreak(int millis) { }
            public void setFlowControlMode(int flowControl) { }
            public int getFlowControlMode() { return 0; }
            public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) { }
            public void setDTR(boolean dtr) { }
            public void setRTS(boolean rts) { }
            public boolean isCTS() { return true; }
            public boolean isDSR() { return true; }
            public boolean isRI() { return false; }
            public boolean isCD() { return true; }
            public void addEventListener(SerialPortEventListener listener) { }
            public void notifyOnCTS(boolean enable) { }
            public void notifyOnDSR(boolean enable) { }
            public void notifyOnRingIndicator(boolean enable) { }
            public void notifyOnCarrierDetect(boolean enable) { }
        };
    }

    @Test
    @Order(9)
    void handshakeOnAnOpenPortReadsTheWholeReply() throws Exception {
        SerialPort line = phoneLine();
        ESLIPConnection connection = new ESLIPConnection(portNamed("LINE", () -> line));
        connection.openCommPort();
        // the reader waits a second, then waits in its read
        Thread.sleep(1500);
        // Runs while the reader is also waiting in a read on the same line, so the handshake must
        // still get the whole reply.
        connection.startSstcpMode("AT*ESSTCP");
        assertTrue(connection.isSstcpStarted());
        connection.closeCommPort();
    }

    @Test
    @Order(10)
    void failedHandshakeOnAPortItOpenedEndsItsReader() throws Exception {
        // Threads that exist before the test are excluded from the check below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try (ServerSocket phoneSide = new ServerSocket(0)) {
            // the phone takes the line but never answers
            ESLIPConnection connection = new ESLIPConnection(
                    portNamed("SILENT", () -> new TCPCommPort("127.0.0.1", phoneSide.getLocalPort())));
            // The connection is not opened first, so startSstcpMode opens the port itself before
            // failing.
            assertThrows(ESLIPException.class, () -> connection.startSstcpMode("AT*ESSTCP"));
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads whose class is declared inside ESLIPConnection are checked; each
            // must end within 3 s of the failure.
            if (!before.contains(t) && t.getClass().getEnclosingClass() == ESLIPConnection.class) {
                t.join(3000);
                assertFalse(t.isAlive(), "the reader of the closed port still waits");
            }
        }
    }
}
