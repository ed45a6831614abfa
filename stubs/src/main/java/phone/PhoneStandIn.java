// Stand-in for the phone on the serial port (a host the connection proxy talks to; not rebuilt).
// It listens on 127.0.0.1 as a TCP-backed serial port (proxy.TCPCommDriver, proxy.tcpcommport.*),
// serves one client at a time (a second open is refused, as a held serial port would be), answers
// the AT commands ATE0/ATE1/AT and AT*ESSTCP, then speaks SSTCP in SLIP frames: pings and the hard
// terminate on port 5, connections with segments, acknowledgements and retransmission. Behind it
// run the phone's services: the tool XML service (port 6080, PhoneState) and the device output
// stream (port 6081); it can also open a connection to the proxy's SITUP handler (port 42).
// Start: ./run phone.PhoneStandIn [port]  (default 6090); type "situp <host> <port> <text>" to
// have the phone send text over a TCP connection the proxy opens for it, and print the answer.
package phone;

import com.sonyericsson.sdkme.io.sstcp.Segment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The serve thread accepts one socket and stops listening. A Link then reads that socket byte by
 * byte: first as AT command lines, and after AT*ESSTCP as SLIP frames. Each frame becomes a
 * Segment routed to a Conn by the key (local port << 16) | remote port. Each Conn keeps its state,
 * unacknowledged segments and received bytes under its own monitor, and readers and writers wait
 * on it. Writers wait up to 30 s while the peer's window is full. A second thread per Link
 * resends, every 500 ms, any segment left unacknowledged for over 1.5 s. Link.open, used by situp,
 * waits up to 10 s for a SYN-ACK that the serve thread delivers, so it must be called from another
 * thread, as the console loop does.
 */
public final class PhoneStandIn {

    /** The SSTCP port of the tool XML service. */
    public static final int TOOL_PORT = 6080;

    /** The SSTCP port of the device output stream. */
    public static final int OUTPUT_PORT = 6081;

    /** The proxy's SITUP handler port. */
    public static final int SITUP_PORT = 42;

    private static final int WINDOW = 40;

    /** Size code of the segments this side announces and accepts (3: 256 bytes). */
    private static final int SIZE_CODE = 3;

    private final int port;

    private final PhoneState phoneState = new PhoneState();

    private final Random random = new Random();

    private volatile ServerSocket server;

    private volatile Link link;

    private volatile boolean running = true;

    private int nextEphemeral = 3000;

    public PhoneStandIn(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        PhoneStandIn phone = new PhoneStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 6090);
        phone.start();
        System.out.println("phone stand-in listening on 127.0.0.1:" + phone.port);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 4);
            if (w.length == 4 && w[0].equals("situp")) {
                try {
                    System.out.println("answer: " + phone.situp(w[1], Integer.parseInt(w[2]), w[3]));
                } catch (IOException e) {
                    System.out.println("situp failed: " + e.getMessage());
                }
            } else if (w[0].length() > 0) {
                System.out.println("commands: situp <host> <port> <text>");
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts listening; returns at once. */
    public void start() throws IOException {
        server = listen();
        Thread t = new Thread("phone stand-in") {
            public void run() {
                serve();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
            if (link != null) {
                link.socket.close();
            }
        } catch (IOException e) {
        }
    }

    private ServerSocket listen() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 1);
        return s;
    }

    private void serve() {
        while (running) {
            try {
                Socket socket = server.accept();
                // The port is held while a client has it: stop listening until it lets go.
                server.close();
                link = new Link(socket);
                link.run();
                link = null;
                if (running) {
                    server = listen();
                }
            } catch (IOException e) {
                if (running) {
                    try {
                        Thread.sleep(200);
                        server = listen();
                    } catch (Exception again) {
                    }
                }
            }
        }
    }

    /**
     * Has the phone open a connection to the proxy's SITUP handler, ask it to open a TCP
     * connection to host:port, send the text there and read the answer.
     */
    public String situp(String host, int tcpPort, String text) throws IOException {
        Link l = link;
        if (l == null || !l.sstcp) {
            throw new IOException("not in SSTCP mode");
        }
        Conn c = l.open(SITUP_PORT);
        try {
            InputStream in = c.in;
            byte[] addr = host.getBytes("US-ASCII");
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            cmd.write(1);
            cmd.write(tcpPort & 0xff);
            cmd.write(tcpPort >> 8);
            cmd.write(addr.length & 0xff);
            cmd.write(addr.length >> 8);
            cmd.write(addr);
            c.write(cmd.toByteArray());
            if (in.read() != 3) {
                throw new IOException("SITUP connect failed");
            }
            int id = in.read();
            byte[] data = text.getBytes("UTF-8");
            cmd.reset();
            cmd.write(4);
            cmd.write(id);
            cmd.write(data.length & 0xff);
            cmd.write(data.length >> 8);
            cmd.write(data);
            c.write(cmd.toByteArray());
            if (in.read() != 5 || in.read() != id) {
                throw new IOException("SITUP write failed");
            }
            c.write(new byte[] {7, (byte) id, (byte) 0, (byte) 4});
            if (in.read() != 8 || in.read() != id) {
                throw new IOException("SITUP read failed");
            }
            int len = in.read() | (in.read() << 8);
            byte[] answer = new byte[len];
            for (int i = 0; i < len; i++) {
                answer[i] = (byte) in.read();
            }
            c.write(new byte[] {10, (byte) id});
            if (in.read() != 11) {
                throw new IOException("SITUP disconnect failed");
            }
            return new String(answer, "UTF-8");
        } finally {
            c.close();
        }
    }

    /** One client of the serial port: AT command mode, then SSTCP mode. */
    private final class Link {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        volatile boolean sstcp = false;
        boolean echo = true;
        final Hashtable conns = new Hashtable();
        Thread timer;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        void run() {
            timer = new Thread("phone retransmit") {
                public void run() {
                    while (!socket.isClosed()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        for (Iterator i = new ArrayList(conns.values()).iterator(); i.hasNext();) {
                            ((Conn) i.next()).retransmit();
                        }
                    }
                }
            };
            timer.setDaemon(true);
            timer.start();
            try {
                StringBuffer line = new StringBuffer();
                ByteArrayOutputStream frame = null;
                boolean escape = false;
                int b;
                while ((b = in.read()) != -1) {
                    if (!sstcp) {
                        if (b == '\n') {
                            continue;
                        }
                        if (echo) {
                            send(new byte[] {(byte) b});
                        }
                        if (b != '\r') {
                            line.append((char) b);
                            continue;
                        }
                        atCommand(line.toString().trim().toUpperCase());
                        line.setLength(0);
                    } else if (b == 0xC0) {
                        if (frame != null && frame.size() > 0) {
                            segment(frame.toByteArray());
                        }
                        frame = new ByteArrayOutputStream();
                        escape = false;
                    } else if (frame != null) {
                        if (escape) {
                            frame.write(b == 0xDC ? 0xC0 : b == 0xDD ? 0xDB : b);
                            escape = false;
                        } else if (b == 0xDB) {
                            escape = true;
                        } else {
                            frame.write(b);
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                closeAll();
                try {
                    socket.close();
                } catch (IOException e) {
                }
                timer.interrupt();
            }
        }

        /**
         * Each line is matched whole. A V.250 modem accepts several commands after one AT, such as
         * ATE0V1, but those get ERROR here.
         */
        void atCommand(String cmd) throws IOException {
            String reply = "OK";
            if (cmd.equals("ATE0")) {
                echo = false;
            } else if (cmd.equals("ATE1")) {
                echo = true;
            } else if (cmd.equals("AT*ESSTCP")) {
                reply = "CONNECT";
                sstcp = true;
            } else if (!cmd.equals("AT") && cmd.length() > 0) {
                reply = "ERROR";
            }
            if (cmd.length() > 0) {
                send(("\r\n" + reply + "\r\n").getBytes("US-ASCII"));
            }
        }

        synchronized void send(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        /** Sends a segment in a SLIP frame. */
        void send(Segment seg) throws IOException {
            seg.finalizeHeader();
            seg.setChecksum(0);
            seg.setChecksum(seg.computeChecksum());
            byte[] buf = seg.getBuffer();
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0xC0);
            for (int i = 0; i < seg.getLength(); i++) {
                int v = buf[i] & 0xff;
                if (v == 0xC0) {
                    f.write(0xDB);
                    f.write(0xDC);
                } else if (v == 0xDB) {
                    f.write(0xDB);
                    f.write(0xDD);
                } else {
                    f.write(v);
                }
            }
            f.write(0xC0);
            send(f.toByteArray());
        }

        Segment control(int src, int dst, int seq, int ack, boolean syn, boolean ackFlag) {
            Segment s = new Segment(0, SIZE_CODE);
            s.setSrcPort(src);
            s.setDstPort(dst);
            s.setSeqNum(seq);
            s.setAckNum(ack);
            s.setWindow(WINDOW);
            s.setSyn(syn);
            s.setAck(ackFlag);
            return s;
        }

        void segment(byte[] bytes) throws IOException {
            if (bytes.length < Segment.HEADER_SIZE) {
                return;
            }
            Segment seg = new Segment(bytes.length, SIZE_CODE);
            System.arraycopy(bytes, 0, seg.getBuffer(), 0, bytes.length);
            int sum = seg.getChecksum();
            seg.setChecksum(0);
            seg.parseHeader();
            if (seg.getVersion() != 1 || seg.getLength() != bytes.length || seg.computeChecksum() != sum) {
                return;
            }
            int dst = seg.getDstPort();
            int src = seg.getSrcPort();
            if (dst == 5 && src == 5) {
                if (seg.isRst()) {
                    // hard terminate: back to AT command mode
                    closeAll();
                    sstcp = false;
                } else if (seg.isSyn() && !seg.isAck()) {
                    send(control(5, 5, 0, 0, true, true));
                }
                return;
            }
            Integer key = new Integer((dst << 16) | src);
            Conn c = (Conn) conns.get(key);
            if (c == null || c.state == Conn.CLOSED && seg.isSyn() && !seg.isAck()) {
                if (seg.isSyn() && !seg.isAck() && (dst == TOOL_PORT || dst == OUTPUT_PORT)) {
                    c = new Conn(this, dst, src);
                    c.rcvNext = seg.getSeqNum();
                    c.peerCode = seg.getMss();
                    c.state = Conn.SYN_RCVD;
                    conns.put(key, c);
                    send(control(dst, src, c.sndNext, c.rcvNext, true, true));
                } else if (!seg.isRst()) {
                    Segment rst = control(dst, src, seg.getAckNum(), seg.getSeqNum(), false, false);
                    rst.setRst(true);
                    send(rst);
                }
                return;
            }
            c.receive(seg);
        }

        /** Opens a connection from the phone to a port of the proxy. */
        Conn open(int dstPort) throws IOException {
            int src;
            synchronized (PhoneStandIn.this) {
                src = nextEphemeral++;
            }
            Conn c = new Conn(this, src, dstPort);
            c.state = Conn.SYN_SENT;
            conns.put(new Integer((src << 16) | dstPort), c);
            send(control(src, dstPort, c.sndNext, 0, true, false));
            synchronized (c) {
                long end = System.currentTimeMillis() + 10000;
                while (c.state == Conn.SYN_SENT && System.currentTimeMillis() < end) {
                    try {
                        c.wait(200);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (c.state != Conn.ESTABLISHED) {
                c.drop();
                throw new IOException("no answer from port " + dstPort);
            }
            return c;
        }

        void closeAll() {
            for (Iterator i = new ArrayList(conns.values()).iterator(); i.hasNext();) {
                ((Conn) i.next()).drop();
            }
        }
    }

    /** One SSTCP connection: sequence numbers count segments, FIN takes one. */
    private final class Conn {
        static final int SYN_SENT = 1;
        static final int SYN_RCVD = 2;
        static final int ESTABLISHED = 3;
        static final int CLOSED = 4;

        final Link link;
        final int local;
        final int remote;
        int state;
        int sndNext = random.nextInt() & 0xffff;
        int rcvNext;
        int peerCode = SIZE_CODE;
        int peerWindow = 1;
        boolean finSent = false;
        boolean inputClosed = false;
        final List unacked = new ArrayList();
        final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
        int readPos = 0;

        final InputStream in = new InputStream() {
            public int read() throws IOException {
                synchronized (Conn.this) {
                    while (readPos >= inbound.size()) {
                        if (inputClosed || state == CLOSED) {
                            return -1;
                        }
                        try {
                            Conn.this.wait(500);
                        } catch (InterruptedException e) {
                            return -1;
                        }
                    }
                    return inbound.toByteArray()[readPos++] & 0xff;
                }
            }
        };

        Conn(Link link, int local, int remote) {
            this.link = link;
            this.local = local;
            this.remote = remote;
        }

        synchronized void receive(Segment seg) throws IOException {
            if (seg.isRst()) {
                drop();
                return;
            }
            peerWindow = seg.getWindow();
            if (seg.isAck()) {
                int ack = seg.getAckNum();
                for (Iterator i = unacked.iterator(); i.hasNext();) {
                    Segment s = (Segment) i.next();
                    int d = (ack - s.getSeqNum()) & 0xffff;
                    if (d > 0 && d < 0x8000) {
                        i.remove();
                    }
                }
            }
            if (state == SYN_SENT) {
                if (seg.isSyn() && seg.isAck()) {
                    rcvNext = seg.getSeqNum();
                    peerCode = seg.getMss();
                    state = ESTABLISHED;
                    link.send(link.control(local, remote, sndNext, rcvNext, false, true));
                }
                notifyAll();
                return;
            }
            if (state == SYN_RCVD && seg.isAck() && !seg.isSyn()) {
                state = ESTABLISHED;
                if (local == TOOL_PORT) {
                    serveTool();
                } else if (local == OUTPUT_PORT) {
                    addOutput();
                }
            }
            boolean ackNeeded = false;
            int len = seg.getPayloadLen();
            if (len > 0) {
                ackNeeded = true;
                if (seg.getSeqNum() == rcvNext) {
                    byte[] data = new byte[len];
                    seg.getData(data, 0, len);
                    inbound.write(data, 0, len);
                    rcvNext = (rcvNext + 1) & 0xffff;
                }
            }
            if (seg.isFin() && (seg.getSeqNum() == rcvNext || ((seg.getSeqNum() + 1) & 0xffff) == rcvNext)) {
                rcvNext = (seg.getSeqNum() + 1) & 0xffff;
                inputClosed = true;
                ackNeeded = true;
            }
            if (ackNeeded) {
                link.send(link.control(local, remote, sndNext, rcvNext, false, true));
            }
            if (finSent && inputClosed) {
                forget();
            }
            notifyAll();
        }

        private void addOutput() {
            phoneState.addOutput(new PhoneState.Output() {
                public boolean print(String text) {
                    try {
                        write((text + "\n").getBytes("UTF-8"));
                        return state == ESTABLISHED && !inputClosed;
                    } catch (IOException e) {
                        return false;
                    }
                }
            });
        }

        /** Answers one tool request, then closes the connection. */
        private void serveTool() {
            Thread t = new Thread("phone tool service") {
                public void run() {
                    try {
                        byte[] answer = phoneState.handle(in);
                        write(answer);
                    } catch (IOException e) {
                    } finally {
                        close();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        /** Sends the bytes in segments the peer can take, within its window. */
        void write(byte[] data) throws IOException {
            int max = Math.max(1, com.sonyericsson.sdkme.common.SerialParameters.maxSegmentSizeBytes(
                    Math.min(peerCode, SIZE_CODE)) - Segment.HEADER_SIZE);
            for (int off = 0; off < data.length; off += max) {
                int n = Math.min(max, data.length - off);
                Segment s = new Segment(Segment.HEADER_SIZE + n, SIZE_CODE);
                s.putData(data, off, n);
                s.setPush(true);
                queue(s);
            }
        }

        void close() {
            Segment s = new Segment(0, SIZE_CODE);
            s.setFin(true);
            try {
                queue(s);
            } catch (IOException e) {
            }
            synchronized (this) {
                finSent = true;
                if (inputClosed) {
                    forget();
                }
            }
        }

        private synchronized void queue(Segment s) throws IOException {
            long end = System.currentTimeMillis() + 30000;
            while (state == ESTABLISHED && unacked.size() >= Math.max(1, peerWindow)
                    && System.currentTimeMillis() < end) {
                try {
                    wait(200);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (state != ESTABLISHED) {
                throw new IOException("connection closed");
            }
            s.setSrcPort(local);
            s.setDstPort(remote);
            s.setSeqNum(sndNext);
            sndNext = (sndNext + 1) & 0xffff;
            unacked.add(s);
            transmit(s);
        }

        private void transmit(Segment s) throws IOException {
            s.setAck(true);
            s.setAckNum(rcvNext);
            s.setWindow(WINDOW);
            s.setSendTime(System.currentTimeMillis());
            link.send(s);
        }

        synchronized void retransmit() {
            long now = System.currentTimeMillis();
            for (Iterator i = unacked.iterator(); i.hasNext();) {
                Segment s = (Segment) i.next();
                if (now - s.getSendTime() > 1500) {
                    try {
                        transmit(s);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }

        synchronized void drop() {
            state = CLOSED;
            forget();
            notifyAll();
        }

        /**
         * Closed, but kept (as TCP's TIME-WAIT) until the peer opens a new connection on the same
         * ports: a late segment of the peer's close gets an ACK, not a reset that would make the
         * peer drop what it has received and not yet read.
         */
        private void forget() {
            state = CLOSED;
            unacked.clear();
        }
    }
}
