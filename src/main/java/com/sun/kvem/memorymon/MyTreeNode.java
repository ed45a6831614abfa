/*
 * Tree node for one method in the call tree, holding its allocation count, ratio and the pass
 * numbers used by the tree filter.
 */
package com.sun.kvem.memorymon;

import com.sun.kvem.util.ToolkitResources;

import javax.swing.tree.DefaultMutableTreeNode;

/**
    The node.
*/
class MyTreeNode extends DefaultMutableTreeNode {

    String methodName;
    int method;
    int pass = 0;
    int count = 0;
    float ratio = 0f;
    int allocating = 0;

    MyTreeNode(int theMethod, String methodName) {
	super(methodName);
  	this.methodName = methodName;
  	this.method = theMethod;
    }
    
    public int getDepth() {

	MyTreeNode t = this;
	int depth = 0;

	// Counts ancestors, so the root has depth 0.
	while ((t = (MyTreeNode)t.getParent())!=null)
	    depth++;

	return depth;
    }

    public boolean isAllocating() {

	return allocating == pass;
    }

    public boolean methodEquals(int theMethod) {

	return method == theMethod;
    }

    public String toString() {

        if (((MyTreeNode)getParent())==null) {

            //$NON-NLS-NO$
            return ToolkitResources.getString("MEMORY_EXT.ROOT");
        }

        // Truncates to two decimals: ratio 0.12345 gives 1234.5, cast to 1234, then 12.34, shown
        // as "(12.34%) name".
        float percent = (int)(ratio*10000)/(float)100;
        return "(" + percent + "%) " + methodName;
    }

}
