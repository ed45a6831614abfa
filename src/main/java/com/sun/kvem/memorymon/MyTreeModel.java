package com.sun.kvem.memorymon;

import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Monitor tree data model.
 */    
class MyTreeModel implements TreeModel {

    /**
     * Only nodes whose pass equals this value are visible. Changing it filters the tree without
     * removing nodes.
     */
    int passesCounter;

    private DefaultMutableTreeNode root;
    private Vector treeModelListeners = new Vector();

    public MyTreeModel(DefaultMutableTreeNode root) {

        this.root = root; 
    }

    /** 
     * Returns the child of parent at index index in the parent's child array.
     * @param parent is a node in the tree, obtained from this data source.
     * @param index is the index of the child.
     * @return the child of parent at index index.
     */

    //$NON-NLS-YES$
    public Object getChild(Object parent, int index) {

        // Indexes count accepted children only. With child passes 3, 1, 3 and passesCounter 3,
        // index 1 is the third child.
        if ((parent instanceof TreeNode) && (!((TreeNode)parent).isLeaf())) {
            int cnt = 0;
            int count = ((TreeNode)parent).getChildCount();

            for (int i = 0; i < count; i++) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)((TreeNode)parent).getChildAt( i );

                if (accept(n)) {
                    if (cnt == index) {
                        return n;
                    } else {
                        cnt++;
                    }
                }
            }
        }
        //$NON-NLS-NO$
        throw new ArrayIndexOutOfBoundsException( "getChild(" + parent + "," + index + ")" );
    }

    /**
     * Returns the number of children of parent. Returns 0 if the node is a leaf or if it has no children. 
     * parent must be a node previously obtained from this data source. 
     * @param parent is the root of the path, obtained from this data source.
     * @return number of children.
     */
    public int getChildCount(Object parent) {

        int cnt = 0;

        if ((parent instanceof TreeNode) && (!((TreeNode)parent).isLeaf())) {
            int count = ((TreeNode)parent).getChildCount();

            for ( int i = 0; i < count; i++) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)((TreeNode)parent).getChildAt( i );

                if (accept(n)) {
                    cnt++;
                }
            }
        }

        return cnt;
    }

    /**
     * Returns the index of child among the accepted children of parent.
     * Throws ArrayIndexOutOfBoundsException if child is not an accepted child of parent.
     * @param parent is a note previously obtained from this data source.
     * @param child is the node to find the index of .
     * @return index of the child.
     */
    //$NON-NLS-YES$ 
    public int getIndexOfChild(Object parent, Object child) {

        // Starts at -1 so the first accepted child gets index 0.
        int cnt=-1;

        if ((parent instanceof TreeNode) && (!((TreeNode)parent).isLeaf())) {
            int count = ((TreeNode)parent).getChildCount();

            for ( int i = 0; i < count; i++) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)((TreeNode)parent).getChildAt( i );

                if (accept(n)) {
                    cnt++;
                    if (n.equals(child))
                        return cnt;
                }
            }
        }

        throw new ArrayIndexOutOfBoundsException("node has no valid children");
    }

    /**
     * Returns the root of the tree.
     * @return the root of the tree.  
     */
    public Object getRoot() {

        return root;
    }

    /**
     * Returns the next accepted sibling. Returns null for the root or for the last accepted child.
     */
    public Object getNextSibling(Object node) {

        MyTreeNode parent = (MyTreeNode)((MyTreeNode)node).getParent();

        if (parent==null)
            return null;
    
        int idx = getIndexOfChild(parent, node);

        try {
            return getChild(parent, idx+1);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Returns true if node has no accepted children.
     * @param node is a node in the tree, obtained from this data source.
     * @return true if node is a leaf, false otherwise. 
     */
    public boolean isLeaf(Object node) {
        
	// A node whose children are all filtered out shows as a leaf.
	return getChildCount(node) == 0;
    }

    /**
                 * Adds a listener for the TreeModelEvent posted after the tree changes. 
                 * @param l is a listener to add.
                 */
    public void addTreeModelListener(TreeModelListener l) {

        treeModelListeners.addElement( l );
    }

    /** 
     * Removes a listener previously added with addTreeModelListener().
     * @param l is a listener to remove.
     */
    public void removeTreeModelListener(TreeModelListener l) {

        treeModelListeners.removeElement( l );
    }

    /**
     * Messaged when the user has altered the value for the item identified by path to newValue. 
     * @param path path to the node that the user has altered.
     * @param newValue is the new value from the TreeCellEditor.
     */
    public void valueForPathChanged(TreePath path, 
                                    Object   newValue) {
        // No way to update. Read only... 
    }


    public void update() {

        fireTreeStructureChanged();
    }

    /**
     * Notifies all listeners that the structure below the root has changed.
     */
    protected void fireTreeStructureChanged() { 

        int cnt = treeModelListeners.size();

        // The event path is just the root, so listeners rebuild the whole tree.
        TreeModelEvent e = new TreeModelEvent( this, 
                                               new Object[] {root});
        for (int i = 0; i < cnt; i++) {
            ((TreeModelListener)treeModelListeners.elementAt( i )).treeStructureChanged(e);
        }
    }

    /**
     * Climbs ancestors until one has a next sibling; returns null after the last node.
     */
    private MyTreeNode getNextHigherNode(MyTreeNode t) {
        
        if (t==null) return null;

        MyTreeNode sib;
        if ((sib = ((MyTreeNode)getNextSibling(t)))!=null)
            return sib;
        else 
            return getNextHigherNode((MyTreeNode)t.getParent());
    }

    /**
     * Pre-order step: first accepted child if any, otherwise the next node above.
     */
    public MyTreeNode getNextNode(MyTreeNode n) {
        if (!isLeaf(n))
            return (MyTreeNode)getChild(n, 0);
        else 
            return getNextHigherNode(n);
    }

    /**
     * Searches in pre-order, starting after s, so s itself is never tested. A null s starts after
     * the root. An empty filter matches the very next node.
     */
    public MyTreeNode getNextMatchingNode(MyTreeNode s, String theFilter, boolean matchcase) {
        
        MyTreeNode a;

        if (s==null)
            s = (MyTreeNode)getRoot();

        a = s;

        while ((a=getNextNode(a))!=null) {

            if (matchcase) {
                if (!(a.methodName.indexOf(theFilter)==-1))
                    return a;
            } else {
                if (!(a.methodName.toLowerCase().indexOf(theFilter.toLowerCase())==-1))
                    return a;
            }
		}

        return null;
    }

    /*
     * Test if node is accepted (Includes in the tree) by filter rules.
     */
    boolean accept(DefaultMutableTreeNode node) {

	// Nodes that are not MyTreeNode are never shown.
	if (!(node instanceof MyTreeNode)) {
	    return false;
	}

	if (((MyTreeNode)node).pass == passesCounter ) {
	    return true;
	} else {
	    return false;
	}

    }

}
