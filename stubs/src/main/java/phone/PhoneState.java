// Part of the phone stand-in (see PhoneStandIn): the phone's tool XML service and the little state
// it answers from: model, heap, storage, installed MIDlet suites and the running MIDlet. Requests
// are the XML the tools send (about, memory, storage, midlets, details, gc, install, remove,
// rmsdelete, start, stop, pause, resume, starttck, bearer, proxy); an install carries the jad as
// text and the jar as <jar size="n"> followed by n raw bytes. Answers are XML; commands that
// change the state answer <status code="0"/>, or another code when they cannot be done
// (1 bad request, 3 no such MIDlet, 4 invalid package, 5 no MIDlet running).
package phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * handle parses one request with read, which collects the tag's attributes, then exactly size raw
 * bytes when a size attribute is given, then text and nested elements up to the element's end tag;
 * readAfterLt feeds back the '<' and the character already consumed, so each child is parsed by
 * the same code. handle then dispatches on the element name and changes the suite list, the
 * running MIDlet and the garbage count while holding the object's lock, which addOutput also
 * takes. Every request that parses adds 16 KB of garbage until gc clears it, so a first request,
 * memory with nothing running, reports 2097152 - 307200 - 16384 = 1773568 bytes free. An install
 * takes attributes from the jad text, or from the jar manifest when there is no jad. It then
 * replaces any suite with the same name and vendor, and gives the new suite the next id after the
 * built-in Clock suite's 1. Status lines go to every registered Output, and one that answers false
 * is dropped.
 */
public final class PhoneState {

    /** A listener of the device output stream; false when it is gone. */
    public interface Output {
        boolean print(String text);
    }

    static final class Suite {
        String id;
        String name;
        String vendor;
        String version;
        long jarSize;
        long rms;
        final List entries = new ArrayList(); // String[] {name, class}
    }

    private static final long HEAP = 2 * 1024 * 1024;
    private static final long STORAGE = 4 * 1024 * 1024;
    private static final long BASE_HEAP = 300 * 1024;
    private static final long MIDLET_HEAP = 128 * 1024;

    private final String model = "StandIn-P1";
    private final List suites = new ArrayList();
    private final List outputs = new ArrayList();
    private int nextId = 1;
    private long garbage = 0;
    private Suite running = null;
    private String runningEntry = null;
    private boolean paused = false;

    public PhoneState() {
        Suite clock = new Suite();
        clock.id = Integer.toString(nextId++);
        clock.name = "Clock";
        clock.vendor = "Stand-in";
        clock.version = "1.0";
        clock.jarSize = 12 * 1024;
        clock.rms = 2048;
        clock.entries.add(new String[] {"Clock", "clock.ClockMIDlet"});
        suites.add(clock);
    }

    public synchronized void addOutput(Output out) {
        outputs.add(out);
    }

    private void print(String text) {
        for (Iterator i = outputs.iterator(); i.hasNext();) {
            if (!((Output) i.next()).print(text)) {
                i.remove();
            }
        }
    }

    /** Reads one request from the stream and returns the answer. */
    public synchronized byte[] handle(InputStream in) throws IOException {
        Element request;
        try {
            request = read(in);
        } catch (IOException e) {
            return status(1);
        }
        garbage += 16 * 1024;
        String name = request.name;
        if (name.equals("about")) {
            return ("<about><phone name=\"" + model + "\"/><config name=\"CLDC-1.1\"/>"
                    + "<profile name=\"MIDP-2.0\"/></about>").getBytes("UTF-8");
        } else if (name.equals("memory")) {
            long used = BASE_HEAP + garbage + (running != null ? MIDLET_HEAP : 0);
            return sizes("memory", HEAP - used, HEAP);
        } else if (name.equals("storage")) {
            long used = 0;
            for (Iterator i = suites.iterator(); i.hasNext();) {
                Suite s = (Suite) i.next();
                used += s.jarSize + s.rms;
            }
            return sizes("storage", STORAGE - used, STORAGE);
        } else if (name.equals("midlets")) {
            StringBuffer b = new StringBuffer("<midlets>");
            for (Iterator i = suites.iterator(); i.hasNext();) {
                b.append(describe((Suite) i.next()));
            }
            return b.append("</midlets>").toString().getBytes("UTF-8");
        } else if (name.equals("details")) {
            Suite s = find(request.attr("midlet"));
            return s == null ? status(3) : describe(s).getBytes("UTF-8");
        } else if (name.equals("gc")) {
            garbage = 0;
            return status(0);
        } else if (name.equals("install")) {
            return install(request);
        } else if (name.equals("remove")) {
            Suite s = find(request.attr("midlet"));
            if (s == null) {
                return status(3);
            }
            if (s == running) {
                stopRunning();
            }
            suites.remove(s);
            return status(0);
        } else if (name.equals("rmsdelete")) {
            Suite s = find(request.attr("midlet"));
            if (s == null) {
                return status(3);
            }
            s.rms = 0;
            return status(0);
        } else if (name.equals("start")) {
            Suite s = find(request.attr("midlet"));
            String entry = entryName(s, request.attr("entry"));
            if (entry == null) {
                return status(3);
            }
            if (running != null) {
                stopRunning();
            }
            running = s;
            runningEntry = entry;
            paused = false;
            print(entry + ": started");
            return status(0);
        } else if (name.equals("stop") || name.equals("pause") || name.equals("resume")) {
            if (running == null) {
                return status(5);
            }
            if (name.equals("stop")) {
                stopRunning();
            } else {
                paused = name.equals("pause");
                print(runningEntry + ": " + (paused ? "paused" : "resumed"));
            }
            return status(0);
        } else if (name.equals("starttck") || name.equals("bearer") || name.equals("proxy")) {
            print(name + " " + request.attrs);
            return status(0);
        }
        return status(1);
    }

    private void stopRunning() {
        print(runningEntry + ": stopped");
        running = null;
        runningEntry = null;
        paused = false;
    }

    private Suite find(String id) {
        for (Iterator i = suites.iterator(); i.hasNext();) {
            Suite s = (Suite) i.next();
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** The name of the suite's entry point with the given class (or name). */
    private static String entryName(Suite s, String entry) {
        if (s == null) {
            return null;
        }
        for (Iterator i = s.entries.iterator(); i.hasNext();) {
            String[] e = (String[]) i.next();
            if (e[1].equals(entry) || e[0].equals(entry)) {
                return e[0];
            }
        }
        return null;
    }

    private byte[] install(Element request) throws IOException {
        Properties attributes = new Properties();
        Element jad = request.child("jad");
        Element jar = request.child("jar");
        if (jar == null) {
            return status(4);
        }
        if (jad != null) {
            for (String line : new String(jad.data, "UTF-8").split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    attributes.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } else {
            JarInputStream jis = new JarInputStream(new ByteArrayInputStream(jar.data));
            Manifest m = jis.getManifest();
            if (m == null) {
                return status(4);
            }
            for (Iterator i = m.getMainAttributes().keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                attributes.setProperty(key.toString(), m.getMainAttributes().get(key).toString());
            }
        }
        Suite s = new Suite();
        s.name = attributes.getProperty("MIDlet-Name", request.attr("name"));
        s.vendor = attributes.getProperty("MIDlet-Vendor", "");
        s.version = attributes.getProperty("MIDlet-Version", "");
        s.jarSize = jar.data.length;
        for (int n = 1; attributes.getProperty("MIDlet-" + n) != null; n++) {
            String[] f = attributes.getProperty("MIDlet-" + n).split(",");
            if (f.length == 3) {
                s.entries.add(new String[] {f[0].trim(), f[2].trim()});
            }
        }
        if (s.name == null || s.entries.isEmpty()) {
            return status(4);
        }
        for (Iterator i = suites.iterator(); i.hasNext();) {
            Suite old = (Suite) i.next();
            if (old.name.equals(s.name) && old.vendor.equals(s.vendor)) {
                i.remove();
            }
        }
        s.id = Integer.toString(nextId++);
        suites.add(s);
        return status(0);
    }

    private static String describe(Suite s) {
        StringBuffer b = new StringBuffer();
        b.append("<midlet name=\"").append(s.name).append("\" id=\"").append(s.id).append("\">");
        b.append("<version name=\"").append(s.version).append("\"/>");
        b.append("<vendor name=\"").append(s.vendor).append("\"/>");
        b.append("<rms bytes=\"").append(s.rms).append("\"/>");
        for (Iterator i = s.entries.iterator(); i.hasNext();) {
            String[] e = (String[]) i.next();
            b.append("<entry id=\"").append(e[1]).append("\" name=\"").append(e[0]).append("\"/>");
        }
        return b.append("</midlet>").toString();
    }

    private static byte[] sizes(String name, long free, long total) throws IOException {
        return ("<" + name + "><free bytes=\"" + free + "\"/><total bytes=\"" + total + "\"/></" + name + ">")
                .getBytes("UTF-8");
    }

    private static byte[] status(int code) throws IOException {
        return ("<status code=\"" + code + "\"/>").getBytes("UTF-8");
    }

    /** A request element: name, attributes, the text or raw bytes inside, child elements. */
    static final class Element {
        String name;
        final Map attrs = new LinkedHashMap();
        byte[] data = new byte[0];
        final List children = new ArrayList();

        String attr(String key) {
            return (String) attrs.get(key);
        }

        Element child(String childName) {
            for (Iterator i = children.iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                if (e.name.equals(childName)) {
                    return e;
                }
            }
            return null;
        }
    }

    /** Reads one element and what it holds from the stream, up to its end tag. */
    static Element read(InputStream in) throws IOException {
        int c;
        while ((c = in.read()) != '<') {
            if (c == -1) {
                throw new IOException("no request");
            }
        }
        StringBuffer tag = new StringBuffer();
        while ((c = in.read()) != '>') {
            if (c == -1) {
                throw new IOException("open tag");
            }
            tag.append((char) c);
        }
        String t = tag.toString().trim();
        boolean empty = t.endsWith("/");
        if (empty) {
            t = t.substring(0, t.length() - 1).trim();
        }
        Element e = new Element();
        int sp = t.indexOf(' ');
        e.name = sp < 0 ? t : t.substring(0, sp);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w[\\w.-]*)=\"([^\"]*)\"").matcher(t);
        while (m.find()) {
            e.attrs.put(m.group(1), m.group(2));
        }
        if (empty) {
            return e;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (e.attr("size") != null) {
            int size = Integer.parseInt(e.attr("size"));
            for (int i = 0; i < size; i++) {
                if ((c = in.read()) == -1) {
                    throw new IOException("short data");
                }
                data.write(c);
            }
        }
        // text, child elements, then the end tag
        while (true) {
            if ((c = in.read()) == -1) {
                throw new IOException("no end tag");
            }
            if (c != '<') {
                data.write(c);
                continue;
            }
            int next = in.read();
            if (next == '/') {
                while ((c = in.read()) != '>' && c != -1) {
                }
                e.data = data.toByteArray();
                return e;
            }
            e.children.add(readAfterLt(in, next));
        }
    }

    private static Element readAfterLt(final InputStream in, final int first) throws IOException {
        return read(new InputStream() {
            int state = 0;

            public int read() throws IOException {
                if (state == 0) {
                    state = 1;
                    return '<';
                }
                if (state == 1) {
                    state = 2;
                    return first;
                }
                return in.read();
            }
        });
    }
}
