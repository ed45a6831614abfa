package com.sun.kvem.bluetooth;

/**
 * A service record: attribute IDs with their values.
 */
public interface ServiceRecord {

    int NOAUTHENTICATE_NOENCRYPT = 0;
    int AUTHENTICATE_NOENCRYPT = 1;
    int AUTHENTICATE_ENCRYPT = 2;

    int[] getAttributeIDs();

    DataElement getAttributeValue(int attrID);

    /**
     * Returns the URL that connects to this service, or null if the record names no protocol
     * that can be connected to.
     */
    String getConnectionURL(int requiredSecurity, boolean mustBeMaster);
}
