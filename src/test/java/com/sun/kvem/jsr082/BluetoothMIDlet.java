/*
 * Gives the Bluetooth tests static entry points that act as a device's applications: reading the
 * local address and friendly names, running an inquiry or a service search, serving and calling
 * btspp streams, and serving and sending OBEX PUTs over btgoep or IrDA. Client calls return their
 * result directly. Server sides run on threads of their own and post one line per happening to the
 * events queue, which the test reads in arrival order through nextEvent.
 */
package com.sun.kvem.jsr082;

import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.DeviceClass;
import com.sun.kvem.bluetooth.DiscoveryListener;
import com.sun.kvem.bluetooth.LocalDevice;
import com.sun.kvem.bluetooth.ServiceRecord;
import com.sun.kvem.bluetooth.UUID;
import com.sun.kvem.jsr082.bluetooth.DiscoveryAgentImpl;
import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;
import com.sun.kvem.obex.ClientSession;
import com.sun.kvem.obex.HeaderSet;
import com.sun.kvem.obex.Operation;
import com.sun.kvem.obex.ResponseCodes;
import com.sun.kvem.obex.ServerRequestHandler;
import com.sun.kvem.obex.SessionNotifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * What the MIDlets of a test device do with the Bluetooth and OBEX API; loaded in each
 * DeviceLoader. Server sides report what they get in events.
 */
public final class BluetoothMIDlet {

    /**
     * Unbounded and thread-safe, so server threads add without blocking and the test takes lines
     * in the order they were added.
     */
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Waits up to 10 s and returns null if nothing came, so a missing event fails a test instead
     * of hanging it.
     */
    public static String nextEvent() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    public static String address() throws IOException {
        return LocalDevice.getLocalDevice().getBluetoothAddress();
    }

    public static String friendlyNameOf(String address) throws IOException {
        return agent().getRemoteDevice(address).getFriendlyName(true);
    }

    /** Runs a general inquiry; returns "address:class of device" of each device found. */
    public static String inquiry() throws Exception {
        StringBuilder found = new StringBuilder();
        BlockingQueue<Integer> done = new LinkedBlockingQueue<>();
        // Only the two callbacks this inquiry waits for are overridden; found collects devices and
        // done receives the end of the inquiry.
        agent().startInquiry(0x9E8B33, new Listener() {
            public void deviceDiscovered(RemoteDeviceImpl dev, DeviceClass cod) {
                // Major and minor class are ORed into one hex number; for example major 0x200 with
                // minor 0x0C gives "20c".
                found.append(dev.getBluetoothAddress()).append(':')
                    .append(Integer.toHexString(cod.getMajorDeviceClass() | cod.getMinorDeviceClass()))
                    .append(' ');
            }

            public void inquiryCompleted(int discType) {
                done.add(discType);
            }
        });
        // If the inquiry has not completed within 10 s, the result starts with "null".
        Integer discType = done.poll(10, TimeUnit.SECONDS);
        // trim drops the space after the last device; with no device found the result is the
        // discovery type followed by a single space.
        return discType + " " + found.toString().trim();
    }

    /** Searches the device for a record with the UUID; returns its connection URL or null. */
    public static String search(String address, String uuid) throws Exception {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        // Searches are repeated, up to 50 times with a 100 ms pause, because a search can complete
        // without a record, for example before the server's record exists.
        for (int attempt = 0; attempt < 50; attempt++) {
            agent().searchServices(null, new UUID[] {new UUID(uuid, false)},
                                   agent().getRemoteDevice(address), new Listener() {
                    public void servicesDiscovered(int transID, ServiceRecord[] records) {
                        result.add(records[0].getConnectionURL(
                            ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
                    }

                    public void serviceSearchCompleted(int transID, int respCode) {
                        result.add("completed " + respCode);
                    }
                });
            // The first message of an attempt decides: a URL means a record matched, "completed"
            // followed by a code means none did. Only the first record's URL is used.
            String first = result.poll(10, TimeUnit.SECONDS);
            if (first != null && !first.startsWith("completed")) {
                return first;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Opens a btspp server; a client's bytes are reported, answered with "pong", then its end. */
    public static void startStreamServer(String uuid) throws IOException {
        // The Protocol class is opened directly with the URL after its btspp scheme, here naming a
        // local server for the UUID.
        StreamConnectionNotifier notifier = (StreamConnectionNotifier)
            new com.sun.j2se.io.gcf.btspp.Protocol().openPrim(
                "//localhost:" + uuid + ";name=Echo", Connector.READ_WRITE, false);
        // Serves a single client on its own thread, so this method returns while the server is
        // still waiting for it.
        new Thread(() -> {
            try {
                StreamConnection conn = notifier.acceptAndOpen();
                InputStream in = conn.openInputStream();
                byte[] buf = new byte[4];
                // A single read of up to 4 bytes; n is the count that arrived in that read.
                int n = in.read(buf);
                events.add("read " + new String(buf, 0, n, "US-ASCII"));
                OutputStream out = conn.openOutputStream();
                out.write("pong".getBytes("US-ASCII"));
                // Read only after "pong" is written; once the client closes its end, read returns
                // -1, so "end -1" tells the test the client hung up.
                events.add("end " + in.read());
                in.close();
                out.close();
                conn.close();
            } catch (IOException e) {
                // Failures are posted as events too, so the test gets a line instead of waiting
                // out its poll.
                events.add("error " + e);
            }
        }).start();
    }

    /** Opens a btspp URL that should be refused; returns what was thrown. */
    public static String openError(String url) {
        try {
            // openPrim takes the URL without its "btspp:" scheme.
            new com.sun.j2se.io.gcf.btspp.Protocol().openPrim(url.substring("btspp:".length()),
                                                              Connector.READ_WRITE, false);
            return "opened";
        } catch (BluetoothConnectionException e) {
            // The refusal's status is reported so the test can compare it; any other failure is
            // named only by its class, and "opened" means nothing refused.
            return "BluetoothConnectionException " + e.getStatus();
        } catch (Exception e) {
            return e.getClass().getSimpleName();
        }
    }

    public static boolean setDiscoverable(int mode) throws IOException {
        return LocalDevice.getLocalDevice().setDiscoverable(mode);
    }

    /** Connects to the URL, sends "ping" and returns the answer. */
    public static String ping(String url) throws IOException {
        // As in openError, the "btspp:" scheme is cut off before openPrim.
        StreamConnection conn = (StreamConnection) new com.sun.j2se.io.gcf.btspp.Protocol()
            .openPrim(url.substring("btspp:".length()), Connector.READ_WRITE, false);
        OutputStream out = conn.openOutputStream();
        out.write("ping".getBytes("US-ASCII"));
        InputStream in = conn.openInputStream();
        byte[] buf = new byte[4];
        int n = 0;
        // A read may return fewer bytes than asked, so reading goes on at offset n until all four
        // bytes of the answer are in.
        while (n < 4) {
            n += in.read(buf, n, 4 - n);
        }
        in.close();
        out.close();
        conn.close();
        return new String(buf, "US-ASCII");
    }

    /**
     * Opens an OBEX server (btgoep for a UUID, else IrDA); the NAME, TYPE and body of a PUT are
     * reported.
     */
    public static void startObexServer(String uuid) throws IOException {
        // A null uuid selects IrDA OBEX, which is opened without any UUID.
        Connection notifier = uuid != null
            ? new com.sun.j2se.io.gcf.btgoep.Protocol().openPrim("//localhost:" + uuid,
                                                                  Connector.READ_WRITE, false)
            : new com.sun.j2se.io.gcf.irdaobex.Protocol().openPrim("//localhost",
                                                                   Connector.READ_WRITE, false);
        new Thread(() -> {
            try {
                ((SessionNotifier) notifier).acceptAndOpen(new ServerRequestHandler() {
                    public int onPut(Operation op) {
                        try {
                            HeaderSet hs = op.getReceivedHeaders();
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            op.openInputStream().transferTo(body);
                            // The event reads "name type length size hash"; for example a PUT of
                            // "hi" named a.txt gives "a.txt text/plain 2 2 3329", since
                            // "hi".hashCode() is 104 * 31 + 105.
                            events.add(hs.getHeader(HeaderSet.NAME) + " "
                                + hs.getHeader(HeaderSet.TYPE) + " "
                                + hs.getHeader(HeaderSet.LENGTH) + " " + body.size() + " "
                                + body.toString("US-ASCII").hashCode());
                            // This code is what the client's put call gets back from
                            // getResponseCode.
                            return ResponseCodes.OBEX_HTTP_OK;
                        } catch (IOException e) {
                            events.add("error " + e);
                            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
                        }
                    }
                });
            } catch (IOException e) {
                events.add("error " + e);
            }
        }).start();
    }

    /** PUTs a text object to the OBEX server at url; returns the response code. */
    public static int put(String url, String name, String text) throws IOException {
        // "btgoep:" is 7 characters and "irdaobex:" is 9; any URL not starting with btgoep is cut
        // as an irdaobex one.
        Connection conn = url.startsWith("btgoep:")
            ? new com.sun.j2se.io.gcf.btgoep.Protocol().openPrim(url.substring(7),
                                                                  Connector.READ_WRITE, false)
            : new com.sun.j2se.io.gcf.irdaobex.Protocol().openPrim(url.substring(9),
                                                                   Connector.READ_WRITE, false);
        ClientSession session = (ClientSession) conn;
        // The session is connected before the PUT and disconnected after it, in that order; null
        // sends no extra headers.
        session.connect(null);
        HeaderSet hs = session.createHeaderSet();
        hs.setHeader(HeaderSet.NAME, name);
        hs.setHeader(HeaderSet.TYPE, "text/plain");
        // text.length() equals the body's byte count, since the text is sent as US-ASCII with one
        // byte per character; the server reports both numbers side by side.
        hs.setHeader(HeaderSet.LENGTH, Long.valueOf(text.length()));
        Operation op = session.put(hs);
        OutputStream out = op.openOutputStream();
        out.write(text.getBytes("US-ASCII"));
        // Closing the stream ends the body; the response code is read only after that.
        out.close();
        int code = op.getResponseCode();
        op.close();
        session.disconnect(null);
        session.close();
        return code;
    }

    /**
     * Looked up on every use rather than kept, so each call reaches the agent of the current
     * LocalDevice.
     */
    private static DiscoveryAgentImpl agent() throws IOException {
        return LocalDevice.getLocalDevice().getDiscoveryAgent();
    }

    /** A listener that ignores what a test does not wait for. */
    private static class Listener implements DiscoveryListener {
        /**
         * Empty bodies let anonymous subclasses override just the callbacks they wait for.
         */
        public void deviceDiscovered(RemoteDeviceImpl dev, DeviceClass cod) {
        }

        public void inquiryCompleted(int discType) {
        }

        public void servicesDiscovered(int transID, ServiceRecord[] records) {
        }

        public void serviceSearchCompleted(int transID, int respCode) {
        }
    }
}
