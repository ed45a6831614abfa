package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.MsgUpdateListener;
import com.sun.kvem.netmon.gui.dflt.DefaultViewer;
import com.sun.kvem.netmon.util.AcceptAllFilter;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.TimeMsgComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class implements a tree representing the current messages exchanged.
 */
public class MsgJTree extends JTree implements MsgUpdateListener,
        MsgListener, TreeSelectionListener {

    /** Quick and dirty debugging facility. */
    private final static Debug debug =
        Debug.create(MsgJTree.class);

    // padding added to the tree size.
    private static final int HEIGHT_PADDING = 30;
    private static final int WIDTH_PADDING = 30;

    private static final String VIEWER_PACKAGE_PREFIX =
        "com.sun.kvem.netmon.gui.";

    private DefaultMutableTreeNode rootNode;
    private DefaultTreeModel treeModel;
    private MsgTreeRenderer treeCellRenderer;

    // The main view that contains the tree list
    private MsgView view;

    // The default viewer used if it cannot be found by reflection.
    private DefaultViewer defaultViewer = new DefaultViewer();
    // The various viewers are store by their class type name for
    // reuse.
    private Hashtable viewerCache = new Hashtable();
    // The viewer currently in use
    private MsgTreeNodeViewer viewer = defaultViewer;

    // set of toolkit properties.
    private Properties props;

    // The comparator used for the treeNode ordering.
    private Comparator comparator = new TimeMsgComparator();

    // The filter used for treeNodes removal.
    private Filter filter = AcceptAllFilter.instance();

    // The treeNodes exluded by the filter.
    private Vector excludeMsgs = new Vector();

    // The current selection path on the tree
    private TreePath selectionPath = null;

    /**
     * This method initializes of the tree and of the message views.
     * @param props used to initialize tree and node default viewer.
     * @param view to update once the default node viewer
     *	has been changed due to a message tree node selection.
     */
    public MsgJTree(Properties props, MsgView view) {

        // Store the current properties
        this.props = props;

        // Set the default message viewer properties
        defaultViewer.setProperties(props);

        // Create an empty root dynamic node
        rootNode = new DynamicUtilTreeNode("", new Object[0]);

        // Create the tree model to be set.
        treeModel = new DefaultTreeModel(rootNode);

        // Create the custom renderer to configure the tree content
        // and the icon when necessary.
        treeCellRenderer = new MsgTreeRenderer(props, getFont());

        // Set the selection model to single selection.
        getSelectionModel().setSelectionMode(TreeSelectionModel.
                                             SINGLE_TREE_SELECTION);

        // Set the custom renderer
        setCellRenderer(treeCellRenderer);

        // Set the TreeModel listener to receive selection events
        setModel(treeModel);
        addTreeSelectionListener(this);

        // Set the tree to not show the root item.
        setRootVisible(false);

        // Let each node set its tooltip.
        setToolTipText("");

        // Set the tree main window.
        this.view = view;

        revalidate();
    }

    /**
     * Get the current exluded messages filter.
     * @return the currently set filter used to sort out the messages.
     */
    public Filter getCurrFilter() {
        return filter;
    }

    /**
     * This method is used to get the total messages that are currently
     * displayed in the tree.
     * @return the number of active messages being displayed in the tree.
     */
    public int getShownMsgCount() {
        // Only messages that passed the filter are children of the root. Excluded ones are held in
        // excludeMsgs.
        return getModel().getChildCount(getModel().getRoot());
    }

    /**
     * Returns the total number of messages posted to the tree.
     * @return the total number of messages currently in the tree plus
     *   the ones excluded by the current filter.
     */
    public int getTotalMsgCount() {
        return getShownMsgCount() + excludeMsgs.size();
    }

    /**
     * Changes the ordering of the messages in the tree.
     * This method also reposts the current active filter.
     * @param comparator the compartor used for the ordering.
     */
    public synchronized void sortBy(Comparator comparator) {
        this.comparator = comparator;
        repostTree();
    }

    /**
     * Changes the removal filter of the messages in the tree.
     * This method also reposts the tree and changes the ordering
     * of the messages.
     * @param filter the filtr used for the removal.
     */
    public synchronized void filter(Filter filter) {
        this.filter = filter;
        repostTree();
    }

    /**
     * Removes all messages from the tree.
     */
    public synchronized void clearMsges() {
        // remove listeners
        int count = treeModel.getChildCount(rootNode);
        // Each listener is detached before the nodes are dropped, so cleared messages no longer
        // call msgUpdated.
        for (int i = 0; i < count; i++) {
            DisplayableMsg msg =
                (DisplayableMsg) treeModel.getChild(rootNode, i);
            msg.removeMsgUpdateListener(this);
        }

        rootNode.removeAllChildren();
        for (Enumeration e = excludeMsgs.elements(); e.hasMoreElements(); ) {
            ((DisplayableMsg) e.nextElement()).removeMsgUpdateListener(this);
        }
        excludeMsgs.removeAllElements();

        // notify listeners
        treeModel.nodeStructureChanged(rootNode);

        resetSelection();
    }

    /**
     * When a new message is posted, the tree need to be synchronized
     * with the underlying model.
     * @param msg the message to display.
     */
    public synchronized void post(DisplayableMsg msg) {
        // Check if the message pass the current filter.
        if (filter.accept(msg)) {
            // The search scans from the end, so in-order arrivals insert right away. Using >=
            // places a message after any equal ones, which keeps the order stable for ties.
            int i = rootNode.getChildCount() - 1;
            // look for the proper ordering spot.
            for (; i >= 0; i--) {
                // If the inserted node position was found, insert
                // the node at the new position and notify listeners.
                if (comparator.compare(msg, treeModel.getChild(rootNode, i))
                        >= 0) {
                    treeModel.insertNodeInto(msg , rootNode, i + 1);
                    break;
                }
            }
            // The message precedes every child, or the tree is empty, so it goes first.
            if (i < 0) {
                treeModel.insertNodeInto(msg , rootNode, 0);
            }

            // Expand the root node.
            expandPath(new TreePath(rootNode));
        } else {
            // Queue it.
            excludeMsgs.addElement(msg);
        }
        // Request a notification when this node is updated.
        msg.addMsgUpdateListener(this);
    }

    /**
     * Remove listeners when msg was updated.
     * Notify the current tree node viewer when it is selected and contains
     * a msg node that was updated.
     * @param msg the message containing the nodes that have been updated.
     * @param treeNode the updated tree node.
     * @param changed the structure changed probably due to updates on
     *	the parent node.
     */
    public synchronized void msgUpdated(DisplayableMsg msg,
                                        MsgTreeNode treeNode,
                                        boolean changed) {
        // Store the current tree selection
        storeSelection();

        // If an excluded msg now fits the filter,
        // move it out of the filtered list.
        if (excludeMsgs.contains(msg) && filter.accept(msg)) {
            // The listener is removed before post, because post adds it again. Without this step
            // the message would be registered twice.
            excludeMsgs.removeElement(msg);
            msg.removeMsgUpdateListener(this);
            post(msg);
        } else {
            // Get the direct parent and forward the update information.
            treeModel.nodeChanged(treeNode.getParent());
            if (changed) {
                treeModel.nodeStructureChanged(treeNode.getParent());
            }

            // If this updated node is currently selected, refresh the content
            // associated
            TreePath tp = getSelectionPath();
            if (tp != null) {
                Object obj = tp.getLastPathComponent();
                // equals is used against the updated node so that a viewer is refreshed only for
                // its own node.
                if (obj != null && obj.equals(treeNode)) {
                    viewer.nodeUpdated();
                }
            }
        }
        // Restore tree selection
        restoreSelection();
    }

    /**
     * Refresh the treeNodeViewer panel when a tree node has been selected.
     * Each treeNode has its its treeNode viewer. The Class name associated
     * with the selected treeNode is deduced by reflection and is the
     * treeNode class name suffixed with Viewer and added to the default
     * package name of all treeNodey viewer. The actual instance of the viewer
     * corresponding to this treeNode is cached for later reuse.
     * @param evt the selection event.
     */
    public synchronized void valueChanged(TreeSelectionEvent evt) {
        // Get the corresponding object associated with the selection event.
        Object obj = evt.getPath().getLastPathComponent();

        // Checks if the node selected is a MsgTreeNode agregator
        if (obj instanceof MsgTreeNode) {
            MsgTreeNode treeNode = (MsgTreeNode) obj;
            // Check if a viewer exists for this node
            String name = getClassNameFor(treeNode);
            // Viewers are cached by class name, including failed lookups, which map to
            // defaultViewer. This means Class.forName is attempted once per name.
            viewer = (MsgTreeNodeViewer) viewerCache.get(name);
            if (viewer == null) {
                try {
                    // Create the viewer for this node and cache it
                    Class viewerClass = Class.forName(name);
                    viewer = (MsgTreeNodeViewer) viewerClass.newInstance();
                    viewer.setProperties(props);
                } catch (Exception except) {
                    debug.exception(2, except);
                    viewer = defaultViewer;
                }
                viewerCache.put(name, viewer);
            }

            // Show the node content and change the main Viewer panel
            // to show the newly selected tree viewer.
            JComponent viewerPanel = viewer.show(treeNode);
            view.setViewerPanel(viewerPanel);
        } else {
            // Remove viewer panel
            view.removeViewer();
        }
    }

    /**
     * Replaces the messages in the tree with the ones of a list.
     * @param msgs a list of displayablemsg.
     */
    public void load(List msgs) {
        // Loaded messages get no update listener, unlike posted ones. clearMsges already detached
        // the old ones.
        clearMsges();
        // This sorts the caller's list in place.
        Collections.sort(msgs, comparator);
        for (Iterator iter = msgs.iterator(); iter.hasNext(); ) {
            DisplayableMsg msg = (DisplayableMsg) iter.next();
            if (filter.accept(msg)) {
                // rootNode.add bypasses model events, so one structure event follows the loop.
                rootNode.add(msg);
            } else {
                excludeMsgs.addElement(msg);
            }
        }
        treeModel.nodeStructureChanged(rootNode);
    }

    /**
     * Utility method used to get the fully qualified class associated with
     * the selected tree node. The format of the returned value is
     * com.sun.kvem.netmon.gui + "." + obj + "Viewer";
     * @param obj the node to extract the class from.
     * @return the class name string associated with this object.
     */
    private String getClassNameFor(Object obj) {
        String objClassName = obj.getClass().getName() + "Viewer";
        int index = objClassName.lastIndexOf(".");
        // A name with no dot, or ending in a dot, cannot yield a simple class name.
        if ((index < 0) || (index >= objClassName.length() - 1)) {
            throw new RuntimeException();
        }

        String prefix = "";
        if (obj instanceof MsgTreeNode) {
            prefix = ((MsgTreeNode) obj).getDefaultType() + ".";
        }
        // The result has the form com.sun.kvem.netmon.gui.<defaultType>.<SimpleClass>Viewer.
        return VIEWER_PACKAGE_PREFIX + prefix +
            objClassName.substring(index + 1);
    }

    /**
     * Recreate every tree nodes according to the new filter.
     * The current selectedNode is not lost if not removed from the tree.
     */
    private synchronized void repostTree() {
        // Store the current selection information
        storeSelection();

        // Get a list of all children that are displayableMsg and
        // remove them from the tree
        ArrayList tmp = new ArrayList();
        for (Enumeration e = rootNode.children(); e.hasMoreElements(); ) {
            tmp.add((DisplayableMsg) e.nextElement());
        }
        rootNode.removeAllChildren();
        // Excluded messages rejoin the list, so a new filter can admit them. Listeners stay
        // attached, since the same set of messages is kept.
        tmp.addAll(excludeMsgs);
        excludeMsgs.removeAllElements();

        // Sort the children.
        Collections.sort(tmp, comparator);

        // sort out tmp. elements in the rootNode or the excludeMsgs
        for (Iterator iter = tmp.iterator(); iter.hasNext(); ) {
            DisplayableMsg msg = (DisplayableMsg) iter.next();
            if (filter.accept(msg)) {
                rootNode.add(msg);
            } else {
                excludeMsgs.addElement(msg);
            }
        }

        // notify listeners
        treeModel.nodeStructureChanged(rootNode);

        // Make the selection visible
        restoreSelection();
    }

    /**
     * This method reset the JTree selection.
     */
    private void resetSelection() {
        selectionPath = null;
        clearSelection();
        view.removeViewer();
    }

    /**
     * This method stores the current selection of the tree.
     */
    private void storeSelection() {
        TreePath path = getSelectionModel().getSelectionPath();
        if (path != null) {
            // A null selection does not overwrite the stored path. The last real selection is kept
            // so it can be restored later.
            selectionPath = path;
        }
    }

    /**
     * This method restores the selection of the tree.
     */
    private void restoreSelection() {
        boolean restoreOK = false;
        if (selectionPath != null) {
            Object obj = selectionPath.getLastPathComponent();
            // A selected tree root is not restored.
            if (obj != getModel().getRoot()) {
                // Extract the message associated with the DisplayableMsg
                // path node selection and check if it still currently
                // displayed.
                MsgTreeNode node = (MsgTreeNode) obj;
                DisplayableMsg msg = node.getDisplayableMsg();
                // The selection is restored only if its message is still shown, not filtered out.
                if (!excludeMsgs.contains(msg)) {
                    getSelectionModel().setSelectionPath(selectionPath);
                    restoreOK = true;
                }
            }
        }
        // By default clears any selection.
        if (!restoreOK) {
            clearSelection();
            view.removeViewer();
        }
    }
}
