package com.sonyericsson.sdkme.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import phone.PhoneState;

/**
 * For the tests of the phone tools: the phone's tool service and device output (the phone
 * stand-in's state) on free ports, named by a temporary sdkhome (set as the sdkhome property), as
 * the proxy's bridges offer them; and a MIDlet suite hello.jad/hello.jar in that sdkhome.
 */
public final class PhoneServices {

    /**
     * One phone state for the whole JVM: a suite installed by one test is seen by the others.
     */
    public static final PhoneState phone = new PhoneState();

    /** Starts the services and returns the sdkhome. */
    public static File start() throws Exception {
        File home = Files.createTempDirectory("sdkhome").toFile();
        new File(home, "lib").mkdirs();
        // Port 0 lets the system choose; the chosen ports are written into sdkme.properties so the
        // tools connect to them.
        ServerSocket tools = new ServerSocket(0);
        ServerSocket output = new ServerSocket(0);
        try (FileWriter w = new FileWriter(new File(home, "lib/sdkme.properties"))) {
            w.write("tool.default.tcpip.port=" + tools.getLocalPort() + "\ntool.open.tcpip.port="
                    + output.getLocalPort() + "\nproxy.tries=0\nlogfile.ejavatool=/ejava.log\n"
                    + "logfile.guitool=/guitool.log\n");
        }
        // Set before the servers start, so any tool started afterwards reads this sdkhome.
        System.setProperty("sdkhome", home.getPath());
        serve(tools, false);
        serve(output, true);

        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().putValue("MIDlet-Name", "Hello");
        m.getMainAttributes().putValue("MIDlet-Vendor", "Test");
        m.getMainAttributes().putValue("MIDlet-Version", "1.2");
        m.getMainAttributes().putValue("MIDlet-1", "Hello, , hello.HelloMIDlet");
        // The jar holds only the manifest; no classes are needed for install and listing.
        new JarOutputStream(new FileOutputStream(new File(home, "hello.jar")), m).close();
        try (FileWriter w = new FileWriter(new File(home, "hello.jad"))) {
            w.write("MIDlet-Name: Hello\nMIDlet-Vendor: Test\nMIDlet-Version: 1.2\n"
                    + "MIDlet-1: Hello, , hello.HelloMIDlet\nMIDlet-Jar-URL: hello.jar\n");
        }
        return home;
    }

    /** Answers each connection with the phone: one tool request, or its output stream. */
    static void serve(final ServerSocket server, final boolean isOutput) {
        // One daemon thread per server accepts forever and ends only when accept or a write fails.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    if (isOutput) {
                        final OutputStream out = s.getOutputStream();
                        // Output connections stay open: each one is added as a sink for the
                        // phone's lines, and the sink returns false once the client can no longer
                        // be written to.
                        phone.addOutput(text -> {
                            try {
                                out.write((text + "\n").getBytes("UTF-8"));
                                return true;
                            } catch (IOException e) {
                                return false;
                            }
                        });
                    } else {
                        // A tool connection carries one request; closing it marks the end of the
                        // reply.
                        s.getOutputStream().write(phone.handle(s.getInputStream()));
                        s.close();
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
