package com.sun.kvem.location.ui.lmsmanager.category;

import com.sun.kvem.location.ui.lmsmanager.util.LandmarkStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree model whose root is the store name and whose children are one CategoryNode per category of
 * the store.
 */
public class TreeStoreModel extends DefaultTreeModel {
    /**
     * Last model built by createModel; the shared listener always fires on this one, even for
     * nodes of an earlier model.
     */
    private static TreeStoreModel model = null;
    private static CategoryNodePropertyChangeListener nodeChangeListener;
    private LandmarkStore landmarkStore;

    public TreeStoreModel(TreeNode node, LandmarkStore landmarkStore) {
        super(node);
        this.landmarkStore = landmarkStore;
    }

  /**
   * Creates <code>TreeStoreModel</code> model
   * @param landmarkStore is the landmark store description
   * @return tree model object
   */
    public static TreeStoreModel createModel(LandmarkStore landmarkStore) {
        // Each call replaces the shared listener. Nodes of older models keep the instance they
        // were given, but it still targets the current static model.
        nodeChangeListener = new CategoryNodePropertyChangeListener();

        // top of tree node - Landmark Store Name
        CategoryNode topNode = new CategoryNode(landmarkStore.toString(),
            false);

        // categories
        Iterator iterator = landmarkStore.getCategories().iterator();

        // Every entry of getCategories becomes a node, including the null-named entry that
        // LandmarkStore puts first.
        while (iterator.hasNext()) {
            CategoryNode node = new CategoryNode((SelectableCategory) iterator
                .next());
            node.addPropertyChangeListener(nodeChangeListener);
            topNode.add(node);
        }
        // Must be assigned before any node property change arrives, since the listener
        // dereferences it.
        model = new TreeStoreModel(topNode, landmarkStore);

        return model;
    }

    /**
     * Adds category to tree and landmark store
     * @param category is category name
     * @return category node added
     */
    public CategoryNode addCategory(String category) {
        SelectableCategory cat = new SelectableCategory(category, false);
        // The store is updated before the tree, so tree listeners reacting to the insert already
        // see the category in the store.
        landmarkStore.addCategory(cat);

        CategoryNode topNode = (CategoryNode) getRoot();
        CategoryNode node = new CategoryNode(cat);
        node.addPropertyChangeListener(nodeChangeListener);
        // Appended as the last child; insertNodeInto fires the insertion event that a plain add on
        // the node would not.
        this.insertNodeInto(node, topNode, topNode.getChildCount());
        return node;
    }


    /**
     * Removes category nodes
     * @param paths to nodes
     */
    public void removeCategories(TreePath[] paths) {
        // Paths are handled from last to first. Each must end in a category node with a parent;
        // passing the root makes removeNodeFromParent throw.
        for (int i = paths.length - 1; i >= 0; i--) {
            CategoryNode node = (CategoryNode) paths[i].getLastPathComponent();
            removeNodeFromParent(node);
            landmarkStore.removeCategory(((SelectableCategory)node.getUserObject()));
        }
    }

    /**
     * Removes category from model
     * @param treePath path to node
     * @return name of removed category
     */
    public String removeCategory(TreePath treePath) {
        CategoryNode node = (CategoryNode) treePath.getLastPathComponent();
        SelectableCategory category = (SelectableCategory) node.getUserObject();
        // Read before removal so the name can still be returned once the node is detached.
        String categoryName = category.getName();
        removeNodeFromParent(node);
        landmarkStore.removeCategory(category);

        return categoryName;
    }

    /**
     * Notifies model about category selection change
     */
    static class CategoryNodePropertyChangeListener implements
        PropertyChangeListener {

        /**
         * propertyChange
         *
         * @param evt PropertyChangeEvent
         */
        public void propertyChange(PropertyChangeEvent evt) {
            // redraw tree
            model.fireTreeNodesChanged(evt.getSource(),
                                       new Object[] {new TreePath(model.getRoot())},
                                       null, null);
        }
    }


}
