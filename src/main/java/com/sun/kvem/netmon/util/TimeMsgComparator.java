/*
 * Orders DisplayableMsg objects by start date and falls through to the next comparator on a tie.
 * instance() returns one shared comparator with no next. LinkedComparator.compare delegates again
 * when compareImpl returns 0, so a chained comparator that also returns 0 is consulted twice, with
 * the same result.
 */
package com.sun.kvem.netmon.util;

import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.util.ToolkitResources;

import java.util.Comparator;

/**
 * Compares the time when two messages were create.
 * 
 */
public class TimeMsgComparator extends LinkedComparator {

    /**
     * Created once when the class loads and reused by every instance() call.
     */
    private static TimeMsgComparator inst = new TimeMsgComparator();

    public TimeMsgComparator() {
    }

    /**
     * @param next comparator used when the start dates are equal
     */
    public TimeMsgComparator(Comparator next) {
        super(next);
    }

    public static TimeMsgComparator instance() {
        return inst;
    }

    /* (non-Javadoc)
     * @see com.sun.kvem.netmon.util.LinkedComparator#compareImpl(java.lang.Object, java.lang.Object)
     */
    public int compareImpl(Object o1, Object o2) {
        // A null first argument compares as equal without reading the second argument or
        // consulting the next comparator.
        if (o1 == null) {
            return 0;
        } else {
            DisplayableMsg dm1 = (DisplayableMsg)o1;
            DisplayableMsg dm2 = (DisplayableMsg)o2;

            // Ordering comes from the compareTo of the start date objects, so earlier start dates
            // sort first.
            int result = 
              dm1.getStartDate().compareTo(dm2.getStartDate());
            if(next != null && result == 0){
                return next.compare(o1,o2);
            }else{
                return result;
            }
        }
    }
    
    public String toString()
    {
	return ToolkitResources.getString("TIME");
    }

}
