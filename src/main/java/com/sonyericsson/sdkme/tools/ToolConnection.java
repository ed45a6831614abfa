package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.tools.exception.CommandFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Interface class for making an open socket connection with the proxy, or for
 * making an open socket connection, sending a command, and then disposing of
 * the connection.
 */
public final class ToolConnection implements Serializable 
{

    private ProxyClient proxy = null;
    private ToolAssistant assistant = null;
    /**
     * Read timeout in milliseconds, 30 seconds unless "timeout.tool" parses as an int.
     */
    private int timeout = 30 * 1000;
    
    /**
     * Constructor.
     */
    public ToolConnection(ToolAssistant aToolAssistant)
    {
        assistant = aToolAssistant;
        proxy = new ProxyClient(assistant);
        try
        {
            // A missing or invalid value keeps the 30 second default, logged at level 3.
            timeout = Integer.parseInt (assistant.getProperty ("timeout.tool"));
        }
        catch (NumberFormatException exc)
        {
            assistant.log(("invalid timeout: " + assistant.getProperty ("timeout.tool")), 
                    3);
        }
        
    }

    /**
     * Closes the open connection.
     */
    public final void closeConnection()
    {
        proxy.closeCommandSocket();
    }

    /**
     * Gets the open connection.
     */
    public final Socket getConnectedSocket()
    {
        return proxy.getConnectedSocket();
    }

    /**
     * Opens an InputStream from the proxy
     * 
     * @return an open InputStream on success, null on failure
     */
    public final InputStream openInputStream()
    {
        return proxy.openInputStream("open");
    }

    /**
     * Parses the response read from the proxy
     * 
     * @return an XmlElement corresponding to the root of the xml response
     */
    public final XmlElement readResponse() throws IOException, SAXException
    {
        return proxy.parseResponse();
    }      
    
   
    /**
     * Opens a socket to the proxy, sends a command to the proxy, then reads the
     * response, then closes the socket.
     * 
     * @param name Name of the user command
     * @param args The arguments that correspond to the name of the xml command
     *        that the proxy will execute after the socket connection is made.
     * 
     * @return a canned response: an XmlElement which is a <status> tag with a
     *         "code" attribute corresponding to the listed response.
     * @throws CommandFormatException
     */
    public final XmlElement sendCommandWithTimeout(String name, List args) throws CommandFormatException
    {
        boolean send = true;

        if (args == null)
        {
            args = new ArrayList();
        }
        // This modifies the caller's list in place; a non-null list must be modifiable and will
        // keep the name at index 0 after the call.
        args.add(0, name);

        XmlElement command = assistant.executeForResponse(args);
        int lTimeOut = timeout;
        
        // These commands can run for a long time, so their reads never time out, whatever the
        // configured value.
        if (command.getName ().equalsIgnoreCase("gc") ||
                command.getName ().equalsIgnoreCase("install") ||
                command.getName ().equalsIgnoreCase("pause"))
        {
            lTimeOut = 0;
        }
        
        // A negative configured timeout is clamped to 0, which also means no timeout.
        if (lTimeOut <= 0)
        {
            lTimeOut = 0;
        }
        
        return proxy.sendCommandWithTimeout(command, lTimeOut, send);
    } // sendCommand

    
    
    /**
     * Opens a socket to the proxy, sends a command to the proxy, then reads the
     * response.
     * 
     * @param name Name of the user command.
     * @param args The arguments that correspond to the name of the xml command
     *        that the proxy will execute after the socket connection is made.
     * 
     * @return a canned response: an XmlElement which is a <status> tag with a
     *         "code" attribute corresponding to the listed response.
     * @throws CommandFormatException
     * @throws IOException
     */
    public final XmlElement sendCommand(String name, List args) throws CommandFormatException, IOException
    {
        if (args == null)
        {
            args = new ArrayList();
        }
        args.add(0, name);

        XmlElement command = assistant.executeForResponse(args);

        // The socket stays open after this; closeConnection must be called after the last command.
        return proxy.sendCommandNoTimeout(command);
    } // sendCommand
    
    
    
    
    /**
     * Opens a socket to the proxy, sends a command to the proxy, then reads the
     * response, then closes the socket.
     * 
     * listener: listener The StatusListener that will be updated with the
     * progress of the connection. Note that this thread will wait until the
     * connection is made, then the listener will be updated and the thread will
     * exit. The listener will be updated by another thread when the response
     * comes back from the proxy; the result of the command will be encapsulated
     * by the listener at that point as well
     * 
     * @param command The xml command that the proxy will execute after the
     *        socket connection is made.
     */
    public final void sendCommandAsync (XmlElement command, StatusListener listener)
    {
        // Returns as soon as the writer thread has started; progress and the result arrive through
        // the listener.
        proxy.sendCommandAsync(command, listener);

    }
    
   
}
