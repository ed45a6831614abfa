package zayit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Part of the device VM stand-in (see DeviceVM): the over-the-air install of the device's
 * application manager. It fetches the suite's JAD from the URL it is given and then the JAR its
 * MIDlet-Jar-URL names, with plain HTTP GET requests (a file: URL is read), and stores both in the device's storage
 * root. Each request and response is reported to the emulator's network monitor as the VM's
 * HTTP connection does: com.sun.kvem.netmon.http.HttpMsgReceiver.newStream(url, direction,
 * group), updateMsgBuff(stream, bytes, offset, length) and close(stream), each message a line
 * with its time in milliseconds followed by the HTTP message bytes. The installed suites are the
 * JADs in the storage root, in name order: a suite's storage number is its place there (from 1),
 * its storage name the JAD's file name without ".jad".
 */
class OTAInstaller {

    static final String RECEIVER = "com.sun.kvem.netmon.http.HttpMsgReceiver";
    static final int CLIENT2SERVER = 0, SERVER2CLIENT = 1;

    private final LimeClient lime;
    private final File storage;

    OTAInstaller(LimeClient lime, File storage) {
        this.lime = lime;
        this.storage = storage;
    }

    /** Installs the suite of the JAD at the URL; returns the stored JAD and JAR. */
    File[] install(String jadUrl) throws IOException {
        URL jad = new URL(jadUrl);
        byte[] jadBytes = get(jad);
        Properties attributes = new Properties();
        attributes.load(new StringReader(new String(jadBytes, "UTF-8")));
        String jarUrl = attributes.getProperty("MIDlet-Jar-URL");
        if (jarUrl == null) {
            throw new IOException("No MIDlet-Jar-URL in " + jadUrl);
        }
        URL jar = new URL(jad, jarUrl.trim());
        byte[] jarBytes = get(jar);
        storage.mkdirs();
        return new File[] {store(jad, jadBytes), store(jar, jarBytes)};
    }

    /** The JADs of the installed suites, in storage number order. */
    static File[] installed(File storage) {
        File[] jads = storage.listFiles((dir, name) -> name.endsWith(".jad"));
        if (jads == null) {
            return new File[0];
        }
        Arrays.sort(jads);
        return jads;
    }

    /** The JADs of the installed suites with that storage number or name, or all for "all". */
    static List<File> find(File storage, String which) {
        File[] jads = installed(storage);
        List<File> found = new ArrayList<File>();
        for (int i = 0; i < jads.length; i++) {
            if (which.equals("all") || which.equals(String.valueOf(i + 1))
                    || which.equals(storageName(jads[i]))) {
                found.add(jads[i]);
            }
        }
        return found;
    }

    static String storageName(File jad) {
        return jad.getName().substring(0, jad.getName().length() - ".jad".length());
    }

    /** The stored JAR of an installed suite: the last part of its JAD's MIDlet-Jar-URL. */
    static File jar(File jad) throws IOException {
        String url = DeviceVM.readSuite(jad.getPath(), null).getProperty("MIDlet-Jar-URL", "").trim();
        return new File(jad.getParentFile(), url.substring(url.lastIndexOf('/') + 1));
    }

    private File store(URL url, byte[] content) throws IOException {
        String path = url.getPath();
        File file = new File(storage, path.substring(path.lastIndexOf('/') + 1));
        OutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    /** Reads a file: URL, or GETs the URL over a socket of its own and returns the body of a 200 response. */
    byte[] get(URL url) throws IOException {
        if ("file".equals(url.getProtocol())) {
            // a local suite (midp.Main's autotest runs each fetched JAD as -transient file:...)
            InputStream in = url.openStream();
            try {
                return in.readAllBytes();
            } finally {
                in.close();
            }
        }
        if (!"http".equals(url.getProtocol())) {
            throw new IOException("Not an http URL: " + url);
        }
        int port = url.getPort() != -1 ? url.getPort() : 80;
        String file = url.getFile().length() > 0 ? url.getFile() : "/";
        byte[] request = ("GET " + file + " HTTP/1.1\r\n"
                + "Host: " + url.getHost() + ":" + port + "\r\n"
                + "User-Agent: Profile/MIDP-2.0 Configuration/CLDC-1.1\r\n"
                + "Content-Length: 0\r\n\r\n").getBytes("ISO-8859-1");
        long group = System.currentTimeMillis();
        Socket socket = new Socket(url.getHost(), port);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            socket.getOutputStream().write(request);
            socket.getOutputStream().flush();
            report(url, CLIENT2SERVER, group, request);
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                response.write(buf, 0, n);
            }
        } finally {
            socket.close();
        }
        byte[] bytes = response.toByteArray();
        report(url, SERVER2CLIENT, group, bytes);
        String text = new String(bytes, "ISO-8859-1");
        int end = text.indexOf("\r\n\r\n");
        String status = text.substring(0, Math.max(0, text.indexOf("\r\n")));
        if (end < 0 || !status.matches("HTTP/\\S+ 200( .*)?")) {
            throw new IOException(url + ": " + (status.length() > 0 ? status : "no response"));
        }
        byte[] body = new byte[bytes.length - end - 4];
        System.arraycopy(bytes, end + 4, body, 0, body.length);
        return body;
    }

    /** Reports one HTTP message of a connection (group) to the network monitor. */
    private void report(URL url, int direction, long group, byte[] message) throws IOException {
        int stream = ((Integer) lime.call(RECEIVER, "newStream", url.toString(), direction,
                                          group)).intValue();
        if (stream < 0) {
            return;
        }
        byte[] time = (System.currentTimeMillis() + "\n").getBytes("ISO-8859-1");
        lime.call(RECEIVER, "updateMsgBuff", stream, time, 0, time.length);
        lime.call(RECEIVER, "updateMsgBuff", stream, message, 0, message.length);
        lime.call(RECEIVER, "close", stream);
    }
}
