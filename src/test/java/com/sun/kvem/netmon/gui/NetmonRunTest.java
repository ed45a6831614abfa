/*
 * Runs the emulator with network monitoring enabled and an install URL that points at the
 * toolkit's OTA server, then reads the HTTP panel of the monitor window. It waits for four
 * messages and checks their start lines and connection group. It also checks their complete bodies
 * against the JAD and JAR on disk, checks the device face for the installed suite, and clears the
 * panel. Waiting is done by polling through EmulatorRun.waitFor, since the emulator runs on its
 * own thread.
 */
package com.sun.kvem.netmon.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.EmulatorRun;
import com.sun.kvem.environment.EmulatorWrapper;
import com.sun.kvem.ktools.OTAServer;
import com.sun.kvem.netmon.http.HttpMessage;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An over-the-air install watched by the network monitor, started as a user does from the
 * command line (emulator -Xjam:install=<url>) with network monitoring on: the device VM stand-in
 * fetches the JAD and JAR from the toolkit's OTA server and reports the HTTP exchanges to
 * HttpMsgReceiver, and the monitor that NetmonExtension opens shows them.
 */
class NetmonRunTest {

    @Test
    void otaInstallShowsItsHttpExchangesInTheMonitor(@TempDir File dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File jad = EmulatorRun.writeSuite(dir, "OTA Suite", "Only, , a.Only");
        OTAServer.start(new String[] {"-dir", dir.getPath()});
        // The port stays -1 until the server is listening, so the URL is built only after that.
        assertTrue(EmulatorRun.waitFor(() -> OTAServer.getServerPort() != -1));
        String url = "http://localhost:" + OTAServer.getServerPort() + "/suite.jad";
        File prefs = new File(dir, "prefs.properties");
        Files.write(prefs.toPath(), "kvem.netmon.enable=true\n".getBytes());

        // The emulator runs on a separate thread so this thread can keep polling the monitor.
        new Thread(() -> new EmulatorWrapper().run(new String[] {"-Xdevice:DefaultColorPhone",
                "-Xprefs:" + prefs.getPath(), "-Xjam:install=" + url})).start();

        assertTrue(EmulatorRun.waitFor(() -> monitor() != null), "the monitor opened");
        NetMonPanel http = monitor().protocolPanels[0];
        // Four messages: a request and a response for each of the JAD and the JAR.
        assertTrue(EmulatorRun.waitFor(() -> http.getTotalMsgCount() == 4), "4 HTTP messages");
        HttpMessage jadRequest = message(http, "suite.jad", 0);
        HttpMessage jadResponse = message(http, "suite.jad", 1);
        HttpMessage jarResponse = message(http, "suite.jar", 1);
        assertEquals("GET /suite.jad HTTP/1.1", jadRequest.getHeader().getStartLine());
        assertEquals("GET /suite.jar HTTP/1.1", message(http, "suite.jar", 0).getHeader().getStartLine());
        assertEquals("HTTP/1.0 200 OK", jadResponse.getHeader().getStartLine());
        assertEquals(jadRequest.getGroup(), jadResponse.getGroup(), "one connection");
        // A message can be counted before its body has fully arrived, so the body comparisons wait
        // for both responses to be complete.
        assertTrue(EmulatorRun.waitFor(() -> jadResponse.isComplete() && jarResponse.isComplete()));
        assertArrayEquals(Files.readAllBytes(jad.toPath()), jadResponse.getBody().getContentBytes());
        assertArrayEquals(Files.readAllBytes(new File(dir, "suite.jar").toPath()),
                jarResponse.getBody().getContentBytes());

        // the installed suite is the one the device shows
        assertTrue(EmulatorRun.waitFor(() -> {
            // Retried by waitFor until that exact RGB value shows anywhere in that pixel column of
            // the face.
            for (int y = 12; y < 240; y++) {
                if (EmulatorRun.face(90, y) == 0x000080) {
                    return true;
                }
            }
            return false;
        }), "the installed suite's MIDlet list is drawn with its selection bar");

        // Edit > Clear
        monitor().clearMsgesAction.actionPerformed(null);
        assertEquals(0, http.getTotalMsgCount());

        EmulatorRun.close(EmulatorRun.frame("DefaultColorPhone"));
    }

    /**
     * Null until a NetMonFrame is showing; with several, the first in getFrames order wins.
     */
    static NetMonFrame monitor() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof NetMonFrame && f.isShowing()) {
                return (NetMonFrame) f;
            }
        }
        return null;
    }

    /** The message of the panel's tree with that URL end and direction (0 request, 1 response). */
    static HttpMessage message(NetMonPanel panel, String url, int direction) {
        // Only the root's direct children are searched, and each is cast to HttpMessage; no match
        // fails with the url and direction.
        Enumeration e = ((DefaultMutableTreeNode) panel.msgTree.getModel().getRoot()).children();
        while (e.hasMoreElements()) {
            HttpMessage msg = (HttpMessage) e.nextElement();
            if (msg.getURL().endsWith(url) && msg.getDirection() == direction) {
                return msg;
            }
        }
        throw new AssertionError("no message " + url + " " + direction);
    }
}
