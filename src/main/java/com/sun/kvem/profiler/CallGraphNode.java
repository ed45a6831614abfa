package com.sun.kvem.profiler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Call graph node; summary holds per-method totals for this node and its subtree, merged by method
 * name.
 */
class CallGraphNode extends CallRecord {
    CallGraphNode parent;
    Vector children;
    CallRecord[] summary;

    Integer index, parentIdx;

    
    /**
     * children must be non-null here. Child nodes that have children are summarized recursively
     * first.
     */
    void computeSummary() {
	Vector c = this.children;

	// Compute the summary for this node

	Hashtable ht = new Hashtable();

	CallRecord o = getSummaryRecord(ht, name);
	o.add(this, true);


	for (int i = 0;  i < c.size();  i++) {
	    CallGraphNode p = (CallGraphNode)c.elementAt(i);

	    if (p.children != null) {
		p.computeSummary();

		for (int j = p.summary.length - 1;  j >= 0;  j--) {
		    CallRecord q = p.summary[j];
		    CallRecord s = getSummaryRecord(ht, q.name);

		    if (!(q.name.equals(name)))
			s.add(q, true);
		    else {
			// q represents a recursive call. It is there for the
			// call graph but we do not count the time...
			s.add(q, false);
		    }
		}
	    } else
		{
		CallRecord s = getSummaryRecord(ht, p.name);
		if (!(p.name.equals(name)))
		    s.add(p, true);
		else {
		    // p represents a recursive call. It is there for the
		    // call graph but we do not count the time...
		    s.add(p, false);
		}
	    }
	}

	// The order follows Hashtable enumeration and is unspecified, so callers sort the result.
	summary = new CallRecord[ht.size()];

	int i = 0;
	for (Enumeration elements = ht.elements();
	     elements.hasMoreElements();) {
	    CallRecord q = (CallRecord) elements.nextElement();
	    summary[i++] = q;
	}


	if (parent == null) {
	    // This is the ROOT node:

	    // Add the kidsCycles, kidsMsec and kidsPerc for all
	    // summary nodes. These three fields equal the sum of the
	    // onlyXXX for all the children of the ROOT.

	    for (int j = 0;  j < summary.length;  j++) {
		CallRecord q = summary[j];
		o.kidsCycles += q.onlyCycles;
		o.kidsMsec   += q.onlyMsec  ;
		o.kidsPerc   += q.onlyPerc  ;
	    }

	    // Copied to the root so that table percentages and tree ratios can divide by the root's
	    // kids cycles.
	    kidsCycles = o.kidsCycles;
	    kidsMsec   = o.kidsMsec  ;
	    kidsPerc   = o.kidsPerc  ;
	    
	}
    }


    static CallRecord getSummaryRecord(Hashtable ht, String name) {
	CallRecord o = (CallRecord)ht.get(name);
	if (o == null) {
	    o = new CallRecord();
	    o.name = name;
	    ht.put(name, o);
	}

	return o;
    }


    public String toString() {
	if (parent == null)
	    return "-"+name;
	else
	    return parent.name+"-"+name;
    }


}
