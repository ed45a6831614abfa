package com.sun.kvem.ndef;

import java.util.Vector;

/**
 * This class stores the data of a contactless tag
 * to make it available on the NFCEventGen panel. <br>
 */

class ContactlessTagInfo {

    /** name of the Contactless tag */
    String name = null;
    /** description of the Contactless tag */
    String description = null;
    /** URL of the Contactless tag */
    String url = null;
    /** mapping of the Contactless tag */
    String mapping = null;
    /** UID of the Contactless tag */
    String uid = null;
    /** Id of the Contactless tag */
    int index;
    /** NDEF records of the Contactless tag */
    Vector ndefRecords = new Vector();

    ContactlessTagInfo(int index, 
                          String name, 
                          String description, 
                          String url, 
                          String mapping, 
                          String uid,
                          Vector ndefRecords) {
        // The Vector passed in replaces the empty one from the field initializer and is kept as
        // is, not copied, so later changes by the caller show up in this tag.
        this.index       = index;
        this.name        = name;
        this.description = description;
        this.url         = url;
        this.mapping     = mapping;
        this.uid         = uid;
        this.ndefRecords = ndefRecords;
    }

    /**
     * A list showing this object displays the tag name; this returns null when the tag was built
     * with a null name.
     */
    public String toString() {
        return name;
    }

} /* end of class ContactlessTagInfo */
