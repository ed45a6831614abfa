/*
 * Static entry point that turns SIP events into SipMessage objects for the network monitor.
 * openServerConn and openClientConn create a SipMsgProducer, give it the current listeners and
 * return its index as a connection id. The send and receive methods look the producer up by that
 * id and pass it a direction, URL, method, parsed header map and body. Unknown ids are ignored.
 */
package com.sun.kvem.netmon.sip;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class SipMsgReceiver {

    private static final Debug debug =
            Debug.create(SipMsgReceiver.class);

    private static final String EMPTY_STRING = new String();

    /**
     * Producers copy these listeners when they are created, so a listener added or removed later
     * affects only producers opened after that change.
     */
    private static Vector listeners = new Vector();
    /**
     * Producers are never removed, so an id stays valid for the life of the class.
     */
    private static Vector producers = new Vector();

    public static void addMsgListener(MsgListener lst) {
        getListeners().addElement(lst);
    }

    public static void removeMsgListener(MsgListener lst) {
        getListeners().removeElement(lst);
    }

    protected static Vector getListeners() {
        return listeners;
    }

    public static int openServerConn(String uri, int port) {
        try {
            // The fallback URL is built from the port alone: port 5060 gives localhost:5060.
            SipMsgProducer p = new SipMsgProducer("localhost:" + port, port);
            p.addMsgListener(getListeners());
            producers.add(p);
            // The id is the new producer's index, so the first connection gets 0 and the next gets
            // 1.
            return producers.size() - 1;
        } catch (Exception e) {
            debug.exception(1, e);
        }
        return -1;
    }

    public static int openClientConn(String uri, String url, int port) {
        try {
            SipMsgProducer p = new SipMsgProducer(url, port);
            p.addMsgListener(getListeners());
            producers.add(p);
            return producers.size() - 1;
        } catch (Exception e) {
            debug.exception(1, e);
        }
        return -1;
    }

    /**
     * Ids outside 0 to size-1, including the -1 returned when opening fails, give null.
     */
    private static SipMsgProducer getProducer(int id) {
        if (id < producers.size() && id > -1) {
            return (SipMsgProducer) producers.get(id);
        } else {
            return null;
        }
    }

    public static void sdpSend(int id, String method, String header, String data) {
        SipMsgProducer p = getProducer(id);
        if (p != null) {
            // Direction 0 is used by sdpSend and send, and 1 by acceptAndOpen and
            // responseReceived. A null URL makes the producer use its fallback address.
            p.addData(0, null, method, getHeaderProperties(header, false), data);
        }
    }

    public static void acceptAndOpen(int id, String method, String header, String data) {
        SipMsgProducer p = getProducer(id);
        if (p != null) {
            p.addData(1, null, method, SipMsgReceiver.getHeaderProperties(header, false), data);
        }
    }

    public static void send(int id, String method, String URL, String header, String data) {
        SipMsgProducer p = getProducer(id);
        if (p != null) {
            p.addData(0, URL, method, getHeaderProperties(header, false), data);
        }
    }

    public static void responseReceived(int id, String URL, String header, int responseCode, String description) {
        SipMsgProducer p = getProducer(id);
        if (p != null) {
            // The body is the code and description joined by a colon, so 200 and OK give 200:OK;
            // the method is recorded as RESPONSE.
            p.addData(1, URL, "RESPONSE", getHeaderProperties(header, false), responseCode + ":" + description);
        }
    }
    private static final String DELIMITER = "@#$";

    // Parses "key@#$value@#$key@#$value@#$..." into an ordered map
    public static Map<String, String> getHeaderProperties(String header, boolean filter) {
        int keyLast = 0;
        int returnLast = 0;
        int from = 0;
        String key = "";
        String value = "";
        Map<String, String> props = null;
        props = new LinkedHashMap(50);
        // Each pass moves from past two delimiters, so the loop ends when it lands exactly on the
        // end or when a delimiter is missing.
        while (from != header.length()) {
            keyLast = header.indexOf(DELIMITER, from);
            if (keyLast == -1) {
                return props;
            }
            key = header.substring(from, keyLast);
            from = keyLast + DELIMITER.length();
            returnLast = header.indexOf(DELIMITER, from);
            if (returnLast == -1) {
                return props;
            }
            if (from == returnLast) {
                value = EMPTY_STRING; // no need of copy
            } else {
                value = header.substring(from, returnLast);
                // With filter set, the text up to the first colon is dropped and the rest is
                // trimmed, so Name: x becomes x. Values without a colon are kept whole.
                if (filter) {
                    int indexColon = value.indexOf(":");
                    if (indexColon != -1) {
                        value = value.substring(indexColon + 1, value.length());
                        value = value.trim();
                    }
                }
            }
            // A repeated key overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            props.put(key, value);
            from = returnLast + DELIMITER.length();
        }
        return props;
    }
}
