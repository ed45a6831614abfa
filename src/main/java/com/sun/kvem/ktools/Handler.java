/*
 * Serves one HTTP connection at a time for the OTA server and then waits to be reused for the next
 * one. setSocket hands over a socket and wakes run, which calls handleClient and then puts the
 * handler back in OTAServer's idle queue. handleClient reads the request into a 2048-byte buffer,
 * passes payment requests to a payment handler loaded by reflection, and answers GET, HEAD and
 * POST for files under OTAServer.getRootDir(). The same buffer is then reused by sendFile to copy
 * file contents.
 */
package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.util.MIMETypeHelper;
import com.sun.kvem.util.PathUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

class Handler implements Runnable {
    
    private static final Debug debug = Debug.create(Handler.class);
    /**
     * Caps how many request bytes are read, and sets the chunk size used to copy files.
     */
    private static final int BUF_SIZE = 2048;
    
    /**
     * Written after each header line; two in a row end the header block.
     */
    private static final byte EOL[] = {(byte)'\r', (byte)'\n'};
    
    /* buffer to use for requests */
    byte[] buf;
    /* Socket to client we're handling */
    private Socket socket;
    public static final int HTTP_OK = 200;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_BAD_METHOD = 405;
    
    /**
     * Passed to setSoTimeout; zero means reads block with no time limit.
     */
    private static int Timeout = 0;
    
    /**
     * Maps a file extension, without its dot, to a MIME type; getContentType checks this map
     * before MIMETypeHelper.
     */
    static Hashtable mimeMap = new Hashtable();
    
    static {
        createMIMEmap();
    }
    
    static void createMIMEmap() {
        // A name ending in a dot, such as "foo.", has the empty extension and so gets this type.
        mimeMap.put("", "content/unknown");
        mimeMap.put("htm", "text/html");
        mimeMap.put("html", "text/html");
        mimeMap.put("text", "text/plain");
        mimeMap.put("txt", "text/plain");
        mimeMap.put("jad", "text/vnd.sun.j2me.app-descriptor");
        mimeMap.put("jar", "application/java-archive");
        mimeMap.put("png", "image/png");
        mimeMap.put("gif", "image/gif");
        mimeMap.put("jpg", "image/jpeg");
        mimeMap.put("mpg", "video/mpeg");
        mimeMap.put("wav", "audio/x-wav");
        mimeMap.put("mid", "audio/midi");
        mimeMap.put("jts", "audio/jts");
        mimeMap.put("jpp", "text/vnd.sun.pay.provision");
    }
    
    private void handleClient() throws IOException {
        InputStream is = new BufferedInputStream(socket.getInputStream());
        PrintStream ps = new PrintStream(socket.getOutputStream());
        socket.setSoTimeout(Timeout);
        socket.setTcpNoDelay(true);
        String response = null;
        
        // Reallocated for each connection and shared with sendFile for the copy loop.
        buf = new byte[BUF_SIZE];
        
        try {
            int     cidx = -1;
            int     eidx = -1;
            int     rlen = -1;
            /* number of bytes received so far */
            int     received = 0;
            /* read the request in its entirety */
            String  str = null;
            // Each pass rebuilds str from the whole buffer, so bytes not yet received appear as
            // zero characters after the request text.
            while (received < BUF_SIZE) {
                int n =  is.read(buf, received, BUF_SIZE-received);
                // Returning here still runs the finally block, which closes the stream and the
                // socket.
                if (n == -1) {
                    /*
                     * EOF before we got the entire request.
                     */
                    return;
                }
                received += n;
                
                str = new String(buf);
                debug.println(1, "received request: {0}", str);
                debug.println(1, "available: {0}", is.available());
                cidx = str.indexOf("Content-Length:");
                debug.println(1, "index: {0}", cidx );
                if (cidx != -1) {
                    if ((eidx = str.indexOf("\n", cidx)) != -1 ||
                    (eidx = str.indexOf('\r', cidx)) != -1) {
                        /* End of the Content-Length: header */
                        --eidx;        /* get to the start of the EOL */
                        debug.println(1, "content len str: {0}", str.substring(cidx+16, eidx));
                        // cidx+16 skips the 15 characters of "Content-Length:" and one space; for
                        // "Content-Length: 42\r\n", eidx lands on the '\r' and the substring is
                        // "42".
                        rlen = Integer.parseInt(str.substring(cidx+16, eidx));
                    }
                }
                // With no positive length, the request ends at the first blank line, written as
                // either CRLFCRLF or CRCR.
                if (rlen <= 0) {
                    if (str.indexOf("\r\n\r\n") != -1 ||
                    str.indexOf("\r\r") != -1) {
                        break;
                    }
                }
                if (rlen > 0) {
                    int didx2 = str.indexOf("\r\n\r\n");
                    int didx3 = str.indexOf("\r\r");
                    // The body starts after whichever blank-line marker ends later; for CRLFCRLF
                    // at index 96, offset is 100.
                    int offset = Math.max(didx2 == -1 ? -1 : didx2 + 4,
                                          didx3 == -1 ? -1 : didx3 + 2);
                    // When the character at offset+rlen is still a zero of the unfilled buffer,
                    // the rlen characters from offset are kept as the posted body.
                    if (str.charAt(offset + rlen) == (char)0) {
                        response = str.substring(offset, offset + rlen);
                        break;
                    }
                }
            }
            
            if (str == null) {
                return;
            }
            // Only requests with a "Pay-" header are handed over entirely; ".jpp" requests also go
            // through the normal file handling below.
            boolean isPay = (str.indexOf("Pay-") != -1 ||
                             str.indexOf(".jpp") != -1);
            if (isPay) {
                try {
                    String classpath = ProfileEnvironment.getDefaultKvemClassPath();
                    // The payment class is loaded from the default toolkit class path, and any
                    // failure is only logged.
                    ClassLoader cl = PathUtils.createClassLoader(PathUtils.parsePathElements(classpath));
                    Class cls = cl.loadClass("com.sun.kvem.payment.PaymentHandler");
                    Constructor ctr = cls.getConstructor(new Class[]{Socket.class, String.class});
                    ctr.newInstance(new Object[] {socket, str});
                } catch (Exception e) {
                    debug.exception(1,e);
                }
                if (str.indexOf("Pay-") != -1) {
                    // Requests carrying payment headers are left to the payment handler
                    return;
                }
            }
            // The first space-separated token is the method and the second is the requested path.
            StringTokenizer st = new StringTokenizer(str, " ");
            String reqType = st.nextToken();
            debug.println(1, "reqType: {0}", reqType);
            if ( (!reqType.equals("GET")) && (!reqType.equals("POST")) &&
            (!reqType.equals("HEAD")) ) {
                // Unsupported methods get a status line and a blank line with no body.
                ps.print("HTTP/1.0 " + HTTP_BAD_METHOD +
                " OTA server does not support: " + reqType);
                ps.write(EOL);
                ps.write(EOL);
                ps.flush();
                return;
            }
            // Turns "/app/x.jad" into "app\x.jad" on Windows, so that new File(root, fname)
            // resolves relative to the root.
            String fname = st.nextToken().replace('/', File.separatorChar);
            
            if (fname.startsWith(File.separator)) {
                fname = fname.substring(1);
            }
            /* only files below the root directory are served */
            File targ = new File(OTAServer.getRootDir(), fname);
            // A path whose canonical form lies outside the root is treated as missing and answered
            // as not found.
            boolean fileExists = isUnderRoot(targ) && targ.exists();
            if (reqType.equals("HEAD")) {
                sendHeader(fileExists, ps);
                // Directories and missing files get only the status block.
                if (fileExists && !targ.isDirectory()) {
                    ps.print("Content-length: " + targ.length());
                    ps.write(EOL);
                    String name = targ.getName();
                    ps.print("Content-type: " + getContentType(name));
                }
                ps.write(EOL);
                ps.write(EOL);
            }
            if (reqType.equals("POST")) {
                // print the posted data on the console
                System.out.println("Posted to: " + targ + " response: " + response);
                // Every POST gets status 200 and no body, whatever the target.
                sendHeader(true, ps);
            }
            if (reqType.equals("GET")) {
                sendHeader(fileExists, ps);
                if (fileExists) {
                    sendFile(targ, ps);
                }
            }
        } finally {
            // Runs on every path, including the early returns, so the connection is always closed
            // before run requeues the handler.
            ps.close();
            socket.close();
        }
    }
    
    /**
     * Synchronized so that wait() and setSocket's notify() share one monitor. A new handler
     * already has its socket when its thread starts, so it skips the wait on the first pass.
     * Exceptions are logged, and the loop always clears the socket and rejoins the idle queue.
     */
    public synchronized void run() {
        while (true) {
            if (socket == null) {
                /* wait for a connection */
                try {
                    wait();
                } catch (InterruptedException e) {
                    /* should not happen */
                    continue;
                }
            }
            try {
                handleClient();
            } catch (Exception e) {
                debug.exception(1, e);
            }
            /* go back in the idle queue */
            socket = null;
            OTAServer.addIdleHandler(this);
        }
    }
    
    /**
     * Writes the status line, Server and Date. For not-found it also ends the headers and writes
     * the error text, so callers add nothing further in that case.
     */
    private void sendHeader(boolean ok, PrintStream ps)
    throws IOException {
        int code = 0;
        if (ok) {
            code = HTTP_OK;
        }else{
            code = HTTP_NOT_FOUND;
        }
        ps.print("HTTP/1.0 " + code + " OK");
        ps.write(EOL);
        ps.print("Server: WTK OTA server");
        ps.write(EOL);
        ps.print("Date: " + new Date());
        ps.write(EOL);
        
        if (!ok) {
            //Must add the empty line so that Gateway/Phone knows that the error text begins
            ps.write(EOL);
            ps.println("Error ...\n");
        }
    }
    
    /**
     * For a regular file, writes length, modification time and type headers, then a blank line,
     * then copies the file in chunks of the buffer size.
     */
    private void sendFile(File targ, PrintStream ps)
    throws IOException {
        InputStream is = null;
        if (!targ.isDirectory()) {
            ps.print("Content-length: " + targ.length());
            ps.write(EOL);
            ps.print("Last Modified: " + new Date(targ.lastModified()));
            ps.write(EOL);
            String name = targ.getName();
            ps.print("Content-type: " + getContentType(name));
            ps.write(EOL);
        }
        ps.write(EOL);
        is = new FileInputStream(targ.getAbsolutePath());
        try {
            int n;
            while ((n = is.read(buf)) > 0) {
                ps.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
    }
    
    /**
     * Synchronized because notify() needs the monitor; it wakes run if run is waiting.
     */
    synchronized void setSocket(Socket socket) {
        this.socket = socket;
        notify();
    }
    
    /**
     * A null root falls back to the current directory. The separator-terminated prefix rejects
     * siblings: with root "/srv/ota", "/srv/ota2/a" fails while "/srv/ota/a" passes.
     */
    private static boolean isUnderRoot(File f) throws IOException {
        File root = OTAServer.getRootDir();
        String base = (root != null ? root : new File(".")).getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
    
    /**
     * The extension is taken after the last dot. Because of i > 0, names with no dot or only a
     * leading dot skip mimeMap: for "README", i is -1, so the whole name goes to MIMETypeHelper. A
     * null or empty result becomes "unknown/unknown".
     */
    private String getContentType(String n) {
        String type;
        int i = n.lastIndexOf('.');
        String ext = n.substring(i+1);
        
        if (i > 0) {
            type = (String) mimeMap.get(ext);
        } else {
            type = null;
        }
        
        if (type == null) {
            type = MIMETypeHelper.getMIMEType(ext);
        }
        
        if ( (type == null) || ("".equals(type)) )  {
            type = "unknown/unknown";
        }
        return type;
    }
    
    
}
