/*
 * Shows the explorer's MIDlets as a two-level tree: a root, the MidletEntry items given to
 * setNodes, and each item's sub-entries beneath it. Selecting a node pushes the chosen MidletEntry
 * and running entry to the explorer and refreshes its action states. A popup trigger first selects
 * the node under the mouse, then shows a menu built from the explorer's actions. The root label
 * starts as a localized not-connected text and is replaced through setRootData.
 */
package com.sonyericsson.sdkme.tools;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class DeviceTreePanel extends JPanel {
	DeviceExplorer explorer = null;

	DefaultMutableTreeNode rootNode = null;
	DefaultTreeModel treeModel = null;

	JTree tree = null;
	JPopupMenu popupMenu = null;

	public DeviceTreePanel(final DeviceExplorer explorer) throws ExpandVetoException {
		this.explorer = explorer;
		setLayout(new BorderLayout());

		rootNode = new DefaultMutableTreeNode(explorer
				.localize("guitool.tree.notconnected"));
		treeModel = new DefaultTreeModel(rootNode);
		tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(final TreeSelectionEvent e) {
				onSelectionChanged(e);
			}
		});
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(final TreeExpansionEvent event)
					throws ExpandVetoException {
			}
			public void treeWillCollapse(final TreeExpansionEvent event) {
			}
		});
		tree.setShowsRootHandles(true);
		tree.putClientProperty("JTree.lineStyle", "Angled");

		tree.setCellRenderer(new MidletTreeCellRenderer(explorer));

		// A JTree shows renderer tooltips only after it is registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tree);

		/*
		 * Create popup menu for tree
		 */

		popupMenu = new JPopupMenu();
		// The menu items are bound to the explorer's own Action objects, so enabling or disabling
		// them through updateActionStates also affects these items.
		popupMenu.add(explorer.getStartAction());
		popupMenu.add(explorer.getStopAction());
		popupMenu.add(explorer.getPauseAction());
		popupMenu.add(explorer.getResumeAction());
		popupMenu.addSeparator();
		popupMenu.add(explorer.getRemoveAction());
		popupMenu.add(explorer.getRmsDeleteAction());
		popupMenu.add(explorer.getPropertiesAction());

		tree.addMouseListener(new MouseAdapter() {
			public void mouseReleased(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}
		});

		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public final void setTreeEnabled(final boolean enable) {
		tree.setEnabled(enable);
	}

	/**
	 * Displays the treeView popup menu
	 * @param e mousevent triggering it
	 */
	private final void showPopup(final MouseEvent e) {
		// Selecting the path under the mouse fires onSelectionChanged before the menu appears, so
		// the actions apply to that node; a click on empty space keeps the previous selection.
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path != null) {
			 tree.setSelectionPath(path);
		}
		popupMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
	}

	/**
	 * Changes the data in the tree root
	 * @param data new data to insert in root
	 */
	public final void setRootData(final AboutInfo data) {
		rootNode.setUserObject(data);
	}

	/**
	 * Rebuilds the tree using specified list.
	 * 
	 * @param nodes list of MidletEntry objects describing the current midlets and
	 *            their entries.
	 */
	public final void setNodes(final List nodes) {
		// The root keeps its user object; only its children are replaced.
		rootNode.removeAllChildren();

		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			MidletEntry midlet = (MidletEntry) iter.next();
			DefaultMutableTreeNode midletNode = new DefaultMutableTreeNode(
							midlet);

			for (Iterator it2 = midlet.entryIterator(); it2.hasNext();) {
				com.sonyericsson.sdkme.common.MidletEntry subEntry = (com.sonyericsson.sdkme.common.MidletEntry) it2
						.next();
				DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(
						subEntry);
				midletNode.add(subNode);
			}

			rootNode.add(midletNode);
		}
		// Children were changed directly on the nodes, which sends no model events; reload tells
		// the tree to redraw the whole structure.
		treeModel.reload();
	}

	private final void onSelectionChanged(final TreeSelectionEvent e) {
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)
			tree.getLastSelectedPathComponent();

		// With no selection the running entry is cleared, while the selected MidletEntry is left
		// as it was.
		if (selectedNode == null) {
			explorer.setRunningMidlet((com.sonyericsson.sdkme.common.MidletEntry) null);
			explorer.updateActionStates();
			return;
		}

		Object nodeObject = selectedNode.getUserObject();
		if (nodeObject instanceof MidletEntry) {
			MidletEntry selMidlet = (MidletEntry) nodeObject;
			explorer.setSelectedMidlet(selMidlet); 
			// A MidletEntry with exactly one sub-entry makes that entry the running one without
			// opening the node; with zero or several, none is chosen.
			if (selMidlet.getEntryCount() == 1) {
				com.sonyericsson.sdkme.common.MidletEntry subEntry =
					(com.sonyericsson.sdkme.common.MidletEntry) selMidlet.entryIterator().next();
				explorer.setRunningMidlet(subEntry);
			} else {
				explorer.setRunningMidlet((com.sonyericsson.sdkme.common.MidletEntry) null);
			}
		} else if (nodeObject instanceof com.sonyericsson.sdkme.common.MidletEntry) {
			com.sonyericsson.sdkme.common.MidletEntry selEntry = (com.sonyericsson.sdkme.common.MidletEntry) nodeObject;
			// setNodes creates sub-entry nodes only under MidletEntry nodes, so the parent's user
			// object is the owning MidletEntry.
			explorer.setSelectedMidlet((MidletEntry)
				((DefaultMutableTreeNode) selectedNode.getParent()).getUserObject());
			explorer.setRunningMidlet(selEntry);
			explorer.setStatusText(selEntry.getStatusText());
		} else {
			explorer.setSelectedMidlet((MidletEntry) null);
			explorer.setRunningMidlet((com.sonyericsson.sdkme.common.MidletEntry) null);
		}
		explorer.updateActionStates();
	}
}
