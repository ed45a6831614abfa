package com.sun.kvem.netmon.socket;

import com.sun.kvem.netmon.MsgListener;

import java.util.Vector;

/**
 * intercepted socket messages.
 */
public class SocketMsgReceiver {

    /**
     * vector of listeners
     */
    private static Vector listeners = new Vector();

    /**
     * vector of the producers
     */
    private static Vector producers = new Vector();

    /**
     * construct a new socket message.
     * @param URL socket URL name
     * @param debug enable/disable debug
     * @param timeout connection timeout
     * @return the new message ID
     */
    public static int connect(String URL, int debug, long timeout) {

        // The timeout argument is passed where the producer expects its id; debug is not used.
        final SocketMsgProducer producer = new SocketMsgProducer(URL, timeout);
        // Every producer shares the single static listener Vector, so listeners added later also
        // reach producers created earlier.
        producer.addMsgListener(getListeners());

        producers.add(producer);

        // The returned pid is the producer's index in producers; entries are never removed, so a
        // pid stays valid after disconnect and indices only grow.
        return producers.size() - 1;
    }

    /**
     * disconnect message specified by the pid.
     * @param pid process ID
     */
    public static void disconnect(int pid) {

        // pid must come from connect; any other value throws ArrayIndexOutOfBoundsException.
        SocketMsgProducer producer = (SocketMsgProducer)producers.get(pid);
        producer.close();

    }

    /**
     * add data read to the message specified by the pid.
     * add new data from the socket by a message specified by the pid.
     * add new data updates the second chunk.
     * @param pid process id
     * @param buff byte array containing the data
     * @param off offset
     * @param len length
     */
    public static void read(int pid, byte buff[], int off, int len) {
        SocketMsgProducer producer = (SocketMsgProducer)producers.get(pid);
        // Bytes read go to chunk source 1 and written bytes to source 0. The bytes are decoded
        // with the platform default charset, so non-text data may not survive unchanged.
        producer.addData(1, new String(buff, off, len));
    }

    /**
     * add data written to the message specified by the pid.
     * add new data written from the socket by a message specified by the pid.
     * add new data updates the third chunk.
     * @param pid process id
     * @param buff byte array containing the data
     * @param off offset
     * @param len length
     */
    public static void write(int pid, byte buff[], int off, int len) {
        SocketMsgProducer producer = (SocketMsgProducer)producers.get(pid);
        // Source 0 marks written data; read uses 1 for the opposite direction.
        producer.addData(0, new String(buff, off, len));
    }

    /**
     * set socket options
     * @param pid process ID
     * @param optionId option id
     * @param optionValue option value
     */
    public static void setSocketOption(int pid, byte optionId, int optionValue) {
        final SocketMsgProducer producer = (SocketMsgProducer)producers.get(pid);
        producer.setSocketOption(optionId,optionValue);
    }

    /**
     * add message listener
     * @param listener message listener
     */
    public static void addMsgListener(MsgListener listener) {
        getListeners().addElement(listener);
    }

    /**
     * remove message listener
     * @param listener message listener
     */
    public static void removeMsgListener(MsgListener listener) {
        getListeners().removeElement(listener);
    }

    /**
     * Gets the registered listeners
     * @return the vector of the listeners
     */
    protected static Vector getListeners() {
        return listeners;
    }
}
