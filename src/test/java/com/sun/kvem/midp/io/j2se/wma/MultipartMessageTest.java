/*
 * Tests the MMS multipart message. addAddress accepts only mms addresses with at most one
 * application ID across all of them. A message turned into bytes and read back keeps its
 * addresses, parts and start content ID. The received-side fixup removes the receiver's own number
 * and puts the reply address first.
 */
package com.sun.kvem.midp.io.j2se.wma;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MultipartMessageTest {

    @Test
    void addressesMustBeMmsWithOneApplicationId() {
        // The constructor argument is the sender; recipients are added per header name.
        MultipartMessage m = new MultipartMessage("mms://+1");
        assertThrows(IllegalArgumentException.class, () -> m.addAddress("to", "mms://"));
        assertThrows(IllegalArgumentException.class, () -> m.addAddress("to", "sms://+2"));
        // The text after the colon must be a valid application ID; one containing a space is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> m.addAddress("to", "mms://+2:no way"));
        assertTrue(m.addAddress("to", "mms://+2:com.app"));
        // E-mail and IPv4 forms are accepted as well as phone numbers.
        assertTrue(m.addAddress("cc", "mms://joe@example.com"));
        assertTrue(m.addAddress("bcc", "mms://10.0.0.1:com.app"));
        // The first application ID seen, "com.app" here, becomes the message's own. A later,
        // different one is refused.
        assertEquals("com.app", m.getApplicationID());
        assertThrows(IllegalArgumentException.class, () -> m.addAddress("to", "mms://+3:other.app"));
        m.validityCheck();
    }

    @Test
    void receivedMessageDropsOwnNumberAndTakesReplyAddress() throws Exception {
        MultipartMessage sent = new MultipartMessage("mms://+1");
        sent.addAddress("to", "mms://+5550002");
        sent.addAddress("to", "mms://+5550003");
        // The own number appears with and without "+", in both the to and cc lists, so the fixup
        // must match both forms.
        sent.addAddress("cc", "mms://5550003");
        sent.addMessagePart(new MessagePart(new byte[] {1, 2}, "image/png", "img", "a.png", null));
        sent.setStartContentId("img");

        MultipartMessage got = MultipartMessage.createFromByteArray(sent.getAsByteArray());
        // "5550003" is the receiving device's number. Both of its entries go, the reply address is
        // placed first in "to", and its application ID replaces any other.
        got.fixupReceivedMessageAddresses("mms://+1:com.reply", "5550003");
        assertArrayEquals(new String[] {"mms://+1:com.reply", "mms://+5550002"}, got.getAddresses("to"));
        // Removing the only cc entry leaves no cc list at all, so the result is null rather than
        // an empty array.
        assertNull(got.getAddresses("cc"));
        assertEquals("com.reply", got.getApplicationID());
        assertEquals("img", got.getStartContentId());
        // The part is looked up by its content ID, and its bytes and location survive the byte
        // form.
        assertArrayEquals(new byte[] {1, 2}, got.getMessagePart("img").getContent());
        assertEquals("a.png", got.getMessagePart("img").getContentLocation());
    }

    @Test
    void bccRecipientsSurviveTheByteForm() throws Exception {
        MultipartMessage sent = new MultipartMessage("mms://+1");
        sent.addAddress("to", "mms://+2");
        sent.addAddress("bcc", "mms://+3");
        MultipartMessage got = MultipartMessage.createFromByteArray(sent.getAsByteArray());
        // bcc recipients are kept in the serialized form, not stripped as they are when sending.
        assertArrayEquals(new String[] {"mms://+3"}, got.getAddresses("bcc"));
    }
}
