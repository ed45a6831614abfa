package com.sun.kvem.ktools.http;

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
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Handles requests
 */
class Handler implements Runnable {
    private static final Debug debug = Debug.create(Handler.class);
    public static final int BUFFER_SIZE = 2048;
    public static final byte[] EOL = {(byte) '\r', (byte) '\n'};

    public static final int HTTP_OK = 200, HTTP_NOT_FOUND = 404, HTTP_BAD_METHOD = 405;

    /* some vintage HTTP response codes */

    public static final int DEFAULT_TIMEOUT = 0;

    /* default timeout = 0 means IDLE checking is not enabled */
    private Socket socket;
    private HttpServer server;
    /**
     * Built once when the class loads and shared by every handler thread; it is only read
     * afterwards, in getContentType.
     */
    public static final Map MIME_TYPES = createMimeTypesMap();

    public Handler(HttpServer server) {
        this.server = server;
    }

    public static Map createMimeTypesMap() {
        /* table to hold MIME Types */
        Map mimeTypeMap = new HashMap();

        // getContentType looks an extension up here only when the name has a dot after its first
        // character, so this entry is hit only by names ending in a dot, e.g. "app." gives
        // extension "" and "content/unknown".
        mimeTypeMap.put("", "content/unknown");

        /* Note: if the extension can not be found then the type is looked up
         * through the MIMETypeHelper helper class.
         */
        mimeTypeMap.put("htm", "text/html");
        mimeTypeMap.put("html", "text/html");
        mimeTypeMap.put("text", "text/plain");
        mimeTypeMap.put("txt", "text/plain");
        mimeTypeMap.put("jad", "text/vnd.sun.j2me.app-descriptor");
        mimeTypeMap.put("jar", "application/java-archive");
        mimeTypeMap.put("png", "image/png");
        mimeTypeMap.put("gif", "image/gif");
        mimeTypeMap.put("jpg", "image/jpeg");
        mimeTypeMap.put("mpg", "video/mpeg");
        mimeTypeMap.put("wav", "audio/x-wav");
        mimeTypeMap.put("mid", "audio/midi");
        mimeTypeMap.put("jts", "audio/jts");
        mimeTypeMap.put("jpp", "text/vnd.sun.pay.provision");

        return mimeTypeMap;
    }

    /**
     * Hands a client socket to this handler's thread. It must hold the monitor to call notify, and
     * it blocks until run() has released the monitor inside wait().
     */
    synchronized void setSocket(Socket socket) {
        this.socket = socket;
        notify();
    }

    /**
     * Holds the monitor for its whole life and gives it up only inside wait(). Each pass serves
     * one socket, clears it and returns this handler to the server's idle pool. An interrupt while
     * idle just loops back and waits again.
     */
    public synchronized void run() {
        while (true) {
            if (socket == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // keep waiting
                    continue;
                }
            }
            try {
                handleClient();
            } catch (Exception e) {
                debug.exception(1, e);
            }
            // Clearing the socket makes the next pass wait for setSocket instead of serving the
            // finished connection again.
            socket = null;
            server.addIdleHandler(this);
        }
    }

    /**
     * data holds the whole receive buffer as text, including its unfilled zero characters.
     * contentLength is -1 when there is no Content-Length header. content is set only once a body
     * of that length has fully arrived.
     */
    class Request {

        int contentLength;
        String data;
        String content;
    }

    /**
     * Reads at most BUFFER_SIZE bytes of request and dispatches on the method. The stream and
     * socket are closed in the finally block on every path, including early returns.
     */
    private void handleClient() throws IOException {
        InputStream is = new BufferedInputStream(socket.getInputStream());
        PrintStream ps = new PrintStream(socket.getOutputStream());

        /* no read timeout: reads block until data arrives */
        socket.setSoTimeout(DEFAULT_TIMEOUT);
        socket.setTcpNoDelay(true);
        byte[] inputBuffer = new byte[BUFFER_SIZE];
        try {
            Request request = new Request();
            int readOffset = 0;
            int bufferSize = BUFFER_SIZE;
            // Read until there is an empty line which is end of all HTTP requests
            while (readOffset < BUFFER_SIZE) {
                // Each read appends at readOffset. Once 2048 bytes have arrived the loop stops and
                // the request is handled with what it has.
                int read = is.read(inputBuffer, readOffset, bufferSize - readOffset);
                if (read == -1) {
                    return;
                }
                readOffset += read;
                // Decodes all 2048 bytes with the platform charset each time. The unread tail
                // stays zero, which shouldKeepReading relies on to find where the body ends.
                request.data = new String(inputBuffer);
                debug.println(1, "received request: {0}", request);
                debug.println(1, "available: {0}", is.available());
                if (!shouldKeepReading(request)) {
                    break;
                }
            }
            if (request == null) {
                return;
            }
            if (isPaymentRequestAndShouldReturn(request.data)) {
                return;
            }
            // The first space-separated token is the method and the second is the path.
            StringTokenizer st = new StringTokenizer(request.data, " ");
            String reqType = st.nextToken();
            if (isInvalidRequestType(reqType, ps)) {
                return;
            }

            // parseDest returns null for paths outside the root, which respond treats as a missing
            // file.
            respond(reqType, parseDest(st.nextToken()), request.content, ps);
        } finally {
            ps.close();
            socket.close();
        }
    }

    /**
     * Returns false once the request is complete. Without Content-Length that is the first blank
     * line. With it, the body starts 4 characters after "\r\n\r\n", or 2 after "\r\r". Example:
     * "\r\n\r\n" at index 100 and length 10 give contentStart 104, and the request is complete
     * when char 114 is zero; content is chars 104 to 113.
     */
    private boolean shouldKeepReading(Request request) {
        parseContentLength(request);


        // Without content the request ends with an empty line.
        if (request.contentLength <= 0) {
            if (request.data.indexOf("\r\n\r\n") != -1 ||
                    request.data.indexOf("\r\r") != -1) {
                return false;
            }
        } else if (request.contentLength > 0) {
            // Find the end of the HTTP headers
            int headerEnd = request.data.indexOf("\r\n\r\n");
            int contentStart = headerEnd != -1 ? headerEnd + 4 : request.data.indexOf("\r\r");
            if (contentStart == -1) {
                // headers are not complete yet
                return true;
            }
            if (headerEnd == -1) {
                contentStart += 2;
            }
            // the request is complete when the buffer is still empty right after the content
            if (request.data.charAt(contentStart + request.contentLength) == 0) {
                request.content = request.data.substring(contentStart, contentStart + request.contentLength);
                return false;
            }
        }
        return true;
    }

    /**
     * The header name match is case-sensitive. The value runs from one character past the colon
     * and its space up to the character before the newline, which drops the CR. "Content-Length:
     * 42\r\n" gives 42. A non-numeric value throws NumberFormatException, which run() logs.
     */
    private void parseContentLength(Request request) {
        int contentLength = -1;
        int contentTereminator = -1;
        int index = request.data.indexOf("Content-Length:");
        debug.println(1, "index: {0}", index);
        if (index != -1) {
            contentTereminator = request.data.indexOf("\n", index);
            if (contentTereminator != -1 ||
                    (contentTereminator = request.data.indexOf('\r', index)) != -1) {
                debug.println(1, "content len str: {0}", request.data.substring(index + "Content-Length:".length() + 1, contentTereminator - 1));
                contentLength = Integer.parseInt(request.data.substring(index + "Content-Length:".length() + 1, contentTereminator - 1));
            }
        }
        request.contentLength = contentLength;
    }

    /**
     * POST always answers 200. HEAD and GET answer 404 when the file is missing or outside the
     * root. Other methods never reach here.
     */
    private void respond(String reqType, File reqFile, String requestContent, PrintStream ps) throws IOException {
        boolean reqFileExists = reqFile != null && reqFile.exists();

        if (reqType.equals("HEAD")) {
            sendHeader(reqFileExists, ps);
            // Directories get no length or type headers.
            if (reqFileExists && (!reqFile.isDirectory())) {
                ps.print("Content-length: " + reqFile.length());
                ps.write(EOL);
                String name = reqFile.getName();
                ps.print("Content-type: " + getContentType(name));
            }
            ps.write(EOL);
            ps.write(EOL);
        } else if (reqType.equals("POST")) {
            /* the posted content is only logged */
            System.out.println("Posted to: " + reqFile + " response: " + requestContent);
            sendHeader(true, ps);
        } else if (reqType.equals("GET")) {
            sendHeader(reqFileExists, ps);
            if (reqFileExists) {
                sendFile(reqFile, ps);

            }
        }
    }

    private File parseDest(String reqPath) {
        // Request paths use '/', so it is converted before the path is resolved against the file
        // system.
        reqPath = reqPath.replace('/', File.separatorChar);
        /* strip the leading separator so the path is resolved under the root directory */
        if (reqPath.startsWith(File.separator)) {
            reqPath = reqPath.substring(1);
        }
        File rootDir = server.getRootDirectory();
        File reqFile = new File(rootDir, reqPath);
        /* only files inside the root directory are served */
        try {
            // Comparing canonical paths resolves ".." segments and links before the check. With no
            // root directory, the base is the working directory, which is also where new
            // File(null, path) resolves.
            String basePath = (rootDir != null ? rootDir : new File("")).getCanonicalPath();
            String filePath = reqFile.getCanonicalPath();
            // The trailing separator keeps a sibling such as /srv/ota2/x from matching base
            // /srv/ota. The equals test still admits the root itself.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                return null;
            }
        } catch (IOException e) {
            debug.exception(1, e);
            return null;
        }
        return reqFile;
    }

    /**
     * Writes a 405 status and returns true for anything but GET, POST or HEAD; the match is
     * case-sensitive.
     */
    private boolean isInvalidRequestType(String reqType, PrintStream ps) throws IOException {
        debug.println(1, "reqType: {0}", reqType);
        if (reqType.equals("GET") ||
                reqType.equals("POST") ||
                reqType.equals("HEAD")) {

            return false;
        }
        ps.print("HTTP/1.0 " + HTTP_BAD_METHOD + " OTA server does not support: " + reqType);
        ps.write(EOL);
        ps.write(EOL);
        ps.flush();
        return true;
    }

    /**
     * Requests mentioning "Pay-" or ".jpp" are given, with the socket and raw text, to a
     * PaymentHandler loaded by reflection. A load failure is only logged. Only "Pay-" requests
     * stop here; ".jpp" requests are still served as files afterwards.
     */
    private boolean isPaymentRequestAndShouldReturn(String data) {
        /* if this is a payment provisioning request, the socket and the request
         * are passed over to the PaymentHandler.
         */
        if (data.indexOf("Pay-") != -1 ||
                data.indexOf(".jpp") != -1) {
            try {
                ClassLoader loader = PathUtils.createClassLoader(PathUtils.parsePathElements(ProfileEnvironment.getDefaultKvemClassPath()));
                loader.loadClass("com.sun.kvem.payment.PaymentHandler").getConstructor(new Class[]{Socket.class, String.class}).newInstance(new Object[]{socket, data});
            } catch (Exception e) {
                debug.exception(1, e);

            }
            if (data.indexOf("Pay-") != -1) {
                // we are fully done
                return true;
            }
        }
        return false;
    }

    /**
     * Sends header. If <code>fileExists</code> is <code>false</code> the user
     * will be presented with error message.
     *
     * @param fileExists whether the requested file exists
     *
     * @param ps the stream which represents the output from the server
     *
     */
    private void sendHeader(boolean fileExists, PrintStream ps) throws IOException {

        int statusCode = 0;
        if (fileExists) {
            statusCode = HTTP_OK;
        } else {
            statusCode = HTTP_NOT_FOUND;
        }
        ps.print("HTTP/1.0 " + statusCode + " OK");
        ps.write(EOL);
        ps.print("Server: WTK OTA server");
        ps.write(EOL);
        ps.print("Date: " + new Date());
        ps.write(EOL);
        /* if file does not exists inform the user. */
        if (!fileExists) {
            ps.write(EOL);
            ps.println("Error ...\n");
        }
    }

    /**
     * Write the data content to the socket output stream
     *
     * @param targFile the file to be sent to the client
     *
     * @param ps the stream which represents the output from the server
     *
     */
    private void sendFile(File targFile, PrintStream ps) throws IOException {
        // Length, date and type headers are written only for regular files. The blank line after
        // them ends the header block either way.
        String mimeType = null;
        InputStream is = null;
        /* get the length and date for the target Files */
        if (!targFile.isDirectory()) {
            /* file length */
            ps.print("Content-length: " + targFile.length());
            ps.write(EOL);
            /* Last modified date */
            ps.print("Last Modified: " + new Date(targFile.lastModified()));
            ps.write(EOL);

            /* Content Type */
            String name = targFile.getName();
            ps.print("Content-type: " + getContentType(name));
            ps.write(EOL);
        }
        ps.write(EOL);
        /* open the target File for reading and write it out to socket. */
        is = new FileInputStream(targFile.getAbsolutePath());

        byte[] buffer = new byte[BUFFER_SIZE];
        int num = 0;
        try {
            // Copies in BUFFER_SIZE chunks until read reports no more data.
            while ((num = is.read(buffer)) > 0) {
                ps.write(buffer, 0, num);
            }
        } finally {
            // The code below guarantees the file is closed even if client stops downloading from HTTP server
            is.close();
        }
    }

    /**
     * Given a filename return a mimetype, so that the end device knows what to do with the file.
     *
     * @param filename the filename
     * @return the MIME Type
     */
    private String getContentType(String filename) {

        // The extension is the text after the last dot. Names with no dot, or only a leading one,
        // skip the table. "game.jad" gives "jad" and text/vnd.sun.j2me.app-descriptor, while
        // "README" passes the whole name to MIMETypeHelper. Table keys are case-sensitive, so
        // "A.JAR" falls through to the helper.
        String mimeType = null;
        //get the file extension
        int fileExtensionIndex = filename.lastIndexOf('.');
        String fileExt = filename.substring(fileExtensionIndex + 1);

        // Look for the file in the mimeTypes table and check whether there was an extension
        // if there was not then call the universal handler.
        if (fileExtensionIndex > 0) {
            mimeType = (String) MIME_TYPES.get(fileExt);
        }

        //check to see if it exists and if not, then call up the universal MIME Type helper function
        if (mimeType == null) {
            //not found
            mimeType = MIMETypeHelper.getMIMEType(fileExt);
        }

        // An empty result from the helper counts as not found.
        if (mimeType == null || "".equals(mimeType)) {
            //still not found
            mimeType = "unknown/unknown";
        }
        return mimeType;
    }
}
