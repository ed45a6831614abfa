package com.sun.kvem.environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket implementation of a connection.
 */
class SocketStreamConnection
implements DeviceConnection.StreamConnection
{
    /** Host to connect to. */
    String  host;
    /** Host port. */
    int     port;
    /** Connection socket. */
    private Socket socket;

    /**
     * Create a socket connection with specified port. The Host name is "localhost".
     * @param port Port to use.
     */
    public SocketStreamConnection(int port)
    {
        // The single-argument form always connects to "localhost".
        host = "localhost";
        this.port = port;
    }
    
    /**
     * Create a socket connection with specified host name and port number.
     * @param host Host to use
     * @param port Port to use.
     */
    public SocketStreamConnection(String host, int port)
    {
        this.host = host;
        this.port = port;
    }
    
    /**
     * @see com.sun.kvem.environment.DeviceConnection.StreamConnection#open
     */
    public void open()
    {
        // A second open() keeps the existing socket and does not reconnect.
        if (socket != null)
        {
            return;
        }
        
        try
        {
            System.out.println("--------------------- ---------------------");
            System.out.println("connecting to " + host + ":" + port);
            // The Socket constructor connects at once and blocks until it succeeds or fails. On
            // failure socket stays null, so open() can be called again.
            socket = new Socket(host, port);
            System.out.println("CONNECTED!");
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            // UnknownHostException is a subclass of IOException, so it has to be caught first to
            // get its own message.
            throw new DeviceConnection.Exception("Unknown host.", e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new DeviceConnection.Exception("Canot connect.", e);
        }
    }
    
    /**
     * @see com.sun.kvem.environment.DeviceConnection.StreamConnection#close
     */
    public void close()
    {
        // Closing before open() does nothing.
        if (socket == null)
        {
            return;
        }
        try
        {
            // The closed socket is kept, so a later open() returns without connecting.
            socket.close();
        }
        catch (IOException e)
        {
            throw new DeviceConnection.Exception("Error disconnecting.", e);
        }
    }
    
    /**
     * @return InputStream.
     */
    public InputStream getInputStream()
    {
        // The streams are only available after a successful open().
        if (socket == null)
        {
            throw new DeviceConnection.Exception("Connection not open.");
        }
        try
        {
            return socket.getInputStream();
        }
        catch (IOException e)
        {
            throw new DeviceConnection.Exception("Cannot get intput stream.");
        }
    }
    
    /**
     * @return OutputStream.
     */
    public OutputStream getOutputStream()
    {
        if (socket == null)
        {
            throw new DeviceConnection.Exception("Connection not open.");
        }
        try
        {
            return socket.getOutputStream();
        }
        catch (IOException e)
        {
            throw new DeviceConnection.Exception("Cannot get output stream.");
        }
    }
}
