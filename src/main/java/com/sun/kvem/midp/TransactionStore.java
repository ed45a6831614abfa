package com.sun.kvem.midp;

import com.sun.kvem.Device;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * TransactionStore manages a store of information about transaction events.
 */
public final class TransactionStore {
    /** All the missed transactions. */
    private Vector missedRecords;
    
    /** All the passed transactions. The order matters. 
     *  Newest entries are at the end.*/
    private Vector passedRecords;
    
    /** Name of the file containing existing transactions */
    private static final String STORE_FILE_NAME = Device.getProperty(
            "storage.root")+File.separator+"_paytrans.bin";

    /**
     * Create the store and read transactions log file if it exists
     * 
     * @throws IOException if there was a problem opening the specified store.
     */
    public TransactionStore() throws IOException {
        readStore();
    }

    /**
     * @return The number of missed transactions.
     */
    public int getMissedTransactionsCount() {
        return missedRecords.size();
    }
    
    /**
     * @param i index
     * @return The i'th missed transaction.
     */
    public TransactionRecord getMissedTransaction(final int i) {
        return (TransactionRecord)missedRecords.elementAt(i);
    }
    
    /**
     * @return The number of passed transactions.
     */
    public int getPassedTransactionsCount() {
        return passedRecords.size();
    }
    
    /**
     * @param i index
     * @return The i'th passed transaction (a time-ordered list;
     *         index 0 will be older than index N, and so on)
     */
    public TransactionRecord getPassedTransaction(final int i) {
        return (TransactionRecord)passedRecords.elementAt(i);
    }
    
    /**
     * Refresh the list from data in the file.
     */
    public void refresh() {
        try {
            readStore();
        } catch (IOException ioe) {
        }
    }

    /** Create an empty store. */
    private void initStore() {
        missedRecords = new Vector();
        passedRecords = new Vector();
    }

    /** Read store from a file */
    private void readStore() throws IOException {
        // A missing file is an empty store rather than an error.
        if (!new File(STORE_FILE_NAME).exists()) {
            initStore();
            return;
        }
        
        final DataInputStream input = new DataInputStream(
                new BufferedInputStream(
                        new FileInputStream(STORE_FILE_NAME)));
        
        // The new lists are filled locally and only put in place after a full read, so a corrupt
        // or short file leaves the previous contents as they were.
        final Vector missedRecords = new Vector();
        final Vector passedRecords = new Vector();

        try {
        	// skip the two leading header ints
        	input.readInt();
        	input.readInt();
        	// The file holds all missed records first, then all passed ones; a negative count
        	// reads no records.
        	final int missedCount = input.readInt();
        	final int passedCount = input.readInt();
        	int i;
            
        	for (i=0; i<missedCount; i++) {
        		missedRecords.addElement(TransactionRecord.read(input));
        	}
            
        	for (i=0; i<passedCount; i++) {
        		passedRecords.addElement(TransactionRecord.read(input));
        	}
        } finally {
            // The stream is closed even when reading a record fails partway.
            input.close();
        }
        
        this.missedRecords = missedRecords;
        this.passedRecords = passedRecords;
    }
}
