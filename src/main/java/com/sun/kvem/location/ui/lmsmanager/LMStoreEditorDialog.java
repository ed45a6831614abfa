/*
 * Lets the user add and remove landmark stores in a modal list and hands the edited list back to
 * the caller. openLMStoreEditorDialog copies the caller's entries into a new Vector, wraps it in
 * LMStoresListModel, builds the controls and blocks in setVisible until the dialog is disposed. It
 * then returns that same Vector, carrying every edit the model made to it. All three buttons route
 * into one actionPerformed that branches on the event source, and Add and Remove also report the
 * store name to LocationBridge. The list selection listener keeps Remove enabled only while a
 * non-default store is selected.
 */
package com.sun.kvem.location.ui.lmsmanager;

import com.sun.kvem.location.LocationBridge;
import com.sun.kvem.location.ui.lmsmanager.util.GetStringDialog;
import com.sun.kvem.location.ui.lmsmanager.util.LandmarkStore;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
* Dialog for editing data.
* Manages LMS: stores.
*/
public class LMStoreEditorDialog extends JDialog {

    /**
     * Wraps the Vector that openLMStoreEditorDialog returns, so every add or remove made through
     * this model is what the caller receives.
     */
    private LMStoresListModel  model = null;

    private JButton  btnAdd;
    private JButton  btnClose;
    private JButton  btnRemove;
    private JPanel  dialogControlsPanel;
    private JLabel  lblStoresList;
    private JList  lstStores;
    private JPanel  mainPanel;
    private JScrollPane  scrollStores;
    private JPanel  storesControlsPanel;

    /**
     * Only sets the owner and modality; the data constructor below builds the controls.
     */
    private LMStoreEditorDialog (Dialog parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * The model is created before initComponents because the JList is constructed on it there.
     */
    private LMStoreEditorDialog (Vector data, Object cat, Dialog parentDialog, boolean modal) {
        this(parentDialog, modal);
        model = new LMStoresListModel(data, cat);
        initComponents();
    }

    /**
     * Opens dialog
     * @return cloned stores data vector from the models list
     */
    public static Vector openLMStoreEditorDialog(Vector landmarkStoresData, Object myCategoryMgr, Dialog parentDialog) {
        // Copies only the first size()-1 entries, leaving out the caller's last one, the "add new
        // store" entry; with 4 entries 3 are copied, and an empty vector gives an empty copy. The
        // copied entries are the same store objects, not duplicates.
        Vector clones = cloneData(landmarkStoresData, landmarkStoresData.size() - 1);
        // Modal is true, so setVisible below does not return until the dialog is disposed, either
        // by Close or by the window's close box.
        LMStoreEditorDialog dlg =
            new LMStoreEditorDialog(clones, myCategoryMgr, parentDialog, true);
        dlg.setLocationRelativeTo(parentDialog);
        dlg.setTitle(ToolkitResources.getString("LOCATION_EXT.LMS_STORE_EDITOR_DIALOG_TITLE"));
        dlg.setVisible(true);
        // This is the same Vector the list model edited, so added stores sit at the end and
        // removed ones are gone.
        return clones;
    }

    /** Private helper method */
    private static Vector cloneData(Vector from, int indx) {
        // Copies the elements at indexes 0 to indx-1 in order; a zero or negative indx gives an
        // empty Vector, and an indx above from.size() makes Vector.get throw
        // ArrayIndexOutOfBoundsException.
        Vector to = new Vector();
        for(int i=0; i<indx; i++) {
            to.add(from.get(i));
        }
        return to;
    }

    // helper class

    class LMStoresListModel extends AbstractListModel
    {
        Vector data = null;
        Object storesManager = null;

        LMStoresListModel(Vector data, Object storesManager) {
            this.data = data;
            this.storesManager = storesManager;
        }

        /**
         * Every change reports the whole range from 0 to the current size, so the JList repaints
         * all rows rather than tracking which one moved.
         */
        void update() {
            this.fireContentsChanged(this, 0, getSize());
        }

        public int getSize() {
            return data.size();
        }

        public Object getElementAt(int index) {
            return data.get(index);
        }

        /**
         * An index at or past the end is ignored, so nothing changes and no event fires; a
         * negative index reaches Vector.remove, which throws.
         */
        public void removeElementAt(int indx) {
            if (getSize() > indx) {
                data.remove(indx);
                update();
            }
        }

        public void renameElementAt(int index, String newName) {
            ((LandmarkStore)data.get(index)).rename(newName);
            update();
        }

        /**
         * Inserts at the front and shifts every existing entry down by one; addElementAt with
         * getSize() appends instead.
         */
        public void addElement(Object element) {
            data.add(0, element);
            update();
        }

        /**
         * The index may run from 0 to getSize(); with three entries, 3 appends and 0 prepends.
         */
        public void addElementAt(int index, Object element) {
            data.add(index, element);
            update();
        }
    }

    class StoreCellRenderer extends DefaultListCellRenderer
    {
        public StoreCellRenderer () { }

        public Component getListCellRendererComponent(
            JList list, 
            Object value,          // value to display
            int index,             // cell index
            boolean isSelected,    // is the cell selected
            boolean cellHasFocus) 
        {
            // The superclass call applies the selection colors and font, and the text is then
            // replaced with the value's toString, so a null value would throw NullPointerException
            // here.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(value.toString());
            return this;
        }
    }
        
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        lblStoresList = new javax.swing.JLabel();
        scrollStores = new javax.swing.JScrollPane();
        lstStores = new javax.swing.JList(model);
        lstStores.setCellRenderer(new StoreCellRenderer());
        // This first selection is made before the selection listener is attached below, so it does
        // not pass through lstStoresValueChanged, and Remove keeps the disabled state set further
        // down.
        lstStores.setSelectedIndex(0);
        storesControlsPanel = new javax.swing.JPanel();
        btnAdd = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        dialogControlsPanel = new javax.swing.JPanel();
        btnClose = new javax.swing.JButton();

        // Closing the window disposes it just as Close does, which also releases the modal wait in
        // openLMStoreEditorDialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new java.awt.BorderLayout(8, 8));
        mainPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(8, 8, 8, 8)));
        mainPanel.setPreferredSize(new java.awt.Dimension(300, 300));
        lblStoresList.setText(ToolkitResources.getString("LOCATION_EXT.LMS_LANDMARK_STORES"));
        mainPanel.add(lblStoresList, "North");

        scrollStores.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(1, 1, 1, 1)));
        lstStores.setBorder(new javax.swing.border.EtchedBorder());
        lstStores.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstStores.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstStoresValueChanged(evt);
            }
        });

        scrollStores.setViewportView(lstStores);
        mainPanel.add(scrollStores, "Center");

        storesControlsPanel.setLayout(new java.awt.GridBagLayout());
        storesControlsPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(1, 4, 1, 1)));
        btnAdd.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_ADD"));
        btnAdd.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_ADD_SHORTCUT").charAt(0));
        btnAdd.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_ADD_STORE_TOOLTIP"));
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                LMStoreEditorDialog.this.actionPerformed(evt);
            }
        });

        // Add sits in row 0 and Remove in row 2 of the same column. Only Remove has weighty 1.0
        // and both anchor NORTH, so Remove's cell absorbs the spare height and both buttons stay
        // at the top beside the list.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.ipadx = 20;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 5, 0);
        storesControlsPanel.add(btnAdd, gridBagConstraints1);

        btnRemove.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_REMOVE"));
        // Starts disabled; lstStoresValueChanged turns it on once a non-default store is selected.
        btnRemove.setEnabled(false);
        btnRemove.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_REMOVE_SHORTCUT").charAt(0));
        btnRemove.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_REMOVE_STORE_TOOLTIP"));
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                LMStoreEditorDialog.this.actionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(5, 0, 0, 0);
        storesControlsPanel.add(btnRemove, gridBagConstraints2);

        mainPanel.add(storesControlsPanel, "East");
        getContentPane().add(mainPanel, "Center");
        dialogControlsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
        dialogControlsPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(4, 8, 8, 8)));
        btnClose.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_CLOSE"));
        btnClose.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_CLOSE_SHORTCUT").charAt(0));
        btnClose.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            LMStoreEditorDialog.this.actionPerformed(evt);
        }
    });

    dialogControlsPanel.add(btnClose);

    getContentPane().add(dialogControlsPanel, "South");
    // pack sizes the dialog from the 300 by 300 preferred size of mainPanel plus the Close row.
    pack();
  }

    /**
     * A selected index of -1 means nothing is selected. Otherwise the default store cannot be
     * removed, so Remove is enabled only for the other stores.
     */
    private void lstStoresValueChanged(javax.swing.event.ListSelectionEvent evt) {
        int indx = lstStores.getSelectedIndex();
        if (indx < 0) {
            btnRemove.setEnabled(false);
            return;
        }
        LandmarkStore store = (LandmarkStore) model.getElementAt(indx);
        btnRemove.setEnabled(!store.isDefault());
    }
                                        

    private void actionPerformed(java.awt.event.ActionEvent evt) {
        Object source = evt.getSource();
        if (source == btnAdd) {
            // The input dialog is centred on this dialog, at its screen origin plus half its size:
            // a dialog at (100, 200) that is 300 by 340 gives (250, 370). The current store names
            // are passed along with it.
            String strInput = GetStringDialog.open(ToolkitResources.getString("LOCATION_EXT.LMS_NEW_STORE_NAME"),
                ToolkitResources.getString("LOCATION_EXT.LMS_NEW_STORE_TITLE"),
                ToolkitResources.getString("LOCATION_EXT.LMS_SUGGESTED_STORE_NAME"),
                new Point((int) (getLocationOnScreen().getX() + getWidth()/2),
                (int) (getLocationOnScreen().getY() + getHeight()/2)), 
                getStringsInList(lstStores), this);

            // A null result is treated like empty input, and names are trimmed, so a name made
            // only of spaces adds nothing.
            strInput = strInput == null ? "" : strInput.trim();
            if (strInput.length() > 0) {
                // append at the end of the list
                LandmarkStore newStore = new LandmarkStore(strInput, new String[0]);
                model.addElementAt(model.getSize(), newStore);

                // update LocationBridge store names
                LocationBridge.addStoreName(newStore.getName());
            }

        } else if (source == btnRemove) {
            // With a null parent the confirmation is shown on a default frame rather than over
            // this dialog.
            int i = JOptionPane.showConfirmDialog(null,
                ToolkitResources.getString("LOCATION_EXT.LMS_STORE_REMOVE"),
                ToolkitResources.getString("LOCATION_EXT.LMS_REMOVE_STORE_TITLE"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null);
            // 0 is JOptionPane.YES_OPTION; answering No or closing the confirmation leaves the
            // list unchanged.
            if (0 == i) {
                int selIndex = lstStores.getSelectedIndex();
                // The store is read before removal so that its name is still at hand for
                // LocationBridge afterwards. Remove is only enabled while something is selected,
                // so selIndex is not -1 here.
                LandmarkStore store = (LandmarkStore) model.getElementAt(selIndex);
                model.removeElementAt(selIndex);
                // Selects the entry above the removed one, or the new first entry when index 0 was
                // removed; for example, removing index 3 selects 2.
                lstStores.setSelectedIndex(selIndex == 0 ? 0 : selIndex - 1);

                // update LocationBridge store names
                LocationBridge.removeStoreName(store.getName());
            }
        } else if (source == btnClose) {
            // Disposing ends the modal setVisible in openLMStoreEditorDialog, which then returns
            // the edited Vector.
            dispose();
        }
    }

    /**
     * Returns one slot per list entry, in list order; an entry that is not a LandmarkStore leaves
     * its slot null.
     */
    private String[] getStringsInList(JList list) {
        Object obj = null;
        ListModel lm = list.getModel();
        String strs[] = new String[lm.getSize()];
        for (int i=0; i<lm.getSize(); i++) {
            obj = lm.getElementAt(i);
            if (obj instanceof LandmarkStore) {
                strs[i] = ((LandmarkStore)obj).getName();
            }
        }
        return strs;
    }
}
