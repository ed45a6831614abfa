/*
 * One profiler row: a method name, call count, and cycles, milliseconds and percentages for its
 * own time and time including callees, with column-index constants for tables.
 */
package com.sun.kvem.profiler;

class CallRecord {
    //Attributes for table columns
    static final int NAME         = 0;
    static final int COUNT        = 1;
    static final int ONLY_CYCLES  = 2;
    static final int ONLY_PERC    = 3;
    static final int KIDS_CYCLES  = 4;
    static final int KIDS_PERC    = 5;

    static final int NUM_FIELDS   = 6;


    String name;

    int count;

    long onlyCycles;
    long kidsCycles;
    double onlyMsec, kidsMsec;
    double onlyPerc, kidsPerc;

    boolean isSystem;

    boolean needToCount = true;


    int depth;

    /**
     * Own totals always accumulate; callee totals only when countKids, which is false for
     * recursive calls.
     */
    void add(CallRecord r, boolean countKids) {
	count += r.count;
	onlyCycles += r.onlyCycles;
	onlyMsec   += r.onlyMsec  ;
	onlyPerc   += r.onlyPerc  ;

	if (countKids) {
	    kidsCycles += r.kidsCycles;
	    kidsMsec   += r.kidsMsec  ;
	    kidsPerc   += r.kidsPerc  ;
	}
    }

}
