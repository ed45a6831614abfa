/*
 * Table model for one call graph node's summary: its summary records, the node alone if it has
 * none, or no rows without a node. setCurrentDataSet switches node and re-sorts.
 */
package com.sun.kvem.profiler;

//      Class for a TableModel
class MainTableModel extends BaseTableModel {
    CallGraphNode cgNode;


    MainTableModel(ProfView viewer) {
	super(viewer);
    }



    boolean isCallGraphNode() {
	return false;
    }


    //==================================================
    //
    //                    TableModel
    //
    //==================================================
    CallRecord[] noRecord = new CallRecord[0];
    CallRecord[] singleRecord = new CallRecord[1];

    /**
     * The one-element array is reused, and setDataArray ignores it since sorting already reordered
     * it in place.
     */
    CallRecord[] getDataArray() {
	// Return summary array
	if (cgNode == null)
	    return noRecord;
	else if (cgNode.summary == null) {
	    singleRecord[0] = cgNode;
	    return singleRecord;
	} else
	    return cgNode.summary;
    }


    void setDataArray(CallRecord[] summary) {
	if (cgNode != null && cgNode.summary != null) {
	    cgNode.summary = summary;
	}
    }


    void setCurrentDataSet(CallGraphNode node) {
	cgNode = node;
	sort();
    }


}
