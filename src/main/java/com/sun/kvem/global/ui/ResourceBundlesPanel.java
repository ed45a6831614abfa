/*
 * Shows the folders of a resource directory in a JTree backed by FileNode objects and edits them
 * through a popup menu. reloadPath builds the tree two levels deep, the locale folders and their
 * bundle files. The menu actions then change the FileNode tree and tell the DefaultTreeModel what
 * changed so the view follows. The single selected node decides which actions are enabled and
 * where a new bundle goes.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.global.util.i18nutils;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree of the resource bundles of a "global" directory: one folder per
 * locale, one .res file per bundle. Its popup menu adds locales and bundles
 * and deletes them.
 */
public class ResourceBundlesPanel extends JPanel {

    private final DefaultTreeModel model = new DefaultTreeModel(null);
    private final JTree tree = new JTree(model);
    private final JPopupMenu popup = new JPopupMenu();
    private final JMenuItem addLocale = new JMenuItem(ToolkitResources.getString("MIA.ADD_LOCALE"));
    private final JMenuItem addBundle = new JMenuItem(ToolkitResources.getString("MIA.ADD_BUNDLE"));
    private final JMenuItem delete = new JMenuItem(ToolkitResources.getString("MIA.DELETE"));
    /**
     * Owner of the dialogs the menu opens; it stays null until setParent is called.
     */
    private Dialog parent;

    public ResourceBundlesPanel() {
        setLayout(new BorderLayout());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        add(new JScrollPane(tree), BorderLayout.CENTER);

        popup.add(addLocale);
        popup.add(addBundle);
        popup.addSeparator();
        popup.add(delete);
        addLocale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addLocale();
            }
        });
        addBundle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addBundle();
            }
        });
        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteSelected();
            }
        });
        // Both press and release are passed on because platforms differ in which one is the popup
        // trigger; showPopup ignores the other.
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
    }

    public void setParent(Dialog parent) {
        this.parent = parent;
    }

    /**
     * The tree fills the panel, so the tip is also set on the tree, where the mouse actually
     * rests.
     */
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        tree.setToolTipText(text);
    }

    public void addTreeSelectionListener(TreeSelectionListener listener) {
        tree.addTreeSelectionListener(listener);
    }

    public FileNode getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        return path == null ? null : (FileNode) path.getLastPathComponent();
    }

    /**
     * Shows the locales and bundles of the given global directory.
     */
    public void reloadPath(String path) {
        FileNode root = new FileNode(new File(path));
        // Only the root and its direct children are explored: the locale folders and the bundle
        // files inside them.
        root.explore();
        for (int i = 0; i < root.getChildCount(); i++) {
            ((FileNode) root.getChildAt(i)).explore();
        }
        model.setRoot(root);
        // getRowCount grows as rows expand, so the loop also reaches rows that earlier expansions
        // revealed.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    private void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger() || model.getRoot() == null) {
            return;
        }
        // A click on a row selects it first, while a click on empty space keeps the current
        // selection.
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path != null) {
            tree.setSelectionPath(path);
        }
        FileNode node = getSelectedNode();
        // The root cannot get a bundle or be deleted; adding a locale stays enabled.
        addBundle.setEnabled(node != null && node != model.getRoot());
        delete.setEnabled(node != null && node != model.getRoot());
        popup.show(tree, e.getX(), e.getY());
    }

    private void addLocale() {
        FileNode root = (FileNode) model.getRoot();
        TreeSet locales = new TreeSet();
        Locale[] all = Locale.getAvailableLocales();
        for (int i = 0; i < all.length; i++) {
            // Locales are offered as language-country pairs without variants, filtered by
            // i18nutils.isValidLocale; the TreeSet sorts them and drops duplicates.
            String name = all[i].getLanguage() + "-" + all[i].getCountry();
            if (all[i].getVariant().length() == 0 && i18nutils.isValidLocale(name)) {
                locales.add(name);
            }
        }
        String locale = GetEditableChoiceDialog.open(ToolkitResources.getString("MIA.LOCALE"),
                ToolkitResources.getString("MIA.ADD_LOCALE"), "", null,
                (String[]) locales.toArray(new String[locales.size()]), parent);
        if (locale == null || locale.length() == 0) {
            return;
        }
        int index = root.addDirectoryNode(i18nutils.normalizeLocale(locale));
        // A negative index means no node was added, so the model is not told.
        if (index >= 0) {
            model.nodesWereInserted(root, new int[] {index});
        }
    }

    private void addBundle() {
        FileNode node = getSelectedNode();
        // With a bundle file selected, the new bundle goes into that file's locale folder.
        FileNode locale = node.isLeaf() ? (FileNode) node.getParent() : node;
        String name = GetStringDialog.open(ToolkitResources.getString("MIA.FILENAME"),
                ToolkitResources.getString("MIA.ADD_BUNDLE"), "", null, locale.getLeafs(), parent);
        if (name == null) {
            return;
        }
        locale.addLeafNode(name + FileNode.RESOURCE_FILE_EXTENSION);
        // The whole locale is refreshed because addLeafNode gives no index, and the path is
        // expanded again so the new bundle is visible.
        model.nodeStructureChanged(locale);
        tree.expandPath(new TreePath(locale.getPath()));
    }

    private void deleteSelected() {
        FileNode node = getSelectedNode();
        // Read before the delete, because the model must be told the parent and the index the node
        // had in it.
        FileNode from = (FileNode) node.getParent();
        int index = node.delete();
        model.nodesWereRemoved(from, new int[] {index}, new Object[] {node});
    }
}
