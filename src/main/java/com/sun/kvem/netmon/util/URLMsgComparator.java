package com.sun.kvem.netmon.util;

import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.util.ToolkitResources;

import java.util.Comparator;

/**
 * Compares the URLs of two messages.
 * 
 */
public class URLMsgComparator extends LinkedComparator {

    public URLMsgComparator() {
    }

    /**
     * @param next comparator used when the URLs are equal
     */
    public URLMsgComparator(Comparator next) {
        super(next);
    }

    /* (non-Javadoc)
     * @see com.sun.kvem.netmon.util.LinkedComparator#compareImpl(java.lang.Object, java.lang.Object)
     */
    public int compareImpl(Object o1, Object o2) {
        DisplayableMsg dm1 = (DisplayableMsg)o1;
        DisplayableMsg dm2 = (DisplayableMsg)o2;
        
        // URLs are ordered by String.compareTo, which is case-sensitive.
        int result = dm1.getURL().compareTo(dm2.getURL());
        // next is also applied by LinkedComparator.compare on a tie, so it may run twice.
        if(next != null && result == 0){
            return next.compare(o1,o2);
        }else{
            return result;
        }
    }

    public String toString()
    {
	return ToolkitResources.getString("URL");
    }

}
