/*
 * Starts the OTA server and sends it raw HTTP/1.1 requests over a socket, checking that each one
 * gets an HTTP/1.0 200 reply.
 */
package com.sun.kvem.ktools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The toolkit's OTA server (the toolbar's Run via OTA) answers the requests a phone sends.
 */
class OTAServerTest {

    private static String send(String request) throws Exception {
        // start is called for every request, and the loop waits until getServerPort stops
        // returning -1, its value before a port is known.
        OTAServer.start(new String[0]);
        while (OTAServer.getServerPort() == -1) {
            Thread.sleep(100);
        }
        try (Socket s = new Socket("localhost", OTAServer.getServerPort())) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(request.getBytes("ISO-8859-1"));
            // readAllBytes returns only when the server closes the connection; the 10-second
            // timeout bounds a wait for a reply that never ends.
            return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    void getWithoutContentLengthIsAnswered() throws Exception {
        // No Content-Length header; the reply body is recognised as the project's pom.xml by its
        // <project tag.
        String response = send("GET /pom.xml HTTP/1.1\r\nHost: localhost\r\n\r\n");

        assertTrue(response.startsWith("HTTP/1.0 200 OK"), response);
        assertTrue(response.contains("<project"), "the file is sent");
    }

    @Test
    void postWithABodyIsAnswered() throws Exception {
        // Content-Length 11 matches the eleven characters of "900 Success", so the server can read
        // the whole body.
        String response = send("POST /status HTTP/1.1\r\nContent-Length: 11\r\n\r\n900 Success");

        assertTrue(response.startsWith("HTTP/1.0 200 OK"), response);
    }
}
