/*
 * Runs two emulated Bluetooth devices, a and b, that share one home directory, and calls methods
 * of BluetoothMIDlet on them by name. The tests cover address registration, inquiry and access
 * modes, refused URLs, SPP streams, and OBEX over Bluetooth and IrDA. A last test checks how the
 * comcon server treats a class it should not start. The devices and their addresses are set up
 * once for all tests, so a test that changes a device's state puts it back.
 */
package com.sun.kvem.jsr082;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two emulated devices of one user on this machine, as two emulator instances: the first one's
 * comcon client starts the comcon server, the second finds it by the port file.
 */
class BluetoothDevicesTest {

    /** The user's changes to the toolkit's settings: a short inquiry. */
    private static final String SETTINGS = "bluetooth.device.discovery.timeout=2000\n";

    private static final String MIDLET = BluetoothMIDlet.class.getName();

    private static Path home;
    private static DeviceLoader a;
    private static DeviceLoader b;
    private static String addressA;
    private static String addressB;

    @BeforeAll
    static void startTwoDevices() throws Exception {
        home = Files.createTempDirectory("bt-home");
        a = DeviceLoader.create(home);
        b = DeviceLoader.create(home);
        // The settings go through a into the home both devices share, before the first call to
        // either device.
        a.writeSettings(SETTINGS);
        // a is asked first, so by the class comment it is a's client that starts the comcon server
        // and b that finds it through the port file.
        addressA = (String) a.call(MIDLET, "address");
        addressB = (String) b.call(MIDLET, "address");
    }

    @AfterAll
    static void removeHome() throws Exception {
        try (var files = Files.walk(home)) {
            // Reverse order puts children before their parent directories, so each directory is
            // already empty when it is deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void eachDeviceRegistersWithItsOwnAddress() throws Exception {
        assertTrue(addressA.matches("[0-9A-F]{12}"), addressA);
        assertTrue(addressB.matches("[0-9A-F]{12}"), addressB);
        assertNotEquals(addressA, addressB);
        // b gets a's friendly name from a's address alone, so each device can see the other's
        // registration.
        assertEquals("WTK Phone", b.call(MIDLET, "friendlyNameOf", addressA));
    }

    @Test
    void inquiryFindsTheOtherDeviceWithItsClass() throws Exception {
        // INQUIRY_COMPLETED, the other device only, class 0x204 (phone, cellular)
        assertEquals("0 " + addressA + ":204", b.call(MIDLET, "inquiry"));
        assertEquals("0 " + addressB + ":204", a.call(MIDLET, "inquiry"));
    }

    @Test
    void inquiryListsOnlyDevicesInTheAskedAccessMode() throws Exception {
        // Access mode 0 takes a out of inquiry results, so b's inquiry completes with code 0 and
        // nothing after the space.
        assertEquals(Boolean.TRUE, a.call(MIDLET, "setDiscoverable", 0));
        try {
            assertEquals("0 ", b.call(MIDLET, "inquiry"));
        } finally {
            // Puts a back in access mode 0x9E8B33 so later inquiries list it again; the finally
            // block does this even when the assertion fails.
            a.call(MIDLET, "setDiscoverable", 0x9E8B33);
        }
    }

    @Test
    void clientUrlsWithWrongParametersAreRefused() throws Exception {
        String target = "btspp://" + addressA + ":5";
        // Encryption without authentication gives reason 6; a name parameter on a client URL, and
        // channel 31 (outside RFCOMM's 1 to 30), are refused as bad arguments.
        assertEquals("BluetoothConnectionException 6",
                     b.call(MIDLET, "openError", target + ";encrypt=true;authenticate=false"));
        assertEquals("IllegalArgumentException", b.call(MIDLET, "openError", target + ";name=x"));
        assertEquals("IllegalArgumentException",
                     b.call(MIDLET, "openError", "btspp://" + addressA + ":31"));
        // a channel nobody serves
        assertEquals("IOException", b.call(MIDLET, "openError", target));
    }

    @Test
    void sppClientFindsTheServiceConnectsAndExchangesBytes() throws Exception {
        String uuid = "102030405060708090A0B0C0D0E0F010";
        a.call(MIDLET, "startStreamServer", uuid);
        // The search returns a complete client URL with the security parameters spelled out.
        String url = (String) b.call(MIDLET, "search", addressA, uuid);
        assertEquals("btspp://" + addressA + ":1;authenticate=false;encrypt=false;master=false",
                     url);
        assertEquals("pong", b.call(MIDLET, "ping", url));
        // nextEvent reports a's server events in order: first what it read, then "end -1" once its
        // read returns -1.
        assertEquals("read ping", a.call(MIDLET, "nextEvent"));
        // the client closed: the server's stream ends
        assertEquals("end -1", a.call(MIDLET, "nextEvent"));
    }

    @Test
    void securedSppConnectionAuthenticatesAndEncrypts() throws Exception {
        // A 16-digit UUID, so the shorter form is found just as the 32-digit one is.
        String uuid = "1020304050607080";
        a.call(MIDLET, "startStreamServer", uuid);
        String url = (String) b.call(MIDLET, "search", addressA, uuid);
        // the two devices exchange the PIN and the encryption request through their security
        // listeners before any data
        assertEquals("pong", b.call(MIDLET, "ping",
            url.replace("authenticate=false;encrypt=false", "authenticate=true;encrypt=true")));
        assertEquals("read ping", a.call(MIDLET, "nextEvent"));
        assertEquals("end -1", a.call(MIDLET, "nextEvent"));
    }

    @Test
    void forcedEncryptionSecuresAConnectionThatDidNotAskForIt() throws Exception {
        // A separate home gives c and d their own settings, so forcing encryption leaves a and b
        // untouched.
        Path forced = Files.createTempDirectory("bt-forced");
        try {
            DeviceLoader c = DeviceLoader.create(forced);
            DeviceLoader d = DeviceLoader.create(forced);
            c.writeSettings(SETTINGS + "bluetooth.device.encryption=force\n");
            String addressC = (String) c.call(MIDLET, "address");
            d.call(MIDLET, "address");
            String uuid = "1020304050607081";
            c.call(MIDLET, "startStreamServer", uuid);
            String url = (String) d.call(MIDLET, "search", addressC, uuid);
            assertNotNull(url, "service search failed");
            // d's URL still says encrypt=false, so the ping must succeed while c forces encryption
            // on a link that did not ask for it.
            assertTrue(url.contains(";encrypt=false"), url);
            assertEquals("pong", d.call(MIDLET, "ping", url));
            assertEquals("read ping", c.call(MIDLET, "nextEvent"));
        } finally {
            try (var files = Files.walk(forced)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** A class that is no controller; its initialiser marks that it ran. */
    static final class NoController {
        static {
            // The property shows whether anything ran this class's static initialiser.
            System.setProperty("comcon.test.noController", "initialized");
        }
    }

    @Test
    void aClassThatIsNoControllerIsNotStartedByTheServer() throws Exception {
        // The port file's path is a private static field of the Server class in a's loader; the
        // file holds the server's port as text.
        Field portFile = a.loadClass("com.sun.kvem.comcon.share.Server")
            .getDeclaredField("STAT_FILE_NAME");
        portFile.setAccessible(true);
        int port = Integer.parseInt(Files.readString(Path.of((String) portFile.get(null))).trim());
        try (Socket s = new Socket(InetAddress.getLocalHost(), port)) {
            // The request is the line "unspecified" followed by the class name; shutdownOutput
            // ends it, so the server answers and closes.
            s.getOutputStream().write(("unspecified\n" + NoController.class.getName() + "\n")
                                      .getBytes("ISO-8859-1"));
            s.shutdownOutput();
            String reply = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
            // The four bytes \0\0\0\4 come before the four characters HUH?, matching a length of 4
            // sent before the text.
            assertTrue(reply.endsWith("\0\0\0\4HUH?"), reply);
        }
        // Still null, so the server refused the class without initialising it.
        assertNull(System.getProperty("comcon.test.noController"));
    }

    @Test
    void obexPutOverBtgoepArrivesWithItsHeaders() throws Exception {
        String uuid = "A0B0C0D0E0F01020304050607080901F";
        b.call(MIDLET, "startObexServer", uuid);
        String url = (String) a.call(MIDLET, "search", addressB, uuid);
        assertTrue(url.startsWith("btgoep://" + addressB + ":"), url);
        // 0xA0 is the OBEX success response code.
        assertEquals(0xA0, a.call(MIDLET, "put", url, "note.txt", "hello"));
        // The server reports the name, the type, 5 twice for the five-byte body, and the body's
        // hashCode, so the content is compared without being sent back.
        assertEquals("note.txt text/plain 5 5 " + "hello".hashCode(), b.call(MIDLET, "nextEvent"));
    }

    @Test
    void obexPutOverIrdaArrivesWithItsHeaders() throws Exception {
        // Casting null to Object passes one null argument instead of a null varargs array.
        a.call(MIDLET, "startObexServer", (Object) null);
        // more than one packet (irdaobex.packetLength=4096); the IAS name given escaped
        String text = "BEGIN:VCARD ".repeat(1000);
        // %3A is an escaped colon, so the IAS name asked for is OBEX:IrXfer.
        assertEquals(0xA0, b.call(MIDLET, "put", "irdaobex://discover;ias=OBEX%3AIrXfer",
                                  "card.vcf", text));
        assertEquals("card.vcf text/plain 12000 12000 " + text.hashCode(),
                     a.call(MIDLET, "nextEvent"));
    }
}
