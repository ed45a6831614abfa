package com.sun.kvem.netmon.util;

import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.util.ToolkitResources;

import java.util.Comparator;

/**
 * Compares the group number of two messages.
 * 
 */
public class GroupMsgComparator extends LinkedComparator {

    public GroupMsgComparator() {}

    /**
     * @param next comparator used when the groups are equal
     */
    public GroupMsgComparator(Comparator next) {
        super(next);
    }

    /* (non-Javadoc)
     * @see com.sun.kvem.netmon.util.LinkedComparator#compareImpl(
     * java.lang.Object, java.lang.Object)
     */
    public int compareImpl(Object o1, Object o2) {
        DisplayableMsg dm1 = (DisplayableMsg)o1;
        DisplayableMsg dm2 = (DisplayableMsg)o2;

        int result = 0;
        // The difference is reduced to its sign, so callers see only -1, 0 or 1 whatever the gap
        // between the groups.
        long resultLong = dm1.getGroup() - 
          dm2.getGroup();
        if(resultLong > 0){
            result = 1;
        }else if (resultLong < 0){
            result = -1;
        }           
        return result;
    }

    public String toString()
    {
	// The label is the connection resource text, and this is what a list of sort choices shows.
	return ToolkitResources.getString("NETMON_CONNECTION");
    }
}
