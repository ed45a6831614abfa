/*
 * Tree node whose ratio is its share of the root's kidsCycles, chained through parents, displayed
 * as a percentage with two decimals.
 */
package com.sun.kvem.profiler;

import javax.swing.tree.DefaultMutableTreeNode;

class MyTreeNode extends DefaultMutableTreeNode {
    CallGraphNode cgNode;
    double ratio;


    MyTreeNode(CallGraphNode cgNode, MyTreeNode pr) {
	this.cgNode = cgNode;
	if (pr == null) {
	    ratio = 1.0;
	} else {
	    ratio = pr.ratio*cgNode.kidsCycles/pr.cgNode.kidsCycles;
	}
    }


    public String toString() {
	double perc = ((int)(ratio*10000))/100.0;
	return "("+perc+"%) "+cgNode.name;
    }
}
