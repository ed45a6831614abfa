/*
 * Runs the NIST SIP proxy through ProxyWrapper on a free loopback UDP port and talks to it with
 * plain DatagramSockets carrying hand-built SIP text. conf() writes the proxy's XML configuration
 * into the temporary directory. request() builds a request whose branch, tag and Call-ID are made
 * unique from the sending socket's port, and send, receive and text move it over UDP. The wrapper
 * reports its state as property change events named proxy running and proxy error, which the tests
 * queue to wait for startup or a failure.
 */
package com.sun.kvem.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.registrar.Registration;

import com.sun.kvem.util.ToolkitResources;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SIP server's proxy as SIPServer runs it: started and stopped through ProxyWrapper. */
public class ProxyWrapperTest {
    /**
     * Every socket and the proxy use the loopback address, so all packets stay on this host.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @TempDir
    Path dir;

    /**
     * Binding port 0 lets the system choose a free UDP port, which is read and released at once
     * for the proxy to use.
     */
    public static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    /**
     * Splices the port into the listening point and returns the file's path for the Proxy
     * constructor. With authentication disabled, a REGISTER is expected to get 200 OK without
     * credentials.
     */
    public static String conf(Path dir, int port) throws Exception {
        File f = dir.resolve("configuration.xml").toFile();
        Files.writeString(f.toPath(), "<CONFIGURATION>\n"
            + "<SIP_STACK stackIPAddress=\"127.0.0.1\"/>\n"
            + "<LISTENING_POINT name=\"ListeningPoint0\" port=\"" + port + "\" transport=\"udp\"/>\n"
            + "<DOMAIN name=\"localhost\"/>\n"
            + "<REGISTRAR registrationsFile=\"registrations.xml\"/>\n"
            + "<AUTHENTICATION enable=\"false\" passwordsFile=\"passwords.xml\"/>\n"
            + "</CONFIGURATION>\n");
        return f.getPath();
    }

    static String request(String method, String uri, String from, String to, DatagramSocket s, String extra,
            String body) {
        // Example: a REGISTER from port 5000 gets branch z9hG4bKREGISTER5000, tag f5000 and
        // Call-ID REGISTER5000. extra must end each header with CRLF. Content-Length counts chars,
        // which equals the UTF-8 byte count for ASCII bodies such as hello.
        return method + " " + uri + " SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bK" + method + s.getLocalPort() + "\r\n"
            + "Max-Forwards: 70\r\nFrom: " + from + ";tag=f" + s.getLocalPort() + "\r\nTo: " + to + "\r\n"
            + "Call-ID: " + method + s.getLocalPort() + "\r\nCSeq: 1 " + method + "\r\n" + extra
            + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    static void send(DatagramSocket s, String text, InetAddress host, int port) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, host, port));
    }

    static DatagramPacket receive(DatagramSocket s) throws Exception {
        // Reads at most 8192 bytes; DatagramSocket.receive drops the rest of a longer datagram.
        DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
        s.receive(p);
        return p;
    }

    static String text(DatagramPacket p) {
        // Decodes only getLength() bytes, since the buffer keeps its full 8192 size.
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    void registeredUserGetsMessagesOfAnotherUser() throws Exception {
        int port = freePort();
        ProxyWrapper wrapper = new ProxyWrapper(new Proxy(conf(dir, port), new PrintStream(OutputStream.nullOutputStream())));
        BlockingQueue<Object> events = new ArrayBlockingQueue<>(100);
        // Each event is queued as name=value, for example proxy running=true, so the assertions
        // compare plain strings.
        wrapper.addPropertyChangeListener(e -> events.add(e.getPropertyName() + "=" + e.getNewValue()));
        wrapper.startProxy();
        // poll waits up to five seconds and returns null on timeout, which fails this equality
        // instead of hanging.
        assertEquals("proxy running=true", events.poll(5, TimeUnit.SECONDS));
        try (DatagramSocket alice = new DatagramSocket(0, LOOPBACK); DatagramSocket bob = new DatagramSocket(0, LOOPBACK)) {
            // Five-second receive timeouts turn a missing reply into a SocketTimeoutException
            // instead of a hung test.
            alice.setSoTimeout(5000);
            bob.setSoTimeout(5000);
            // The contact carries alice's real socket port, so requests for alice are forwarded to
            // this socket.
            String contact = "sip:alice@127.0.0.1:" + alice.getLocalPort();
            send(alice, request("REGISTER", "sip:localhost", "<sip:alice@localhost>", "\"Alice\" <sip:alice@localhost>",
                alice, "Contact: <" + contact + ">\r\nExpires: 60\r\n", ""), LOOPBACK, port);
            assertTrue(text(receive(alice)).startsWith("SIP/2.0 200 OK"));

            // The single registration is keyed by the To address sip:alice@localhost and keeps the
            // quoted display name from that header along with the contact.
            Collection users = wrapper.getRegisteredUsers();
            assertEquals(1, users.size());
            Registration reg = (Registration) users.iterator().next();
            assertEquals("sip:alice@localhost", reg.getKey());
            assertEquals("Alice", reg.getDisplayName());
            assertTrue(reg.getContactsList().get(0).toString().contains(contact));

            // Bob addresses alice's address of record; the startsWith check below expects the
            // proxy to rewrite the request URI to the registered contact.
            send(bob, request("MESSAGE", "sip:alice@localhost", "<sip:bob@localhost>", "<sip:alice@localhost>",
                bob, "Content-Type: text/plain\r\n", "hello"), LOOPBACK, port);
            DatagramPacket forwarded = receive(alice);
            String message = text(forwarded);
            assertTrue(message.startsWith("MESSAGE " + contact + " SIP/2.0"), message);
            assertTrue(message.endsWith("hello"), message);

            // alice answers along the Via headers: through the proxy back to bob
            StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
            // (?i) makes the header match case-insensitive. Only the Via, From, To, Call-ID and
            // CSeq lines are copied, in their order, so every Via entry in the forwarded request
            // is kept.
            for (String line : message.split("\r\n")) {
                if (line.matches("(?i)(Via|From|To|Call-ID|CSeq):.*")) {
                    ok.append(line).append("\r\n");
                }
            }
            // The reply goes to the address and port the forwarded packet came from, which is the
            // proxy's.
            send(alice, ok + "Content-Length: 0\r\n\r\n", forwarded.getAddress(), forwarded.getPort());
            String answer = text(receive(bob));
            assertTrue(answer.startsWith("SIP/2.0 200 OK"), answer);
            assertTrue(answer.contains("Call-ID: MESSAGE" + bob.getLocalPort()), answer);
        } finally {
            wrapper.stopProxy();
        }
        // The stop event is checked with contains, not polled, so it must already be queued when
        // stopProxy returns.
        assertTrue(events.contains("proxy running=false"));
        // the port is free again
        new DatagramSocket(port, LOOPBACK).close();
    }

    @Test
    void portInUseIsReportedWithItsHint() throws Exception {
        // Keeps a socket bound on the port the configuration names, so the proxy cannot bind it
        // and is expected to report an error event.
        try (DatagramSocket taken = new DatagramSocket(0, LOOPBACK)) {
            ProxyWrapper wrapper = new ProxyWrapper(new Proxy(conf(dir, taken.getLocalPort()),
                new PrintStream(OutputStream.nullOutputStream())));
            BlockingQueue<PropertyChangeEvent> events = new ArrayBlockingQueue<>(10);
            wrapper.addPropertyChangeListener(events::add);
            wrapper.startProxy();
            PropertyChangeEvent e = events.poll(5, TimeUnit.SECONDS);
            assertEquals("proxy error", e.getPropertyName());
            String message = (String) e.getNewValue();
            // The message must start with the startup error text and end with its help text, both
            // read from ToolkitResources.
            assertTrue(message.startsWith(ToolkitResources.getString("SIP.ERROR_PROXY_STARTUP")), message);
            assertTrue(message.endsWith(ToolkitResources.getString("SIP.ERROR_PROXY_STARTUP_HELP")), message);
        }
    }
}
