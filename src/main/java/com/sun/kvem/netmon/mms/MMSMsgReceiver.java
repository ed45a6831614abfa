package com.sun.kvem.netmon.mms;

import com.sun.kvem.netmon.MsgListener;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Turns raw binary MMS messages into their MMSMessage representation
 * and posts them to the registered listeners.
 */
public class MMSMsgReceiver {
    /**
     * Shared by all callers; Vector synchronises single add and remove calls.
     */
    private static List listeners = new Vector();

    /**
     * Posts an outgoing MMS message to the listeners.
     * Convenience method for addMessage
     */
    public static void send(byte[] data) {
        addMessage(0, data);
    }

    /**
     * Posts an incoming MMS message to the listeners.
     *
     * @param   data the array of bytes representing the raw binary MMS
     */
    public static void received(byte[] data) {
        addMessage(1, data);
    }

    /**
     * Each listener gets its own freshly parsed MMSMessage, marked complete only after post
     * returns, so a listener first sees it incomplete. With no listeners the data is never parsed;
     * data that does not parse is posted to none.
     */
    public static void addMessage(int direction, byte[] data) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            MsgListener l = (MsgListener) it.next();
            MMSMessage mmsMsg = MMSMessage.createFromByteArray(data, direction);
            if (mmsMsg == null) {
                return;
            }
            l.post(mmsMsg);
            mmsMsg.setComplete(true);
        }
    }

    public static void addMsgListener(MsgListener l) {
		getListeners().add(l);
    }

    public static void removeMsgListener(MsgListener l) {
		getListeners().remove(l);
    }

    protected static List getListeners() {
        return listeners;
    }
}
