package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The device commands of the tools (Ejava, DeviceExplorer, the Eclipse plug-in): runs a user
 * command through the proxy with ToolConnection and hands back the phone's reply.
 */
public final class DeviceService implements Serializable {

    private final ToolAssistant assistant;

    private final ToolConnection connection;

    public DeviceService(ToolAssistant assistant) {
        this.assistant = assistant;
        this.connection = new ToolConnection(assistant);
    }

    /**
     * Sends a command with its arguments and waits for the reply.
     *
     * @param command the user command, for example "midlets"
     * @param args its arguments, or null
     * @return the reply: the answer element, or a status element
     * @throws CommunicationException when no reply came back
     */
    public final XmlElement runCommand(String command, List args)
            throws CommandFormatException, CommunicationException {
        // The argument list is copied, so later changes to the caller's list never reach the
        // connection; a null list is passed on as null.
        XmlElement reply = connection.sendCommandWithTimeout(command,
                args == null ? null : new ArrayList(args));
        // A null reply becomes a CommunicationException, so runCommand never returns null to its
        // callers.
        if (reply == null) {
            throw new CommunicationException(assistant.getMessage("common.status.60"));
        }
        return reply;
    }

    /**
     * Sends an install command (the jad and/or jar given in args) without waiting: its progress and
     * the phone's reply go to the listener.
     *
     * @return a text on the command sent, or null
     */
    public final String sendCommandWithListener(List args, StatusListener listener)
            throws CommandFormatException, InstallException, CommunicationException {
        // The copy gets "install" put in front at index 0, so the caller's list keeps only its
        // file arguments.
        List install = new ArrayList(args);
        install.add(0, "install");
        XmlElement command = assistant.executeForResponse(install);
        if (command == null) {
            throw new InstallException(assistant.getMessage("common.error.general.default"));
        }
        connection.sendCommandAsync(command, listener);
        // Always null, so callers have no command text to print.
        return null;
    }

    /**
     * Opens the device output (the open command's port).
     *
     * @return the stream, or null when the proxy cannot be reached
     */
    public final InputStream getInputStream() {
        return connection.openInputStream();
    }

    /** Closes the device output opened by getInputStream. */
    public final void closeInputStream() {
        try {
            // Nothing is closed when no socket was connected. An IOException from closing is only
            // logged at level 3 and never reaches the caller.
            if (connection.getConnectedSocket() != null) {
                connection.getConnectedSocket().close();
            }
        } catch (java.io.IOException e) {
            assistant.log("closing the device output: " + e, 3);
        }
    }
}
