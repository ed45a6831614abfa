package com.sun.kvem.netmon;

import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Node;

/**
 * The interface for all messages to be displayed in
 * the monitor UI.
 *
 */

public interface DisplayableMsg extends MsgTreeNode {
    /**
     * Add a listener for message updates
     */
    void addMsgUpdateListener(MsgUpdateListener listener);
    /**
     * Remove a listener for message updates
     */
    void removeMsgUpdateListener(MsgUpdateListener listener);
    /**
     * Removes all listeners registered for updates of this message.
     */
    void removeAllMsgUpdateListener();
    /**
     * Get the URL of the connection that generated this message
     */
    String getURL();
    /**
     * Get the group identifier
     */
    long getGroup();
    /**
     * Write the message in a XML format in a stream
     */
    void writeXML(String indent, FileOutputStream fos)
        throws IOException;
    /**
     * Read the message from an XML node
     */
    void readXML(Node node) throws SyntaxErrorException;
    /**
     * Tells if the message is complete
     */
    boolean isComplete();
    /**
     * Tells if the message is comply with the given criteria
     */
    boolean complyWith(MsgFilterCriteria c);
}
