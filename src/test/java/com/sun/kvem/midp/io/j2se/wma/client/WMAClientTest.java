/*
 * Sends SMS and MMS messages between WMA clients made by WMAClientFactory and checks what the
 * receiving client gets. A receiving client's listener calls receive on each notification and puts
 * the result on a LinkedBlockingQueue. The test thread polls that queue with a timeout, so a lost
 * message fails an assertion instead of blocking. Each test unregisters its clients in a finally
 * block. One test waits past the server's POLL_FOR_DEATH_TIMEOUT_MS after its only client left,
 * and another checks that a blocked receive ends once the client unregisters.
 */
package com.sun.kvem.midp.io.j2se.wma.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.midp.io.j2se.wma.MessagePart;
import com.sun.kvem.midp.io.j2se.wma.MultipartMessage;
import com.sun.kvem.midp.io.j2se.wma.WMAMessage;
import com.sun.kvem.midp.io.j2se.wma.server.WMAServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Clients of the WMA server as the consoles use them: the first one starts the
 * server in this VM, messages go through it to the other client's listener.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WMAClientTest {

    /** Connects a client whose listener hands each received message to the queue. */
    private static WMAClient listening(int type, LinkedBlockingQueue<WMAMessage> inbox)
            throws Exception {
        // With a null number the client is still given one, since the tests address messages to
        // getPhoneNumber of such clients.
        WMAClient client = WMAClientFactory.newWMAClient(null, type);
        client.connect();
        client.setMessageListener(new WMAClient.MessageListenerAdapter() {
            public void notifyIncomingMessage(WMAClient c) {
                try {
                    // Exceptions are printed rather than thrown, so a failed receive shows up in
                    // the test as a poll that returns null after its timeout.
                    inbox.add(c.receive());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return client;
    }

    @Test
    void smsAndMmsReachTheOtherClientIntact() throws Exception {
        LinkedBlockingQueue<WMAMessage> inbox = new LinkedBlockingQueue<>();
        WMAClient console = listening(4, inbox);
        WMAClient phone = WMAClientFactory.newWMAClient("5551234", WMAClient.SEND_AND_RECEIVE);
        phone.connect();
        try {
            // The number is given without a plus sign and read back with one; the from-address
            // checks below expect that form.
            assertEquals("+5551234", phone.getPhoneNumber());
            // The status file's first line must hold the console client's control and traffic
            // ports, joined by a colon.
            try (BufferedReader ports = new BufferedReader(new FileReader(WMAServer.STAT_FILE_NAME))) {
                assertEquals(console.getControlPort() + ":" + console.getServerTrafficPort(),
                             ports.readLine());
            }

            // The text starts with a non-ASCII letter and brackets and grows by nine characters at
            // a time, so it holds 12 + 38 × 9 = 354 characters when the loop stops.
            StringBuilder text = new StringBuilder("Hello \u00e9 [x] ");
            while (text.length() < 350) {
                text.append("and more ");
            }
            Message sms = new Message(text.toString());
            sms.setFromAddress("sms://" + phone.getPhoneNumber());
            sms.setToAddress("sms://" + console.getPhoneNumber() + ":5000");
            phone.send(sms);
            // Null after ten seconds means nothing arrived; the cast assumes the first delivered
            // message is this SMS.
            Message got = (Message) inbox.poll(10, TimeUnit.SECONDS);
            assertNotNull(got, "SMS not delivered");
            assertEquals(text.toString(), got.toString());
            assertEquals("sms://+5551234", got.getFromAddress());
            assertEquals(5000, got.getToPort());

            // Each byte is the low eight bits of its index, so lost, repeated or reordered
            // segments change the content.
            byte[] picture = new byte[3000];
            for (int i = 0; i < picture.length; i++) {
                picture[i] = (byte) i;
            }
            MultipartMessage mms = new MultipartMessage("mms://" + phone.getPhoneNumber());
            mms.setSubject("photo");
            mms.addAddress("to", "mms://" + console.getPhoneNumber());
            mms.addMessagePart(new MessagePart(picture, "image/png", "p1", "a.png", null));
            // Guards that the 3000-byte picture makes the message split into segments, so
            // reassembly is what the comparison checks.
            assertTrue(mms.numberOfSegments() > 1);
            phone.send(mms);
            MultipartMessage gotMms = (MultipartMessage) inbox.poll(10, TimeUnit.SECONDS);
            assertNotNull(gotMms, "MMS not delivered");
            assertEquals("photo", gotMms.getSubject());
            assertEquals("mms://+5551234", gotMms.getFromAddress());
            assertArrayEquals(picture, gotMms.getMessagePart("p1").getContent());
        } finally {
            phone.unregisterFromServer();
            console.unregisterFromServer();
        }
    }

    @Test
    void serverStillServesAfterItsLastClientLeft() throws Exception {
        WMAClient first = WMAClientFactory.newWMAClient(null, WMAClient.SEND_AND_RECEIVE);
        first.connect();
        first.unregisterFromServer();
        // Waits one second longer than the server's poll interval for dead clients before new
        // clients connect to the server that has none.
        Thread.sleep(WMAServer.POLL_FOR_DEATH_TIMEOUT_MS + 1000);

        LinkedBlockingQueue<WMAMessage> inbox = new LinkedBlockingQueue<>();
        WMAClient receiver = listening(WMAClient.SEND_AND_RECEIVE, inbox);
        WMAClient sender = WMAClientFactory.newWMAClient(null, WMAClient.SEND_ONLY);
        sender.connect();
        try {
            Message sms = new Message(new byte[] {1, 2, 3});
            sms.setFromAddress("sms://" + sender.getPhoneNumber());
            sms.setToAddress("sms://" + receiver.getPhoneNumber());
            sender.send(sms);
            Message got = (Message) inbox.poll(10, TimeUnit.SECONDS);
            assertNotNull(got, "SMS not delivered");
            assertArrayEquals(new byte[] {1, 2, 3}, got.getData());
        } finally {
            sender.unregisterFromServer();
            receiver.unregisterFromServer();
        }
    }

    @Test
    void messagesSentBackToBackAllArrive() throws Exception {
        LinkedBlockingQueue<WMAMessage> inbox = new LinkedBlockingQueue<>();
        WMAClient console = listening(4, inbox);
        WMAClient phone = WMAClientFactory.newWMAClient(null, WMAClient.SEND_ONLY);
        phone.connect();
        try {
            java.util.List<String> sent = new java.util.ArrayList<>();
            // Even i gives a seven-character piece repeated 50 times, 350 characters in all; odd i
            // gives a short text, so long and short sends alternate.
            for (int i = 0; i < 6; i++) {
                // a three-segment text, then a one-segment one
                String text = (i % 2 == 0) ? ("long " + i + " ").repeat(50) : "short " + i;
                Message sms = new Message(text);
                sms.setFromAddress("sms://" + phone.getPhoneNumber());
                sms.setToAddress("sms://" + console.getPhoneNumber() + ":5000");
                phone.send(sms);
                sent.add(text);
            }
            java.util.List<String> got = new java.util.ArrayList<>();
            // Stops once as many messages arrived as were sent, or when a five-second poll returns
            // null; a shortfall then fails the list comparison.
            for (WMAMessage m; got.size() < sent.size()
                    && (m = inbox.poll(5, TimeUnit.SECONDS)) != null;) {
                got.add(m.toString());
            }
            // Both lists are sorted by natural order, so arrival order doesn't matter but each
            // text must arrive exactly once.
            got.sort(null);
            sent.sort(null);
            assertEquals(sent, got);
        } finally {
            phone.unregisterFromServer();
            console.unregisterFromServer();
        }
    }

    @Test
    void mmsReachesEveryRecipientWhenOneIsNamedTwice() throws Exception {
        LinkedBlockingQueue<WMAMessage> inboxA = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<WMAMessage> inboxB = new LinkedBlockingQueue<>();
        WMAClient a = listening(4, inboxA);
        WMAClient b = listening(4, inboxB);
        WMAClient phone = WMAClientFactory.newWMAClient(null, WMAClient.SEND_ONLY);
        phone.connect();
        try {
            MultipartMessage mms = new MultipartMessage("mms://" + phone.getPhoneNumber());
            mms.addAddress("to", "mms://" + a.getPhoneNumber());
            // The first listener is named in both to and cc; the test only requires that each
            // distinct recipient gets at least one copy.
            mms.addAddress("cc", "mms://" + a.getPhoneNumber());
            mms.addAddress("cc", "mms://" + b.getPhoneNumber());
            mms.addMessagePart(new MessagePart(new byte[] {1, 2}, "text/plain", "t", null, null));
            phone.send(mms);
            assertNotNull(inboxB.poll(10, TimeUnit.SECONDS), "MMS not delivered to the cc recipient");
            assertNotNull(inboxA.poll(10, TimeUnit.SECONDS), "MMS not delivered to the to recipient");
        } finally {
            phone.unregisterFromServer();
            a.unregisterFromServer();
            b.unregisterFromServer();
        }
    }

    @Test
    void receiveEndsWhenTheClientUnregisters() throws Exception {
        WMAClient client = WMAClientFactory.newWMAClient(null, WMAClient.SEND_AND_RECEIVE);
        client.connect();
        LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<>();
        Thread receiver = new Thread(() -> {
            try {
                result.add(client.receive());
            } catch (Exception e) {
                result.add(e);
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        // Waits until the thread is parked inside receive, so unregistering happens while receive
        // is blocked rather than before it starts.
        while (receiver.getState() != Thread.State.WAITING) {
            Thread.sleep(20);
        }
        client.unregisterFromServer();
        // A message, a different exception or nothing within ten seconds all fail this check.
        assertInstanceOf(java.io.InterruptedIOException.class, result.poll(10, TimeUnit.SECONDS));
    }
}
