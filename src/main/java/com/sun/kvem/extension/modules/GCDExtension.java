/*
 * Shows a Swing window with an editable three-column table that maps an ID to a MIME type and a
 * location, kept as XML Properties in ContentDescriptors.dat under ToolkitDirs.LIB. showGCDManager
 * creates a fresh GCDTableModel, which loads the file or first creates an empty one. It then puts
 * the table above Add, Remove and Close buttons that share one listener. Each property value packs
 * the two non-ID columns as "mime,location", and every edit, add or delete sets a dirty flag. The
 * data is written only by Close, or on window closing if the user agrees. The frame, table and
 * model fields are replaced on every call, so the listeners act on the most recently opened
 * window.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class GCDExtension extends SimpleExtension {

    private static final Debug debug = Debug.create(GCDExtension.class);
    /**
     * Static, so it is shared by all instances, and each showGCDManager call overwrites it with
     * the new window.
     */
    private static JFrame frame;
    private JPanel panel;
    private JTable table;
    private GCDTableModel tmodel;
    private JButton btnAdd;
    private JButton btnRemove;
    private JButton btnClose;
    /**
     * Resolved against ToolkitDirs.LIB both when loading and when saving.
     */
    private final static String DESCRIPTOR_FILENAME = "ContentDescriptors.dat";
    public File dbDir = new File(ToolkitDirs.APPDB);

    public GCDExtension(ExtensionModuleManager exmm) {
        super(exmm);
        addUtility(ToolkitResources.getString("GCD_MANAGER"),
                getIcon("GCD.png"),
                "showGCDManager", ToolkitResources.getString("GCD_MANAGER_SHORTCUT"));
    }

    @Override
    public String getName() {
        return "GCD Extension";
    }

    @Override
    public String getLabel() {
        return ToolkitResources.getString("GCD_MANAGER_LABEL");

    }

    @Override
    public int getMnemonic() {
        return ToolkitResources.getString("GCD_LABEL_SHORTCUT").charAt(0);
    }

    @Override
    public String getDescription() {
        return "Enables GCD mapping files to MIME types and URL's ";
    }

    protected EditableProperty[] createPropertyEditors(Properties preferences) {
        return null;
    }

    protected void createGUI(Container contentPane, EditableProperty[] propertyEditors) {
    }

    public void showGCDManager() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel tablePanel = new JPanel(new BorderLayout());
        JPanel buttonsPanel = createButtonsPanel();

        // Creating the model reads the descriptor file now, so every opening of the window shows
        // what is on disk and discards nothing unsaved from an earlier window.
        tmodel = new GCDTableModel();

        table = new JTable(tmodel);
        table.doLayout();
        tablePanel.add(BorderLayout.CENTER, new JScrollPane(table));
        frame = new JFrame(ToolkitResources.getString("GCD_MANAGER_LABEL"));


        // windowClosing in GCDWindowListener runs before the dispose, so the save prompt appears,
        // but the window closes whatever the answer or the save result.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        panel.add(BorderLayout.CENTER, tablePanel);
        panel.add(BorderLayout.SOUTH, buttonsPanel);
        frame.getContentPane().add(panel);
        frame.addWindowListener(new GCDWindowListener());

        frame.pack();
        // Centering comes after pack so that the preferred size used by centerWindow is final.
        centerWindow(frame);
        frame.setVisible(true);
    }

    private void centerWindow(Window myWindow) {
        Toolkit tk = myWindow.getToolkit();
        Dimension myScreenSize = tk.getScreenSize();
        Dimension myWindowSize = myWindow.getPreferredSize();
        // The cast applies to the difference before the integer division; for example, a 1920x1080
        // screen and a 600x400 window give (1320/2, 680/2) = (660, 340).
        Point myPoint = new Point((int) (myScreenSize.getWidth() - myWindowSize.getWidth()) / 2, (int) (myScreenSize.getHeight() - myWindowSize.getHeight()) / 2);
        myWindow.setLocation(myPoint);
    }

    private JPanel createButtonsPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        // One listener serves all three buttons and picks the action by comparing the event source
        // with the button fields, so those fields must point at these buttons.
        ButtonsActionListener buttonsActionListener = new ButtonsActionListener();

        btnAdd = new JButton(ToolkitResources.getString("GCD_ADD"));
        btnAdd.setMnemonic(ToolkitResources.getString("GCD_ADD_SHORTCUT").charAt(0));
        btnRemove = new JButton(ToolkitResources.getString("GCD_REMOVE"));
        btnRemove.setMnemonic(ToolkitResources.getString("GCD_REMOVE_SHORTCUT").charAt(0));
        btnClose = new JButton(ToolkitResources.getString("GCD_CLOSE"));
        btnClose.setMnemonic(ToolkitResources.getString("GCD_CLOSE_SHORTCUT").charAt(0));

        btnAdd.addActionListener(buttonsActionListener);
        btnRemove.addActionListener(buttonsActionListener);
        btnClose.addActionListener(buttonsActionListener);

        panel.add(btnAdd);
        panel.add(btnRemove);
        panel.add(btnClose);

        return panel;
    }

    private class GCDTableModel implements TableModel {

        /**
         * Row order of the table: each entry is a key in properties, and the two must stay in step
         * on every add, rename and delete; loadDescriptors replaces this list with the sorted
         * keys.
         */
        ArrayList rowKeys = new ArrayList();
        ArrayList listeners = new ArrayList();
        private static final String ID = "ID";
        private static final String MIME = "MIME Type";
        private static final String LOCATION = "Location";
        private static final int ID_INDEX = 0;
        private static final int MIME_INDEX = ID_INDEX + 1;
        private static final int LOCATION_INDEX = MIME_INDEX + 1;
        private Properties properties;
        /**
         * Dirty flag set by every edit, add and delete, and cleared only after a successful write;
         * the close paths read it after saveAllData to tell whether the write failed.
         */
        private boolean saveNeeded = false;

        public GCDTableModel() {
            loadDescriptors(DESCRIPTOR_FILENAME);
        }

        @Override
        public void addTableModelListener(TableModelListener l) {
            listeners.add(l);
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case ID_INDEX:
                    return ID;
                case MIME_INDEX:
                    return MIME;
                case LOCATION_INDEX:
                    return LOCATION;
                default:
                    return "";
            }
        }

        @Override
        public int getRowCount() {
            return (rowKeys.size());
        }

        /**
         * Does nothing unless something changed. It writes to a ".tmp" sibling first, then
         * replaces the target, and any exception only prints a message and leaves saveNeeded true.
         */
        public void saveAllData() {
            try {
                if (saveNeeded) {
                    File f = new File(ToolkitDirs.LIB + DESCRIPTOR_FILENAME);
                    File tmp = new File(f.getPath() + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmp);
                    properties.storeToXML(fos, "");
                    fos.close();
                    // The old file is deleted before the rename because File.renameTo can fail
                    // when the target exists on some platforms. If the rename then fails, the data
                    // stays only in the .tmp file.
                    f.delete();
                    if (!tmp.renameTo(f)) {
                        throw new IOException("Cannot rename " + tmp.getPath());
                    }
                    saveNeeded = false;
                }
            } catch (Exception ex) {
                System.out.println("Cannot write to file: " + (ToolkitDirs.LIB + DESCRIPTOR_FILENAME));
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A rowIndex outside rowKeys throws IndexOutOfBoundsException, which the catch below
            // does not handle.
            String id = (String) rowKeys.get(rowIndex);
            try {
                if (columnIndex == ID_INDEX) {
                    return id;
                } else {
                    // The pre-decrement maps columns 1 and 2 to split parts 0 and 1. For example,
                    // "text/plain,/res/a.txt" gives "text/plain" for column 1. String.split drops
                    // trailing empty parts, so "," yields no parts and "image/png," yields one,
                    // and a missing part comes back as "" through the catch.
                    return (properties.getProperty(id).split(","))[--columnIndex];
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                return "";
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell is editable, including the ID column, whose edits rename the key in
            // setValueAt.
            return true;
        }

        @Override
        public void removeTableModelListener(TableModelListener l) {
            listeners.remove(l);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // The cast relies on the editor returning a String, which matches getColumnClass.
            String changedString = (String) aValue;
            String id = (String) rowKeys.get(rowIndex);
            String preValue = (String) properties.get(id);
            // A comma would shift the stored "mime,location" split, so any value containing one is
            // dropped without notice.
            if (changedString.indexOf(",") > -1) {
                return;
            }
            if (columnIndex == ID_INDEX) {
                // Renaming to an ID that already exists is ignored so keys stay unique; this also
                // makes renaming a row to its own ID a no-op.
                if (properties.get(changedString) != null) {
                    return;
                }
                // The list entry is replaced in place so the row keeps its position, and the old
                // stored value moves to the new key.
                rowKeys.set(rowIndex, changedString);
                this.properties.remove(id);
                this.properties.setProperty(changedString, preValue);
            } else if (columnIndex == MIME_INDEX) {
                // The other part is read back through getValueAt, which turns a missing part into
                // "", so the value is rebuilt whole. For example, "text/plain,/a.txt" with MIME
                // set to "image/png" becomes "image/png,/a.txt".
                String afterValue = (String) getValueAt(rowIndex, 2);
                this.properties.setProperty(id, changedString + "," + afterValue);
            } else {
                String beforeValue = (String) getValueAt(rowIndex, 1);
                this.properties.setProperty(id, beforeValue + "," + changedString);
            }
            // Set even when the new text equals the old one, so any completed edit leads to a
            // save.
            saveNeeded = true;
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            try {
                return Class.forName("java.lang.String");
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * A missing file is first created as an empty XML properties document so that loadFromXML
         * has something to parse. Any failure is only printed.
         */
        private void loadDescriptors(String filename) {
            try {
                File f = new File(ToolkitDirs.LIB + filename);
                if (!f.exists()) {
                    createfile(ToolkitDirs.LIB + filename);
                }
                FileInputStream f_in = new FileInputStream(f);
                properties = new Properties();
                properties.loadFromXML(f_in);
                rowKeys = new ArrayList(properties.keySet());
                // Keys are sorted in natural String order, which gives the initial row order;
                // later added rows are appended at the end instead.
                Collections.sort(rowKeys);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes an empty Properties set in XML form, the same format that loadDescriptors reads
         * and saveAllData writes.
         */
        private void createfile(String path) {
            try {
                File f = new File(path);
                FileOutputStream fos = new FileOutputStream(f);
                Properties emptyProperties = new Properties();
                emptyProperties.storeToXML(fos, "");
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //method called by the action listener of the add button

        public void addEmptyRow() {
            // Only one row with an empty ID can exist at a time, so a second Add does nothing
            // until that ID is renamed. The value "," stands for an empty MIME type and location.
            if (properties.get("") == null) {
                String id = "";
                properties.setProperty(id, ",");
                rowKeys.add(id);
                saveNeeded = true;
                // The row is appended to the end of rowKeys, so the insert event names index
                // size-1 rather than a sorted position.
                fireRowAddChangeEvent(rowKeys.size() - 1);
            }
        }
        //method called by the action listener of the remove button

        public void deleteRow(int selectedIndex) {
            // Removes the key from properties and the list before notifying listeners, so the
            // table sees the model already shortened.
            String selectedId = (String) rowKeys.get(selectedIndex);
            properties.remove(selectedId);
            rowKeys.remove(selectedIndex);
            saveNeeded = true;
            fireDeleteRowEvent(selectedIndex);
        }

        /**
         * Listeners are told in registration order, with a single-row INSERT event covering all
         * columns.
         */
        private void fireRowAddChangeEvent(int row) {
            for (int i = 0; i < listeners.size(); i++) {
                ((TableModelListener) listeners.get(i)).tableChanged(
                        new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
            }

        }

        private void fireDeleteRowEvent(int row) {
            for (int i = 0; i < listeners.size(); i++) {
                ((TableModelListener) listeners.get(i)).tableChanged(
                        new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
            }
        }

        /**
         * Read after saveAllData to detect a failed write, since only a successful write clears
         * the flag.
         */
        public boolean getSaveNeeded() {
            return saveNeeded;
        }
    }

    private class ButtonsActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (ae.getSource() == btnAdd) {
                addBtnAction();
            } else if (ae.getSource() == btnRemove) {
                removeBtnAction();
            } else if (ae.getSource() == btnClose) {
                closeBtnAction();
            }
        }

        private void addBtnAction() {
            tmodel.addEmptyRow();
        }

        private void removeBtnAction() {
            // getSelectedRow returns -1 when nothing is selected, so Remove then does nothing.
            int selectedIndex = table.getSelectedRow();
            if (selectedIndex >= 0) {
                tmodel.deleteRow(selectedIndex);
            }
        }

        /**
         * Saves first; if the flag is still set, the write failed, so an error is shown and the
         * frame stays open.
         */
        private void closeBtnAction() {
            tmodel.saveAllData();
            if (tmodel.getSaveNeeded()) {
                JOptionPane.showMessageDialog(frame, "Cannot write to file: " + (ToolkitDirs.LIB + DESCRIPTOR_FILENAME),
                        "Close", JOptionPane.ERROR_MESSAGE);
                return;
            }
            frame.dispose();
        }
    }

    private class GCDWindowListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent we) {
            // Asks only when there are unsaved changes; since the frame uses DISPOSE_ON_CLOSE, the
            // window still closes after this returns.
            if (tmodel.getSaveNeeded()) {
                if (popSaveDialogue(we.getWindow())) {
                    tmodel.saveAllData();
                    if (tmodel.getSaveNeeded()) {
                        JOptionPane.showMessageDialog(frame, "Cannot write to file: " + (ToolkitDirs.LIB + DESCRIPTOR_FILENAME),
                                "Close", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }

        private boolean popSaveDialogue(Window windowAdapter) {
            int option = JOptionPane.showConfirmDialog(windowAdapter, "Do you want to save?", "Close",
                    JOptionPane.YES_NO_OPTION);

            // Only an explicit No skips saving; dismissing the dialog returns CLOSED_OPTION, which
            // counts as Yes and saves.
            if (option == JOptionPane.NO_OPTION) {
                return false;
            }
            return true;
        }
    }
}
