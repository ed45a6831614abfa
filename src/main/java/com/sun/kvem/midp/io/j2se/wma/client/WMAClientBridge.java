package com.sun.kvem.midp.io.j2se.wma.client;

import com.sun.kvem.Device;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class provides a simple interface to the WMA Server that is
 * contained in <code>WMAServer.jar</code>.<p>
 */
public class WMAClientBridge {
    /**
     * Debug instance for this class.
     */
    private static final Debug debug = Debug.create(WMAClientBridge.class);

    /**
     * The static instance of the WMAClient shared by all Applications.
     */
    private static WMAClient wmaClient = null;

    /**
     * Initializes WMA support.
     * This call will ensure the server is present by starting it if necessary, then
     * register the running KToolkit with the server.
     *
     * @return information about how to access the server: the client traffic port,
     * the server traffic port and the phone number, separated by new lines.
     * The returned value is empty if WMA support was skipped, already
     * initialized, or there was a problem trying to initialize the
     * WMAClient's connection.
     */
    public static byte[] initializeWMASupport() {
        String retVal = "";

        // LSH can give us a flag to skip launching the WMA Server.
        // lets first check that the flag is not set
        if (Device.getProperty("dont_launch_wma_server") != null) {
            debug.println(2, "Got the flag to skip launching WMA Server.");
        } else if (wmaClient == null) {
            try {
                String phoneNumber = Device.getProperty("wma.client.phoneNumber");
                // An empty property is treated like an absent one, so the server chooses the
                // number.
                if ("".equals(phoneNumber)) {
                    phoneNumber = null;
                }
                wmaClient = WMAClientFactory.newWMAClient(phoneNumber, WMAClient.SEND_AND_RECEIVE);

                try {
                    // wmaClient is assigned before connect, so even after a failure later calls
                    // skip initialization.
                    wmaClient.connect();
                } catch (PhoneNumberNotAvailableException e) {
                    // Try again by letting the server make up a phone number.
                    wmaClient = WMAClientFactory.newWMAClient(null, WMAClient.SEND_AND_RECEIVE);
                    // The second attempt lets the server choose the number. If this fails too, the
                    // outer catch reports WMA_INIT_FAILED.
                    wmaClient.connect();

                    Object[] messageArgs =
                            {e.getRequestedNumber(), wmaClient.getPhoneNumber() };
                    System.out.println(
                            ToolkitResources.format("WMA_INIT_PHONE_NUMBER_NA",
                                    messageArgs));
                }

                // Retrieve the actual phone number.
                String phoneNumberInUse = wmaClient.getPhoneNumber();
                // Add it to the window title so folks can see who we are.
                addPhoneNumToDeviceWindowTitle(phoneNumberInUse);

                // Put the UDP client port, the UDP server port and the phone
                // number into a string separated by new lines.
                String clientTrafficPort = Integer.toString(wmaClient.getClientTrafficPort());
                String serverTrafficPort = Integer.toString(wmaClient.getServerTrafficPort());
                // For example, ports 50000 and 50001 with number +123 give 50000, 50001 and +123
                // on three lines.
                retVal = clientTrafficPort + '\n' + serverTrafficPort + '\n' + phoneNumberInUse;

            } catch (Exception e) {
                debug.exception(1, e);
                System.err.println(ToolkitResources.getString(
                        "WMA_INIT_FAILED"));
            }
        }
        debug.println(3,
                "Returning from WMAClientBridge: " + retVal);
         // Encoded with the platform default charset. An empty result gives zero bytes.
         return retVal.getBytes();
    }

    /**
     * @return the phone number of this emulator, or null if WMA support
     *         is not initialized.
     */
    public static String getPhoneNumber() {
        return (wmaClient == null ? null : wmaClient.getPhoneNumber());
    }

    private static void addPhoneNumToDeviceWindowTitle(String phoneNum) {
        if (Device.getBooleanProperty("kvem.webemulator", false)) {
            // The title is left unchanged when running as a web emulator.
            return;
        }

        Screen widget = Screen.getInstance();
        // Assumes the screen component sits inside a JFrame.
        JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, widget.getComponent());
        String title = frame.getTitle();
        // The number is prepended, so a title X becomes +123 - X.
        frame.setTitle(phoneNum + " - " + title);
    }


    /**
     * Indicates whether or not we launched the server on this
     * machine.  If WMA is supported but the server was
     * launched by some other host processes, this will return false.
     * If the server was launched by a prior process call on this machine,
     * this method will also return false.
     *
     * @return true if this instance of WMAClientBridge launched the server.
     */
    public static boolean getWeLaunchedServer() {
        // false before initialization and whenever no client was created.
        return (wmaClient == null ? false : wmaClient.getWeLaunchedServer());
    }

    /**
     * This method should be called when the KToolkit is about to exit
     * to stop the user from receiving any more messages from the server.
     */

    public static void cleanupWMASupport() {
        // wmaClient is cleared, so a later run in this VM registers its device again.
        if (wmaClient != null) {
            debug.println(2, "Calling unregister from server via bridge");
            try {
                wmaClient.unregisterFromServer();
            }
            catch (Exception ex) {
                debug.exception(1, ex);
            }
            wmaClient = null;
        }
    }


    /**
     * This method determines whether the SKS server is already running
     * or whether it is not yet started. If the SKS server is not already
     * running, it is launched. The method does not return until the server
     * is available for socket TCP and UDP communication.
     *
     * @return boolean
     *         <br> <code>true</code> if the server was just launched
     *         <br> <code>false</code> if the server was already running before
     *         the method was called.
     */
    @SuppressWarnings({"JavadocReference"})
    public static boolean ensureWMAServerIsPresent() {
        return WMAClient.ensureServerIsPresent();
    }


}
