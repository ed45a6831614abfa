/*
 * Drives the payment console and the OTA server it uses. A provisioning file written into the apps
 * folder is served over plain HTTP. Reports sent to the console's socket show in its text area
 * even after a reporter resets its connection, and an HTTPS payment request and an SMS both appear
 * there. Helpers find the console's first JTextArea, poll its text every 200 ms, and send raw HTTP
 * requests whose whole reply is read until the server closes. The console tests close the window
 * on the event thread in finally.
 */
package com.sun.kvem.payment;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.ktools.OTAServer;
import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClient;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClientFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The class-wide limit is what ends the waitFor loops, which have no limit of their own.
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PSPConsoleTest {

    /**
     * Depth-first, in component order; returns the first text area found, or null.
     */
    static JTextArea area(Component c) {
        if (c instanceof JTextArea) {
            return (JTextArea) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JTextArea a = area(child);
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    static void waitFor(JTextArea area, String text) throws InterruptedException {
        while (!area.getText().contains(text)) {
            Thread.sleep(200);
        }
    }

    /** Starts the payment console as the toolkit does, and returns its window. */
    static PSPConsole startConsole() {
        // The scan right after the call finds the window only if it is already showing; if several
        // are, the last one in getFrames order is used.
        PSPConsole.startConsole();
        PSPConsole console = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof PSPConsole && f.isShowing()) {
                console = (PSPConsole) f;
            }
        }
        assertNotNull(console, "payment console not shown");
        return console;
    }

    /**
     * The reply is read until the server closes the connection, so the result is the whole
     * response.
     */
    static String get(String path) throws Exception {
        try (Socket s = new Socket("localhost", OTAServer.getServerPort())) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nContent-Length: 0\r\n\r\n")
                                      .getBytes("ISO-8859-1"));
            return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    void updateFileInTheAppsFolderIsSentOnceAndAMissingOneIsNotFound() throws Exception {
        // the OTA server as the payment console starts it
        OTAServer.start(new String[0]);
        while (OTAServer.getServerPort() == -1) {
            Thread.sleep(100);
        }
        File jpp = new File(ToolkitDirs.APPS, "PSPConsoleTest.jpp");
        Files.write(jpp.toPath(), "Pay-Version: 1.0\n".getBytes("ISO-8859-1"));
        try {
            // Content-Length 17 is the file's size: "Pay-Version: 1.0" is 16 characters plus the
            // newline.
            assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 17\r\nContent-Type: text/vnd.sun.pay.provision\r\n"
                         + "\r\nPay-Version: 1.0\n", get("/PSPConsoleTest.jpp"));
        } finally {
            jpp.delete();
        }
        // The same path gives 404 once the file is deleted, so the file is read from the folder on
        // each request.
        assertEquals("HTTP/1.1 404 Not Found\r\n\r\n", get("/PSPConsoleTest.jpp"));
    }

    @Test
    void reportsStillShowAfterAReporterDropsItsConnection() throws Exception {
        PSPConsole shown = startConsole();
        JTextArea area = area(shown);
        String url = System.getProperty("payment.console.url");
        // The property must be host:port with no scheme, since the port is everything after the
        // first colon.
        int port = Integer.parseInt(url.substring(url.indexOf(':') + 1));
        try {
            // a reporter that goes away in the middle of its report: its connection is reset
            Socket dropped = new Socket("localhost", port);
            dropped.getOutputStream().write("Received update request from first\r\n".getBytes("ISO-8859-1"));
            // Waiting for the first report makes the reset come after the console has read that
            // line.
            waitFor(area, "from first");
            // Linger on with zero timeout makes close abort the connection with a reset instead of
            // a normal close.
            dropped.setSoLinger(true, 0);
            dropped.close();
            try (Socket s = new Socket("localhost", port)) {
                s.getOutputStream().write("Received update request from second\r\n".getBytes("ISO-8859-1"));
            }
            // Bounded to 100 × 200 ms = 20 s, so a missing report fails with a message before the
            // class timeout.
            for (int i = 0; i < 100 && !area.getText().contains("from second"); i++) {
                Thread.sleep(200);
            }
            assertTrue(area.getText().contains("from second"), "a later report is shown");
        } finally {
            SwingUtilities.invokeAndWait(shown::notifyClosed);
        }
    }

    @Test
    void paymentRequestsOverHttpsAndSmsShowInTheConsole() throws Exception {
        PSPConsole shown = startConsole();
        JTextArea area = area(shown);
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            String reply;
            try (Socket s = tls.getSocketFactory().createSocket("localhost",
                                                                  OTAServer.getHttpsServerPort())) {
                OutputStream out = s.getOutputStream();
                out.write(("POST /pay HTTP/1.1\r\nHost: localhost\r\nPay-Request: payment\r\n"
                           + "Pay-CC-Holder: Jane Roe\r\nPay-Feature-ID: 3\r\nContent-Length: 0\r\n\r\n")
                          .getBytes("ISO-8859-1"));
                out.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                // Read byte by byte until end of stream, so the reply is complete only once the
                // server closes.
                for (int b; (b = in.read()) != -1;) {
                    got.write(b);
                }
                reply = got.toString("ISO-8859-1");
            }
            assertTrue(reply.startsWith("HTTP/1.1 200 OK"), reply);
            assertTrue(reply.contains("Pay-Response: SUCCESSFUL"), reply);
            // the console shows the request line by line, the feature after the holder
            waitFor(area, "Feature ID: 3");
            assertTrue(area.getText().contains("Credit Card Holder: Jane Roe"));

            // The window title starts with the console's phone number, followed by " - "; the SMS
            // goes to that number on port 5000.
            String number = shown.getTitle().substring(0, shown.getTitle().indexOf(" - "));
            WMAClient phone = WMAClientFactory.newWMAClient(null, WMAClient.SEND_ONLY);
            phone.connect();
            try {
                Message sms = new Message("PAY 3 feature");
                sms.setFromAddress("sms://" + phone.getPhoneNumber());
                sms.setToAddress("sms://" + number + ":5000");
                phone.send(sms);
                waitFor(area, "PAY 3 feature");
                // The console line names the sender's address and the port the SMS was sent to.
                assertTrue(area.getText().contains("from sms://" + phone.getPhoneNumber() + " on port 5000"));
            } finally {
                phone.unregisterFromServer();
            }
        } finally {
            SwingUtilities.invokeAndWait(shown::notifyClosed);
        }
    }
}
