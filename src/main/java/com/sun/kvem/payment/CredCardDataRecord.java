package com.sun.kvem.payment;

import java.util.Properties;

/**
 * This class encapsulates the payment transaction information for the 
 * PSP.
 * <p>
 * The following attributes of the credit card are captured from the request:
 * <ul>
 * <li>Credit card type - CC Circuit or issuer</li>
 * <li>Credit card number</li>
 * <li>Credit card holder's name</li>
 * <li>Credit card expiration date</li>
 * <li>Credit card verification number (CCV)</li>
 * </ul>
 */
public class CredCardDataRecord {

    /**
     * Each key names one entry read by setPaymentProperties, so it must match the property name
     * used in the incoming request.
     */
    public static final String PAY_CC_NUMBER       = "Pay-CC-Number";
    
    public static final String PAY_CC_HOLDER       = "Pay-CC-Holder";
    
    public static final String PAY_CC_EXPIRY       = "Pay-Expiry-Date";
    
    public static final String PAY_CC_TYPE         = "Pay-CC-Type";
    
    public static final String PAY_FEATURE_ID      = "Pay-Feature-ID";
    
    public static final String PAY_PROVIDER        = "Pay-Provider";
    
    public static final String PAY_PAYLOAD         = "Pay-Payload";
    
    public static final String PAY_CCV           = "Pay-CCV";

    /**
     * Fields start as "", so a record that never gets setPaymentProperties prints empty values
     * rather than "null".
     */
    private String ccNumber = "";

    private String ccHolder = "";
    
    private String ccExpiry = "";
    
    private String ccType = "";
    
    private String featureId = "";
    
    private String provider  = "";
    
    private String payload   = "";
    
    private String ccv = "";
    
    
    private String receivedFrom = "";

    
    /**
     * receivedFrom is not part of the request properties; it is set on its own and heads the
     * toString output.
     */
    public String getReceivedFrom() {
        return receivedFrom;
    }

    public void setReceivedFrom(String recFrom) {
        receivedFrom = recFrom;
    }
    /**
     * Set specific credit card information
     * @param props - Properties which contains the credit card details
     */
    public void setPaymentProperties(Properties props) {
        // Every field is overwritten here. Properties.getProperty returns null for an absent key,
        // so a missing key leaves that field null instead of "", and toString then prints "null"
        // for it.
        ccNumber = props.getProperty(PAY_CC_NUMBER);
        ccHolder = props.getProperty(PAY_CC_HOLDER);
        ccExpiry = props.getProperty(PAY_CC_EXPIRY);
        ccType = props.getProperty(PAY_CC_TYPE);
        featureId = props.getProperty(PAY_FEATURE_ID);
        provider = props.getProperty(PAY_PROVIDER);
        payload = props.getProperty(PAY_PAYLOAD);
        ccv = props.getProperty(PAY_CCV);
    }

    /**
     * Get the credit card number
     * @return - The credit card number.
     */
    public String getCCNumber() {
        return ccNumber;
    }

    /**
     * Get the credit card holder's name
     * @return - The credit card holder's name
     */ 
    public String getCCHolder() {
        return ccHolder;
    }

    /**
     * Get the credit card expiration date
     * @return - The credit card expiration date
     */
    public String getCCExpiry() {
        return ccExpiry;
    }
    
    /**
     * Get the credit card type
     * @return - The credit card type
     */
    public String getCCType(){
    	return  ccType;
    }
    
    public String getFeatureId() {
    	return featureId;
    }
    
    /**
     * Get the credit card provider
     * @return - The credit card provider
     */
    public String getProvider() {
    	return  provider;
    }
	/**
	 * Get the payment request payload
	 * @return : Any information sent from the client as free text in the payment request
	 */
	public String getPayload(){
		return payload;
	}
	/**
	 * Get the payment CCV value
	 * @return : The CCV number 
	 */
	public String getCCV(){
		return ccv;
	}
    
    /**
     * Get a String representation of the credit card 
     * 
     */
    public String toString() {
    	
        // One header line, then one indented line per field, ending with a newline. The expiry
        // date is kept but not printed.
        StringBuffer sb = new StringBuffer();
        sb.append("Payment Request from ");
        sb.append(receivedFrom);
        
        sb.append("\n   Credit card issued by: ");
        sb.append(provider);
        
        sb.append("\n   Credit Card type: ");
        sb.append(ccType);

        sb.append("\n   Credit Card Number: ");
        sb.append(ccNumber);
        
        sb.append("\n   Credit Card Holder: ");
        sb.append(ccHolder);

        sb.append("\n   Feature ID: ");
        sb.append(featureId);
        
        sb.append("\n   Credit Card Verification Number (CCV): ");
        sb.append(ccv);
        	
        sb.append("\n   Payload: ");
        sb.append(payload);
        
        sb.append("\n");
        return sb.toString();
    }

	
}
