package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Watchdog that stops the emulator when its UEI connection is lost.
 */
public class UeiWatchDog
{

    /** Connection to the watchdog app. */
    private static Socket connection;
    
    /**
     * Entry point. "UEI &lt;port&gt;" watches the connection on that port,
     * "test" launches a watchdog for testing.
     *
     * @param args the instruction arguments
     */
    public static void main( String[] args ) {
        
        if ( args.length == 0 ) {
            System.out.println( "usage: watchdog [parameters]" );
            return;
        }
        
        // "UEI" without a port falls through and does nothing.
        if ( args[0].equals( "UEI" ) && args.length >= 2 ) {
            watchConnection( args[1] );
            return;
        }
        
        if ( args[0].equals( "test" ) ) {
            System.out.println( "Test mode, launching Watch Dog ..." );
            launchWatchDog();
            System.out.println( "Returned from call to launchWatchDogUEI()" );
            System.out.println( "Sleeping for 5 seconds ..." );
            try {
                Thread.sleep( 5000 );
            }
            catch ( InterruptedException e ) {}
            System.out.println( "Watch Dog should be triggered when this " +
                                "program exits." );
            return;
        }
    }
    
    /**
     * Watch the running socket connection and stop the emulator when
     * the socket closes unexpectedly.
     *
     * @param portStr the port number to connect to the watchdog
     */
    private static final void watchConnection( String portStr ) {
        try {
            int port = Integer.parseInt( portStr );
            // This local socket hides the static field; it stays open while the process blocks on
            // it.
            Socket connection = new Socket( "127.0.0.1", port );
            InputStream socketIn = connection.getInputStream();
            
            // Block until a character arrives or the connection ends
            int command = -1;
            try {
                command = socketIn.read();
                // Ctrl-G (7) is the normal-exit signal sent by stopWatchDog; end of stream, any
                // other byte or a read error means the other side went away, and then the emulator
                // is stopped.
                if ( command == '\007' ) {
                    // this means we're done.
                    return;
                }
            }
            catch ( IOException iex ){}

            // seems it didn't happen. terminate the running UEI now.
            stopEmulator();
        }
        catch ( Exception ex ) {
        }
    }
    
    /**
     * Find and launch the stop command for the UEI process.
     */
    private static final void stopEmulator() {
        // Determine the ejava.exe path.
        String rootDir = SdkUtil.getSdkHome();
        String fileSep = System.getProperty( "file.separator" );
        String[] scripts = new String[2];
        scripts[0] = rootDir + fileSep + "bin" + fileSep + "ejava.exe";
        scripts[1] = "stop";

        try {
            Runtime.getRuntime().exec( scripts );
        }
        catch ( IOException iex ) {
        }
    }

    /**
     * Launches the UEI watchdog app, which keeps the socket open and checks for
     * the stop signal.
     *
     * @return the process created, or null if this failed
     */
    public static final Process launchWatchDog() {
        try {
            // Port 0 lets the system choose a free port, which is passed to the child process on
            // its command line.
            ServerSocket server = new ServerSocket( 0 );
            int port = server.getLocalPort();
            
            // Determine the watchdog.exe path.
            String rootDir = SdkUtil.getSdkHome();
            String fileSep = System.getProperty("file.separator");

            String[] scripts = new String[3];
            scripts[0] = rootDir + fileSep + "bin" + fileSep + "watchdog.exe";
            scripts[1] = "UEI";
            scripts[2] = "" + port;
            
            // Launch the watch dog app.
            Process p = Runtime.getRuntime().exec( scripts );
            // Blocks until the launched watchdog connects back; if it never connects, this call
            // never returns.
            connection = server.accept();
            return p;
        }
        catch ( Exception ex ) {
            SdkLogger logger = SdkLogger.getInstance();
            logger.log( "UeiWatchDog exception: " + ex, 3 );
            System.out.println( "UeiWatchDog exception: " + ex );
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Tells the watchdog to exit normally by writing a Ctrl-G to its
     * connection, then closes the connection.
     */
    public static final void stopWatchDog() {
        if ( connection == null )
            return;

        try {
            OutputStream out = connection.getOutputStream();
            // Must match the byte the watchdog waits for, or it will stop the emulator as if the
            // connection had been lost.
            out.write( '\007' );
            out.close();
            connection.close();
            // Cleared only on success, so after an IOException a later call will try again on the
            // same socket.
            connection = null;
        }
        catch ( IOException iex ) {
            SdkLogger logger = SdkLogger.getInstance();
            logger.log("UeiWatchDog exception during stop: " + iex,
                       3);
            System.out.println("UeiWatchDog exception during stop: " + iex);
        }
    }
}
