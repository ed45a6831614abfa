/*
 * Swing panel that edits a list of resources shown as a two-column table of ID and value, with a
 * button column beside it. Resources come in through populateResources, the Add dialog,
 * drag-and-drop of files and the shared MIATabPanel clipboard, and go out through getResources. A
 * tree selection listener, which the caller must attach, records the chosen FileNode and enables
 * Add only for leaves. Cut stores that node in cutFileNodeFrom, and a later paste reads that
 * node's resource file, removes the pasted IDs from it and writes it back. Callers should also
 * supply the parent dialog and progress bar before Add or paste are used.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.modules.MIATabPanel;
import com.sun.kvem.global.ManagedResource;
import com.sun.kvem.global.ResourceFile;
import com.sun.kvem.global.util.i18nutils;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.tree.TreePath;

/**
* ResourcesTable setup and custom cell rendrers
*/
public class ResourcesTablePanel extends javax.swing.JPanel implements ContainerDnDTarget {
    /**
     * Logger used for level-3 trace messages throughout the panel.
     */
    private static final Debug debug = Debug.create(ResourcesTablePanel.class);
    /**
     * The same array is given to the table model in initComponents, and initTable looks columns up
     * by these strings, so both uses must stay in step.
     */
    private static final String[] COLUMN_NAMES = {ToolkitResources.getString("MIA.TABLE_HEADER_ID"),
                                                  ToolkitResources.getString("MIA.TABLE_HEADER_RESOURCE")};


    /**
     * Owner of the Add dialog; it stays null unless setParent is called before the first Add.
     */
    private Dialog parent;
    /**
     * Built on the first Add and reused afterwards, so a setParent call made after that has no
     * effect on it.
     */
    private AddResourceDialog resDialog;
    /**
     * One document shared by the ID editor field; inserts that do not parse as a non-negative int
     * are refused.
     */
    private IntegerDocument intDoc;

    /**
     * Handed out by getTreeSelectionListener; it is only active once the caller registers it on a
     * tree.
     */
    private TreeSelectionListener treeListener;
    private ResourceCellRenderer renderer;
    private ResourceCellEditor editor;
    /**
     * Passed to ResourceFile read and write calls; it stays null if setProgressBar is never
     * called.
     */
    private JProgressBar progress;
    /**
     * Clipboard shared through MIATabPanel, so resources cut or copied in one panel can be pasted
     * in another.
     */
    private MIATabPanel.Clipboard clipboard;

    // Actions
    Action copyAction;
    /**
     * Each action is shared by the keyboard binding and the popup menu item, so enabling or
     * disabling it updates both at once.
     */
    Action cutAction;
    Action pasteAction;
    Action deleteAction;

    /** Creates new form ResourcesTablePanel */
    public ResourcesTablePanel() {
        // Actions must exist before initComponents runs, because the menu items there call
        // setAction with these fields.
        createActions();
        initComponents();

        // initComponents already added Add and Remove, so inserting at 0 and then at 2 gives gap,
        // Add, gap, Remove, and the glue pushes them to the top.
        bottomPanel.add(Box.createRigidArea(new Dimension(0,6)), 0);
        bottomPanel.add(Box.createRigidArea(new Dimension(0,6)), 2);
        bottomPanel.add(Box.createVerticalGlue());
        // Index 1 puts a 6-pixel gap between the table pane and the button column.
        add(Box.createRigidArea(new Dimension(6,0)), 1);

        bindKeysToActions();
        clipboard = MIATabPanel.getClipboard();
        clipboard.addAction(pasteAction);

        // intDoc must be created before the editor, whose constructor installs it on the ID field,
        // and renderer and editor must both exist before initTable installs them.
        intDoc = new IntegerDocument();
        renderer = new ResourceCellRenderer();
        editor = new ResourceCellEditor();
        initTable();

        // enable or disable actions when the selection changes
        resourcesTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                // getSelectedRow returns -1 when nothing is selected, which disables Remove, cut,
                // copy and delete. Paste is left alone here because it depends on the clipboard.
                int row = resourcesTable.getSelectedRow();
                removeButton.setEnabled(row > -1);

                cutAction.setEnabled(row > -1);
                copyAction.setEnabled(row > -1);
                deleteAction.setEnabled(row > -1);
            }
        });

        treeListener = new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getPath();
                // Only an added path updates the state, so a deselection keeps the last node. Add
                // is enabled only when that node is a leaf.
                if (e.isAddedPath(0)) {
                    selectedFileNode = (FileNode)path.getLastPathComponent();
                    addButton.setEnabled(selectedFileNode.isLeaf());
                }
            }
        };
    }

    private void initTable() {
        // Both columns share one renderer and one editor, and each of them dispatches on the
        // column index it is given.
        resourcesTable.getColumn(COLUMN_NAMES[1]).setCellRenderer(renderer);
        resourcesTable.getColumn(COLUMN_NAMES[0]).setCellRenderer(renderer);
        resourcesTable.getColumn(COLUMN_NAMES[0]).setCellEditor(editor);
        resourcesTable.getColumn(COLUMN_NAMES[1]).setCellEditor(editor);
        // Also makes this editor the table's current editor, which clearall reads back in order to
        // stop an edit.
        resourcesTable.setCellEditor(editor);
        setColumnWidths();
    }

    private void createActions() {
        copyAction = new AbstractAction(ToolkitResources.getString("MIA.COPY")) {
            {
                // Ctrl+C. The action starts disabled until a row is selected.
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
                putValue(Action.SHORT_DESCRIPTION, ToolkitResources.getString("MIA.COPY"));
                setEnabled(false);
            }
            public void actionPerformed(ActionEvent evt) {
                // Clearing the cut source means a paste after a copy never deletes anything from a
                // resource file.
                cutFileNodeFrom = null;
                copyResources(1);
            }
        };

        cutAction = new AbstractAction(ToolkitResources.getString("MIA.CUT")) {
            {
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
                putValue(Action.SHORT_DESCRIPTION, ToolkitResources.getString("MIA.CUT"));
                setEnabled(false);
            }
            public void actionPerformed(ActionEvent evt) {
                // Remembers the node whose file the rows were cut from; pasteResources deletes the
                // pasted IDs from that file.
                cutFileNodeFrom = selectedFileNode;
                copyResources(2);
            }
        };

        pasteAction = new AbstractAction(ToolkitResources.getString("MIA.PASTE")) {
            {
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
                putValue(Action.SHORT_DESCRIPTION, ToolkitResources.getString("MIA.PASTE"));
                setEnabled(false);
            }
            public void actionPerformed(ActionEvent evt) {
                // Paste runs before the cut marker is cleared, because pasteResources reads
                // cutFileNodeFrom to find the source file.
                pasteResources();
                cutFileNodeFrom = null;
                // empty clipboard if there are cut resources to paste
                if (clipboard.getCPAction() == 2) {
                    clipboard.empty();
                }
            }
        };

        deleteAction = new AbstractAction(ToolkitResources.getString("MIA.DELETE")) {
            {
                // The Delete key with no modifiers.
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
                putValue(Action.SHORT_DESCRIPTION, ToolkitResources.getString("MIA.DELETE"));
                setEnabled(false);
            }
            public void actionPerformed(ActionEvent evt) {
                deleteResource();
            }
        };
    }

    private void bindKeysToActions() {
        // Bindings apply only while the table has focus. Each action's name is the key that links
        // the input map entry to the action map entry.
        InputMap inputMap = resourcesTable.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap aMap = resourcesTable.getActionMap();

        inputMap.put((KeyStroke)copyAction.getValue(Action.ACCELERATOR_KEY), copyAction.getValue(Action.NAME));
        aMap.put(copyAction.getValue(Action.NAME), copyAction);

        inputMap.put((KeyStroke)cutAction.getValue(Action.ACCELERATOR_KEY), cutAction.getValue(Action.NAME));
        aMap.put(cutAction.getValue(Action.NAME), cutAction);

        inputMap.put((KeyStroke)pasteAction.getValue(Action.ACCELERATOR_KEY), pasteAction.getValue(Action.NAME));
        aMap.put(pasteAction.getValue(Action.NAME), pasteAction);

        inputMap.put((KeyStroke)deleteAction.getValue(Action.ACCELERATOR_KEY), deleteAction.getValue(Action.NAME));
        aMap.put(deleteAction.getValue(Action.NAME), deleteAction);

        resourcesTable.setActionMap(aMap);
    }

    /**
     * The caller must add this to the file tree; until a leaf is selected there, Add stays
     * disabled.
     */
    public TreeSelectionListener getTreeSelectionListener() {
		return treeListener;
	}

    public void setParent(Dialog parent) {
        this.parent = parent;
    }

    public void setProgressBar(JProgressBar progress) {
        this.progress = progress;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        menuResource = new javax.swing.JPopupMenu();
        mnuCut = new javax.swing.JMenuItem();
        mnuCopy = new javax.swing.JMenuItem();
        mnuPaste = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        mnuDelete = new javax.swing.JMenuItem();
        topPane = new javax.swing.JPanel();
        scrlPanel = new javax.swing.JScrollPane();
        // Row height 20 is also the height the renderer scales mid-sized images down to.
        resourcesTable = new javax.swing.JTable(new EditableResourceTableModel(COLUMN_NAMES));
        resourcesTable.setRowHeight(20);
        bottomPanel = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();

        // Each menu item takes its text, accelerator and enabled state from its action.
        mnuCut.setAction(cutAction);
        menuResource.add(mnuCut);

        mnuCopy.setAction(copyAction);
        menuResource.add(mnuCopy);

        mnuPaste.setAction(pasteAction);
        menuResource.add(mnuPaste);

        menuResource.add(jSeparator1);

        mnuDelete.setAction(deleteAction);
        menuResource.add(mnuDelete);

        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.X_AXIS));

        setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        topPane.setLayout(new javax.swing.BoxLayout(topPane, javax.swing.BoxLayout.X_AXIS));

        scrlPanel.setToolTipText(com.sun.kvem.util.ToolkitResources.getString("MIA.RESOURCE_TOOLTIP"));
        scrlPanel.setPreferredSize(new java.awt.Dimension(10, 10));
        // Column moves are blocked so the view column index, which the renderer and editor switch
        // on, always matches the model's column order.
        resourcesTable.getTableHeader().setReorderingAllowed(false);
        // Both press and release are forwarded because platforms differ on which of them is the
        // popup trigger.
        resourcesTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                resourcesTableMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                resourcesTableMouseReleased(evt);
            }
        });

        scrlPanel.setViewportView(resourcesTable);

        topPane.add(scrlPanel);

        add(topPane);

        bottomPanel.setLayout(new javax.swing.BoxLayout(bottomPanel, javax.swing.BoxLayout.Y_AXIS));

        addButton.setMnemonic(com.sun.kvem.util.ToolkitResources.getString("MIA.ADD_BUTTON_SHORTCUT").charAt(0));
        addButton.setText(com.sun.kvem.util.ToolkitResources.getString("MIA.ADD_BUTTON")+"...");
        addButton.setToolTipText(com.sun.kvem.util.ToolkitResources.getString("MIA.ADD_BUTTON_TOOLTIP"));
        addButton.setActionCommand("AddResource");
        addButton.setAlignmentX(0.5F);
        // Disabled until the tree listener sees a leaf node selected.
        addButton.setEnabled(false);
        // A wide maximum lets BoxLayout stretch both buttons to one common width within the
        // column.
        addButton.setMaximumSize(new java.awt.Dimension(1000, 23));
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        bottomPanel.add(addButton);

        removeButton.setMnemonic(com.sun.kvem.util.ToolkitResources.getString("MIA.REMOVE_BUTTON_SHORTCUT").charAt(0));
        removeButton.setText(com.sun.kvem.util.ToolkitResources.getString("MIA.REMOVE_BUTTON"));
        removeButton.setToolTipText(com.sun.kvem.util.ToolkitResources.getString("MIA.REMOVE_BUTTON_TOOLTIP"));
        removeButton.setAlignmentX(0.5F);
        removeButton.setEnabled(false);
        removeButton.setMaximumSize(new java.awt.Dimension(1000, 23));
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        bottomPanel.add(removeButton);

        add(bottomPanel);

    }//GEN-END:initComponents

	private void resourcesTableMousePressed(MouseEvent evt) {//GEN-FIRST:event_resourcesTableMousePressed
        handlePopupTrigger(evt);
	}//GEN-LAST:event_resourcesTableMousePressed

	private void resourcesTableMouseReleased(MouseEvent evt) {//GEN-FIRST:event_resourcesTableMouseReleased
        handlePopupTrigger(evt);
	}//GEN-LAST:event_resourcesTableMouseReleased

    private void handlePopupTrigger(MouseEvent evt) {
        if (evt.isPopupTrigger() == true) {
            // Paste's state is refreshed from the clipboard each time the menu opens.
            pasteAction.setEnabled(!clipboard.isEmpty());
            menuResource.show(resourcesTable, evt.getX(), evt.getY());
        }
    }

    // Clipboard functions
    // Works on selection; actionType 1 copies, any other value cuts
    private void copyResources(int actionType) {
        int rows[] = resourcesTable.getSelectedRows();
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        Vector data = new Vector(10);

        for (int i=0; i<rows.length; i++) {
            // Column 1 holds the ManagedResource objects; they are gathered in selection order.
            data.addElement((ManagedResource) model.getValueAt(rows[i], 1));
        }
        // copyAction passes 1 and cutAction passes 2, which takes the cut branch.
        if (actionType == 1) {
            clipboard.copyData(data);
        } else {
            clipboard.cutData(data);
        }
        this.debug.println(3, "Copied {0} resources", rows.length);
    }

    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        // The dialog is built once, using whatever parent was set at that moment.
        if (resDialog == null) { // create resource dialog one time
            resDialog = new AddResourceDialog(parent, true);
        }
        resDialog.setLocationRelativeTo(this);
        // Suggests the next free ID: with a last ID of 7, the dialog opens showing 8.
        resDialog.setResourceID(model.getLastID()+1);
        resDialog.setVisible(true);

        // Nothing is added unless the dialog returns 1.
        if (resDialog.getReturnValue() == 1) {
            byte type = resDialog.getResourceType();
            int id = resDialog.getResourceID();
            String value = (String) resDialog.getResourceValue();
            Object objVal = null;

            // image and binary types take their content from the chosen file
            if (type == 16 ||
                    type == -3 ||
                    type == -2 ||
                    type == -5 ||
                    type == -4) {
                try {
                    if (value != null && value.length() > 0) {
                        objVal = ResourceFile.getImageBytes(new File(value));
                    }
                } catch (IOException iex) {
                    iex.printStackTrace();
                }
            } else
                if (value != null) {
                    // Other types keep the raw String, which the renderer and editor accept next
                    // to byte arrays.
                    objVal = value;
                }

            // A null value, from an empty path, a failed read or a null string, adds nothing and
            // shows no message.
            if (objVal != null) {
                model.addResource(new ManagedResource(objVal, id, type));
            }
        }
    }//GEN-LAST:event_addButtonActionPerformed

    public boolean addStringResource(String value) {
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        // Text is stored as UTF-8 bytes with type 1, and the ID is one past the current last ID.
        // The renderer decodes these bytes as UTF-8.
        try {
            // For example "Hi" becomes two UTF-8 bytes, and with a last ID of 4 it gets ID 5. The
            // catch falls back to the platform's default charset.
            model.addResource(new ManagedResource(value.getBytes("UTF-8"), model.getLastID()+1, (byte) 1));
        } catch (UnsupportedEncodingException uex) {
            model.addResource(new ManagedResource(value.getBytes(), model.getLastID()+1, (byte) 1));
        }
        return true;
    }

    public boolean addImageFileResource(File f) {
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        Object objVal = null;
        byte[] binVal = null;

        try {
            // A read failure returns false before anything is added; acceptFiles only logs it.
            binVal = ResourceFile.getImageBytes(f);
        } catch (IOException iex) {
            iex.printStackTrace();
            return false;
        }

        // Stored with type 16, which the renderer draws as an icon.
        model.addResource(new ManagedResource(binVal, model.getLastID()+1, (byte) 16));
        return true;
    }

    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
        deleteResource();
    }//GEN-LAST:event_removeButtonActionPerformed

    private void deleteResource() {
        // The confirmation appears even with no selection; the length check below then makes it a
        // no-op.
        int res = JOptionPane.showConfirmDialog(this, ToolkitResources.getString("MIA.RESOURCE_REMOVE"),
                                                      ToolkitResources.getString("MIA.RESOURCE_REMOVE_CONFIRM"),
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.WARNING_MESSAGE);
        if (res == JOptionPane.YES_OPTION) {
            int rows[] = resourcesTable.getSelectedRows();
            EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
            if (rows.length > 0) {
                // Rows are removed from the highest index down so earlier removals don't shift the
                // rows still pending. For rows {5,2}, the sort gives {2,5}, then 5 is removed and
                // then 2.
                Arrays.sort(rows);
                for (int i=rows.length-1; i>=0; i--)
                    model.removeRow(rows[i]);
            }
        }
    }

    public void pasteResources() {
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        // Only ManagedResource elements of the paste data are used; other objects are skipped.
        Vector data = clipboard.getPasteData();
        ManagedResource res;
        ResourceFile file = null;
        // Cut action implies cutFileNodeFrom to be not empty
        if (cutFileNodeFrom != null) {
            // For a cut, the source file is read once before the loop, edited in memory and
            // written once after it. If the read fails, file becomes null, so rows are still
            // pasted but the source stays unchanged.
            file = new ResourceFile(cutFileNodeFrom.getFile());
            try {
                file.read(progress);
            } catch (IOException iex) {
                Debug.error("Cannot read resource file to cut from " + file.toString());
                file = null;
            }
        }
        for (Iterator iter = data.iterator(); iter.hasNext();) {
            Object next = iter.next();
            if (next instanceof ManagedResource) {
                res = (ManagedResource) next;
                model.addResource(res);
                if (file != null) {
                    // Removes the entry with the pasted resource's ID from the source file.
                    file.delete(res.getId());
                }
                this.debug.println(3, "paste {0}", res.toString());
            }
        }
        if (file != null) {
            try {
                // A failed write is only logged; the rows already added to the table stay.
                file.write(progress);
            } catch (IOException iex) {
                Debug.error("Cannot write into resource file " + file.toString());
            }
        }
    }

    public void populateResources(ManagedResource res[]) {
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        model.setResources(res);
    }

    public boolean resourcesChanged() {
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        return model.hasChanged();
    }

    public void clearall() {
        // Ends any edit in progress first, so the editor does not write back into a row that the
        // clear removes.
        if (resourcesTable.getCellEditor() != null)
            resourcesTable.getCellEditor().stopCellEditing();
        ((EditableResourceTableModel)resourcesTable.getModel()).clearall();
    }

    public ManagedResource[] getResources() {
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        return model.getResources();
    }

    
    /**
     * Set by the tree listener; cutAction copies it into cutFileNodeFrom.
     */
    private FileNode selectedFileNode; // for enabling addButton;
    private FileNode cutFileNodeFrom; // should be not null for cut action

	/**
	 * Holds the third column while it is hidden; it is null while the column is shown or before it
	 * was ever hidden.
	 */
	private TableColumn localeColumn = null;
	public void setLocaleColumnVisible(boolean state) {
		TableColumnModel cModel =  resourcesTable.getColumnModel();
		// Showing re-adds the saved column at the end of the column model. Hiding removes the
		// column at index 2 only when there are at least three, and repeated calls in the same
		// state do nothing.
		if (state) {
			if (localeColumn != null) {
				cModel.addColumn(localeColumn);
				localeColumn = null;
			}
		} else {
			if (cModel.getColumnCount()>=3) {
				localeColumn = cModel.getColumn(2);
				cModel.removeColumn(localeColumn);
			}
		}
	}

    private void setColumnWidths() {
        TableColumnModel cModel =  resourcesTable.getColumnModel();
        // fix the width of the ID column
        cModel.getColumn(0).setMinWidth(80);
        cModel.getColumn(0).setMaxWidth(80);
    }

    private byte[] chooseImageFile() {
        // Builds a new chooser on each call. It returns null on cancel, or for a missing,
        // directory or unreadable file, and read errors are printed with null returned.
        chooser = new JBinaryFileChooser(ToolkitResources.getString("MIA.FILE_CHOOSER_TITLE"));
        chooser.showOpenDialog(this);
        File f = chooser.getSelectedFile();
        if (f != null && f.exists() && !f.isDirectory() && f.canRead()) {
            try {
                return ResourceFile.getImageBytes(f);
            } catch (IOException iex) {
                iex.printStackTrace();
            }
        }
        return null;
    }

    JBinaryFileChooser chooser;
    /**
     * Images are scaled only when their height is strictly between these bounds. A 50-pixel icon
     * is shrunk to the 20-pixel row height, while 12 or 120 pixels are drawn as they are.
     */
    private int maxRowHeight = 100;
    private int minRowHeight = 16;


    class ResourceCellRenderer extends javax.swing.table.DefaultTableCellRenderer {
        /**
         * Used to clear text and tooltip on the one shared component.
         */
        private String empty = new String();
        ResourceCellRenderer() {
            super();
        }
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The super call sets colours and selection state. Text and icon are then replaced per
            // column, so stale values from the previous cell don't leak.
            super.getTableCellRendererComponent(table, value,isSelected, hasFocus, row, column);
            if (value != null) {
                byte [] imageBytes;
                String strVal = null;
                ImageIcon icon;
                switch (column) {
                    case 0:
                        // The icon is reset because this single component is reused for every
                        // cell, including image cells.
                        setText(value.toString());
                        setIcon(null);
                        break;
                    case 1:
                        ManagedResource mr = (ManagedResource) value;
                        // binary resources are shown by their description only
                        if (mr.getType() == -3 ||
                                mr.getType() == -2 ||
                                mr.getType() == -5 ||
                                mr.getType() == -4) {
                            strVal = ManagedResource.getBinaryFileDescription(mr.getType());
                            setIcon(null);
                            setText(strVal);
                            setToolTipText(empty);
                        } else
                            if (mr.getType() == 16) { // image
                                strVal = null;
                                imageBytes = (byte[]) mr.getValue();
                                // The icon is decoded from the raw bytes on every paint. A width
                                // of -1 in getScaledInstance keeps the aspect ratio while matching
                                // the table's row height.
                                icon = new ImageIcon(imageBytes);
                                int h = icon.getIconHeight();
                                if ( h > minRowHeight && h < maxRowHeight) {
                                    Image img = icon.getImage();
                                    img = img.getScaledInstance(-1, resourcesTable.getRowHeight(), Image.SCALE_FAST);
                                    icon = new ImageIcon(img);
                                }
                                setIcon(icon);
                                setText(empty);
                                setToolTipText(empty);
                            } else { // String
                                strVal = null;
                                Object objVal = mr.getValue();
                                // The value can be a String from the Add dialog or UTF-8 bytes
                                // from addStringResource, and both are shown as text.
                                if (objVal instanceof String) {
                                    strVal = (String) objVal;
                                } else {
                                    try {
                                        strVal = new String((byte[]) objVal, "UTF-8");
                                    } catch (UnsupportedEncodingException uex) {
                                        strVal = new String((byte[]) objVal);
                                    }
                                }
                                setIcon(null);
                                setText(strVal);
                                setToolTipText(strVal);
                            }
                        break;
                }
            }
            return this;
        }
    }

    class ResourceCellEditor extends javax.swing.AbstractCellEditor implements javax.swing.table.TableCellEditor  {
        JTextField valueField;
        JTextField idField;
        /**
         * A mouse edit needs a double click; see isCellEditable.
         */
        int clickCountToStart = 2;
        Object value;
        ResourceCellRenderer renderer;
        /**
         * The row and column of the edit are remembered so the text field listeners know where to
         * write after editing stops.
         */
        int editedRow;
        int editedColumn;

        public ResourceCellEditor() {
            super();
            valueField = new JTextField();
            idField = new JTextField();
            // A separate renderer instance used to build the display component for non-text edits.
            renderer = new ResourceCellRenderer();
            valueField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent aEvent){
                    String bigStr = valueField.getText();
                    ManagedResource mr = (ManagedResource) value;
                    // The text is encoded via i18nutils and stored into the resource object
                    // itself, which is then set back into the model at the remembered cell.
                    mr.setStringValue(i18nutils.encode(bigStr.toCharArray(),0,bigStr.length()));
                    stopCellEditing();
                    EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
                    model.setValueAt(mr, editedRow, editedColumn);
                }
            });

            // Shares intDoc, so the ID field accepts only chunks that parse as non-negative ints.
            idField.setDocument(intDoc);
            idField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent aEvent){
                    String bigStr = idField.getText();
                    EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
                    // stopCellEditing comes first because the table then writes back
                    // getCellEditorValue, the old value seen when editing began; the setValueAt
                    // that follows overwrites it with the new ID.
                    stopCellEditing();
                    debug.println(3,"Set new id to {0}", bigStr);
                    model.setValueAt(new Long(bigStr), editedRow, editedColumn);
                }
            });
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            this.value = value;
            editedRow = row;
            editedColumn = column;
            // Computed up front; the ID cell and text cells return an input field instead of this
            // component.
            Component comp = renderer.getTableCellRendererComponent(table, value, true, true, row, column);

            switch (column) {
                case 0: // ID column
                    // Values in the ID column are Long.
                    idField.setText(((Long) value).toString());
                    return idField; // Number Input field
                case 1:
                    ManagedResource mr = (ManagedResource) value;
                    // Only type 1 is edited as text. Any other type opens a file chooser as soon
                    // as editing starts.
                    if (mr.getType() == 1) { // string resource
                        Object objVal = mr.getValue();
                        String strVal = null;
                        if (objVal instanceof String) {
                            strVal = (String) objVal;
                        } else {
                            try {
                                strVal = new String((byte[]) objVal, "UTF-8");
                            } catch (UnsupportedEncodingException uex) {
                                strVal = new String((byte[]) objVal);
                            }
                        }
                        valueField.setText(strVal);
                        return valueField; // String Input field
                    }
                    // Launch File Input Dialog
                    byte[] imageBytes = chooseImageFile();
                    if ( imageBytes != null ) {
                        mr.setValue(imageBytes);
                    }
                    // Re-rendered with the new bytes. Editing stops at once, so the returned
                    // component just shows the result.
                    comp = renderer.getTableCellRendererComponent(table, value, true, true, row, column);
                    stopCellEditing();
                    EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
                    model.setValueAt(mr, editedRow, editedColumn);
                    break;
            }
            return comp;
        }

        public boolean isCellEditable(EventObject evt) {
            if (evt instanceof MouseEvent) {
                // Mouse edits need two or more clicks; keyboard and programmatic starts are always
                // allowed.
                return ((MouseEvent) evt).getClickCount() >= clickCountToStart;
            }
            return true;
        }

        /**
         * Returns the object given when editing began; for the ID column that is the old Long.
         */
        public Object getCellEditorValue() {
            return value;
        }
    }

    class IntegerDocument extends PlainDocument {
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            try {
                // Each inserted chunk must parse on its own: typing "12" checks "1" and then "2",
                // pasting "1a" beeps and is dropped, and "-3" parses but is refused with no beep.
                int i = Integer.parseInt(str);
                if(i<0 || i>Integer.MAX_VALUE)
                    return;
            } catch (NumberFormatException e){
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            super.insertString(offs, str, a);
        }
    }


    /**
     * Drop extensions, compared case-sensitively with equals, so "PNG" does not match "png".
     */
    private String binFileTypes[] = {"png", "res"};
    private String txtFileTypes[] = {"txt", "properties"};

    private boolean isValidResourceID(String fName) {
        return false;
    }

    // ContainerDnDTarget functions
    public boolean acceptFiles(List files) {
        if (binFileTypes == null) {
            // The property holds a comma-separated list of extensions; if it is unset, the list
            // comes back empty.
            String prop = System.getProperty("binary.files.accept");
            binFileTypes = parseCompoundProperty(prop);
            debug.println(3, "binary file types accepted {0}", prop);
        }
        if (txtFileTypes == null) {
            String prop = System.getProperty("text.files.accept");
            txtFileTypes = parseCompoundProperty(prop);
            debug.println(3, "text file types accepted {0}", prop);
        }
        // Each dropped file is handled on its own. Failures are only logged, and the method
        // returns true in every case.
        for (Iterator iter = files.iterator(); iter.hasNext();) {
            File f = (File) iter.next();
            boolean result = false;

            // Binary extensions are checked first: "res" files are loaded as whole resource files
            // and other binary files as one image. Files matching neither list are skipped and
            // logged.
            if (isBinaryResource(f)) {
                if (getFileExtension(f).equals("res"))
                    result = addBatchResourceFile(f);
                else
                    result = addImageFileResource(f);
            } else
                if (isStringResource(f)) {
                    result = addBatchStringResources(f);
                }
            if (result == false) {
                debug.println(3, "Cannot accept resource: {0}", f.getPath());
            }
        }
        return true;
    }

    private boolean addBatchResourceFile(File f) {
        ResourceFile file = new ResourceFile(f);
        try {
            file.read(progress);
        } catch (IOException iex) {
            debug.exception(3, iex);
            return false;
        }
        EditableResourceTableModel model = (EditableResourceTableModel) resourcesTable.getModel();
        ManagedResource [] resources = file.getResources();
        // Entries are appended with the IDs they carry in the file.
        for (int i=0; i< resources.length; i++) {
            model.addResource(resources[i]);
        }
        return true;
    }

    private boolean addBatchStringResources(File f) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String value;
            String line;

            // Each line becomes one string resource. The value is the trimmed text after the first
            // '=', or the whole untrimmed line if there is none, so "title = Hello" gives "Hello"
            // and a blank line adds an empty string. FileReader decodes with the platform default
            // charset.
            while ((line = br.readLine()) != null) {
                int mask = line.indexOf('=');
                if (mask == -1)
                    value = line;
                else
                    value = line.substring(mask + 1).trim();
                // Each value takes the next ID through addStringResource.
                addStringResource(value);
            }
        } catch (IOException iex) {
            debug.exception(3, iex);
            return false;
        }
        return true;
    }

    private boolean isBinaryResource(File f) {
        String ext = getFileExtension(f);
        return contains(binFileTypes, ext);
    }

    private boolean isStringResource(File f) {
        String ext = getFileExtension(f);
        return contains(txtFileTypes, ext);
    }

    /**
     * Matches with equals, so the array must not contain null entries.
     */
    private boolean contains(Object[] arr, Object mask) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(mask))
                return true;
        }
        return false;
    }

    private String getFileExtension(File f) {
        String name = f.getName();
        // With no dot, idx is -1 and the whole name comes back. "a.b.png" gives "png", and "file."
        // gives an empty string.
        int idx = name.lastIndexOf('.');
        return name.substring(idx+1);
    }

    // Field for DnDTarget interface
    private java.awt.Component [] dndComponents = null;

    public java.awt.Component [] getTargetComponents() {
        // Built once; the scroll pane is included so drops onto the empty viewport area below the
        // rows are also taken.
        if (dndComponents == null) {
            dndComponents = new java.awt.Component[]{resourcesTable, scrlPanel};
        }
        return dndComponents;
    }
    // Utility Functions
    private String[] parseCompoundProperty(String prop) {
        // A null property gives an empty array. Tokens are not trimmed, so "png, res" yields "
        // res", which never matches.
        if (prop == null) return new String [] {};
        StringTokenizer tokenizer = new StringTokenizer(prop, ",");
        String[] result = new String[tokenizer.countTokens()];
        int count = 0;
        while (tokenizer.hasMoreTokens()) {
            String tk = tokenizer.nextToken();
            result[count++] = tk;
        }
        return result;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addButton;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JPopupMenu menuResource;
    private javax.swing.JMenuItem mnuCopy;
    private javax.swing.JMenuItem mnuCut;
    private javax.swing.JMenuItem mnuDelete;
    private javax.swing.JMenuItem mnuPaste;
    private javax.swing.JButton removeButton;
    private javax.swing.JTable resourcesTable;
    private javax.swing.JScrollPane scrlPanel;
    private javax.swing.JPanel topPane;
    // End of variables declaration//GEN-END:variables

}
