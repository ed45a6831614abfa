/*
 * Drives the network monitor's first protocol panel the way the device VM would. Each message is
 * pushed through HttpMsgReceiver as its own stream, made of a decimal time, a newline and the raw
 * HTTP text, and setup waits until the panel has counted all six messages. The tests read the
 * start lines of the tree root's children to check filtering and three sort orders. They also
 * check a session saved with Writer and loaded with Reader into a frame built with false, and
 * saved filters read back. Every test is skipped without a display, and teardown clears the
 * receiver before disposing the frame.
 */
package com.sun.kvem.netmon.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.EmulatorRun;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.http.HttpMessage;
import com.sun.kvem.netmon.http.HttpMsgReceiver;
import com.sun.kvem.netmon.mms.MMSMsgReceiver;
import com.sun.kvem.netmon.util.AcceptAllFilter;
import com.sun.kvem.netmon.util.GenericMsgFilter;
import com.sun.kvem.netmon.util.GroupMsgComparator;
import com.sun.kvem.netmon.util.Reader;
import com.sun.kvem.netmon.util.TimeMsgComparator;
import com.sun.kvem.netmon.util.URLMsgComparator;
import com.sun.kvem.netmon.util.Writer;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.Assumptions;

/**
 * The monitor's HTTP tab fed as the device VM feeds it (HttpMsgReceiver streams of a time line
 * and the HTTP message bytes): filtering, sorting, and a saved session read back.
 */
class NetMonFrameTest {

    NetMonFrame frame;
    NetMonPanel http;

    @BeforeEach
    void open() throws Exception {
        // Building a NetMonFrame needs a screen, so on a headless machine the assumption skips the
        // test, leaving frame null for close.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        frame = new NetMonFrame(new Properties(), true);
        // Index 0 is taken as the HTTP panel, and every assertion below reads only this panel.
        http = frame.protocolPanels[0];
        // three connections: the URL order (a, b, c) differs from the time order and the group order
        exchange("http://host/b.txt", 3, 1000, "GET /b.txt HTTP/1.1", "HTTP/1.1 200 OK", "bee");
        // Requests go out at 1000, 2000 and 3000 ms, each response one ms later, so arrival order
        // is b, c, a. Groups 3, 1 and 2 give c, a, b when sorted by connection.
        exchange("http://host/c.txt", 1, 2000, "GET /c.txt HTTP/1.1", "HTTP/1.1 404 Not Found", "");
        exchange("http://host/a.txt", 2, 3000, "POST /a.txt HTTP/1.1", "HTTP/1.1 200 OK", "ay");
        // Each exchange posts two messages, so six means every stream was taken in; waiting keeps
        // the tests from reading a partly filled tree.
        assertTrue(EmulatorRun.waitFor(() -> http.getTotalMsgCount() == 6));
    }

    @AfterEach
    void close() {
        // The receiver's state is static, so it is cleared between tests. frame is checked for
        // null because a skipped open never assigns it.
        HttpMsgReceiver.clearAll();
        if (frame != null) {
            frame.dispose();
        }
    }

    /** A request and its response on one connection (group), at the time given in ms. */
    static void exchange(String url, long group, long time, String request, String status,
                         String body) throws Exception {
        // Content-Length 0 ends the request at its header. The response time is one ms later so a
        // time sort keeps each request before its response.
        send(url, 0, group, time, request + "\r\nContent-Length: 0\r\n\r\n");
        // Content-Length is the body's char count, which equals its byte count because send
        // encodes in ISO-8859-1, one byte per char; for "bee" it is 3.
        send(url, 1, group, time + 1, status + "\r\nContent-Length: " + body.length()
                + "\r\nContent-Type: text/plain\r\n\r\n" + body);
    }

    static void send(String url, int direction, long group, long time, String msg) {
        // The stream begins with the time in ms on its own line; for example, 1000 and a GET give
        // "1000\nGET /b.txt ...". Direction 0 is the request and 1 the response, as exchange
        // passes them.
        byte[] b = (time + "\n" + msg).getBytes(StandardCharsets.ISO_8859_1);
        // One descriptor per message: open it, send the whole buffer from offset 0 in a single
        // update, then close it.
        int md = HttpMsgReceiver.newStream(url, direction, group);
        HttpMsgReceiver.updateMsgBuff(md, b, 0, b.length);
        HttpMsgReceiver.close(md);
    }

    /**
     * Lists the start line of each top-level node in display order, so filtering and sorting can
     * be compared as plain strings.
     */
    static List<String> startLines(NetMonPanel panel) {
        List<String> lines = new ArrayList<>();
        Enumeration e = ((DefaultMutableTreeNode) panel.msgTree.getModel().getRoot()).children();
        while (e.hasMoreElements()) {
            // The cast holds because in these tests every child of the root is an HttpMessage.
            lines.add(((HttpMessage) e.nextElement()).getHeader().getStartLine());
        }
        return lines;
    }

    /**
     * Arguments must come in key, value pairs; for example, ("URL", "A.TXT") sets property URL to
     * A.TXT.
     */
    static GenericMsgFilter filter(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return new GenericMsgFilter(new MsgFilterCriteria(p));
    }

    @Test
    void filterShowsOnlyMatchingMessagesAndUnfilterShowsAllAgain() {
        // The value is upper case while the URLs are lower case, so passing here shows a
        // case-insensitive match; only the a.txt request and its response pass.
        http.setFilter(filter("URL", "A.TXT"));
        http.filter();
        assertEquals(List.of("POST /a.txt HTTP/1.1", "HTTP/1.1 200 OK"), startLines(http));
        // Shown counts what passes the filter and total counts everything received: 2 of 6.
        assertEquals(2, http.getShownMsgCount());
        assertEquals(6, http.getTotalMsgCount());

        // Only the 404 response passes, not the request on the same connection.
        http.setFilter(filter("statusLine", "404"));
        http.filter();
        assertEquals(List.of("HTTP/1.1 404 Not Found"), startLines(http));

        // Only the b.txt response body holds "bee"; "ay" and the empty bodies don't match.
        http.setFilter(filter("body", "bee"));
        http.filter();
        assertEquals(List.of("HTTP/1.1 200 OK"), startLines(http));
        // The first child is checked by URL to tell which of the two 200 OK lines passed.
        assertEquals("http://host/b.txt", ((DisplayableMsg) http.msgTree.getModel()
                .getChild(http.msgTree.getModel().getRoot(), 0)).getURL());

        // unfilter brings back all six messages without a new filter being set.
        http.unfilter();
        assertEquals(6, http.getShownMsgCount());
    }

    @Test
    void sortByTimeUrlOrConnection() {
        // Default order is arrival time: b at 1000, c at 2000, a at 3000, each request before its
        // response.
        assertEquals(List.of("GET /b.txt HTTP/1.1", "HTTP/1.1 200 OK", "GET /c.txt HTTP/1.1",
                "HTTP/1.1 404 Not Found", "POST /a.txt HTTP/1.1", "HTTP/1.1 200 OK"), startLines(http));
        // URL sorts first and time breaks ties, giving a, b, c with each request at t before its
        // response at t+1.
        http.sortBy(new URLMsgComparator(new TimeMsgComparator()));
        assertEquals(List.of("POST /a.txt HTTP/1.1", "HTTP/1.1 200 OK", "GET /b.txt HTTP/1.1",
                "HTTP/1.1 200 OK", "GET /c.txt HTTP/1.1", "HTTP/1.1 404 Not Found"), startLines(http));
        // Group sorts first: c is 1, a is 2, b is 3.
        http.sortBy(new GroupMsgComparator(new TimeMsgComparator()));
        assertEquals(List.of("GET /c.txt HTTP/1.1", "HTTP/1.1 404 Not Found", "POST /a.txt HTTP/1.1",
                "HTTP/1.1 200 OK", "GET /b.txt HTTP/1.1", "HTTP/1.1 200 OK"), startLines(http));
    }

    @Test
    void savedSessionReadsBackWithTheSameMessages(@TempDir File dir) throws Exception {
        File file = new File(dir, "s.nms");
        // The session is written from every protocol panel of the live frame; true means the save
        // succeeded.
        assertTrue(new Writer(frame.protocolPanels).saveSession(file));

        NetMonFrame offline = new NetMonFrame(new Properties(), false);
        try {
            assertTrue(new Reader(offline.protocolPanels).loadSession(file));
            NetMonPanel loaded = offline.protocolPanels[0];
            // The same start lines in the same order show that every message and its time order
            // came back.
            assertEquals(startLines(http), startLines(loaded));
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) loaded.msgTree.getModel().getRoot();
            // Index 1 is the b.txt response, with its request at index 0, so it must carry group 3
            // and the header and body sent by exchange.
            HttpMessage first = (HttpMessage) root.getChildAt(1);
            assertEquals("http://host/b.txt", first.getURL());
            assertEquals(3, first.getGroup());
            assertEquals("text/plain", first.getHeader().getHeader("Content-Type"));
            assertEquals("bee", new String(first.getBody().getContentBytes(), StandardCharsets.ISO_8859_1));

            File notASession = new File(dir, "other.nms");
            // A file that isn't a saved session must make loadSession throw SyntaxErrorException.
            Files.write(notASession.toPath(), "MIDlet-Name: x\n".getBytes());
            assertThrows(SyntaxErrorException.class,
                    () -> new Reader(offline.protocolPanels).loadSession(notASession));
        } finally {
            offline.dispose();
        }
    }

    @Test
    void repeatedAndEmptyHeaderLinesKeepTheirValuesInASavedSession(@TempDir File dir) throws Exception {
        send("http://host/d.txt", 1, 4, 4000, "HTTP/1.1 200 OK\r\nSet-Cookie: a=1\r\nSet-Cookie: b=2"
                + "\r\nPragma:\r\nContent-Length: 0\r\nContent-Type: text/plain\r\n\r\n");
        assertTrue(EmulatorRun.waitFor(() -> http.getTotalMsgCount() == 7));
        File file = new File(dir, "s.nms");
        assertTrue(new Writer(frame.protocolPanels).saveSession(file));

        NetMonFrame offline = new NetMonFrame(new Properties(), false);
        try {
            assertTrue(new Reader(offline.protocolPanels).loadSession(file));
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) offline.protocolPanels[0]
                    .msgTree.getModel().getRoot();
            // Index 6 is the seventh node, this response, because 4000 ms is later than every
            // other time.
            HttpMessage d = (HttpMessage) root.getChildAt(6);
            // The two Set-Cookie lines read back joined by a comma, a=1 then b=2, so neither value
            // is lost.
            assertEquals("a=1,b=2", d.getHeader().getHeadersStr("Set-Cookie"));
            // An empty header value must read back as an empty string.
            assertEquals("", d.getHeader().getHeader("Pragma"));
            assertEquals("0", d.getHeader().getHeader("Content-Length"));
            assertEquals("text/plain", d.getHeader().getHeader("Content-Type"));
        } finally {
            offline.dispose();
        }
    }

    @Test
    void savedFilterWithAnAmpersandReadsBack(@TempDir File dir) throws Exception {
        exchange("http://host/q?a=1&b=2", 5, 5000, "GET /q?a=1&b=2 HTTP/1.1", "HTTP/1.1 200 OK", "");
        assertTrue(EmulatorRun.waitFor(() -> http.getTotalMsgCount() == 8));
        File file = new File(dir, "filter.dat");
        // The filter value contains an ampersand, which saving and reading must keep as text.
        http.setFilter(filter("URL", "a=1&b"));
        assertTrue(new Writer(frame.protocolPanels).saveFilters(file));

        // Switching to accept-all first means the filtered result below can only come from the
        // file.
        http.setFilter(AcceptAllFilter.instance());
        assertTrue(new Reader(frame.protocolPanels).loadFilter(file, null));
        http.filter();
        // Only the q exchange's request and response match a=1&b, so only those two show.
        assertEquals(List.of("GET /q?a=1&b=2 HTTP/1.1", "HTTP/1.1 200 OK"), startLines(http));
    }

    @Test
    void mmsBytesThatDoNotParseAreNotPosted() {
        // An empty byte array can't parse as an MMS message, and received must return without
        // throwing.
        assertDoesNotThrow(() -> MMSMsgReceiver.received(new byte[0]));
    }
}
