package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Implementation of the settings tab panel for CHAPI content handlers.
 */
public class CHAPITabPanel extends JPanel implements SettingsTabPanel {
    /** Constants about prefixes to CHAPI properties. */
    private static final String CONTENT_HANDLER_PREFIX = "MicroEdition-Handler-";
    private static final String CONTENT_HANDLER_ABBREV = "MEH-";
    private static final String CONTENT_HANDLER_ID = "-ID";
    private static final String CONTENT_HANDLER_ACCESS = "-Access";

    /** Strings about removing one content handler. */
    private static final String REMOVING = ToolkitResources.getString("REMOVING");
    private static final String ARE_YOU_SURE = ToolkitResources.getString("ARE_YOU_SURE");

    /** The properties to work with. */
    private Properties properties;

    /** The parent dialog to display new dialogs over. */
    private Dialog parent;

    /** Whether there are modifications done by the user. */
    private boolean modified;

    /** Listens on the buttons and acts properly. */
    private ButtonsActionListener btnListener = new ButtonsActionListener();

    /** The add button. */
    private JButton btnAdd = createButton(ToolkitResources.getString("ADD"),
            ToolkitResources.getString("ADD_SHORTCUT"),
            ToolkitResources.getString("ADD_HELP"));

    /** The edit button. */
    private JButton btnEdit = createButton(ToolkitResources.getString("EDIT"),
            ToolkitResources.getString("EDIT_SHORTCUT"),
            ToolkitResources.getString("EDIT_HELP"));

    /** The move up button. */
    private JButton btnMoveUp = createButton(ToolkitResources.getString("MOVE_UP"),
            ToolkitResources.getString("MOVE_UP_SHORTCUT"),
            ToolkitResources.getString("CHAPI.MOVE_UP_HELP"));

    /** The move down button. */
    private JButton btnMoveDown = createButton(ToolkitResources.getString("MOVE_DOWN"),
            ToolkitResources.getString("MOVE_DOWN_SHORTCUT"),
            ToolkitResources.getString("CHAPI.MOVE_DOWN_HELP"));

    /** The remove button. */
    private JButton btnRemove = createButton(ToolkitResources.getString("REMOVE"),
            ToolkitResources.getString("REMOVE_SHORTCUT"),
            ToolkitResources.getString("REMOVE_HELP"));

    /** The list of all <code>CHAPIContentHandler</code> objects. */
    private List contentHandlers = new ArrayList();

    /** Model for the content handlers list. */
    private ContentHandlersModel contentHandlersModel = new ContentHandlersModel(contentHandlers);

    /** The table containing the content handlers. */
    private JTable contentHandlersTable = new ContentHandlersTable(contentHandlersModel);
    
    /** The array containing all the columns. */
    private static final String[] contentHandlersColumns = {
            ToolkitResources.getString("CHAPI.KEY"),
            ToolkitResources.getString("CHAPI.CLASS"),
            ToolkitResources.getString("CHAPI.TYPES"),
            ToolkitResources.getString("CHAPI.SUFFIXES") };

    /**
     * The table used to list the content handlers.
     */
    private class ContentHandlersTable extends JTable {
        /**
         * Constructs the table to be used to show the content handlers.
         */
        ContentHandlersTable(ContentHandlersModel model) {
            super(model);
        }

        /**
         * Returns a tool tip text for the given pixel position, which depends
         * on the column of the pixel being pointed to.
         * 
         * @param event
         *            Event specifying the current location of the mouse pointer
         */
        public String getToolTipText(MouseEvent event) {
            Point point = event.getPoint();
            int row = rowAtPoint(point);
            int col = convertColumnIndexToModel(columnAtPoint(point));

            // Ask the model for the tool tip text
            return ((ContentHandlersModel) getModel()).getTooltipTextAt(row, col);
        }
    }

    /**
     * The table model for the content handlers table.
     */
    private class ContentHandlersModel extends AbstractTableModel {
        /** The content handlers to display. */
        private List handlers;

        /**
         * Constructs a new table model to list the given content handlers.
         */
        public ContentHandlersModel(List handlers) {
            this.handlers = handlers;
        }

        /**
         * Returns the number of columns the list model has.
         */
        public int getColumnCount() {
            return contentHandlersColumns.length;
        }

        /**
         * Returns the name of a column.
         */
        public String getColumnName(int col) {
            return contentHandlersColumns[col];
        }

        /**
         * Returns the number of rows the list model has.
         */
        public int getRowCount() {
            return handlers.size();
        }

        /**
         * Returns the object at a (row, col) position.
         */
        public Object getValueAt(int row, int col) {
            CHAPIContentHandler handler = (CHAPIContentHandler) handlers.get(row);
            switch (col) {
            case 0:
                // The key shown is derived from the row position, not stored in the handler. Row 0
                // reads "MEH-1", so moving or removing rows renumbers every key below.
                return CONTENT_HANDLER_ABBREV + (row + 1);
            case 1:
                // The class column shows only the text after the last dot, e.g. "com.sun.handler"
                // shows as "handler". The full name is in the tooltip.
                return getLastOf(handler.getClassName(), "\\.");
            case 2:
                return convertToString(handler.getTypes().iterator(), ", ");
            case 3:
                return convertToString(handler.getSuffixes().iterator(), ", ");
            default:
                return null;
            }
        }

        /**
         * Returns the tool tip text for a given position. The row is needed for
         * all tool tips, while the column is needed only for some.
         */
        public String getTooltipTextAt(int row, int col) {
            if (col == 0) {
                // The tooltip gives the full property name for the same 1-based index, e.g. row 2
                // gives "MicroEdition-Handler-3", which is the key saveChanges will write.
                return CONTENT_HANDLER_PREFIX + (row + 1);
            } else if (col == 1) {
                return ((CHAPIContentHandler) handlers.get(row)).getClassName();
            }
            return null;
        }

        /**
         * Adds a new content handler at the end of the list.
         */
        public void add(CHAPIContentHandler handler) {
            handlers.add(handler);
            // The new row is always last, so the insert event names only index size-1.
            fireTableRowsInserted(handlers.size() - 1, handlers.size() - 1);

            // We have definitely made a modification at this point
            modified = true;
        }

        /**
         * Sets a new content handler at given position.
         */
        public void set(int row, CHAPIContentHandler handler) {
            handlers.set(row, handler);
            fireTableRowsUpdated(row, row);

            // We have definitely made a modification at this point
            modified = true;
        }

        /**
         * Removes an old content handler from the list.
         */
        public void remove(int row) {
            handlers.remove(row);
            fireTableRowsDeleted(row, row);

            // We have definitely made a modification at this point
            modified = true;
        }

        /**
         * Moves one content handler up.
         */
        public void moveUp(int row1, int row2) {
            // Swaps rows row1 and row1+1 (row2 is expected to be row1+1). For [A,B,C] with
            // moveUp(0,1), removing A gives [B,C] and inserting at 1 gives [B,A,C].
            Object tmp = handlers.remove(row1);
            handlers.add(row2, tmp);
            // The row count is unchanged, so an update event covering both rows is enough for the
            // table to repaint them.
            fireTableRowsUpdated(row1, row2);

            // We have definitely made a modification at this point
            modified = true;
        }

        /**
         * Moves one content handler down.
         */
        public void moveDown(int row1, int row2) {
            // This is the same adjacent swap, done from the other side. For [A,B,C] with
            // moveDown(0,1), removing B gives [A,C] and inserting at 0 gives [B,A,C].
            Object tmp = handlers.remove(row2);
            handlers.add(row1, tmp);
            fireTableRowsUpdated(row1, row2);

            // We have definitely made a modification at this point
            modified = true;
        }
    }

    /**
     * Listens on different actions performed with the panel buttons
     */
    private class ButtonsActionListener implements ActionListener {
        /**
         * Selects the given row in the table and scrolls to it. This is an
         * operation we need to do very often.
         */
        private void selectTableRow(int row) {
            contentHandlersTable.getSelectionModel().setSelectionInterval(row, row);
            Rectangle rect = contentHandlersTable.getCellRect(row, 0, true);
            contentHandlersTable.scrollRectToVisible(rect);
        }

        /**
         * Processes the Add button being pressed.
         */
        private void addBtnAction() {
            // Creates a new handler with default settings
            CHAPIContentHandler contentHandler = new CHAPIContentHandler();

            // Show the edit dialog
            CHAPIEditDialog dg = new CHAPIEditDialog(parent, contentHandler);
            
            // The handler is added only if the dialog is confirmed. On cancel the fresh default
            // handler is dropped.
            if (dg.edit()) {
                // Add to the model
                contentHandlersModel.add(contentHandler);
                // Selects and scrolls to the new last row, which also re-runs updateButtons
                // through the selection listener.
                selectTableRow(contentHandlers.size() - 1);
            }
        }

        /**
         * Processes the Edit button being pressed.
         */
        private void editBtnAction() {
            // Get a clone of the content handler so we don't modify it
            // immediately, i.e. if user doesn't OK the changes
            int selectedRow = contentHandlersTable.getSelectedRow();
            // The dialog edits a clone, so Cancel leaves the stored handler untouched. The clone
            // replaces the original only when edit() returns true.
            CHAPIContentHandler contentHandler = (CHAPIContentHandler) ((CHAPIContentHandler) contentHandlers
                    .get(selectedRow)).clone();

            // Show the edit dialog
            CHAPIEditDialog dg = new CHAPIEditDialog(parent, contentHandler);
            if (dg.edit()) {
                contentHandlersModel.set(selectedRow, contentHandler);
            }
        }

        /**
         * Processes the Move Up button being pressed.
         */
        private void moveUpBtnAction() {
            int selectedRow = contentHandlersTable.getSelectedRow();
            // Relies on updateButtons enabling Move Up only for row > 0, so selectedRow-1 is a
            // valid index.
            contentHandlersModel.moveUp(selectedRow - 1, selectedRow);
            // The selection follows the moved handler to its new position.
            selectTableRow(selectedRow - 1);
        }

        /**
         * Processes the Move Down button being pressed.
         */
        private void moveDownBtnAction() {
            int selectedRow = contentHandlersTable.getSelectedRow();
            // Move Down is enabled only when a row below exists, so selectedRow+1 is a valid
            // index.
            contentHandlersModel.moveDown(selectedRow, selectedRow + 1);
            selectTableRow(selectedRow + 1);
        }

        /**
         * Processes the Remove button being pressed.
         */
        private void removeBtnAction() {
            int selectedRow = contentHandlersTable.getSelectedRow();
            if (JOptionPane.showConfirmDialog(parent, ARE_YOU_SURE, REMOVING,
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                contentHandlersModel.remove(selectedRow);

                // Select the row that has appeared instead of the deleted
                // row, if any, or the last one.
                int newSize = contentHandlers.size();
                // Keeps the same index if a row slid into it, otherwise takes the new last row.
                // With 3 rows, deleting row 2 selects row 1. Deleting the only row gives -1 and
                // nothing is selected.
                int newSelection = selectedRow < newSize ? selectedRow : newSize - 1;
                if (newSelection >= 0) {
                    selectTableRow(newSelection);
                }
            }
        }

        /**
         * Handles an action for one of the buttons.
         */
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == btnAdd) {
                addBtnAction();
            } else if (evt.getSource() == btnEdit) {
                editBtnAction();
            } else if (evt.getSource() == btnMoveUp) {
                moveUpBtnAction();
            } else if (evt.getSource() == btnMoveDown) {
                moveDownBtnAction();
            } else {
                // Only the five buttons built by createButton register this listener, so any
                // source not matched above is the Remove button.
                removeBtnAction();
            }
        }
    }

    /**
     * Creates the CHAPI tab panel.
     */
    public CHAPITabPanel() {
        super(new BorderLayout());

        // Create the table of content handlers
        contentHandlersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The key column holds only short text like "MEH-1", so it asks for minimal width.
        contentHandlersTable.getColumnModel().getColumn(0).setPreferredWidth(5);
        // Every selection change re-evaluates which buttons make sense for the selected row.
        contentHandlersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateButtons();
            }
        });
        JScrollPane contentHandlerScroll = new JScrollPane(contentHandlersTable);

        // Build a panel for the buttons
        JPanel p = new JPanel(new FlowLayout());
        p.add(btnAdd);
        p.add(btnEdit);
        p.add(btnMoveUp);
        p.add(btnMoveDown);
        p.add(btnRemove);

        // Construct the UI
        add(contentHandlerScroll, BorderLayout.CENTER);
        add(p, BorderLayout.SOUTH);

        // All buttons should be disabled at start-up
        updateButtons();
    }

    /**
     * Initializes the panel from properties.
     * 
     * @param parent
     *            The parent dialog used to show new dialogs over this one
     * @param properties
     *            The properties used to initialize the settings
     */
    public void initialize(Dialog parent, Properties properties) {
        this.parent = parent;
        this.properties = properties;

        // Clear any remaining content handlers
        contentHandlers.clear();

        // Extract all the content handlers
        int i = 1;
        // Indices are read from 1 upward and stop at the first missing one. A gap hides every
        // handler after it.
        CHAPIContentHandler contentHandler = parseContentHandler(properties, i);
        while (contentHandler != null) {
            contentHandlers.add(contentHandler);
            i++;
            contentHandler = parseContentHandler(properties, i);
        }
        // Loading from properties is not a user change, so the flag is reset after the list is
        // rebuilt.
        modified = false;
    }

    /**
     * Returns the name of the tab.
     */
    public String getTabName() {
        return ToolkitResources.getString("CHAPI.SETTINGS_TAB");
    }

    /**
     * Returns the icon name of the tab. Used when the tab is to be rendered as
     * an icon.
     */
    public String getTabIconName() {
        return "ContentHandlers.png";
    }

    /**
     * Returns the UI panel which is to be displayed when shown in a dialog.
     */
    public JPanel getPanel() {
        return this;
    }

    /**
     * Returns <tt>true</tt> if any modifications have occurred done by the
     * user. This method will be called before the changes are saved.
     */
    public boolean hasChanged() {
        // Has anything been modified?
        return modified;
    }

    /**
     * Lets the tab panel modify the given list of properties. This call will
     * only be made after <tt>validateData</tt> has been called successfully.
     */
    public void saveChanges() {
        // Remove any remaining content handlers
        int i = 0;
        while (removeContentHandler(properties, ++i));

        // Handlers are rewritten with consecutive 1-based indices in table order, so the display
        // order becomes the saved order.
        i = 0;
        Iterator iter = contentHandlers.iterator();
        while (iter.hasNext()) {
            saveContentHandler(properties, ++i, (CHAPIContentHandler) iter.next());
        }
    }

    /**
     * Called before the properties are saved. If the UI in this panel has any
     * input fields where the input may be illegal (e.g. text box where the user
     * enters a number and illegal characters are entered), this method should
     * check for it and raise a <tt>DataNotValidException</tt>.
     * 
     * @throws DataNotValidException
     *             if the field is not valid.
     */
    public void validateData() throws DataNotValidException {
        // Validation is always ok
    }

    /**
     * Updates the buttons in the toolbars to reflect the current state.
     */
    private void updateButtons() {
        // Find out what row is selected
        int row = contentHandlersTable.getSelectedRow();

        // Update the buttons
        btnEdit.setEnabled(row >= 0);
        btnMoveUp.setEnabled(row > 0);
        btnMoveDown.setEnabled(row >= 0 && row < contentHandlers.size() - 1);
        btnRemove.setEnabled(row >= 0);
    }

    /**
     * Creates a re-usable toolbar button.
     * 
     * @param name
     *            Button name
     * @param shortcut
     *            Button shortcut
     * @param helpText
     *            Button description
     * 
     * @return The newly created button
     */
    private JButton createButton(String name, String shortcut, String helpText) {
        JButton outButton = new JButton(name);

        // Initialize the shortcut
        if (shortcut != null && shortcut.length() > 0) {
            // Only the first character of the shortcut string is used as the mnemonic. A null or
            // empty shortcut sets none.
            outButton.setMnemonic(shortcut.charAt(0));
        }

        // Initialize the tool tip
        outButton.setToolTipText(helpText);

        // Add a listener
        outButton.addActionListener(btnListener);
        return outButton;
    }

    /**
     * Parses one content handler from the given properties.
     * 
     * @param p
     *            The properties to extract content handler from
     * @param i
     *            The index of the content handler to extract
     * @return New instance of <tt>CHAPIContentHandler</tt> object containing
     *         read values, or <tt>null</tt> if the given content handler
     *         couldn't be found
     */
    private CHAPIContentHandler parseContentHandler(Properties p, int i) {
        // MicroEdition-Handler-<i>
        // Build: com.sun.handler, image/*, sunw.mp, open record save print, en-*
        // MicroEdition-Handler-<i>-<locale-without-dash>
        // Build: bild laden aufzeichnen drucken ausgabe
        String propName = CONTENT_HANDLER_PREFIX + i;
        String propValue = p.getProperty(propName);
        if (propValue == null) {
            return null;
        }

        // Trim all values and arrange them by commas
        String[] values = propValue.split("\\s*,\\s*");
        if (values.length == 0) {
            // Not valid
            return null;
        }

        CHAPIContentHandler o = new CHAPIContentHandler();

        // Get class name
        o.setClassName(values[0]);

        // Get optional ID, if any
        propValue = p.getProperty(propName + CONTENT_HANDLER_ID);
        if (propValue != null) {
            o.setID(propValue);
        }

        // Get optional access, if any
        propValue = p.getProperty(propName + CONTENT_HANDLER_ACCESS);
        if (propValue != null) {
            // Access entries are separated by whitespace within one property.
            o.getAccess().addAll(Arrays.asList(propValue.split("\\s+")));
        }

        // Get types, if any
        if (values.length < 2) {
            return o;
        }
        o.getTypes().addAll(Arrays.asList(values[1].split("\\s+")));

        // Get suffixes, if any
        if (values.length < 3) {
            return o;
        }
        o.getSuffixes().addAll(Arrays.asList(values[2].split("\\s+")));

        // Get actions, if any
        if (values.length < 4) {
            return o;
        }
        o.getActions().addAll(Arrays.asList(values[3].split("\\s+")));

        // Get locales, if any
        if (values.length < 5) {
            return o;
        }
        o.getLocales().addAll(Arrays.asList(values[4].split("\\s+")));

        // Get locale values, if any
        int nbActions = o.getActions().size();
        int j = 0;
        Iterator iter = o.getLocales().iterator();
        while (iter.hasNext()) {
            // The locale property is named by appending the locale exactly as it was listed in the
            // fifth field.
            propValue = p.getProperty(propName + "-" + iter.next());
            if (propValue != null) {
                values = propValue.split("\\s+");
                int n = nbActions < values.length ? nbActions : values.length;
                for (int k = 0; k < n; k++) {
                    o.setLocalisedAction(j, k, values[k]);
                }
            }
            j++;
        }

        return o;
    }

    /**
     * Removes one content handler from the properties.
     * 
     * @param p
     *            The properties to remove content handler from
     * @param i
     *            The index of the content handler to remove
     * @return <tt>true</tt> if the content handler existed and was removed
     */
    private boolean removeContentHandler(Properties p, int i) {
        // MicroEdition-Handler-<i>
        // Build: com.sun.handler, image/*, sunw.mp, open record save print, en-*
        // MicroEdition-Handler-<i>-<locale-without-dash>
        // Build: bild laden aufzeichnen drucken ausgabe
        String propName = CONTENT_HANDLER_PREFIX + i;
        String propValue = p.getProperty(propName);
        if (propValue == null) {
            return false;
        }

        // Remove this property
        p.remove(propName);

        // Remove optional properties, if any
        p.remove(propName + CONTENT_HANDLER_ID);
        p.remove(propName + CONTENT_HANDLER_ACCESS);

        // Remove locale values, if any
        String[] values = propValue.split("\\s*,\\s*");
        // Locale properties are only named in the fifth field, so with fewer than five fields
        // there are none to remove.
        if (values.length >= 5) {
            String[] locales = values[4].split("\\s+");
            for (int j = 0; j < locales.length; j++) {
                p.remove(propName + "-" + locales[j]);
            }
        }

        return true;
    }

    /**
     * Saves the given content handler with the given index.
     * 
     * @param p
     *            The properties to save content handler to
     * @param i
     *            The index to save the content handler with
     * @param o
     *            The content handler object to save
     */
    private void saveContentHandler(Properties p, int i, CHAPIContentHandler o) {
        // MicroEdition-Handler-<i>
        // Build: com.sun.handler, image/*, sunw.mp, open record save print, en-*
        // MicroEdition-Handler-<i>-<locale-without-dash>
        // Build: bild laden aufzeichnen drucken ausgabe
        String propName = CONTENT_HANDLER_PREFIX + i;

        // Build the basic values
        StringBuffer buffer = new StringBuffer();
        // Always writes all five fields, even when a list is empty. That keeps field positions
        // fixed for parseContentHandler.
        buffer.append(o.getClassName());
        buffer.append(", ");
        buffer.append(convertToString(o.getTypes().iterator(), " "));
        buffer.append(", ");
        buffer.append(convertToString(o.getSuffixes().iterator(), " "));
        buffer.append(", ");
        buffer.append(convertToString(o.getActions().iterator(), " "));
        buffer.append(", ");
        buffer.append(convertToString(o.getLocales().iterator(), " "));

        // Save the content properties
        p.setProperty(propName, buffer.toString());

        // Save ID, if any
        String id = o.getID();
        // An empty ID is not written, so parsing later leaves the handler's default ID in place.
        if (id.length() > 0) {
            p.setProperty(propName + CONTENT_HANDLER_ID, id);
        }

        // Save access, if any
        Iterator iter = o.getAccess().iterator();
        // The access property is written only when there is at least one entry.
        if (iter.hasNext()) {
            p.setProperty(propName + CONTENT_HANDLER_ACCESS, convertToString(iter, " "));
        }

        // Prepare for locales
        List actions = o.getActions();
        iter = o.getLocales().iterator();
        int j = 0;
        int n = actions.size();

        // Save the different locale properties
        while (iter.hasNext()) {
            // We'll need this a lot
            buffer.setLength(0);

            // Create a line of all localised action values
            for (int k = 0; k < n; k++) {
                if (k > 0) {
                    buffer.append(" ");
                }
                String s = o.getLocalisedAction(j, k);
                // An empty localisation falls back to the action name. This keeps exactly n words
                // per locale line, since the parser maps words to actions by position.
                if (s.length() == 0) {
                    // The default value is the action itself
                    s = (String) actions.get(k);
                }
                buffer.append(s);
            }
            // Save the properties
            p.setProperty(propName + "-" + iter.next(), buffer.toString());
            j++;
        }
    }

    /**
     * Converts an iterator to one single string with the given delimiter
     * between each item.
     */
    private static String convertToString(Iterator iter, String delimiter) {
        StringBuffer outBuffer = new StringBuffer();
        // No delimiter is placed before the first item. An empty iterator gives "".
        if (iter.hasNext()) {
            outBuffer.append(iter.next().toString());
            while (iter.hasNext()) {
                outBuffer.append(delimiter).append(iter.next().toString());
            }
        }
        return outBuffer.toString();
    }

    /**
     * Returns the last part of the given string, given delimiter by the regular
     * expression.
     */
    private static String getLastOf(String str, String regExpr) {
        String[] parts = str.split(regExpr);
        // Splitting "" yields [""], so "" comes back. An array of length 0 only happens when every
        // part is empty, e.g. a string of only dots.
        return parts.length > 0 ? parts[parts.length - 1] : "";
    }
}
