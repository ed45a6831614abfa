/*
 * Starts LimeImpl's client with a shell script as the launcher and reads the command and event
 * ports from the arguments the script echoes. Each test then connects to those ports as the
 * device, through LimeClient or raw sockets. The tests cover an event posted before any device
 * connects, failing lookups and calls that keep the connection, a connection cut off inside a
 * command, and the DeadlockProfiler watcher ending with its caller.
 */
package com.sun.kvem.lime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zayit.LimeClient;

/**
 * The emulator's side of the LIME bridge, LimeImpl, with the device VM stand-in's LimeClient on
 * the ports it hands to the launched client (here a script that prints its arguments).
 */
class LimeImplTest {

    LimeImpl lime;
    Process client;
    int commandPort;
    int eventPort;

    @BeforeEach
    void start(@TempDir File dir) throws Exception {
        File launcher = new File(dir, "launcher");
        // The script prints its arguments on one line and then becomes cat, so the process lives
        // until end destroys it, and its first output line holds the ports.
        Files.write(launcher.toPath(), "#!/bin/sh\necho \"$@\"\nexec cat\n".getBytes("ISO-8859-1"));
        launcher.setExecutable(true);
        lime = new LimeImpl();
        client = lime.runClient(launcher.getPath(), new String[0], null, dir);
        String args = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
        // find instead of matches, because other arguments may surround the two ports on that
        // line.
        Matcher m = Pattern.compile("COMMAND_PORT=(\\d+) EVENT_PORT=(\\d+)").matcher(args);
        assertTrue(m.find(), args);
        commandPort = Integer.parseInt(m.group(1));
        eventPort = Integer.parseInt(m.group(2));
    }

    @AfterEach
    void end() {
        lime.disconnect();
        client.destroy();
    }

    @Test
    void eventPostedBeforeTheDeviceConnectsReachesIt() throws Exception {
        // incrementEventCount blocks while no device is connected; WAITING shows the poster is
        // parked before LimeClient connects.
        Thread poster = new Thread(lime::incrementEventCount);
        poster.start();
        while (poster.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        LimeClient device = new LimeClient("127.0.0.1", commandPort, eventPort, false);
        poster.join(5000);
        assertFalse(poster.isAlive(), "the event poster still waits for the connection");
        // true means the event posted before the connection was kept and delivered, not dropped.
        assertTrue(device.waitForEvent());
        device.close();
    }

    @Test
    void failedLookupKeepsTheConnection() throws Exception {
        LimeClient device = new LimeClient("127.0.0.1", commandPort, eventPort, false);
        // Integer has no method by that name, so the call fails with IOException; the next call on
        // the same client still gets bitCount(7) = 3, since 7 is binary 111.
        assertThrows(IOException.class, () -> device.call("java.lang.Integer", "noSuchMethod"));
        assertEquals(3, device.call("java.lang.Integer", "bitCount", 7));
        device.close();
    }

    @Test
    void callThatThrowsAnswersZeroAndKeepsTheConnection() throws Exception {
        LimeClient device = new LimeClient("127.0.0.1", commandPort, eventPort, false);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            // divideUnsigned by 0 throws on the emulator's side, yet the answer is 0, not a broken
            // connection; the timeout catches a reply that never comes.
            assertEquals(0L, device.call("java.lang.Long", "divideUnsigned", 1L, 0L));
            assertEquals(3, device.call("java.lang.Integer", "bitCount", 7));
        });
        device.close();
    }

    @Test
    void connectionEndingInsideACommandIsClosed() throws Exception {
        try (Socket events = new Socket("127.0.0.1", eventPort);
             Socket command = new Socket("127.0.0.1", commandPort)) {
            DataOutputStream out = new DataOutputStream(command.getOutputStream());
            // An int and part of a name, then end of output: the stream stops in the middle of a
            // command, and a read of -1 within five seconds shows the server closed its side.
            out.writeInt(1);
            out.writeBytes("java.lang");
            command.shutdownOutput();
            command.setSoTimeout(5000);
            assertEquals(-1, command.getInputStream().read());
        }
    }

    @Test
    void deadlockProfilerWatcherEndsWithItsCaller() throws Exception {
        DeadlockProfiler profiler = new DeadlockProfiler();
        Method bitCount = Integer.class.getMethod("bitCount", int.class);
        Thread caller = new Thread(() -> {
            profiler.profileMethodCallStart(bitCount, null);
            profiler.profileMethodCallEnd(bitCount, null);
        });
        caller.start();
        caller.join();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The watcher is found by its thread name; if it is still alive after five seconds,
            // the test fails.
            if (t.getName().equals("LIME Deadlock Profiler")) {
                t.join(5000);
                assertFalse(t.isAlive(), "the watcher outlives its caller");
            }
        }
    }
}
