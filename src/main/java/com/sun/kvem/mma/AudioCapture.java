/*
 * Captures audio from a sound input line and streams the raw bytes over a local TCP socket to one
 * connected client. A shared singleton holds the state, and the server socket is bound to a free
 * port when the class loads; getPort reports that port, or 0 if binding failed. open blocks until
 * a client connects, then opens the line in the requested format; command starts, pauses or stops
 * it; read pulls bytes from the line and hands a copy to a writer thread. Each writer thread waits
 * for the one before it, so chunks reach the socket in the order they were read.
 */
package com.sun.kvem.mma;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/*
 * Audio capture device, used for the feature audio/capture.
 *
 */
public class AudioCapture {

    /**
     * Shared by every open call; if binding failed it stays null, accept throws, and openDevice
     * returns false.
     */
    private static ServerSocket serverSocket = null;
    private Socket clientSocket;
    private OutputStream out;

    private TargetDataLine line;
    private AudioFormat audioFormat;

    private static AudioCapture capture = new AudioCapture();

    private AudioCapture() {
    }

    public static int getPort() {
        return port;
    }

    /**
     * Declared before the static block, so its 0 initializer runs first and the block's assignment
     * is kept.
     */
    private static int port = 0;
    static {
        try {
            // Port 0 lets the system pick any free port.
            serverSocket = new ServerSocket(0);
        } catch (IOException e) {
        }
        if (serverSocket != null) {
            port = serverSocket.getLocalPort();
        }
    }

    /**
     * Opens the capture device.
     */
    public static boolean open(int sampleRate, int sampleSizeInBits, int channels, 
            int siValue) {
        return capture.openDevice(sampleRate, sampleSizeInBits, channels, siValue);
    }
    
    /**
     * Issue a command to the capture player.
     */
    public static int command(int cmdValue, int pValue) {
        return capture.doCommand(cmdValue, pValue);
    }
    
    /**
     * Read from audio capture device.
     */
    public static int read(int sizeToRead) {
        return capture.readFromDevice(sizeToRead);
    }
    /**
     * 
     * Initializes audio capture parameters.
     */
    private boolean openDevice(int sampleRate, int sampleSizeInBits, 
            int channels, int siValue) {
        try {
            // Blocks until a client connects.
            clientSocket = serverSocket.accept();
            out = clientSocket.getOutputStream();
            
            // Samples are signed only when 16-bit, and always little-endian; for example 8000 Hz,
            // 8 bits, 1 channel gives unsigned 8-bit mono.
            audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, channels, 
                    (sampleSizeInBits == 16), false);
            // The Class object is looked up once and cached in targetDataLineClass.
            line = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(
                targetDataLineClass == null ? 
                (targetDataLineClass = classForName("javax.sound.sampled.TargetDataLine")) : targetDataLineClass, 
                audioFormat));
            line.open(audioFormat, 64000);   
        } catch(Exception e) {
            return false;
        }
        return true;
    }
        
    /**
     * Issues a command. Possible commands are RECORDER_START, RECORDER_PAUSE, 
     * and RECORDER_STOP.
     */
    private int doCommand(int cmdValue, int pValue) {
        // Yields 1 only when a line is open and the command is known, otherwise 0.
        int result = 0;
        if (line != null) {
            result = 1;
            switch (cmdValue) {
                case 1: // RECORDER_START
                    line.start();
                    break;
                case 2: // RECORDER_PAUSE
                    line.stop();
                    // Discards captured but unread data, so the next read starts from fresh input.
                    line.flush();
                    break; 
                case 3: // RECORDER_STOP
                    // After stop, read returns 0 and command returns 0 until open is called again.
                    line.close();
                    line = null;
                    try {
                        clientSocket.close();
                    } catch (Exception e) {}

                    clientSocket = null;
                    try {
                        out.close();
                    } catch (Exception e) {}

                    out = null;
                    break;
                default:
                    result = 0;
            }
        }
        return result;
    }

    /**
     * Stores the sound data returned from the TargetDataLine.
     */
    private byte buf[] = new byte[32000];

    /**
     * The most recently started write thread; each write waits for the previous one.
     */
    private Thread lastWriter;

    private int readFromDevice(final int wantedBytes) {
        if (line == null) {
            return 0;
        }
        // The buffer grows to fit the largest request and never shrinks.
        if (buf.length < wantedBytes) {
            buf = new byte[wantedBytes];
        }
        int readBytes = line.read(buf, 0, wantedBytes);
        final int bytesRead = readBytes;
        // Copied because buf is reused by the next read while this writer may still be running;
        // the max keeps a negative count from making a negative-sized array.
        final byte[] data = new byte[Math.max(bytesRead, 0)];
        System.arraycopy(buf, 0, data, 0, data.length);
        // Taken now so that stop setting out to null does not affect pending writers; their writes
        // to a closed stream fail quietly.
        final OutputStream stream = out;
        final Thread[] previous = { lastWriter };
        
        // Send the captured data to the connected client asynchronously.
        lastWriter = new Thread() {
            public void run() {
                if (previous[0] != null) {
                    try {
                        // Joining keeps the socket writes in read order.
                        previous[0].join();
                    } catch (InterruptedException ie) {
                    }
                    // Dropped once joined, so that finished writers and their data are not kept
                    // in a chain.
                    previous[0] = null;
                }
                try {
                    stream.write(data, 0, data.length);
                } catch (IOException ioe) {
                }
            }
        };
        lastWriter.start();
        
        // Reports bytes read from the line, not whether sending them succeeded.
        return readBytes;
    }
    
    static Class targetDataLineClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
