/*
 * Runs a background thread that waits for one socket connection on a free local port, reads
 * batches of binary memory events, and passes them to a MemoryMonitor window. Each batch is two
 * ints (a command count and a byte length), followed by that many payload bytes. The payload is
 * copied into a fixed buffer and decoded command by command between beginBulkUpdate and
 * endBulkUpdate. The shared static instance is replaced by startListening once its thread has
 * terminated. stopListening sets the done flag and closes the sockets, which makes the blocked
 * read in run fail and end the loop.
 */
package com.sun.kvem.memorymon;

import com.sun.kvem.Screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

public class MemoryListener extends java.lang.Thread
{
    
    /**
     * The single listener shared by the static methods; startListening may swap it for a fresh
     * object.
     */
    private static MemoryListener instance = new MemoryListener();

    private static final int INIT = 0;
    private static final int ALLOCATE_OBJECT = 1;
    private static final int FREE_OBJECT = 2;
    private static final int ENTER_METHOD = 3;
    private static final int EXIT_METHOD = 4;


    private MemoryMonitor monitor;
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;
    private DataInputStream in = null;

    private String deviceTitle = null;
    private boolean done = false;

    private static final int MONITOR_BUFFER_SIZE = 65536;

    public int getLocalPort() {
	return serverSocket.getLocalPort();
    }

    public void run() {

        try
        {
            monitor = new MemoryMonitor();
        }
        catch (Exception e)
        {
            System.err.println("Failed to open Memory Monitor");
        }
        // The window is shown before accept, so it is visible while the listener waits for the
        // emulator to connect.
        monitor.setVisible(true);

// Bring the emulator window back to the front.

	SwingUtilities.windowForComponent(Screen.getInstance().getComponent()).toFront();

	byte[] dataBuffer = new byte [MONITOR_BUFFER_SIZE];
	// Wraps the same dataBuffer that each frame overwrites; ByteArrayInputStream marks position 0
	// by default, so reset() rewinds to the start of every new frame.
	DataInputStream stream = new DataInputStream
	    (new ByteArrayInputStream(dataBuffer));

        try {
            // Blocks until exactly one client connects; later connections are never accepted.
            clientSocket = serverSocket.accept();
            in = new DataInputStream(clientSocket.getInputStream());

	    byte[] stringBuffer = new byte [512];
	
            while (!done)
            {
		int commandCount = in.readInt();
		int dataLength = in.readInt();
		// Keeps readFully inside the 65536-byte buffer; a negative or oversized length ends the
		// session through the IOException handler below.
		if (dataLength < 0 || dataLength > dataBuffer.length) {
		    throw new IOException("Invalid data length " + dataLength);
		}
		in.readFully(dataBuffer, 0, dataLength);

		stream.reset();

		// Bracketing the whole batch lets the monitor defer display refreshes until all
		// commandCount commands are applied.
		monitor.beginBulkUpdate();

		for (int i = 0; i < commandCount; i++) {
		    parseNextCommand(stream, stringBuffer);
		}

		monitor.endBulkUpdate();
	    }

        } catch (IOException e) {
            // Any read failure, including the one caused by stopListening closing the stream,
            // lands here and ends the thread.
            stopListening();
        }
    }

    private void parseNextCommand(DataInputStream stream,
				  byte[] stringBuffer) 
	throws IOException 
    {
	// Wire layout per code: 0 = capacity; 1 = objectId, classId, name length, UTF-8 name, size,
	// methodId; 2 = objectId, classId, size; 3 = methodId, name length, UTF-8 name, key; 4 =
	// methodId, key.
	int command = stream.readInt();
	
	switch(command)
	{
	case INIT:
	    {
		int capacity = stream.readInt();
		monitor.init(capacity);
		monitor.setEmuTitle(deviceTitle);
		break;
	    }
	case ALLOCATE_OBJECT:
	    {
		int objectId = stream.readInt();
		int classId = stream.readInt();
		int nameLength = stream.readInt();
		// Names longer than the 512-byte stringBuffer are rejected rather than truncated.
		if (nameLength < 0 || nameLength > stringBuffer.length) {
		    throw new IOException("Invalid name length " + nameLength);
		}
		stream.readFully(stringBuffer, 0, nameLength);
		String className = new String(stringBuffer, 0, nameLength, "UTF8");
		int size = stream.readInt();
		int methodId = stream.readInt();
		monitor.allocateObject(objectId, classId,
				       className, size, methodId);
		break;
	    }
	case FREE_OBJECT:
	    {
		int objectId = stream.readInt();
		int classId = stream.readInt();
		int size = stream.readInt();
		monitor.freeObject(objectId, classId, size);
		break;
	    }
	case ENTER_METHOD:
	    {
		int methodId = stream.readInt();
		int nameLength = stream.readInt();
		if (nameLength < 0 || nameLength > stringBuffer.length) {
		    throw new IOException("Invalid name length " + nameLength);
		}
		stream.readFully(stringBuffer, 0, nameLength);
		String methodName = new String(stringBuffer, 0, nameLength,
					       "UTF8");
		int key = stream.readInt();
		monitor.enterMethod(methodId, methodName, key);
		break;
	    }
	case EXIT_METHOD:
	    {
		int methodId = stream.readInt();
		int key = stream.readInt();
		monitor.exitMethod(methodId, key);
		break;
	    }
	default:
	    {
		System.err.println("ERROR: Memory Monitor reads command " + 
				   command);
		break;
	    }
	} // end of switch
    }

    public static void setAssociatedEmuTitle(String deviceTitle)
    {
        instance.deviceTitle = deviceTitle;
    }

    /** 
	Sets up a server socket and start up the listener 
	
	@return The local port number
    **/
    public static int startListening()
    {
        // A listener thread that is still running cannot be started again, so a second call while
        // alive throws.
        if (instance.isAlive())
            throw new IllegalStateException();

        try
        {
            // A Thread object cannot be restarted, so a finished listener is replaced by a new one
            // that keeps the title set through setAssociatedEmuTitle.
            if (instance.getState() == java.lang.Thread.State.TERMINATED)
            {
                String title = instance.deviceTitle;
                instance = new MemoryListener();
                instance.deviceTitle = title;
            }
            // Port 0 asks the system for any free port; the chosen number is returned so the
            // emulator can connect to it.
            instance.serverSocket = new ServerSocket(0);
	    instance.start();
	    return instance.getLocalPort();
        }
        catch (IOException e)
        {
            e.printStackTrace();
	    // -1 tells the caller that no server socket could be opened.
	    return -1;
        } 
    }

    public static void stopListening()
    {
        if (instance.isAlive())
        {
            // Setting done alone would not wake a thread blocked in readInt or accept; closing the
            // stream and sockets below makes those calls throw.
            instance.done = true;
            instance.monitor.stop();
            try
            {
                if (instance.in != null)
                    instance.in.close();
                if (instance.clientSocket != null)
                    instance.clientSocket.close();
                instance.serverSocket.close();
            }
            catch (IOException e)
            {
                System.err.println("Failed to close sockets");
            }
        }
    }
    
}
