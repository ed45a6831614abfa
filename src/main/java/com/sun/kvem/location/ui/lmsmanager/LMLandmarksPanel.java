/*
 * A Swing panel that lists the landmarks of one named store in a table, shows the selected
 * landmark's details as styled text below it, and offers buttons to add, edit, remove and assign
 * categories to landmarks. setLandmarkStore and setCategories fetch the store through
 * LocationBridge, and filterDatabase decodes its byte records into Landmark objects whose record
 * id is their position in the store. Only landmarks that match the current category filter are
 * kept. The panel and its LandmarksModel hold the same List, so each row change made through the
 * model also changes the panel's landmarks. Each button action first writes the change back
 * through LocationBridge, then updates the affected rows, drops rows that no longer match the
 * filter, and reselects a nearby row. Selection changes drive updateButtons and updateDetails.
 */
package com.sun.kvem.location.ui.lmsmanager;

import com.sun.kvem.location.AddressInfo;
import com.sun.kvem.location.Landmark;
import com.sun.kvem.location.LandmarkDB;
import com.sun.kvem.location.LocationBridge;
import com.sun.kvem.location.QualifiedCoordinates;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

public class LMLandmarksPanel extends JPanel {

    /**
     * Selects exactly this row and scrolls it into view. The selection change reaches the table's
     * selection listener, which refreshes the buttons and, when the lead row changed, the details
     * pane.
     */
    private void selectTableRow(int row) {
        landmarksTable.getSelectionModel().setSelectionInterval(row, row);

        Rectangle rect = landmarksTable.getCellRect(row, 0, true);
        landmarksTable.scrollRectToVisible(rect);
    }
    /**
     * Localized texts are looked up once, when the class loads, through ToolkitResources.
     */
    private static final String REMOVING =
	ToolkitResources.getString("REMOVING");

    private static final String ARE_YOU_SURE =
	ToolkitResources.getString("ARE_YOU_SURE");

    private static final String ARE_YOU_SURE_LMARKS =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.RM_SELECTED_LMARKS");

    private static final String S_ADDRESS =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.ADDRESS");

    private static final String S_DESCRIPTION =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.DESCRIPTION_VIEW_AREA");

    private static final String S_COORDINATES =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.COORDINATES");

    private static final String S_CATEGORIES =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.CATEGORIES");

    private static final String S_ADDITIONALINFO =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.ADDITIONALINFO");

    private static final String S_LATITUDE =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.LATITUDE_VIEW_AREA");

    private static final String S_LONGITUDE =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.LONGITUDE_VIEW_AREA");

    private static final String S_ALTITUDE =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.ALTITUDE_VIEW_AREA");

    private static final String S_HORIZONTAL_ACCURACY =
        ToolkitResources.getString("LOCATION_EXT_MANAGER.HORIZONTAL_ACCURACY_VIEW_AREA");

    private static final String S_VERTICAL_ACCURACY =
        ToolkitResources.getString("LOCATION_EXT_MANAGER.VERTICAL_ACCURACY_VIEW_AREA");

    private static final String S_SELECT_LANDMARK =
        ToolkitResources.getString("LOCATION_EXT_MANAGER.SELECT_LANDMARK");


    private static final String S_LANDMARK_LIST =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.LANDMARK_LIST");

    /**
     * Entry i labels the AddressInfo field otherFields[i]. Both arrays hold ten entries, so
     * reordering one without the other puts the wrong label next to a value in the details pane.
     */
    private static final String[] otherFieldNames = {
        ToolkitResources.getString("LOCATION_EXT_MANAGER.COUNTY"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.COUNTRY_CODE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.BUILDING_NAME"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.BUILDING_FLOOR"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.BUILDING_ROOM"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.BUILDING_ZONE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.CROSSING"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.CROSSING_2"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.PHONE_NUMBER"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.URL")
    };


    /**
     * A single listener serves all four panel buttons and tells them apart by event source. It is
     * created before the buttons, so it already exists when the constructor attaches it.
     */
    private ButtonsActionListener commonButtonListener = new ButtonsActionListener();

    /**
     * createButton only uses its arguments, so it can safely run from these field initializers.
     */
    private final JButton addButton = createButton(
        ToolkitResources.getString("ADD"),
        ToolkitResources.getString("ADD_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.ADD_LANDMARK"));

    private final JButton editButton = createButton(
        ToolkitResources.getString("EDIT"),
        ToolkitResources.getString("EDIT_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.EDIT_LANDMARK"));

    private final JButton removeButton = createButton(
        ToolkitResources.getString("REMOVE"),
        ToolkitResources.getString("REMOVE_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.REMOVE_LANDMARKS"));

    private final JButton assignButton = createButton(
        ToolkitResources.getString("LOCATION_EXT_MANAGER.ASSIGN"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.ASSIGN_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.ASSIGN_HELP"));

    private static final String S_SELECTCATEGORIES =
	ToolkitResources.getString("LOCATION_EXT_MANAGER.SELECT_CATEGORIES");

    /**
     * Column 0 shows the landmark name and column 1 the first line of its description.
     * LandmarksModel sizes the table from this array, and the constructor sets preferred widths
     * for exactly these two columns.
     */
    private static final String[] columnNames;
    static {
        columnNames = new String[] {
            ToolkitResources.getString("LOCATION_EXT_MANAGER.NAME_COLUMN"),
            ToolkitResources.getString("LOCATION_EXT_MANAGER.DESCRIPTION_COLUMN")
        };
    }

    // AddressInfo field ids listed as address lines
    private static final int[] addressFields = {
			1, 2, 9, 4, 3, 6, 7
    };

    // AddressInfo field ids listed as additional info, matching otherFieldNames
    private static final int[] otherFields = {
		5, 8, 10, 11, 12, 13, 14, 15, 17, 16
    };

    /**
     * Used both to find the first line of a description in getFirstLinePart and to end each
     * paragraph in addParagraph. A description that uses a different line ending is only cut at
     * the 256-character limit.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * A zero-length String array passed to toArray so the result comes back typed as String[].
     */
    private static final String[] EMPTY_CATEGORIES = new String[0];
    /**
     * A single shared empty document, shown whenever no landmark is selected.
     */
    private static final StyledDocument EMPTY_DOCUMENT = new DefaultStyledDocument();

    /**
     * The store the panel currently shows. Every button action looks it up again through
     * LocationBridge.
     */
    private String storeName;
    /**
     * The same List object held by landmarksModel, so row indexes in the table are indexes into
     * this list. It is null when the store has no database.
     */
    private List landmarks;
    /**
     * The category filter. Null or empty means every landmark is shown.
     */
    private Set categories;

    /**
     * Written by the assign dialog's button listener and read after the modal dialog returns. It
     * is reset to false before the dialog is shown, so closing the dialog without pressing either
     * button counts as not canceled.
     */
    private boolean assignDialogCanceled;
    private LandmarksModel landmarksModel;
    private JTable landmarksTable;
    private JPanel detailsPanel;
    /**
     * Does not track the viewport width, so long lines scroll horizontally instead of wrapping. It
     * asks for a fixed 560x200 viewport.
     */
    private final JTextPane landmarkDetails = new JTextPane() {

        private final Dimension PREFERRED_DIMENSION = new Dimension(560, 200);

        public boolean getScrollableTracksViewportWidth() {

            return false;
        }

        public Dimension getPreferredScrollableViewportSize() {

            return PREFERRED_DIMENSION;
        }

    };

    /**
     * A template that addBtnAction copies for each new landmark: empty name, latitude and
     * longitude of 0.0, NaN altitude and accuracies, and null for the other two constructor
     * arguments. The NaN values keep altitude and accuracy lines out of the details document.
     */
    private static final Landmark PROTOTYPE_LANDMARK;
    
    static {
        PROTOTYPE_LANDMARK = new Landmark("", null,
					  new QualifiedCoordinates(0.0D, 0.0D,
								   Float.NaN, Float.NaN, Float.NaN),
													null);

														
    }

    /**
     * A table model over a List that it shares with the panel. Every mutator changes the list
     * first and then fires the matching event, so the JTable repaints only the affected rows.
     */
    private static class LandmarksModel extends AbstractTableModel {

        private List landmarks;

        public int getColumnCount() {

            return columnNames.length;
        }

        public String getColumnName(final int columnNumber) {

            return columnNames[columnNumber];
        }

        public int getRowCount() {

            // With no list, for example when the store has no database, the table shows zero rows.
            // This means getValueAt is only reached when the list exists.
            return (landmarks != null ? landmarks.size() : 0);
        }

        public Object getValueAt(final int rowNumber, final int columnNumber) {

            final Landmark landmark = (Landmark) landmarks.get(rowNumber);

            switch(columnNumber) {
            case 0:
                return landmark.getName();
            case 1:
                {
                    // The table shows at most the first line of a description, capped at 256
                    // characters. The full text appears in the details pane.
                    String description = landmark.getDescription();
                    return (description != null ? getFirstLinePart(description) : null);
                }
            }

            return null;
        }

        public void setLandmarks(final List landmarks) {

            // Keeps the caller's list reference rather than a copy, so add, set and remove below
            // also change the panel's landmarks list. fireTableDataChanged makes the JTable clear
            // its selection.
            this.landmarks = landmarks;

            fireTableDataChanged();
        }

        /**
         * Requires a non-null list. The new row is always the last one, which is why addBtnAction
         * selects size() - 1 afterwards.
         */
        public void add(final Landmark landmark) {

            landmarks.add(landmark);

            fireTableRowsInserted(landmarks.size() - 1, landmarks.size() - 1);
        }

        public void set(final int index, final Landmark landmark) {

            landmarks.set(index, landmark);

            fireTableRowsUpdated(index, index);
        }

        /**
         * Later rows shift down by one, so callers that remove several rows go from the highest
         * index to the lowest.
         */
        public void remove(final int index) {

            landmarks.remove(index);

            fireTableRowsDeleted(index, index);
        }

    }

    /*
     * Button handling
     */

    private void assignBtnAction() {

        // Nothing happens when the store has no database. The array of all categories fixes each
        // category's index, and the map gives that index back by name for getStates and
        // getNewCategories.
        final LandmarkDB database =  LocationBridge.getLandmarks(storeName);

        if (database == null) {
            return;
        }

        final String[] allCategories = (String[]) database.getCategories().
            toArray(EMPTY_CATEGORIES);
        
        final HashMap categoryIndexes = new HashMap(allCategories.length);

        for (int i = 0; i < allCategories.length; i++) {
            categoryIndexes.put(allCategories[i], new Integer(i));
        }

        // Each category's state across the current selection becomes the dialog's starting
        // checkbox state.
        final int[] states = getStates(categoryIndexes);

        // The panel's top-level ancestor must be a JDialog here, or this cast throws
        // ClassCastException. Because the dialog is modal, setVisible(true) below blocks until the
        // dialog is hidden.
        final JDialog selectCategoriesDialog = new JDialog((JDialog)
                                                           getTopLevelAncestor(), S_SELECTCATEGORIES, true);

        final LMCategoriesPanel categoriesPanel = new LMCategoriesPanel(allCategories);
        categoriesPanel.setPreferredSize(new Dimension(200, 200));
        categoriesPanel.setStates(states);

        final JButton okButton = createButton(
            ToolkitResources.getString("OK"),
            ToolkitResources.getString("OK_SHORTCUT"),
            ToolkitResources.getString("OK_HELP"));

        final JButton cancelButton = createButton(
            ToolkitResources.getString("CANCEL"),
            ToolkitResources.getString("CANCEL_SHORTCUT"),
            ToolkitResources.getString("CANCEL_HELP"));

        final ActionListener actionListener = new ActionListener() {

            public void actionPerformed(final ActionEvent event) {

                // Only the Cancel button marks the dialog as canceled. Hiding the dialog makes the
                // blocked setVisible(true) call return.
                assignDialogCanceled = (event.getSource() == cancelButton);
                selectCategoriesDialog.setVisible(false);
            }
        };

        okButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);

        final JPanel dialogButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        dialogButtons.add(okButton);
        dialogButtons.add(cancelButton);

        final Container dialogContentPane = selectCategoriesDialog.getContentPane();

        dialogContentPane.setLayout(new BorderLayout());
        dialogContentPane.add(categoriesPanel, BorderLayout.CENTER);
        dialogContentPane.add(dialogButtons, BorderLayout.SOUTH);

        // Enter in the dialog presses OK.
        selectCategoriesDialog.getRootPane().setDefaultButton(okButton);

        selectCategoriesDialog.pack();

        WindowUtils.center(selectCategoriesDialog, selectCategoriesDialog.getOwner());

        assignDialogCanceled = false;

        selectCategoriesDialog.setVisible(true);

        // Changes are applied only after OK and only when the user actually changed a checkbox.
        if (!assignDialogCanceled && categoriesPanel.isModified()) {

            final int[] newStates = categoriesPanel.getStates();
            int selectedRowIndex = landmarksTable.getSelectedRow();
            final int[] selectedRows = landmarksTable.getSelectedRows();

            // Rows are processed from the highest index down, so removing a row never shifts the
            // rows still waiting. For example, with rows {2, 5} selected, row 5 is handled before
            // row 2.
            Arrays.sort(selectedRows);

            for (int index = selectedRows.length - 1; index >= 0; index--) {

                final int selectedRow = selectedRows[index];
                final Landmark landmark = (Landmark) landmarks.get(selectedRow);
                final String[] categories = getNewCategories(categoryIndexes,
                        landmark.getCategories(), newStates);

                landmark.setCategories(categories);

		// The change is stored even when the landmark then drops out of the filtered view.
		LocationBridge.updateLandmarkInStore(storeName,
                        landmark.getRecordId(), landmark.serialize());

                // If the lead row stays visible, selectedRowIndex becomes -1 so no reselection
                // happens afterwards. If the lead row is removed, its old index is kept so a
                // neighbouring row can be selected.
                if (acceptCategories(categories, this.categories)) {

                    if (selectedRowIndex == selectedRow) {
                        selectedRowIndex = -1;
                    }
                    landmarksModel.set(selectedRow, landmark);

                } else {
                    landmarksModel.remove(selectedRow);
                }
            }

            // The old lead index is clamped to the shrunken list. For example, with 3 rows left
            // and a lead index of 4, row 2 is selected; with 0 rows left, rowIndex is -1 and
            // nothing is selected.
            if (selectedRowIndex != -1) {

                final int rowCount = landmarks.size();
                final int rowIndex = (selectedRowIndex < rowCount
                                      ? selectedRowIndex
                                      : rowCount - 1);

                if (rowIndex >= 0) {
                    selectTableRow(rowIndex);
                }
            }

            // The selection listener only refreshes details when the lead row index changes, so
            // the changed categories of a row that stays selected need this explicit refresh.
            updateDetails();
        }
    }

    // Per category: 0 = no selected landmark has it, 1 = all have it, 2 = only some have it
    private int[] getStates(final HashMap categoryIndexes) {

        // Counts how many selected landmarks carry each category, indexed through categoryIndexes.
        final int[] counts = new int[categoryIndexes.size()];

        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }

        final int[] selectedRows = landmarksTable.getSelectedRows();

        for (int i = 0, length = selectedRows.length; i < length; i++) {

            final Landmark landmark = (Landmark) landmarks.get(selectedRows[i]);
            final String[] categories = landmark.getCategories();

            for (int j = 0; j < categories.length; j++) {

                // A landmark category that the database does not list has no index and is not
                // counted.
                final Integer indexHolder = (Integer) categoryIndexes.get(categories[j]);

                if (indexHolder != null) {

                    final int index = indexHolder.intValue();
                    counts[index]++;
                }
            }
        }

        final int[] states = new int[counts.length];

        for (int i = 0; i < states.length; i++) {

            // Example with 3 selected landmarks: a category found on 0 gets state 0, on 2 gets
            // state 2, and on all 3 gets state 1.
            if (counts[i] == 0) {
                states[i] = 0;
            } else if (counts[i] < selectedRows.length) {
                states[i] = 2;
            } else {
                states[i] = 1;
            }
        }

        return states;
    }

    /**
     * Builds a landmark's new category list: every category whose state is now 1, plus those of
     * the landmark's old categories whose state is still 2, meaning they were left mixed. For
     * example, old {A, C} with states A=0, B=1, C=2 gives {B, C}. The order follows HashMap
     * iteration, not database order.
     */
    private String[] getNewCategories(final HashMap categoryIndexes,
            final String[] oldCategories, final int[] states) {

        final ArrayList categories = new ArrayList(categoryIndexes.size());

        for (final Iterator i = categoryIndexes.entrySet().iterator(); i.hasNext(); ) {

            final Map.Entry entry = (Map.Entry) i.next();

            if (states[((Integer) entry.getValue()).intValue()] == 1) {
                categories.add(entry.getKey());
            }
        }

        for (int i = 0; i < oldCategories.length; i++) {

            final Integer indexHolder = (Integer) categoryIndexes.get(oldCategories[i]);

            // Old categories that the database does not list, or whose state is 0, are dropped.
            if (indexHolder != null && states[indexHolder.intValue()] == 2) {

                categories.add(oldCategories[i]);
            }
        }

        String[] newCategories = (String[]) categories.toArray(EMPTY_CATEGORIES);

        return newCategories;
    }

    /**
     * Runs each button's action on the panel's shared state: storeName, landmarks, categories and
     * the table selection.
     */
    private class ButtonsActionListener implements ActionListener {

        private void addBtnAction() {

            // The database is looked up on each click, and nothing happens when the store has
            // none.
            final LandmarkDB database = LocationBridge.getLandmarks(storeName);

            if (database == null) {
                return;
            }

            final String[] allCategories = (String[]) database.getCategories().toArray(EMPTY_CATEGORIES);
            // A new landmark starts with the categories of the current filter, or with none when
            // there is no filter.
            final String[] initialCategories = (categories != null
                                                ? (String[]) categories.toArray(EMPTY_CATEGORIES)
                                                : EMPTY_CATEGORIES);

            // The new landmark is a copy of the prototype, and the category array is cloned so the
            // landmark gets its own array.
            final Landmark landmark = new Landmark(PROTOTYPE_LANDMARK);

            landmark.setCategories(initialCategories.clone());

            // The top-level ancestor must be a Dialog for this cast to succeed.
            final LMLandmarkEditDialog dialog = new LMLandmarkEditDialog((Dialog)
                                                getTopLevelAncestor(), landmark, allCategories);

            // Only when edit() returns true is the landmark written to the store. Its record id is
            // the value returned by addLandmarkToStore.
            if (dialog.edit()) {

                final int recordId = LocationBridge.addLandmarkToStore(landmark.serialize(), storeName);
                landmark.setRecordId(recordId);

                // A landmark outside the current filter is stored but not shown. A shown one is
                // appended as the last row and selected.
                if (acceptLandmark(landmark, categories)) {

                    landmarksModel.add(landmark);
                    selectTableRow(landmarks.size() - 1);
                }
            }
        }

        private void editBtnAction() {

            final LandmarkDB database = LocationBridge.getLandmarks(storeName);

            if (database == null) {
                return;
            }

            final String[] allCategories = (String[]) database.getCategories().toArray(new String[0]);
            // Edit is only enabled with exactly one selected row, so the lead row is the landmark
            // being edited. The dialog receives the list's own Landmark object, which is then
            // serialized back to the store.
            final int selectedRowIndex = landmarksTable.getSelectedRow();
            final Landmark landmark = (Landmark) landmarks.get(selectedRowIndex);
            final LMLandmarkEditDialog dialog = new LMLandmarkEditDialog((Dialog)
                                                getTopLevelAncestor(), landmark, allCategories);

            if (dialog.edit()) {

		LocationBridge.updateLandmarkInStore(storeName, landmark.getRecordId(),
						     landmark.serialize());
                if (acceptLandmark(landmark, categories)) {

                    landmarksModel.set(selectedRowIndex, landmark);
                    // The row index does not change, so the selection listener would not refresh
                    // the details; this call does it instead.
                    updateDetails();

                } else {

                    // An edit that takes the landmark out of the filter removes its row. The same
                    // index, clamped to the new last row, is then selected.
                    landmarksModel.remove(selectedRowIndex);

                    int rowCount = landmarks.size();
                    int rowIndex = (selectedRowIndex < rowCount
                                    ? selectedRowIndex
                                    : rowCount - 1);

                    if (rowIndex >= 0) {
                        selectTableRow(rowIndex);
                    }
                }
            }
        }

        private void removeBtnAction() {

            int[] selectedRows = landmarksTable.getSelectedRows();
            // Shows the singular question for one selected row and the plural one otherwise.
            int choice = JOptionPane.showConfirmDialog(getTopLevelAncestor(),
                selectedRows.length == 1 ? ARE_YOU_SURE : ARE_YOU_SURE_LMARKS,
		REMOVING,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

            // 0 is JOptionPane.YES_OPTION.
            if (choice == 0) {

                // The lead row is captured before removal so a row near it can be selected
                // afterwards.
                int selectedRowIndex = landmarksTable.getSelectedRow();

                Arrays.sort(selectedRows);

                // Goes from the highest index down so earlier removals do not shift the rows still
                // to delete. Each landmark is deleted from the store by record id before its row
                // is removed.
                for (int index = selectedRows.length - 1; index >= 0; index--) {

                    int selectedRow = selectedRows[index];
                    LocationBridge.deleteLandmarkFromStore(((Landmark)
                            landmarks.get(selectedRow)).getRecordId(), storeName);
                    landmarksModel.remove(selectedRow);
                }

                // Clamps the old lead index to the remaining rows. For example, removing the last
                // 2 of 5 rows while row 4 was the lead selects row 2.
                int rowCount = landmarks.size();
                int rowIndex = (selectedRowIndex < rowCount
                                ? selectedRowIndex
                                : rowCount - 1);

                if (rowIndex >= 0) {
                    selectTableRow(rowIndex);
                }
            }
        }

        /**
         * Only the four panel buttons are registered with this listener, so any source that is not
         * add, edit or remove means assign.
         */
        public void actionPerformed(final ActionEvent event) {

            if (event.getSource() == addButton) {
                addBtnAction();
            } else if (event.getSource() == editButton) {
                editBtnAction();
            } else if (event.getSource() == removeButton) {
                removeBtnAction();
            } else {
                assignBtnAction();
            }
        }

    }

    /**
     * Builds a vertical split pane with the landmark table and buttons on top and the details
     * cards below, then loads no store.
     */
    public LMLandmarksPanel() {

        super(new BorderLayout());

        final Border emptyBorder = BorderFactory.createEmptyBorder();

        landmarksModel = new LandmarksModel();
        landmarksTable = new JTable(landmarksModel);
        landmarksTable.setPreferredScrollableViewportSize(new Dimension(560, 200));
        // When the table is resized, only the description column changes width. The 400:1000
        // preferred widths give that column most of the space.
        landmarksTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        landmarksTable.setToolTipText(S_LANDMARK_LIST);

        final TableColumnModel columnModel = landmarksTable.getColumnModel();

        columnModel.getColumn(0).setPreferredWidth(400);
        columnModel.getColumn(1).setPreferredWidth(1000);

        // Buttons are refreshed on every selection event, but details only when the lead row
        // changes. This avoids rebuilding the styled document when rows are only added to or
        // removed from a selection.
        landmarksTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            private int lastSelectedRow = -1;
            private int index;

            public void valueChanged(final ListSelectionEvent event) {

                updateButtons();

                final int selectedRow = landmarksTable.getSelectedRow();

                if (selectedRow != lastSelectedRow) {
                    updateDetails();
                    lastSelectedRow = selectedRow;
                }
            }
        });

        final JScrollPane landmarksScroller = new JScrollPane(landmarksTable);

        addButton.addActionListener(commonButtonListener);
        editButton.addActionListener(commonButtonListener);
        removeButton.addActionListener(commonButtonListener);
        assignButton.addActionListener(commonButtonListener);

        final JPanel buttonsPanelLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonsPanelLeft.add(assignButton);

        final JPanel buttonsPanelRight = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanelRight.add(addButton);
        buttonsPanelRight.add(editButton);
        buttonsPanelRight.add(removeButton);

        final JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(buttonsPanelLeft, BorderLayout.WEST);
        buttonsPanel.add(buttonsPanelRight, BorderLayout.EAST);

        final JPanel landmarksPanel = new JPanel(new BorderLayout());
        landmarksPanel.add(landmarksScroller, BorderLayout.CENTER);
        landmarksPanel.add(buttonsPanel, BorderLayout.SOUTH);

        landmarkDetails.setEditable(false);
        landmarkDetails.setMaximumSize(new Dimension(540, 200));
        landmarkDetails.setMinimumSize(new Dimension(540, 200));
        landmarkDetails.setPreferredSize(new Dimension(540, 200));

        final JScrollPane detailsScroller = new JScrollPane(landmarkDetails,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        detailsScroller.setBorder(emptyBorder);
        detailsScroller.getViewport().setBackground(Color.WHITE);

        final JLabel detailsHeader = new JLabel(S_SELECT_LANDMARK,
                                                JLabel.CENTER);
        final JPanel detailsHeaderPanel = new JPanel(new BorderLayout());
        detailsHeaderPanel.add(detailsHeader, BorderLayout.CENTER);
        detailsHeaderPanel.add(new JSeparator(), BorderLayout.SOUTH);

        // Card "LBL" holds the "select a landmark" header and card "LMK" holds the details pane.
        // updateDetails switches between them.
        detailsPanel = new JPanel(new CardLayout());
        detailsPanel.add(detailsHeaderPanel, "LBL");
        detailsPanel.add(detailsScroller, "LMK");

        final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                landmarksPanel,
                detailsPanel);
        splitPane.setBorder(emptyBorder);
        add(splitPane, BorderLayout.CENTER);
        // Starts with no store and no filter, so the table begins empty and the buttons reflect
        // whatever LocationBridge returns for a null name.
        setLandmarkStore(null, null);
    }

    /**
     * Replaces both the store and the filter. A null categories array means no filter. Reloading
     * the model clears the table selection, so the details fall back to the placeholder card.
     */
    public void setLandmarkStore(final String storeName, final String[] categories) {

        Set categoriesSet = null;

        if (categories != null) {
            categoriesSet = new HashSet(Arrays.asList(categories));
        }

        final LandmarkDB database = LocationBridge.getLandmarks(storeName);
        this.storeName = storeName;
        this.landmarks = (database != null ? filterDatabase(database, categoriesSet) : null);
        this.categories = categoriesSet;

        landmarksModel.setLandmarks(this.landmarks);

        updateButtons();
        updateDetails();
    }

    /**
     * Re-filters the current store with new categories while keeping selected those landmarks that
     * stay visible.
     */
    public void setCategories(final String[] categories) {

        Set categoriesSet = null;

        if (categories != null) {
            categoriesSet = new HashSet(Arrays.asList(categories));
        }

        final Set selectedIds = new HashSet();
        // Record ids are collected before reloading, because reloading clears the selection and
        // changes row indexes. A selected row implies that landmarks is not null.
        final int[] selectedRows = landmarksTable.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {

            final Landmark landmark = (Landmark) landmarks.get(selectedRows[i]);
            selectedIds.add(new Integer(landmark.getRecordId()));
        }

        final LandmarkDB database = LocationBridge.getLandmarks(storeName);
        this.landmarks = (database != null ? filterDatabase(database, categoriesSet) : null);
        this.categories = categoriesSet;

        landmarksModel.setLandmarks(this.landmarks);

        if (this.landmarks != null) {

            final ListSelectionModel selectionModel = landmarksTable.getSelectionModel();
            final Iterator landmarkIterator = this.landmarks.iterator();

            // Listeners that check getValueIsAdjusting see a single final event. The panel's own
            // listener does not check it and runs for each added interval.
            selectionModel.setValueIsAdjusting(true);

            for (int index = 0; landmarkIterator.hasNext(); index++) {

                final Landmark landmark = (Landmark) landmarkIterator.next();

                if (selectedIds.contains(new Integer(landmark.getRecordId()))) {
                    selectionModel.addSelectionInterval(index, index);
                }
            }

            selectionModel.setValueIsAdjusting(false);
        }

        updateButtons();
        updateDetails();
    }

    /**
     * Enabling rules: add needs a database; edit needs exactly one selected row; remove needs at
     * least one; assign needs a database, a selection and at least one category in the database.
     */
    public void updateButtons() {

        int selectedRowCount = landmarksTable.getSelectedRowCount();
        LandmarkDB database = LocationBridge.getLandmarks(storeName);

        addButton.setEnabled(database != null);
        editButton.setEnabled(selectedRowCount == 1);
        removeButton.setEnabled(selectedRowCount >= 1);
        assignButton.setEnabled(database != null && selectedRowCount > 0
                                && database.getCategories().size() > 0);
    }

    /**
     * Shows the lead selected landmark, building a new styled document for it on each call. With
     * no selection it shows the placeholder card.
     */
    public void updateDetails() {

        int rowIndex = landmarksTable.getSelectedRow();

        if (rowIndex >= 0) {

            Landmark landmark = (Landmark) landmarks.get(rowIndex);

            landmarkDetails.setDocument(createLandmarkDocument(landmark));
            ((CardLayout) detailsPanel.getLayout()).show(detailsPanel, "LMK");

        } else {

            ((CardLayout) detailsPanel.getLayout()).show(detailsPanel, "LBL");
            landmarkDetails.setDocument(EMPTY_DOCUMENT);
        }
    }

    /**
     * A null or empty filter accepts everything. A landmark without categories passes only when
     * the filter holds the empty string as an entry. Otherwise one shared category is enough: for
     * example, filter {Food} accepts {Park, Food}.
     */
    private boolean acceptCategories(final String[] categories, final Set categoriesFilter) {

        if (categoriesFilter == null || categoriesFilter.size() == 0) {
            return true;
        }

        if (categories == null || categories.length == 0) {
            return categoriesFilter.contains("");
        }

        for (int i = 0; i < categories.length; i++) {

            if (categoriesFilter.contains(categories[i])) {
                return true;
            }
        }

        return false;
    }

    private boolean acceptLandmark(final Landmark landmark, final Set categoriesFilter) {

        return acceptCategories(landmark.getCategories(), categoriesFilter);
    }

    /**
     * Decodes each store record into a Landmark. index grows for every enumerated entry, including
     * skipped null ones, so the record id stays the entry's position: for entries [a, null, b], b
     * gets id 2.
     */
    private List filterDatabase(final LandmarkDB database, final Set categoriesFilter) {

        final List landmarks = new ArrayList();
        final Enumeration enumeration = database.getLandmarks();

        for (int index = 0; enumeration.hasMoreElements(); index++) {

            final byte[] data = (byte[]) enumeration.nextElement();

            if (data == null) {
                continue;
            }

            final Landmark landmark = new Landmark(data);
            landmark.setRecordId(index);

            if (acceptLandmark(landmark, categoriesFilter)) {
                landmarks.add(landmark);
            }
        }

        return landmarks;
    }

    /**
     * Returns the text before the first NEW_LINE, or the whole text when there is none, and never
     * more than 256 characters. For example, "Cafe" + NEW_LINE + "Open daily" gives "Cafe".
     */
    private static String getFirstLinePart(final String text) {

        int lastLineIndex = text.indexOf(NEW_LINE);

        if (lastLineIndex < 0) {
            lastLineIndex = text.length();
        }

        if (lastLineIndex > 256) {
            lastLineIndex = 256;
        }

        return text.substring(0, lastLineIndex);
    }

    /**
     * Builds a read-only styled view of the landmark: a name heading, then address, coordinates,
     * description, categories and additional info. Each section is added only when it has content.
     */
    private Document createLandmarkDocument(final Landmark landmark) {

        final StyledDocument document = new DefaultStyledDocument();
        final Style defaultStyle = document.addStyle("Default",
                StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));

        final Style heading1Style = document.addStyle("Heading1", defaultStyle);
        StyleConstants.setSpaceAbove(heading1Style, 16.0f);
        StyleConstants.setSpaceBelow(heading1Style, 8.0f);
        StyleConstants.setFontSize(heading1Style, 16);
        StyleConstants.setBold(heading1Style, true);
        StyleConstants.setBackground(heading1Style, new Color(208, 208, 240));
        // Heading texts end in '\t', so this right-aligned stop extends the tab to x=500 and the
        // heading background band runs that far. Heading2 works the same way with a stop at 460.
        StyleConstants.setTabSet(heading1Style, new TabSet(new TabStop[] {
                                     new TabStop(500, TabStop.ALIGN_RIGHT, TabStop.LEAD_NONE)
                                 }));

        final Style heading2Style = document.addStyle("Heading2", defaultStyle);
        StyleConstants.setSpaceAbove(heading2Style, 8.0f);
        StyleConstants.setSpaceBelow(heading2Style, 4.0f);
        StyleConstants.setFontSize(heading2Style, 14);
        StyleConstants.setBold(heading2Style, true);
        StyleConstants.setUnderline(heading2Style, true);
        StyleConstants.setTabSet(heading2Style, new TabSet(new TabStop[] {
                                     new TabStop(460, TabStop.ALIGN_RIGHT, TabStop.LEAD_NONE)
                                 }));

        final Style bodyTextStyle = document.addStyle("BodyText", defaultStyle);
        StyleConstants.setLeftIndent(bodyTextStyle, 40.0f);
        StyleConstants.setRightIndent(bodyTextStyle, 80.0f);

        final Style emphasizedTextStyle = document.addStyle("EmpText", bodyTextStyle);

        addParagraph(document, landmark.getName() + '\t', heading1Style);

        AddressInfo addressInfo;

        addressInfo = landmark.getAddressInfo();

        if (addressInfo != null) {

            final List addressLines = new LinkedList();

            // Address lines follow the order of addressFields, and empty or missing fields are
            // skipped.
            for (int index = 0; index < addressFields.length; index++) {

                final String field = addressInfo.getField(addressFields[index]);

                if (field != null && field.length() > 0) {
                    addressLines.add(field);
                }
            }

            if (addressLines.size() > 0) {

                addParagraph(document, S_ADDRESS  + '\t', heading2Style);

                for (final Iterator i = addressLines.iterator(); i.hasNext(); ) {
                    addParagraph(document, (String) i.next(), bodyTextStyle);
                }
            }
        }

        final QualifiedCoordinates coordinates = landmark.getQualifiedCoordinates();

        if (coordinates != null) {

            // The number format uses the default locale with at most 4 fraction digits: for
            // example, 50.087654 is shown as 50.0877 in an English locale.
            final NumberFormat formatter = NumberFormat.getNumberInstance();

            if (formatter instanceof DecimalFormat) {
                ((DecimalFormat) formatter).setMaximumFractionDigits(4);
            }

            addParagraph(document, S_COORDINATES + '\t', heading2Style);

            addKeyValueParagraph(document, S_LATITUDE, formatter.format(coordinates.getLatitude()),
                                 bodyTextStyle, emphasizedTextStyle);
            addKeyValueParagraph(document, S_LONGITUDE, formatter.format(coordinates.getLongitude()),
                                 bodyTextStyle, emphasizedTextStyle);

            // NaN means the value is unknown, so that line is left out. A landmark made from the
            // prototype shows only latitude and longitude.
            if (!Float.isNaN(coordinates.getAltitude())) {
                addKeyValueParagraph(document, S_ALTITUDE, formatter.format(coordinates.getAltitude()),
                                     bodyTextStyle, emphasizedTextStyle);
            }

            if (!Float.isNaN(coordinates.getHorizontalAccuracy())) {
                addKeyValueParagraph(document, S_HORIZONTAL_ACCURACY, formatter.format(coordinates.getHorizontalAccuracy()),
                                     bodyTextStyle, emphasizedTextStyle);
            }

            if (!Float.isNaN(coordinates.getVerticalAccuracy())) {
                addKeyValueParagraph(document, S_VERTICAL_ACCURACY, formatter.format(coordinates.getVerticalAccuracy()),
                                     bodyTextStyle, emphasizedTextStyle);
            }
        }

        String s = landmark.getDescription();

        if (s != null && s.length() > 0) {

            addParagraph(document, S_DESCRIPTION + '\t', heading2Style);

            addParagraph(document, s, bodyTextStyle);
        }

        String[] categories = landmark.getCategories();

        if (categories != null && categories.length > 0) {

            // Categories are joined as "A, B, C" in the landmark's own order.
            final StringBuffer sb = new StringBuffer();
            sb.append(categories[0]);

            for (int i = 1; i < categories.length; i++) {

                sb.append(", ");
                sb.append(categories[i]);
            }

            addParagraph(document, S_CATEGORIES + '\t', heading2Style);
            addParagraph(document, sb.toString(), bodyTextStyle);
        }

        addressInfo = landmark.getAddressInfo();

        if (addressInfo != null) {

            // Labels and values are collected as parallel lists so only non-empty fields are
            // listed. The loop below reads both lists in step.
            final List additionalInfoKeys = new LinkedList();
            final List additionalInfoValues = new LinkedList();

            for (int i = 0; i < otherFields.length; i++) {

                final String s2 = addressInfo.getField(otherFields[i]);

                if (s2 != null && s2.length() > 0) {

                    additionalInfoKeys.add(otherFieldNames[i]);
                    additionalInfoValues.add(s2);
                }
            }

            if (additionalInfoKeys.size() > 0) {

                addParagraph(document, S_ADDITIONALINFO + '\t', heading2Style);

                for (final Iterator
                        keyIterator = additionalInfoKeys.iterator(),
                        valueIterator = additionalInfoValues.iterator();
                        keyIterator.hasNext(); ) {

                    addKeyValueParagraph(document, (String) keyIterator.next(),
                                         (String) valueIterator.next(), bodyTextStyle, emphasizedTextStyle);
                }
            }
        }

        return document;
    }

    /**
     * Sets the paragraph style at the current end, then appends the text with NEW_LINE. A
     * BadLocationException is swallowed, and that paragraph is simply left out.
     */
    private static void addParagraph(final StyledDocument document,
                                     final String text, final Style style) {

        try {

            int documentLength = document.getLength();

            document.setLogicalStyle(documentLength, style);
            document.insertString(documentLength, text + NEW_LINE, style);

        } catch (BadLocationException e) {
        }
	
    }

    /**
     * Appends "key: " in keyStyle and then the value in paragraphStyle, ending with "\n". The
     * second insert rereads the length because the first insert made the document longer.
     */
    private static void addKeyValueParagraph(final StyledDocument document,
            final String key, final String value, final Style paragraphStyle, final Style keyStyle) {

        try {

            int documentLength = document.getLength();

            document.setLogicalStyle(documentLength, paragraphStyle);
            document.insertString(documentLength, key + ": ", keyStyle);
            document.insertString(document.getLength(), value + "\n", paragraphStyle);

        } catch (BadLocationException e) {
        }
	
    }

    /**
     * The mnemonic is the first character of the accelerator text. A null or empty accelerator
     * gives no mnemonic.
     */
    private JButton createButton(final String label, final String accelerator, final String toolTip) {
        
        final JButton button = new JButton(label);

        if (accelerator != null && accelerator.length() > 0) {
            button.setMnemonic(accelerator.charAt(0));
        }

        button.setToolTipText(toolTip);

        return button;
    }

}
