/*
 * Exercises the WMA text message: address validation, the choice between GSM 7-bit and UCS-2 text
 * encoding, and splitting a long text into UDP fragments that are joined again. The fragment test
 * sends through real datagram sockets on a local port, parses each packet back into a Message, and
 * feeds the pieces to addPreviousFragment in reverse order.
 */
package com.sun.kvem.midp.io.j2se.wma;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.midp.io.j2se.wma.client.WMAClient;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class MessageTest {

    /**
     * Builds a short text message with only a destination set, so validityCheck sees just that
     * address.
     */
    private static Message sms(String to) {
        Message m = new Message("hi");
        m.setToAddress(to);
        return m;
    }

    @Test
    void validityCheckRefusesBadAddressesAsTheConsoleExpects() {
        // A host with letters is malformed. The message prefix is checked because it is the text
        // the console expects.
        IllegalArgumentException malformed = assertThrows(IllegalArgumentException.class,
            () -> sms("sms://12ab:5000").validityCheck());
        assertTrue(malformed.getMessage().startsWith("Host format:"));
        assertThrows(IllegalArgumentException.class, () -> sms("sms://").validityCheck());
        assertThrows(IllegalArgumentException.class, () -> sms("sms://:5000").validityCheck());
        // Port 2948 is refused with SecurityException rather than IllegalArgumentException, while
        // port 5000 on the same host passes below.
        assertThrows(SecurityException.class, () -> sms("sms://+123:2948").validityCheck());
        IllegalArgumentException port = assertThrows(IllegalArgumentException.class,
            () -> sms("sms://+123:70000").validityCheck());
        // Ports above 65535 are refused, and the message names that limit.
        assertTrue(port.getMessage().contains("65535"));
        // A cbs address may not carry a host; the same address without a host is accepted at the
        // end.
        assertThrows(IllegalArgumentException.class, () -> sms("cbs://+123:50").validityCheck());
        sms("sms://+123:5000").validityCheck();
        sms("cbs://:50").validityCheck();
    }

    @Test
    void textIsSentAsGsm7BitWhenItCanBeElseAsUcs2() {
        // The euro sign and braces are all representable in GSM 7-bit, so the encoding stays 7-bit
        // and the text comes back unchanged.
        Message gsm = new Message("Price: 5\u20ac {ok}");
        assertEquals(Message.GSM7BIT_ENCODING, gsm.getTextEncoding());
        assertEquals("Price: 5\u20ac {ok}", gsm.toString());
        // Two characters outside the GSM alphabet force UCS-2, at two bytes per character, which
        // gives the 4 bytes of data.
        Message ucs2 = new Message("\u65e5\u672c");
        assertEquals(Message.UCS2_ENCODING, ucs2.getTextEncoding());
        assertEquals(4, ucs2.getData().length);
        assertEquals("\u65e5\u672c", ucs2.toString());
    }

    @Test
    void fragmentsSentApartAreJoinedInAnyOrder() throws Exception {
        StringBuilder text = new StringBuilder();
        // Cycles a to z to build 400 letters, more than two segments carry, so the message splits
        // into three.
        for (int i = 0; i < 400; i++) {
            text.append((char) ('a' + i % 26));
        }
        Message m = new Message(text.toString());
        m.setFromAddress("sms://+1");
        m.setToAddress("sms://+2:5000");
        assertEquals(3, m.numberOfSegments());

        List<Message> fragments = new ArrayList<>();
        // Binding to port 0 takes any free port on the WMA server host. _send then targets that
        // port from the second socket.
        try (DatagramSocket in = new DatagramSocket(0, WMAClient.wmaServerHost);
             DatagramSocket out = new DatagramSocket()) {
            m._send(null, in.getLocalPort(), out);
            for (int i = 0; i < 3; i++) {
                // Each 1500-byte buffer must hold a whole fragment. Only getLength bytes are
                // handed to the parser.
                DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                in.receive(p);
                DatagramRecord r = new DatagramRecord();
                assertTrue(r.parseData(p.getData(), p.getLength()));
                fragments.add(new Message(r));
            }
        }
        // The fragments are reversed so the join is tested out of arrival order.
        Collections.reverse(fragments);
        Message previous = null;
        for (int i = 0; i < 3; i++) {
            Message current = fragments.get(i);
            assertTrue(current.isFragmented());
            // The first call gets null. Only the third call returns true, once all three pieces
            // are present, and from then on `previous` holds the whole message.
            assertEquals(i == 2, current.addPreviousFragment(previous));
            previous = current;
        }
        // The joined message carries the full text, the sender and the port taken from the
        // destination address.
        assertEquals(text.toString(), previous.toString());
        assertEquals("sms://+1", previous.getFromAddress());
        assertEquals(5000, previous.getToPort());
    }
}
