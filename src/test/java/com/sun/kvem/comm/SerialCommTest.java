/*
 * Runs the serial terminal's link end to end over TCP. It writes a sdkme.properties that maps a
 * port name to a loopback server socket, lets the TCP comm driver read it under a temporary
 * sdkhome, then connects SerialComm to that port. Typed text must arrive at the socket, the
 * socket's answer must land in the stream the terminal shows, and the port must be listed before
 * connecting but not while open.
 */
package com.sun.kvem.comm;

import static org.junit.jupiter.api.Assertions.*;

import com.sonyericsson.sdkme.proxy.TCPCommDriver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The serial terminal's port link, on a TCP-backed serial port (proxy.TCPCommDriver) to a device on loopback. */
class SerialCommTest {

    @TempDir
    File home;

    @Test
    void typedTextGoesToTheDeviceAndItsAnswerIsShown() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 1 is enough for the single
        // connection the link opens.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new File(home, "lib").mkdirs();
            try (FileWriter w = new FileWriter(new File(home, "lib/sdkme.properties"))) {
                // The entry gives the port name, the host and the port the server actually got,
                // separated by commas.
                w.write("proxy.tcpcommport.1=TERMTEST,127.0.0.1," + device.getLocalPort() + "\n");
            }
            String old = System.getProperty("sdkhome");
            // sdkhome only needs to point at the temporary home while initialize reads the file;
            // it is then restored, or cleared if it was unset, so other tests see the old value.
            System.setProperty("sdkhome", home.getPath());
            try {
                new TCPCommDriver().initialize();
            } finally {
                if (old == null) {
                    System.clearProperty("sdkhome");
                } else {
                    System.setProperty("sdkhome", old);
                }
            }

            ComProperties settings = new ComProperties();
            settings.setPortName("TERMTEST");
            ByteArrayOutputStream shown = new ByteArrayOutputStream();
            SerialComm comm = new SerialComm(shown, settings);
            assertTrue(Arrays.asList(comm.availablePortNames()).contains("TERMTEST"));
            comm.connect();
            // The link's connection waits in the server's backlog, so it can be accepted after
            // connect has returned.
            try (Socket link = device.accept()) {
                assertTrue(SerialComm.isConnected());
                assertFalse(Arrays.asList(comm.availablePortNames()).contains("TERMTEST"), "an open port is not offered");
                comm.sendToDevice("AT");
                InputStream in = link.getInputStream();
                byte[] got = new byte[2];
                assertEquals(2, in.readNBytes(got, 0, 2));
                assertEquals("AT", new String(got, "US-ASCII"));
                link.getOutputStream().write("\r\nOK\r\n".getBytes("US-ASCII"));
                // The device's answer reaches the shown stream from another thread, so the test
                // polls for up to 5 s instead of checking at once.
                for (long end = System.currentTimeMillis() + 5000;
                        !shown.toString().contains("OK") && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                }
                // Exact equality also proves that nothing besides the device's bytes was written
                // to the shown stream.
                assertEquals("\r\nOK\r\n", shown.toString());
            } finally {
                // Closing in finally resets the static connected state even when an assertion
                // fails, which the check after the block relies on.
                comm.close();
            }
            assertFalse(SerialComm.isConnected());
        }
    }
}
