/*
 * Keeps a Vector sorted by the given Comparator: each element passed to addElement, or to addAll,
 * is inserted at its sorted position, found by a linear scan from the front.
 */
package com.sun.kvem.netmon.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class SortedVector extends Vector {
    private Comparator comparator;
    
    public SortedVector(Comparator comparator) {
        super();
        this.comparator = comparator;
    }

    public void addElement(Object obj) {
        int size = size();
        int i;
        for (i = 0; i < size; i++) {
            // The strict less-than check puts a new element after any equal ones; adding 2 to
            // [1,2,3] gives [1,2,2,3].
            if (comparator.compare(obj, elementAt(i)) < 0) {
                insertElementAt(obj, i);
                break;
            }
        }
        if (i == size) {
            super.addElement(obj);
        }
    }

    public boolean addAll(Collection c) {
        boolean ret = false;
        Object obj;
        Iterator it = c.iterator();
        while (it.hasNext()) {
            obj = it.next();
            addElement(obj);
            // The result is true once any element is added, so an empty collection returns false.
            ret = true;
        }        
        return ret;
    }
    
}
