/*
 * Represents one local phone number on the WMA server: outgoing sends go to the server with this
 * number as sender, and incoming messages arrive through WmaClientCallback methods. Each incoming
 * transfer is stored in activeMessageTransfers under its transaction ID. The listener then
 * accepts, queues or rejects it; queued IDs are handed out in order by pollNextMessageSignature.
 * Fragments pass from the callback thread to a reader through a one-element slot in each transfer,
 * using wait and notifyAll. notifyReceiverReady tells the server when the receiver is ready for
 * more. The connected flag decides whether the waits keep blocking, and disconnect wakes every
 * waiter.
 */
package com.sun.kvem.midp.io.j2se.wma.client;

import com.sun.jme.toolkit.jsr120.shared.WmaClientCallback;
import com.sun.jme.toolkit.jsr120.shared.WmaServerInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Representation of WMA client
 */
public class WmaClient implements WmaClientCallback {
    private WmaServerInterface server;
    private String phoneNumber;
    private MessageListener listener;
    
    /**
     * Holds a transfer from its start callback until its last byte has been consumed; every access
     * locks this map.
     */
    private Map<Long, MessageTransfer> activeMessageTransfers = new HashMap<Long, MessageTransfer>();
    /**
     * Transaction IDs waiting for pollNextMessageSignature, in arrival order; its monitor also
     * signals new entries and disconnects.
     */
    private Queue<Long> transactionsQueue = new LinkedList<Long>();
    /**
     * Used both as the flag and as a lock, which makes disconnect atomic with receiveFragment's
     * check-then-notify step.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Kept only locally; registering a port here sends nothing to the server.
     */
    private HashSet<Integer> registeredSMSPorts = new HashSet<Integer>();

    public WmaClient(String phoneNumber, WmaServerInterface server) {
        this.phoneNumber = phoneNumber;
        this.server = server;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }    

    /**
     * Passes this client's current phone number to the server as the sender.
     */
    public long startSendSMS(String encoding, int sourcePort, String destinationAddress,
            int destPort, int flags, long transactionID) {
        return server.startSendSMS(encoding, phoneNumber, sourcePort, destinationAddress,
                destPort, flags, transactionID);
    }

    public long startSendCBS(String encoding, int messageId, int destPort) {
        return server.startSendCBS(encoding, messageId, destPort);
    }
    
    public long startSendMMS(String destinationAddress, byte[] startPart,
            int flags, long transactionID) {
        return server.startSendMMS(phoneNumber, destinationAddress, startPart, flags, transactionID);
    }
    
    /**
     * Returns the given transactionID rather than any result from the server.
     */
    public long sendMessageFragment(long transactionID, byte[] fragment) {
        server.sendMessageFragment(transactionID, fragment);
        return transactionID;
    }
    
    public void registerSMSPort(int port) {
        registeredSMSPorts.add(port);
    }
    
    public void unregisterSMSPort(int port) {
        registeredSMSPorts.remove(port);
    }
    
    public boolean isSMSPortRegistered(int port) {
        return registeredSMSPorts.contains(port);
    }
    
    /**
     * Called by the server when an SMS transfer begins; the payload follows through
     * receiveMessageFragment.
     */
    public void startSMSMessageReceiving(long transactionID, String encoding, String sourceAddress,
            int sourcePort, int destPort, int length, long timestamp) {
        processMessageTransfer(new SMSMessageTransfer(transactionID, length, 
                encoding, sourceAddress, sourcePort, destPort, timestamp));
    }
    
    public void startCBSMessageReceiving(long transactionID, String encoding,
            int destPort, int length) {
        processMessageTransfer(new CBSMessageTransfer(transactionID, length, encoding, destPort));
    }

    public void startMMSMessageReceiving(long transactionID, String sourceAddress,
            String destAppID, String replyToAppID, int leftLength) {
        processMessageTransfer(new MMSMessageTransfer(transactionID, leftLength,
                sourceAddress, destAppID, replyToAppID));
    }
    
    /**
     * A fragment for an unknown transaction ID is dropped; otherwise it fills the transfer's slot,
     * replacing any fragment not yet consumed.
     */
    public void receiveMessageFragment(long transactionID, byte[] fragment) {
        MessageTransfer messageTransfer;
        synchronized (activeMessageTransfers) {
            messageTransfer = activeMessageTransfers.get(transactionID);
        }
        if (messageTransfer != null) {
            messageTransfer.messageFragmentReceived(fragment);
        }
    }
    
    /**
     * Returns null for an unknown transaction ID or when disconnected; otherwise blocks until the
     * next fragment arrives.
     */
    public byte[] getNextMessageFragment(long transactionID) {
        MessageTransfer messageTransfer;
        synchronized (activeMessageTransfers) {
            messageTransfer = activeMessageTransfers.get(transactionID);
        }
        if (messageTransfer != null && connected.get()) {
            return messageTransfer.receiveFragment();
        }
        return null;
    }

    /**
     * Blocks while connected and the queue is empty; waking from an interrupt just waits again.
     * After a disconnect an empty queue yields null.
     */
    public String pollNextMessageSignature() {
        MessageTransfer messageTransfer = null;
        Long transactionID = null;
        synchronized (transactionsQueue) {
            while (connected.get() && transactionsQueue.isEmpty()) {
                try {
                    transactionsQueue.wait();
                } catch (InterruptedException e) {}
            }
            transactionID = transactionsQueue.poll();
        }
        if (transactionID != null) {
            synchronized (activeMessageTransfers) {
                messageTransfer = activeMessageTransfers.get(transactionID);
                // Tells the server this receiver is ready for the transaction's data before its
                // signature is returned.
                server.notifyReceiverReady(transactionID, phoneNumber);
            }
        }
        if (messageTransfer == null) {
            return null;
        }
        return messageTransfer.getSignature();
    }
    
    /**
     * Only sets the flag; the bridge calls this after registering the server callback.
     */
    void connect() {
        connected.set(true);
    }
    
    /**
     * Clearing the flag under the connected lock stops receiveFragment from notifying the server
     * after disconnect; notifyAll then wakes any thread waiting in pollNextMessageSignature or
     * receiveFragment.
     */
    void disconnect() {
        synchronized (connected) {
            connected.set(false);
        }
        synchronized (transactionsQueue) {
            transactionsQueue.notifyAll();
        }
        MessageTransfer[] transfers;
        synchronized (activeMessageTransfers) {
            transfers = activeMessageTransfers.values().toArray(new MessageTransfer[0]);
        }
        for (MessageTransfer transfer : transfers) {
            synchronized (transfer) {
                transfer.notifyAll();
            }
        }
    }
    
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
    
    /**
     * Stores the transfer before asking the listener, so fragments that arrive next can find it.
     * With no listener the transfer is queued for polling.
     */
    private void processMessageTransfer(final MessageTransfer messageTransfer) {
        boolean rejected = false;
        Long queuedTransactionID = null;
        synchronized (activeMessageTransfers) {
            long transactionID = messageTransfer.getTransactionID();
            activeMessageTransfers.put(transactionID, messageTransfer);
            if (listener == null) {
                queuedTransactionID = transactionID;
            } else {
                IncomingMessageAction action = listener.acceptIncomingMessage(messageTransfer);
                switch(action) {
                    case ACCEPTED:
                        // Accepted transfers are read by the listener's side, so the server is
                        // told right away that it may send.
                        server.notifyReceiverReady(transactionID, phoneNumber);
                        break;
                    case QUEUED:
                        queuedTransactionID = transactionID;
                        break;
                    case REJECTED:
                    default:
                        // Rejected transfers, and any unknown action, still get a ready notice so
                        // their fragments can be read and thrown away.
                        server.notifyReceiverReady(transactionID, phoneNumber);
                        rejected = true;
                        break;
                }
            }
        }
        // The queue lock is taken only after the map lock is released, so this method never holds
        // both locks at once.
        if (queuedTransactionID != null) {
            synchronized (transactionsQueue) {
                transactionsQueue.add(queuedTransactionID);
                transactionsQueue.notifyAll();
            }
        }
        if (rejected) {
            // skipMessage waits for fragments, so it runs on its own thread instead of inside this
            // callback.
            new Thread(new Runnable() {
                public void run() {
                    messageTransfer.skipMessage();
                }                
            }, "WMA Message Skip Thread").start();
        }
    }

    public enum IncomingMessageAction {
        ACCEPTED,
        REJECTED,
        QUEUED
    }
    
    public interface MessageListener {
        public IncomingMessageAction acceptIncomingMessage(MessageTransfer messageTransfer);
    }
    
    /**
     * An inner class, so each transfer uses the enclosing client's connected flag, server, phone
     * number and transfer map. leftLength counts bytes still to come, and currentFragment holds at
     * most one pending fragment.
     */
    public abstract class MessageTransfer {
        private long transactionID;
        private int leftLength;
        private byte[] currentFragment;
        
        public MessageTransfer(long transactionID, int leftLength) {
            this.transactionID = transactionID;
            this.leftLength = leftLength;
        }
        
        void messageFragmentReceived(byte[] fragment) {
            synchronized(this) {
                currentFragment = fragment;
                notifyAll();
            }
        }
        
        /**
         * Allocates the remaining length once and copies fragments in order: with 10 bytes left,
         * fragments of 6 and 4 bytes move curPos 0 → 6 → 10. Returns null if a disconnect cuts the
         * transfer short.
         */
        public byte[] receiveMessage() {
            byte[] result = new byte[leftLength];
            int curPos = 0;
            while (leftLength > 0) {
                byte[] fragment = receiveFragment();
                if (fragment == null) {
                    return null;
                }
                System.arraycopy(fragment, 0, result, curPos, fragment.length);
                curPos += fragment.length;
            }
            return result;
        }
        
        /**
         * Consumes and discards fragments until none remain or the client disconnects.
         */
        void skipMessage() {
            while (leftLength > 0) {
                byte[] fragment = receiveFragment();
                if (fragment == null) {
                    return;
                }
            }
        }
        
        /**
         * Returns null immediately when nothing is left. Otherwise it waits for the slot to fill
         * while connected, and a disconnect ends the wait with a null result.
         */
        byte[] receiveFragment() {
            if (leftLength == 0) {
                return null;
            }
            byte[] result;
            synchronized (this) {
                while (currentFragment == null) {
                    if (connected.get()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {}
                    } else {
                        break;
                    }
                }
                result = currentFragment;
                currentFragment = null;
                if (result != null) {
                    // Taking a 6-byte fragment with 10 bytes left leaves leftLength at 4.
                    leftLength -= result.length;
                }
            }
            // After the last byte the transfer leaves the map, so later fragments or polls for
            // this ID find nothing.
            if (leftLength == 0) {
                synchronized (activeMessageTransfers) {
                    activeMessageTransfers.remove(transactionID);
                }
            }
            // Tell the server this receiver is ready for the next fragment
            synchronized (connected) {
                if (connected.get()) {
                    server.notifyReceiverReady(transactionID, phoneNumber);
                }
            }
            return result;            
        }
        
        public long getTransactionID() {
            return transactionID;
        }
        
        protected abstract String getSignatureID();
        
        /**
         * Writes the fields separated by newlines: type tag, transaction ID, then remaining
         * length; subclasses append their own fields after these. Before any reading, the
         * remaining length equals the total length.
         */
        protected void fillSignature(StringBuilder buffer) {
            buffer.append(getSignatureID());
            buffer.append('\n');
            buffer.append(transactionID);
            buffer.append('\n');
            buffer.append(leftLength);
        }
        
        public String getSignature() {
            StringBuilder buffer = new StringBuilder();
            fillSignature(buffer);
            return buffer.toString();
        }
    }
    
    public class SMSMessageTransfer extends MessageTransfer {
        private String encoding;
        private String sourceAddress;
        private int sourcePort;
        private int destPort;
        private long timestamp;

        public SMSMessageTransfer(long transactionID, int leftLength, String encoding,
                String sourceAddress, int sourcePort, int destPort, long timestamp) {
            super(transactionID, leftLength);
            this.encoding = encoding;
            this.sourceAddress = sourceAddress;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            this.timestamp = timestamp;
        }
        
        public String getEncoding() {
            return encoding;
        }
        
        public String getSourceAddress() {
            return sourceAddress;
        }

        public int getSourcePort() {
            return sourcePort;
        }

        public int getDestPort() {
            return destPort;
        }

        public long getTimestamp() {
            return timestamp;
        }
        
        @Override
        protected String getSignatureID() {
            return "sms";
        }
        
        @Override
        protected void fillSignature(StringBuilder buffer) {
            // Appends encoding, source address, source port, destination port and timestamp,
            // giving eight newline-separated fields in total.
            super.fillSignature(buffer);
            buffer.append('\n');
            buffer.append(encoding);
            buffer.append('\n');
            buffer.append(sourceAddress);
            buffer.append('\n');
            buffer.append(sourcePort);
            buffer.append('\n');
            buffer.append(destPort);
            buffer.append('\n');
            buffer.append(timestamp);
        }
    }
    
    public class CBSMessageTransfer extends MessageTransfer {
        private String encoding;
        private int destPort;

        public CBSMessageTransfer(long transactionID, int leftLength, String encoding,
                int destPort) {
            super(transactionID, leftLength);
            this.encoding = encoding;
            this.destPort = destPort;
        }
        
        public String getEncoding() {
            return encoding;
        }

        public int getDestPort() {
            return destPort;
        }
        
        @Override
        protected String getSignatureID() {
            return "cbs";
        }
        
        @Override
        protected void fillSignature(StringBuilder buffer) {
            // Appends encoding and destination port after the common fields.
            super.fillSignature(buffer);
            buffer.append('\n');
            buffer.append(encoding);
            buffer.append('\n');
            buffer.append(destPort);
        }
    }
    
    public class MMSMessageTransfer extends MessageTransfer {
        private String sourceAddress;
        private String destAppID;
        private String replyToAppID;
        
        public MMSMessageTransfer(long transactionID, int leftLength, String sourceAddress,
                String destAppID, String replyToAppID) {
            super(transactionID, leftLength);
            this.sourceAddress = sourceAddress;
            this.destAppID = destAppID;
            this.replyToAppID = replyToAppID;
        }

        public String getSourceAddress() {
            return sourceAddress;
        }
        
        public String getDestAppID() {
            return destAppID;
        }

        public String getReplyToAppID() {
            return replyToAppID;
        }

        @Override
        protected String getSignatureID() {
            return "mms";
        }
        
        @Override
        protected void fillSignature(StringBuilder buffer) {
            // A null application ID leaves an empty line, so an MMS signature always has the same
            // number of fields.
            super.fillSignature(buffer);
            buffer.append('\n');
            buffer.append(sourceAddress);
            buffer.append('\n');
            if (destAppID != null) {
                buffer.append(destAppID);
            }
            buffer.append('\n');
            if (replyToAppID != null) {
                buffer.append(replyToAppID);
            }
        }
    }
}
