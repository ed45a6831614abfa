package com.sun.kvem.tools.http;

import com.sun.kvem.util.MIMETypeHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class handles an HTTP request.
 * 
 */
public class Handler extends Thread {

    /**
     * Logger shared by all handler threads.
     */
    private final static Logger LOGGER = Logger.getLogger(Handler.class);
    
    /**
     * Size of both the request buffer and the file copy buffer. Request bytes past 2048 are never
     * read, because the read loop stops once the buffer is full.
     */
    public final static int BUFFER_SIZE = 2048;
	/**
	 * CRLF line terminator written after each header line; two in a row end the header block.
	 */
	public final static byte[] EOL = {(byte)'\r', (byte)'\n'};
	public static final int HTTP_OK = 200;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int HTTP_BAD_METHOD = 405;
	/**
	 * Zero passed to setSoTimeout means reads on the client socket block with no time limit.
	 */
	public static final int DEFAULT_TIMEOUT = 0;	
	/**
	 * Shared by all handlers. Keys are extensions without the dot and are matched
	 * case-sensitively, so "JAD" misses the "jad" entry. The empty key covers a name ending in a
	 * dot, such as "file.".
	 */
	public static final Map MIME_TYPES = createMimeTypesMap();
	
	/**
	 * Null while the handler is idle; read and written only while holding this handler's monitor.
	 */
	private Socket socket;
	private HttpServer server;
	private volatile boolean keepRunning = true;
	/**
	 * The server's own list, not a copy, so listeners added to the server later are seen here too.
	 */
	private List<RequestListener> listeners;
	
	public Handler(HttpServer server) {
		this(server, "HTTP Request handler");
	}
	
	public Handler(HttpServer server, String threadName) {
		super(threadName);
		this.server = server;
	}
	
	public static Map createMimeTypesMap() {
		final Map mimeTypes = new HashMap();
		mimeTypes.put("", "content/unknown");
        mimeTypes.put("htm", "text/html");
        mimeTypes.put("html", "text/html");
        mimeTypes.put("text", "text/plain");
        mimeTypes.put("txt", "text/plain");
        mimeTypes.put("jad", "text/vnd.sun.j2me.app-descriptor");
        mimeTypes.put("jar", "application/java-archive");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("gif", "image/gif");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("mpg", "video/mpeg");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("wav", "audio/x-wav");
        mimeTypes.put("mid", "audio/midi");
        mimeTypes.put("jts", "audio/jts");
        mimeTypes.put("jpp", "text/vnd.sun.pay.provision");
        mimeTypes.put("rms", "application/vnd.jcp.javame.midlet-rms");
        return mimeTypes;
	}
	
	/**
	 * Wakes run(), which waits on this monitor for a socket; null marks the handler idle. While
	 * run() is busy with a client it holds the monitor, so this call blocks until that client is
	 * done.
	 */
	public synchronized void setSocket(Socket s) {
        socket = s;
        notify();
    }
	
	/**
	 * run() holds this monitor except inside wait(), so this blocks until any client in progress
	 * is finished. The loop then exits on its next check.
	 */
	public synchronized void stopHandling() {
		keepRunning = false;
		notify();
	}
    
	/**
	 * The whole loop runs with this monitor held, and wait() is the only point where setSocket and
	 * stopHandling can get in. The inner loop rechecks its condition, so interrupts and spurious
	 * wakeups go back to waiting.
	 */
	public synchronized void run() {
        while (true) {
        	while (socket == null && keepRunning) {
        		try {
        			wait();
        		} catch (InterruptedException e) {
        			// Ignore wakeup
				}
        	}
        	
        	// A stop request wins over a socket that was set at the same time.
        	if (!keepRunning) {
        		return;
        	}
        	
        	try {
        		handleClient();
        	} 
        	catch (Exception e) {
        		// Failures are only logged, so the thread survives to serve the next client.
        		LOGGER.error(e, e);
        	}
        	
        	// Clears the socket so the wait loop blocks again, then offers this handler to the
        	// server for reuse.
        	setSocket(null);
        	server.addIdleHandler(this);
        }
    }

	/**
	 * @param listeners the listeners to be notified about requests
	 * 	and reponesses.
	 */
	public void setRequestListeners(List<RequestListener> listeners) {
		this.listeners = listeners;
	}

	/**
     * Services a request from the client. Retrieves the HTTP method from the
     * request, translates to a local path, and dispatches it.
     * Closes the socket after the response is written.
     * 
     * @throws IOException throws if the request cannot be serviced.
     */
    private void handleClient() throws IOException {
    	LOGGER.info("Handling client request");
        InputStream is = new BufferedInputStream(socket.getInputStream());
        PrintStream ps = new PrintStream(socket.getOutputStream());
        socket.setSoTimeout(DEFAULT_TIMEOUT);
        // Disables Nagle's algorithm so the small header writes go out without delay.
        socket.setTcpNoDelay(true);

        byte[] inBuffer = new byte[BUFFER_SIZE];
        try {
        	// index counts bytes read so far; each read fills only the free tail of the buffer.
        	int index = 0;
            Request request = new Request();
        	while (index < BUFFER_SIZE) {                
                int read = is.read(inBuffer, index, BUFFER_SIZE - index);

                if (read == -1) { // no bytes read
                    return;
                }                
                index += read;

                // The string is rebuilt from the whole buffer, so unread positions show up as '\0'
                // characters after the data. shouldKeepReading uses that zero to detect a complete
                // body.
                request.data = new String(inBuffer);
                LOGGER.debug("Request: " + request.data);
                if (!shouldKeepReading(request)) {
                	break;
                }
                
            }            
        	
        	if (request == null) {
        		return;
        	}

        	if (listeners != null) {
        		for(RequestListener listener : listeners) {
        			listener.notifyRequest(request.data);
        		}
        	}
            
            // The method and URL are the first two space-separated tokens; "GET /app.jad HTTP/1.1"
            // gives GET and /app.jad. With no token, NoSuchElementException reaches run(), which
            // logs it.
            StringTokenizer st = new StringTokenizer(request.data, " ");
            String method = st.nextToken();
            if (isInvalidRequestType(method)) {
            	notifyResponse("Invalid request type: " + method);
            	respondToInvalidRequest(method, ps);
            	return;
            }
         
            String url = st.nextToken();
            File dest = parseDest(url);
            if (dest == null) {
            	LOGGER.info("Request was mapped outside the root directory: " + url);
            	notifyResponse("Request was mapped outside the root directory: " + url);
            	// Sends the 404 header, which already carries its short body.
            	sendHeader(false, ps);
            	return;
            }
            LOGGER.info("Request was mapped to the file " + dest);
            notifyResponse(String.format("Request was mapped to the %s file %s", 
            		dest.exists() ? "existing" : "non-existing", dest));
            respond(method, dest, ps);        
        } finally {
            // Closing here covers every return path above, including the early ones.
            ps.close();
            socket.close();
        }
    }
    
    /**
     * Writes a bare 405 status line and a blank line, with no other headers.
     */
    private void respondToInvalidRequest(String method, PrintStream ps) 
    	throws IOException {
    	
    	ps.print("HTTP/1.0 " + HTTP_BAD_METHOD + 
    				" Request '" + method + "' not supported.");
        ps.write(EOL);
        ps.write(EOL);
        ps.flush();
	}

    /**
     * Determines if the server should keep reading the incoming request. When
     * the content length is 0, the server should keep reading until an empty
     * line is detected (this will be the case on a HEAD request). For a 
     * request that uploads one file, the logic must be different: the zero byte
     * at the end of the data should indicate the end of the request.
     * 
     * @param request the request. The length attribute will be updated to the
     * content length
     * @return true if the server should keep waiting for more data or false if
     * the server should stop waiting for more data.
     */
    private boolean shouldKeepReading(Request request) {
        // Headers may still be incomplete, so the length is parsed again on every read. Until a
        // Content-Length header appears, the field keeps its default of 0.
        parseContentLength(request);
		// Zero, which also means no header has been seen yet, waits for the blank line ending the
		// header block.
		if (request.contentLength == 0) {
        	
        	if(request.data.indexOf("\r\n\r\n") != -1 
        			|| request.data.indexOf("\r\r") != -1
        			|| request.data.indexOf("\n\n") != -1 ) {
        		
        		return false;
        	}
        } else if (request.contentLength > 0) {
        	int crlf = request.data.indexOf("\r\n\r\n");
        	int cr = request.data.indexOf("\r\r");
        	// The body starts just past the blank line: "\r\n\r\n" found at 100 gives 104. When
        	// both forms are present, the later start wins.
        	int index = Math.max(crlf == -1 ? -1 : crlf + 4, cr == -1 ? -1 : cr + 2);
        	// A '\0' right after contentLength characters means exactly that many body bytes have
        	// arrived; start 104 and length 10 checks position 114.
        	if (request.data.charAt(index + request.contentLength) == '\0') {
        		request.content = request.data.substring(index, index + request.contentLength);
        		return false;
        	}
        }
		return true;
	}

    /**
     * Parses the Content-Length header in case the request
     * has a body.
     * @param request holds the request data as a string. The request length
     * parser header is updated in case exists a Content-Length header
     */
	private void parseContentLength(Request request) {
		// -1 means not found, so an absent header leaves the request's current length unchanged.
		int contentLength = -1;
        String lengthKey = "Content-Length:";
        int index = request.data.indexOf(lengthKey);
        LOGGER.debug("index: " + index);        
        int lineEnd;
        if (index != -1 && 
        		((lineEnd = request.data.indexOf("\n", index)) != -1 
        		|| (lineEnd = request.data.indexOf((char)0x0D, index)) != -1)) {
        	
        	// Steps back over the '\r' before '\n'. The +1 below skips one space after the colon,
        	// so "Content-Length: 42\r\n" yields "42". Any other text there makes parseInt throw
        	// NumberFormatException.
        	lineEnd--;
            String lengthHeader = request.data.substring(
            		index + lengthKey.length() + 1, lineEnd);
            LOGGER.debug("Content-Length header: " + lengthHeader);        
            contentLength = Integer.parseInt(lengthHeader);
        } 
        
        if (contentLength >= 0) {
        	request.contentLength = contentLength;
        }
	}

    
    
    /**
     * Generates the response to a request. If the method is invalid,
     * respond with an invalid method message. 
     * 
     * @param method the method used in the request.
     * @param dest the destination file.
     * @param ps the print stream to write the response to.
     * @throws IOException
     */
    private void respond(String method, File dest, PrintStream ps) 
    	throws IOException {

        boolean exists = dest.exists();
        LOGGER.info("Requested file exists: " + exists);
        if (method.equals("HEAD")) {
        	sendHeader(exists, ps);

        	// Directories get neither a length nor a type.
        	if (exists && !dest.isDirectory()) {
        		ps.print("Content-length: " + dest.length());
        		ps.write(EOL);
        		String name = dest.getName();
        		ps.print("Content-type: " + getContentType(name));
        	}

        	// Ends the Content-type line, then writes the blank line that closes the headers.
        	ps.write(EOL);
        	ps.write(EOL);
        } else if (method.equals("GET")) {
        	sendHeader(exists, ps);

        	// For a missing file, sendHeader has already written the 404 body.
        	if (exists) {
        		sendFile(dest, ps);
        	}
        }
    } 
     
    /**
     * Parses the an URL from a HTTP request.
     * 
     * @param url the URL from the request.
     * @return a file abstraction for the requested file, or null if the
     * requested file is not located inside the root directory.
     */
    private File parseDest(String url) {
    	// Separators are converted first so the leading-separator strip and the root check work on
    	// every platform.
    	url = url.replace('/', File.separatorChar);

    	if (url.startsWith(File.separator)) {
    		url = url.substring(1);
    	}

    	// The query is cut before decoding, so an encoded "%3F" stays part of the file name.
    	int searchStart = url.indexOf('?');

    	if (searchStart >= 0) {
    		url = url.substring(0, searchStart);
    	}

    	try {
    		// Every JVM supports UTF-8, so the exception cannot occur; '+' decodes to a space.
    		url = URLDecoder.decode(url, "UTF-8");
    	} catch (UnsupportedEncodingException wontHappen) {}

    	File root = server.getRootDirectory();
    	File dest = new File(root, url);
    	// The canonical comparison rejects ".." and links that leave the root: "../x" under root
    	// /srv resolves to /x, which gives null.
    	return isInsideRoot(root, dest) ? dest : null;
	}

    /**
     * A null root stands for the current working directory. The prefix ends in a separator, so
     * /srv/rootX does not count as inside /srv/root.
     */
    private boolean isInsideRoot(File root, File dest) {
    	try {
    		File base = (root == null) ? new File("").getCanonicalFile() 
    				: root.getCanonicalFile();
    		String basePath = base.getPath();
    		String destPath = dest.getCanonicalPath();
    		if (destPath.equals(basePath)) {
    			return true;
    		}
    		String prefix = basePath.endsWith(File.separator) 
    				? basePath : basePath + File.separator;
    		return destPath.startsWith(prefix);
    	} catch (IOException e) {
    		LOGGER.error(e, e);
    		// If canonicalisation fails, the path is treated as outside the root.
    		return false;
    	}
    }
    
    private boolean isInvalidRequestType(String method) throws IOException {
        // Only GET and HEAD are served, matched case-sensitively.
        if (method.equals("GET") || method.equals("HEAD")) {
        	return false;
        }

        return true;
    }
    
    private void sendHeader(boolean exists, PrintStream ps) 
    		throws IOException {
    	int code = (exists ? HTTP_OK : HTTP_NOT_FOUND);
    	// The reason phrase is always "OK", whatever the code.
    	ps.print("HTTP/1.0 " + code + " " + "OK");
    	ps.write(EOL);
    	ps.print("Server: " + "WTK HTTP server");
    	ps.write(EOL);
    	ps.print("Date: " + new Date());
    	ps.write(EOL);

    	// For a missing file, the blank line and a short body are written here, so the header
    	// block is already closed on return.
    	if (!exists) {
    		ps.write(EOL);
    		ps.println("Error ...\n");
    	}
	}
    
    private void sendFile(File file, PrintStream ps) 
    	throws IOException {
    	if (!file.isDirectory()) {
    		ps.print("Content-length: " + file.length());
    		ps.write(EOL);
    		ps.print("Last Modified: " + new Date(file.lastModified()));
    		ps.write(EOL);
    		String name = file.getName();
    		ps.print("Content-type: " + getContentType(name));
    		ps.write(EOL);
    	}

    	ps.write(EOL);

    	InputStream is = new FileInputStream(file.getAbsolutePath());
    	byte buffer[] = new byte[BUFFER_SIZE];

    	try {
    		int bytesRead;

    		while ((bytesRead = is.read(buffer)) > 0) {
    			ps.write(buffer, 0, bytesRead);
    		}
    	} 
    	finally {
    		is.close();
    	}
	}
    
    /**
     * Names without a dot, or with only a leading one such as ".profile", skip the table and go
     * straight to MIMETypeHelper with the whole name.
     */
    private String getContentType(String name) {
    	int index = name.lastIndexOf('.');
    	String extension = name.substring(index+1);
    	String type = null;        

    	if (index > 0) {
    		type = (String) MIME_TYPES.get(extension);
    	}

    	if (type == null) {
    		type = MIMETypeHelper.getMIMEType(extension);
    	}

    	// Final fallback when neither the table nor the helper knows the extension.
    	if ((type == null) || "".equals(type)) {
    		type = "unknown/unknown";
    	}

    	return type;
	}
    
    private void notifyResponse(String response) {
    	if (listeners != null) {
    		for(RequestListener listener : listeners) {
    			listener.notifyResponse(response);
    		}
    	}
    }
    
    /**
     * contentLength starts at 0; content is set only once the whole body has arrived.
     */
    class Request {
    	int contentLength;
    	String data;
    	String content;
    }
}
