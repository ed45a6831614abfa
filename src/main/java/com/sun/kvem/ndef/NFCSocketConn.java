package com.sun.kvem.ndef;

import com.sun.kvem.midp.ExternalEventGeneratorWin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class is used for the socket connection to the local
 * event generator port.
 *
 */

public class NFCSocketConn extends Thread {

     private Socket  requestSocket   = null;
     private OutputStream     os             = null;
     private DataOutputStream out            = null;
     private String   message        = "";
     private NFCEventGenPanel nfcEvent          = null;
     private DataInputStream  is             = null;
     private String   messageData    = null;
 
     public NFCSocketConn(NFCEventGenPanel pNFCEventGenPanel, String data) {
          nfcEvent = pNFCEventGenPanel;
          message  = data;
     }
      
     /**
      * Connects to localhost on the event generator port and sends the message once. Then it
      * passes every string received to the panel until a read throws, which ends the thread.
      */
     public void run() {
             
             try {
                 //1. creating a socket to connect to the server
                 requestSocket = new Socket("localhost", 
                                            ExternalEventGeneratorWin.getPort());
                 //2. get Output and Input streams
                 out         = new DataOutputStream(requestSocket.getOutputStream());

                 is          = new DataInputStream(requestSocket.getInputStream());

             }
             catch (UnknownHostException unknownHost) {
                 System.err.println("You are trying to connect to an unknown host!");
             }
             catch (IOException ioException) {
                 System.out.println("Exception" + ioException);
             }             
             
             // Sent once, before any reply is read.
             writeMessage(message);

             String _data = null;
            
             try {
                 while (true) {
                     // readUTF blocks until a whole length-prefixed string arrives. When the peer
                     // closes the stream it throws EOFException, which leaves the loop.
                     if ((_data = is.readUTF()) != null) {

                         messageData = _data;

                         nfcEvent.writeNDEFMessage(messageData);
                     }
                 }
                 
             } catch(Exception e) {
                 return;
             }
     }

     /**
      * This method is used to write data in a DataOutputStream
      * @param message the data to send
      */
     public void writeMessage(final String message) {
         // writeUTF rejects strings longer than 65535 encoded bytes. That error, like any other
         // write error, is dropped here.
         try {
             out.writeUTF(message);
             out.flush();
         }
         catch (Exception e) {
         }
     }

} /* end of class NFCSocketConn */
