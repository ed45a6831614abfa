/*
 * Holds one payment transaction as read from the transaction store file. It can only be built by
 * read(), which fills every field from a DataInputStream in one fixed order, and after that only
 * getters expose the fields. The state constants give meaning to getState(), and the panel's
 * STATE_STRINGS array is indexed by them.
 */
package com.sun.kvem.midp;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Transaction Record Format
 */

final class TransactionRecord {
	
    /**********************************************************************
     * Member Variables
     **********************************************************************/   
    private int transactionID;    
    private int applicationID;
    private String applicationName;
    private int featureID;
    private String featureTitle;
    private double price;    
    private String currency;    
    private int state;    
    /**
     * The panel reads this as milliseconds for new Date(...), so it must be stored in that unit.
     */
    private long timestamp;    
    private boolean missed;
    
    /**
     * The panel's STATE_STRINGS array lists the texts in this same order.
     */
    public static final int TRANSACTION_SUCCESSFUL = 0;
    public static final int TRANSACTION_FAILED = 1;
    public static final int TRANSACTION_REJECTED = 2;

    /**********************************************************************
     * Public Methods
     **********************************************************************/  

    /**
     * @return feature ID
     */
    public final int getFeatureID() {
    	return featureID;
    }
    
    /**
     * @return timestamp
     */
	public final long getFinishedTimestamp() {
    	return timestamp;
    }
    
	/**
	 * @return state
	 */
	public final int getState() {
    	return state;
    }
	
	/**
	 * @return transaction ID
	 */
    public final int getTransactionID() {
    	return transactionID;
    }

    /**
     * @return true if missed transaction
     */
    public final boolean wasMissed() {
    	return missed;
    }

    /**
     * @return application id
     */
    public final int getApplicationID() {
    	return applicationID; 		
    }

    /**
     * @return application name
     */
    public final String getApplicationName() {
    	return applicationName; 		
    }

    /**
     * @return feature title
     */
    public final String getFeatureTitle() {
    	return featureTitle; 		
    }

    /**
     * @return price
     */
    public final double getPrice() {
    	return price;
    }

    /**
     * @return currency name
     */
    public final String getCurrency() {
    	return currency;
    }

    /**
     * Private, so read() is the only way to obtain a record.
     */
    private TransactionRecord() {}

    /**
     * Read input stream
     * 
     * @param input stream
     * @return transaction record
     * @throws IOException
     */
    static TransactionRecord read(final DataInputStream input) throws IOException {
    	// Reads fields in this exact order: int, int, UTF, int, UTF, double, UTF, int, long,
    	// boolean. Any change to that order breaks parsing of every record after it, and a stream
    	// that ends inside a record makes the read methods throw.
    	final TransactionRecord r = new TransactionRecord();
    	r.transactionID = input.readInt();
    	r.applicationID = input.readInt();
        r.applicationName = input.readUTF();
    	r.featureID = input.readInt();
        r.featureTitle = input.readUTF();
    	r.price = input.readDouble();
        r.currency = input.readUTF();
    	r.state = input.readInt();
    	r.timestamp = input.readLong();
    	r.missed = input.readBoolean();
    	return r;
    }
}
