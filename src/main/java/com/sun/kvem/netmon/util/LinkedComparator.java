package com.sun.kvem.netmon.util;

import java.util.Comparator;

/**
 * Extends comparator by allowing multiple comparator
 * level execution.
 */
public abstract class LinkedComparator implements Comparator {

    protected Comparator next;

    public LinkedComparator() {
        next = null;
    }

    /**
     * @param next comparator used when this one evaluates to 0
     */
    public LinkedComparator(Comparator next) {
        this.next = next;
    }

    /**
     * @return the comparator to use in the case that this comparator evaluates
     * 		to 0
     */
    public Comparator getNext() {
        return next;
    }

    /**
     * The chain is walked only on a tie: each link is consulted only when every earlier one
     * returned 0.
     */
    public final int compare(Object o1, Object o2) {
        int result = compareImpl(o1,o2);
        if((result == 0) && next != null){
            return next.compare(o1,o2);
        }else{
            return result;
        }
    }
    public abstract int compareImpl(Object o1, Object o2);
    
    public boolean equals(Object o) {
        
        // isInstance accepts subclasses of this class, so the relation can differ depending on
        // which side equals is called from. A null argument returns false.
        if(! this.getClass().isInstance(o)) {
            return false;
        }
        Comparator newCompNext = ((LinkedComparator)o).getNext();
        if (newCompNext != null && next != null &&
            newCompNext.equals(next))
            return true;
            
        // This also covers both links being null. Only the next links are compared, not this
        // level's own ordering.
        return newCompNext == next;
    }   
}
