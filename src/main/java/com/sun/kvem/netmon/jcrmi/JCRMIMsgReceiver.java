/*
 * Keeps a static list of JCRMI producers addressed by index. open creates a producer, copies the
 * shared listeners into it and records the URL as its first data. invoke and response format bytes
 * as hex and add them to the chosen producer. All producers share one static direction flag, which
 * open sets to 1 and each invoke or response call flips.
 */
package com.sun.kvem.netmon.jcrmi;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;

import java.util.List;
import java.util.Vector;

public class JCRMIMsgReceiver {

    private static final Debug debug = Debug.create(JCRMIMsgReceiver.class);
    private static int direction=0;

    private static List listeners = new Vector();
    private static List producers = new Vector();

    // Start Methods from JCRMI

    public static int open(String url, long groupid) {
        JCRMIMsgProducer producer = new JCRMIMsgProducer( url, groupid);
        producer.addMsgListener(getListeners());
        producers.add(producer);
        producer.addData(direction, url);
        direction = 1;
        return producers.size() -1;
    }

    public static void invoke(String command, int md, byte[] apdu) {
        StringBuffer sb = new StringBuffer();
        if (command != null) {
            sb.append("call method: ");
            sb.append(command + '\n');
            sb.append("generated apdu command: ");

        }
	// Masking with 0xFF prints bytes as unsigned values without zero padding: for example, -1
	// becomes "0xff" and 10 becomes "0xa".
	for(int i=0; i < apdu.length;i++) {
	    sb.append("0x"+Integer.toHexString(apdu[i]&0xFF)+", ");
	}
	// Removes the comma of the trailing ", " and keeps the space, so "0x1, 0x2, " becomes "0x1,
	// 0x2 ".
	sb.delete(sb.length()-2, sb.length()-1);
	((JCRMIMsgProducer) producers.get(md)).addData(direction,
						       sb.toString());
	// After open, calls that alternate invoke and response record the invoke with direction 1 and
	// the response with 0, because each call flips the flag after using it.
	direction = (direction == 0 ? 1 : 0);
    }

    public static void response(int md, byte[] result) {
	StringBuffer sb = new StringBuffer();

        for(int i=0; i < result.length;i++) {
            sb.append("0x"+Integer.toHexString(result[i]&0xFF)+", ");
	}
	// With an empty result array the buffer is empty and this delete throws
	// StringIndexOutOfBoundsException. An unknown md also throws from get, because neither case is
	// caught here.
	sb.delete(sb.length()-2, sb.length()-1);
	((JCRMIMsgProducer) producers.get(md)).addData(direction,
						   sb.toString());
	direction = (direction == 0 ? 1 : 0);
    }

    public static  void addMsgListener(MsgListener l) {
        getListeners().add(l);
    }

    public static void removeMsgListener(MsgListener l) {
        getListeners().remove(l);
    }

    protected static List getListeners() {
        return listeners;
    }
}
