/*
 * Connects to a WMA message server under a requested phone number and prints every incoming
 * message to the given PrintStream. connect creates and registers the client, then installs a
 * listener that reads each message and writes a header line followed by its UTF-8 body. close
 * detaches that listener and unregisters, and does nothing if connect failed or never ran.
 */
package com.sun.kvem.payment;

import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.midp.io.j2se.wma.WMAMessage;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClient;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClientFactory;

import java.io.PrintStream;

public class PSPSMSReceiver {
	private WMAClient wmaClient = null;
	private String initPhoneNum = null;
	private PrintStream outputText = null;
	
	public PSPSMSReceiver(String phoneNum, PrintStream output) {
		initPhoneNum = phoneNum;
		outputText = output;
	}
	
	/**
	 * Clearing wmaClient makes a second call a no-op, and any Throwable from the client is
	 * swallowed.
	 */
	public void close(){
        try {
            if (wmaClient != null) {
                wmaClient.setMessageListener(null);
                wmaClient.unregisterFromServer();
                wmaClient = null;
            }
        } catch (Throwable t) {
        }
    }
	
	public String connect(){
		String phoneNum = null;
		
        // An empty requested number reaches the factory as null, the same as no number given.
        if (initPhoneNum != null &&
            initPhoneNum.length() == 0) {
            initPhoneNum = null;
        }

        try {
            wmaClient = WMAClientFactory.newWMAClient(initPhoneNum, 4);
            wmaClient.connect();
            phoneNum = wmaClient.getPhoneNumber();
        } catch (Exception e) {
               wmaClient = null;
               return null;
        }

        wmaClient.setMessageListener(new WMAClient.MessageListenerAdapter() {
               public void notifyIncomingMessage(WMAClient client){
                    try {
                        WMAMessage msg = wmaClient.receive();
                        if (msg instanceof Message) {
                            Message smsMsg = (Message)msg;
                            // The first three characters of the to-address name the kind, e.g.
                            // "abcd..." prints "Received abc message"; a shorter address throws
                            // and the catch below drops the message.
                            outputText.print("Received " +
                            		smsMsg.getToAddress().substring(0, 3) + " message");

                            String addr = smsMsg.getFromAddress();
                            if (addr != null) {
                            	outputText.print(" from " + addr);
                            }
                            
                            int port = smsMsg.getToPort();
                            // -1 means no port; otherwise SMS shows "on port N", other kinds a
                            // message identifier.
                            if (port != -1) {
                                if (smsMsg.isSMS()) {
                                	outputText.print(" on port ");
                                } else {
                                	outputText.print(" with message identifier ");
                                }
                                outputText.print(port);
                            }
                            outputText.println(':');
                            
                            outputText.println(new String(smsMsg.getData(), "UTF-8"));

                        } else {
                        	outputText.println("Received unsupported message");
                        }
                    } catch (Exception ioe) {
                       // If there's a problem receiving the message
                       // then just ignore it.
                    }
               }
        });

        return phoneNum;
	}
}
