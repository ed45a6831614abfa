package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.proxy.InstanceControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Properties;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class for making an open socket connection with the proxy, or for
 * making an open socket connection, sending a command, and then disposing of
 * the connection.
 * 
 * Note that closeCommandSocket should be called when the last command has been
 * sent with sendCommandAndRead.
 */
public final class ProxyClient implements Serializable
{
    /**
     * Default number of proxy start attempts; connectToProxy overwrites it from "proxy.tries" on
     * every call and falls back to 3 when that property does not parse.
     */
    private int maxTries = 3;
    /**
     * Counts proxy start attempts across the recursive calls of connectToProxy; it is reset to 0
     * on success, on a non-connect IOException and once the limit is reached.
     */
    private int startAttempts = 0;
    /**
     * Set by sendCommandAndRead and read by parseResponse, so parseResponse has nothing to parse
     * until sendCommandAndRead has run.
     */
    private InputStream responseStream = null;
    private Socket connectedSocket = null;
    /**
     * Left open after sendCommandAndRead returns; only closeCommandSocket closes it, and each
     * later call to sendCommandAndRead replaces it.
     */
    private Socket commandSocket = null;

    private ToolAssistant assistant = null;

    /**
     * Closes the socket opened by the last call to sendCommandAndRead.
     */
    public final void closeCommandSocket()
    {
        if (commandSocket == null)
        {
            assistant.getLogger().log("closeProxy called with null socket!",
                    2);
            return;
        }
        try
        {
            // Both directions are shut down before close so the proxy sees end of stream on its
            // side.
            commandSocket.shutdownInput();
            commandSocket.shutdownOutput();
            commandSocket.close();
            assistant.getLogger().log("socket closed", 2);
        }
        catch (IOException exc)
        {
            assistant.getLogger().log("error closing socket",
                    3);
            assistant.getLogger().log(exc.toString(), 3);
        }
    }

    /**
     * Closes the Socket given as an argument.
     * 
     * @param s The socket to close
     */
    public final void closeSocket(Socket s)
    {
        if (s == null)
        {
            assistant.getLogger().log("closeProxy called with null socket!",
                    2);
            return;
        }
        try
        {
            s.shutdownInput();
            s.shutdownOutput();
            s.close();
            assistant.getLogger().log("socket closed", 2);
        }
        catch (IOException exc)
        {
            assistant.getLogger().log("error closing socket",
                    3);
            assistant.getLogger().log(exc.toString(), 3);
        }
    }
    
    /**
     * Returns the port for a command, based on a property for the command, or
     * the default port property used as a last resort.
     * 
     * @param commandName Name of the command. This is used to look up the user's
     *        preference in the properties, and also in the log messages.
     */
    public final int getPort(String commandName)
    {
        // 6080 is kept only when the port property is missing or does not parse as an int.
        int port = 6080; // this is the emergency default if we can't read our
                         // properties.
        Properties p = assistant.getProperties();
        // For a command named "install" this looks up "tool.install.tcpip.port", then falls back
        // to "tool.default.tcpip.port".
        String propName = "tool." + commandName + ".tcpip.port";
        assistant.getLogger().log(("port prop: " + propName),
                2);
        String portS = p.getProperty(propName);
        if (portS == null)
        {
            portS = p.getProperty("tool.default.tcpip.port");
        }
        assistant.getLogger().log(("portS: " + portS), 2);
        // A null portS also throws NumberFormatException here, so a missing property behaves like
        // an invalid one.
        try
        {
            // -- Use as the port number whatever is specified, even if negative.
            port = Integer.parseInt(portS);
        }
        catch (NumberFormatException exc)
        {
            assistant.getLogger().log("invalid port", 3);
            assistant.getLogger().log(exc.toString(), 3);
            assistant.getLogger().log("defaulting to 6080", 3);
        }

        assistant.getLogger().log(
                ("Command: " + commandName + " using tcp/ip port " + port),
                2);
        return port;
    }

    /**
     * Constructor.
     */
    public ProxyClient(ToolAssistant aToolAssistant)
    {

        assistant = aToolAssistant;

        // The result is discarded; only the side effects of the call matter here.
        SdkUtil.getSdkHome();
    }

    public final Socket getConnectedSocket()
    {
        return connectedSocket;
    }

    /**
     * Opens an input stream to the serial proxy
     * 
     * @return an open InputStream on success, null on failure
     */
    public final InputStream openInputStream(String commandName)
    {
        Socket socket = connectToProxy(commandName);
        InputStream inputStream = null;
        // Cleared first so that a failed connect leaves no stale socket from an earlier call.
        connectedSocket = null;

        if (socket != null)
        {
            try
            {
                inputStream = socket.getInputStream();
            }
            catch (Exception exc)
            {
                assistant.getLogger().log(
                        "couldn't read from connection socket", 3);
                assistant.getLogger().log(exc.toString(), 3);
            }
            // The socket is kept even when getInputStream failed, so callers can still close it
            // through getConnectedSocket.
            connectedSocket = socket;
        }

        return inputStream;
    }

    /**
     * Parses a response from the open socket. The response is assumed to be
     * something that the proxy would send: xml data.
     * 
     * @return an XmlElement corresponding to the root of the xml tree on
     *         success
     * @throws IOException
     * @throws SAXException
     */
    public final XmlElement parseResponse() throws IOException, SAXException
    {
        // Parses whatever responseStream holds; when no sendCommandAndRead has run, that stream is
        // still null.
        org.xml.sax.XMLReader reader = new XMLParser();
        TreeBuilderHandler handler = new TreeBuilderHandler();

        reader.setContentHandler(handler);

        reader.parse(new InputSource(responseStream));

        return handler.getRoot();
    }

    /**
     * Executes the serial proxy and returns the process
     * 
     * @return a Process that holds the proxy Process on success, null on
     *         failure or if the proxy is already running.
     */
    public final static Process startSerialProxy()
    {
        Process proxyProc = null;
        
        // The proxy's instance control is queried on port 6079, apart from the command ports read
        // by getPort.
        InstanceControl ic = new InstanceControl(6079);
        String status = "";
        try
        {
            status = ic.getStatus();
            // This compares contents, so any empty status counts as "no status".
            if (!"".equals(status))
            {
                // A proxy reporting "DISCONNECTED" is told to disconnect, and no new process is
                // started for it.
                if ("DISCONNECTED".equals(status))
                {
                    ic.disconnect();
                }
                SdkLogger.getInstance().log(
                        "Serial Proxy is running and it should be connected now.", 
                        2);
                // When the proxy already answers, null is returned just as on a failed start, so
                // callers cannot tell the two apart from the result.
                return proxyProc;
            }
        }
        catch (UnknownHostException uhe)
        {
            SdkLogger.getInstance().log("Serial Proxy status check failed: " + uhe, 2);
        }
        catch (IOException ioe)
        {
            SdkLogger.getInstance().log("Serial Proxy status check failed: " + ioe, 2);
        }
        
        // Any failure of the status check falls through to starting a new proxy process.
        String fs = System.getProperty("file.separator");

        try
        {
            // Note: maybe we want to send something to System.in, but if we have no
            // reason for it we should leave it be.
            proxyProc = Runtime.getRuntime().exec(new String[] {
                    SdkUtil.getSdkHome() + fs + "bin" + fs + "serialproxy.exe" });
        }
        catch (IOException exc)
        {
            SdkLogger.getInstance().log("couldn't start connection proxy", 3);
            SdkLogger.getInstance().log(exc.toString(), 3);
        }

        return proxyProc;
    } // start proxy

    /**
     * Sends a command to the proxy, then reads the response, then closes the
     * socket. This variant blocks until it gets a response or times out. This
     * variant waits forever.
     * 
     * @param command The xml command that the proxy will execute after the
     *        socket connection is made.
     * 
     * @return a canned response: an XmlElement which is a <status> tag with a
     *         "code" attribute corresponding to the listed response.
     */
    public final XmlElement sendCommand(XmlElement command, boolean sendAsync)
    {
        // A timeout of 0 means the read never times out.
        return sendCommandWithTimeout(command, 0, sendAsync);
    } // sendCommand

   /**
     * Sends a command to the proxy, then reads the response.
     * 
     * @param command command.
     * 
     * @return The response to the command
     */
   public final XmlElement sendCommandNoTimeout(XmlElement command) throws IOException
    {
        // Unlike sendCommandWithTimeout, the socket stays open in commandSocket and errors reach
        // the caller as IOException.
        return sendCommandAndRead(command, 0);
    } // sendCommand

    /**
     * Opens a socket to the proxy, sends a command to the proxy, then reads the
     * response, then closes the socket. This variant blocks until it gets a
     * response or times out.
     * 
     * @param command The xml command that the proxy will execute after the
     *        socket connection is made.
     * @param timeoutMillis timeout for read operations, in milliseconds. 0 means
     *        do not timeout.
     * @param sendAsync not used.
     * 
     * @return a canned response: an XmlElement which is a <status> tag with a
     *         "code" attribute corresponding to the listed response.
     */
    public final synchronized XmlElement sendCommandWithTimeout(XmlElement command, int timeoutMillis,
            boolean sendAsync)
    {
        // Synchronized, so only one of these command round trips runs per client at a time.
        Socket proxySocket = null;
        XmlElement response = null;

        try
        {
            OutputStream os = null;

            assistant.getLogger().log(
                    "opening socket to proxy", 2);
            // connectToProxy returns null on failure, so getOutputStream below throws, and that is
            // reported as status code 60.
            proxySocket = connectToProxy(command.getName());

            try
            {
                os = proxySocket.getOutputStream();
                assistant.getLogger().log("Sending command: " 
                        + command.getName(), 2);
                assistant.getLogger().log("Sending command: " 
                        + command.toString(), 1);
                os.write(command.toBytes());
                os.flush();
            }
            catch (Exception exc)
            {
                assistant.getLogger().log(
                        "couldn't write to connection socket:" 
                                + exc.toString(), 3);
                assistant.getLogger().log(exc.toString(), 3);
                // The socket is closed here and again in the finally block; closeSocket logs the
                // error from the second close and does not throw.
                closeSocket(proxySocket);
                // -- return an 'incommunicado' code and a stack trace would
                // be nice as well
                XmlElement statusCode = new XmlElement("status");
                statusCode.setAttribute("code", "60");
                return statusCode;
            }

            assistant.getLogger().log(
                    "Collecting response from phone...", 1);
            
            try
            {
                // This is set only after the write, so the timeout limits the wait for the reply,
                // not the send.
                proxySocket.setSoTimeout(timeoutMillis);
            }
            catch (SocketException exc)
            {
                assistant.getLogger().log(
                        "couldn't set socket timout", 3);
                assistant.getLogger().log(exc.toString(), 3);
                XmlElement statusCode = new XmlElement("status");
                statusCode.setAttribute("code", "60");
                return statusCode;
            }
            
            try
            {
                org.xml.sax.XMLReader reader = null;
                TreeBuilderHandler handler = null;
                InputStream is = null;

                reader = new XMLParser();
                handler = new TreeBuilderHandler();
                reader.setContentHandler(handler);
                is = proxySocket.getInputStream();

                assistant.getLogger().log(
                        "Response collected. Parsing response",
                        1);

                // Despite the variable name the response is decoded as UTF-8; a decoder built this
                // way reports malformed bytes as an exception rather than replacing them.
                Charset iso_8859_1 = Charset.forName("UTF-8");
                CharsetDecoder decoder = iso_8859_1.newDecoder();
                InputStreamReader isReader = new InputStreamReader(is, decoder);
                reader.parse(new InputSource(isReader));

                // -- We want to return the root of the tree.
                response = handler.getRoot();
                // The response is parsed to end of stream, so this waits until the proxy closes
                // its side or the timeout hits.
                assistant.getLogger().log(
                        "Response from phone was: " + response.toString(),
                        1);
            }
            catch (SAXException exc)
            {
                // Code 61 means the reply could not be parsed, and code 60 means it could not be
                // sent or read.
                assistant.getLogger().log(
                        "couldn't parse response from phone", 3);
                assistant.getLogger().log(exc.toString(), 3);
                response = new XmlElement("status");
                response.setAttribute("code", "61");
            }
            catch (SocketTimeoutException exc)
            {
                assistant.getLogger().log(
                        "read timout from proxy socket", 3);
                assistant.getLogger().log(exc.toString(), 3);
                response = new XmlElement("status");
                response.setAttribute("code", "60");
            }
            catch (IOException exc)
            {
                assistant.getLogger().log(
                        "couldn't read from proxy socket", 3);
                assistant.getLogger().log(exc.toString(), 3);
                response = new XmlElement("status");
                response.setAttribute("code", "60");
            }
        }
        catch (Throwable r)
        {
            // Anything else, such as an unexpected runtime error, leaves the response null instead
            // of a status element.
            r.printStackTrace();
        }
        finally
        {
            if (proxySocket != null)
            {
                closeSocket(proxySocket);
            }
        }

        return response;
    }

    /**
     * Opens a socket to the proxy, sends a command, then reads the response
     * 
     * @param command command.
     * @param timeoutMillis time-out.
     * 
     * @return The response to the command
     */
    public final XmlElement sendCommandAndRead(XmlElement command, int timeoutMillis) throws IOException
    {
        OutputStream os = null;

        assistant.getLogger().log("opening socket to proxy", 2);
        
        // Any previous commandSocket is closed before it is replaced.
        if (commandSocket != null)
        {
            closeSocket(commandSocket);
        }
        commandSocket = connectToProxy(command.getName());

        try
        {
            os = commandSocket.getOutputStream();
            assistant.getLogger().log("Sending command: " 
                    + command.getName(), 2);
            assistant.getLogger().log("Sending command: " 
                    + command.toString(), 1);
            os.write(command.toBytes());
            os.flush();
        }
        catch (Exception exc)
        {
            assistant.getLogger().log(
                    "Couldn't write to connection socket", 3);
            assistant.getLogger().log(exc.toString(), 3);
            // -- return an 'incommunicado' code and a stack trace would
            // be nice as well
            XmlElement statusCode = new XmlElement("status");
            statusCode.setAttribute("code", "60");
            return statusCode;
        }

        XmlElement response = null;

        assistant.getLogger().log(
                "Collecting response from phone...", 1);
        
        try
        {
            commandSocket.setSoTimeout(timeoutMillis);
        }
        catch (SocketException exc)
        {
            assistant.getLogger().log(
                    "Couldn't set socket timout", 3);
            assistant.getLogger().log(exc.toString(), 3);
            XmlElement statusCode = new XmlElement("status");
            statusCode.setAttribute("code", "60");
            return statusCode;
        }

        try
        {
            org.xml.sax.XMLReader reader = null;
            TreeBuilderHandler handler = null;

            reader = new XMLParser();
            handler = new TreeBuilderHandler();
            reader.setContentHandler(handler);
            responseStream = commandSocket.getInputStream();

            assistant.getLogger().log(
                    "Response collected. Parsing response",
                    1);

            // Unlike sendCommandWithTimeout, this reads raw bytes and lets the parser pick the
            // encoding.
            reader.parse(new InputSource(responseStream));

            // -- We want to return the root of the tree.
            response = handler.getRoot();
            assistant.getLogger().log(
                    "Response from phone was: " + response.toString(),
                    1);
        }
        catch (SAXException exc)
        {
            assistant.getLogger().log(
                    "Couldn't parse response from phone", 3);
            assistant.getLogger().log(exc.toString(), 3);
            response = new XmlElement("status");
            response.setAttribute("code", "61");
        }
        catch (SocketTimeoutException exc)
        {
            assistant.getLogger().log(
                    "Read timout from proxy socket", 3);
            assistant.getLogger().log(exc.toString(), 3);
            // Timeouts and read errors are rethrown as IOException, while parse errors still
            // return code 61.
            throw new IOException("Read timout from proxy socket");
        }
        catch (IOException exc)
        {
            assistant.getLogger().log(
                    "couldn't read from proxy socket", 3);
            assistant.getLogger().log(exc.toString(), 3);
            throw new IOException("Couldn't read from proxy socket");
        }

        return response;
    }

    /**
     * Sends a command to the connection proxy. Handles putting stuff into a
     * status listener. The writing of the command and the reading of the
     * response is done in another thread so that the UI can be updated with
     * progress information.
     * 
     * @param command The xml command that the proxy will execute after the
     *        socket connection is made.
     * @param listener The StatusListener that will be updated with the progress
     *        of the connection. Note that this thread will wait until the
     *        connection is made, then the listener will be updated and the
     *        thread will exit. The listener will be updated by another thread
     *        when the response comes back from the proxy; the result of the
     *        command will be encapsulated by the listener at that point as well
     * 
     */
    public final void sendCommandAsync(XmlElement command,
            StatusListener listener)
    {
        assistant.getLogger().log(
                "Opening socket to proxy to send command async.",
                2);

        Socket proxySocket = connectToProxy(command.getName());

        if (proxySocket == null)
        {
            assistant.getLogger().log(
                    "Unable to open connection to connection proxy", 3);
            listener.setProgress(-1);
            return;
        }

        assistant.getLogger().log(
                "Sending command: " + command.getName(), 2);

        int proxyTries = 0;
        // proxyTries and sTimeoutMillis are never used; AsyncCommandWriter gets its own fixed
        // values.
        int sTimeoutMillis = 0;

        assistant.getLogger()
                .log("Sending command: " + command
                        + ". Handling over response to AsyncCommandWriter. ", 1);

        // The command is written 256 bytes at a time with a 30 ms pause between chunks; the writer
        // thread closes the socket when it finishes.
        AsyncCommandWriter acwW = new AsyncCommandWriter(this, command, 30, 256,
                listener, proxySocket, assistant.getLogger());
        Thread t = new Thread(acwW, "AsyncCommandWriter");
        t.start();
    }

    /**
     * Opens a socket to the proxy on the port of the given command, trying to
     * start the proxy if it cannot be reached.
     * 
     * @return the connected socket, or null on failure
     */
    private final Socket connectToProxy(String commandName)
    {
        // first, get the value for number of retries from the properties, so
        // we can avoid having to assume the default if possible.
        try
        {
            // A missing property gives null, which fails to parse the same way as bad text and
            // falls back to 3.
            maxTries = Integer.parseInt(assistant.getProperties().getProperty("proxy.tries"));
            assistant.getLogger().log(
                    ("max proxy start tries: " + maxTries), 2);
        }
        catch (NumberFormatException exc)
        {
            assistant.getLogger().log(
                    "invalid specified proxy start tries: "
                            + assistant.getProperties().getProperty(
                                    "proxy.tries"), 2);
            maxTries = 3;
        }

        int port = getPort(commandName);
        InetAddress ia = null;
        Socket s = null;

        try
        {
            ia = InetAddress.getLocalHost();
            s = new Socket(ia, port);
        }
        catch (ConnectException exc)
        {
            assistant.getLogger().log("couldn't connect to SerialProxy", 3);
            
            // The limit is checked before starting the proxy, so with maxTries 3 there are at most
            // 3 start attempts and 4 connect attempts per call.
            if (startAttempts >= maxTries)
            {
                assistant.getLogger().log("Unable to open connection (exceeded max number of tries)", 3);
                startAttempts = 0;
                return null;
            }

            assistant.getLogger().log("trying to start proxy", 3);

            startSerialProxy();
            // increase the number of proxy start attempts.
            startAttempts++;

            assistant.getLogger().log(
                            ("tried to start proxy " + startAttempts + " times"),
                            3);

            try
            {
                // Gives the newly started proxy one second to open its port before the next
                // connect attempt.
                Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {
                assistant.getLogger().log(
                        "interrupted trying to start Connection Proxy",
                        3);
                assistant.getLogger().log(exc.getMessage(), 3);
            }

            // Retries by recursion, with depth bounded by maxTries.
            return connectToProxy(commandName);
        }
        catch (IOException exc)
        {
            assistant.getLogger().log(
                    "couldn't connect to Connection Proxy", 3);
            assistant.getLogger().log(exc.getMessage(), 3);
        }

        // -- reset the value so we'll try three times next time if it's
        // changed.
        startAttempts = 0;

        // s is null if an IOException other than ConnectException occurred.
        return s;
    }

    /**
     * Returns the tool assistant used by this client.
     */
    final ToolAssistant getAssistant()
    {
        return assistant;
    }
}
