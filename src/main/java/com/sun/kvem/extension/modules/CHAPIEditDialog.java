/*
 * A modal Swing dialog for editing a CHAPIContentHandler: its class name, its ID, five string
 * lists (types, suffixes, access, actions, locales) and a grid of localised action names. Each
 * list panel wraps one of the handler's own lists through ListBoxModel, so adding and removing
 * changes those lists directly and sets the shared modified flag. The actions and locales models
 * send their list events to LocalisedActionsModel, so the table's columns follow the actions and
 * its rows follow the locales. Callers build the dialog and then call edit(), which blocks while
 * the dialog is shown. Class name and ID are written back only after OK.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

class CHAPIEditDialog extends JDialog {
	
	private JTextField txfClassName;
	private JTextField txfID;

	private ListBoxPanel typesPanel;
	private ListBoxPanel suffixesPanel;
	private ListBoxPanel accessPanel;
	private ListBoxPanel actionsPanel;
	private ListBoxPanel localesPanel;
	
	private JTable localisedActionsTable;
	
	/**
	 * Set by ListBoxModel.add/remove and LocalisedActionsModel.setValueAt, and reset to false at
	 * the start of each edit(); it lets edit() report list or table changes even when the class
	 * name and ID are unchanged.
	 */
	private boolean modified;
	/**
	 * edit() sets this to true before showing the dialog, and only the OK button clears it, so
	 * closing the window also counts as a cancel.
	 */
	private boolean cancel;
	
	/**
	 * Source of the initial class name and ID, the value edit() compares the text fields against,
	 * and the target of its writes.
	 */
	private CHAPIContentHandler m_contentHandler;
	
	
	/**
	 * Keeps a reference to the given list rather than a copy, so every add or remove lands in the
	 * handler's list. It is an inner class so it can set the dialog's modified flag.
	 */
	private class ListBoxModel extends AbstractListModel {
		private List list;
		
		public ListBoxModel(List list) {
			this.list = list;
		}
		
		public int getSize() {
			return list.size();
		}
		
		public Object getElementAt(int index) {
			return list.get(index);
		}
		
		/**
		 * An element that is already present is moved to the end instead of being added twice.
		 * Example: with [a, b, c], add(b) finds index 1, removes it (removed event 1..1) and
		 * appends it, giving [a, c, b] with an added event 2..2.
		 */
		public void add(Object element) {
			int index = list.lastIndexOf(element);
			if (index >= 0) {
				list.remove(index);
				fireIntervalRemoved(this, index, index);
			}	
			
			list.add(element);
			fireIntervalAdded(this, list.size() - 1, list.size() - 1);

			modified	= true;
		}
		
		/**
		 * The panel passes the selected index here, and its Remove button is enabled only while a
		 * row is selected.
		 */
		public void remove(int index) {
			list.remove(index);
			fireIntervalRemoved(this, index, index);
			
			modified	= true;
		}
	}
	
	/**
	 * Asks for one string through a JOptionPane input dialog and has no state beyond its captions.
	 */
	private static class ValueEditor {
		
		Component	parent;
		String		caption;
		String		label;
		
		public ValueEditor(
			Component parent, String caption, String label
		) {
			this.parent = parent;
			this.caption = caption;
			this.label = label;
		}
		
		public Object edit() {
			String s = JOptionPane.showInputDialog(
				parent,
				label, caption,
				JOptionPane.QUESTION_MESSAGE
			);
			
			// Both a cancelled prompt (null) and an empty entry give null, so the caller adds
			// nothing. Text is not trimmed.
			return (s == null || s.length() == 0) ? null : s;
		}
	}
	
	private static class ListBoxPanel extends JPanel {
		
		/**
		 * Default buttons, replaced in the constructor when the caller passes its own.
		 */
		private JButton btnAdd = createButton(
			ToolkitResources.getString("ADD"),
			null,
			ToolkitResources.getString("ADD_HELP")
		);
		
		private JButton btnRemove = createButton(
			ToolkitResources.getString("REMOVE"),
			null,
			ToolkitResources.getString("REMOVE_HELP")
		);
		
		private ListBoxModel model;
		private ValueEditor editor;
		
		private JList listBox;
		
		public ListBoxPanel(String title, ListBoxModel model, ValueEditor editor) {
			this(title, model, editor, (JButton)null, (JButton)null);
		}
		
		

		/**
		 * Builds a titled panel with the list in the centre and the Add/Remove buttons below it.
		 * Caller-supplied buttons replace the defaults before the listener is attached, so the
		 * listener always sees the buttons that are shown.
		 */
		public ListBoxPanel(
			String title, 
			ListBoxModel model,
			ValueEditor editor,
			JButton btnAdd,
			JButton btnRemove
		) {
			super (new BorderLayout());
			
			if (btnAdd != null) {
				this.btnAdd = btnAdd;
			}
			if (btnRemove != null) {
				this.btnRemove = btnRemove;
			}
			
			setBorder(BorderFactory.createTitledBorder(title));
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(this.btnAdd);
			buttonPanel.add(this.btnRemove);
			
			this.model = model;
			this.editor = editor;
			
			listBox = new JList(this.model);
			// The prototype sets the cell width to that of a 20-character string, so the list's
			// width does not depend on its contents.
			listBox.setPrototypeCellValue("01234567890123456789");
			listBox.setVisibleRowCount(3);
			listBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			listBox.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent event) {
					updateButtons();
				}
			});
			
			add(new JScrollPane(listBox), BorderLayout.CENTER);
			add(buttonPanel, BorderLayout.SOUTH);
			
			// One listener serves both buttons. Any source other than the Add button is treated as
			// Remove.
			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					if (event.getSource() == ListBoxPanel.this.btnAdd) {
						Object o = ListBoxPanel.this.editor.edit();
						if (o != null) {
							ListBoxPanel.this.model.add(o);
							
							// After add() the new or moved element is always last, so size - 1
							// selects it.
							int index = ListBoxPanel.this.model.getSize() - 1;
							ListBoxPanel.this.listBox.setSelectedIndex(index);
							ListBoxPanel.this.listBox.ensureIndexIsVisible(index);
						}
					}
					else {
						// The selection stays at the removed position, or moves to the new last
						// row when the last row was removed. Example: 3 items, remove index 2,
						// size becomes 2, so index becomes 1. Removing the only item gives -1.
						int index = listBox.getSelectedIndex();
						ListBoxPanel.this.model.remove(index);
						index = (index < ListBoxPanel.this.model.getSize()) ? 
							(index) : (ListBoxPanel.this.model.getSize() - 1);
						ListBoxPanel.this.listBox.setSelectedIndex(index);
						ListBoxPanel.this.listBox.ensureIndexIsVisible(index);
					}
				}
			};
			
			this.btnAdd.addActionListener(listener);
			this.btnRemove.addActionListener(listener);
			
			updateButtons();
		}
		
		/**
		 * Called once at construction and after every selection change, so Remove is enabled only
		 * while a row is selected.
		 */
		private void updateButtons() {
			btnAdd.setEnabled(true);
			btnRemove.setEnabled(listBox.getSelectedIndex() >= 0);
		}
	}
	
	
	/**
	 * Column 0 holds the locale names and each further column holds one action, so cell (row, col)
	 * maps to handler.getLocalisedAction(row, col - 1). Example: actions [open, edit] and locales
	 * [en, de] give 3 columns and 2 rows, and cell (1, 2) is the "edit" text for "de".
	 */
	private class LocalisedActionsModel extends AbstractTableModel {
		
		private CHAPIContentHandler handler;
		
		public LocalisedActionsModel(CHAPIContentHandler handler) {
			this.handler = handler;
		}
		
		public int getColumnCount() {
			return handler.getActions().size() + 1;
		}
		
		public String getColumnName(int index) {
			return (index == 0) ? ("+") : (String)handler.getActions().get(index - 1);
		}
		
		public int getRowCount() {
			return handler.getLocales().size();
		}
		
		public Object getValueAt(int row, int col) {
			return (col == 0) ? 
				(handler.getLocales().get(row)) :
				(handler.getLocalisedAction(row, col - 1));
		}

		/**
		 * Only editable cells reach this, so col is at least 1 and col - 1 is a valid action
		 * index. The value is trimmed before it is stored.
		 */
		public void setValueAt(Object value, int row, int col) {
			handler.setLocalisedAction(row, col - 1, ((String)value).trim());
			
			modified	= true;
		}
		
		public boolean isCellEditable(int row, int col) {
			return col > 0;
		}
		
		/**
		 * Adding or removing an action changes the column count, so the whole structure is
		 * refreshed. Locale changes below only insert or delete rows.
		 */
		public void actionsAdded(int index0, int index1) {
			fireTableStructureChanged();
		}
		
		public void actionsRemoved(int index0, int index1) {
			fireTableStructureChanged();
		}
		
		public void localesAdded(int index0, int index1) {
			fireTableRowsInserted(index0, index1);
		}

		public void localesRemoved(int index0, int index1) {
			fireTableRowsDeleted(index0, index1);
		}
	}
	
	/**
	 * Column 0 is drawn with the header's default renderer so locale names look like row headers.
	 * Auto-resize is off so columns keep their widths and the scroll pane scrolls sideways.
	 */
	private static class LocalisedActionsTable extends JTable {
		
		private TableCellRenderer hdrCellRenderer;
		
		public LocalisedActionsTable(TableModel model) {
			super(model);
			
			setAutoResizeMode(AUTO_RESIZE_OFF);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			JTableHeader header = getTableHeader();
			hdrCellRenderer = header.getDefaultRenderer();
			// getCellRenderer tests the view column index, so a fixed column order keeps the
			// header look on the locale column.
			header.setReorderingAllowed(false);
		}
		
		public TableCellRenderer getCellRenderer(int row, int col) {
			return (col == 0) ? (hdrCellRenderer) : (super.getCellRenderer(row, col));
		}	
	}
	

	// component constructor
	
	public CHAPIEditDialog(Dialog owner, CHAPIContentHandler handler) {
		// The true flag makes the dialog modal, which is what lets edit() block in
		// setVisible(true).
		super(owner, ToolkitResources.getString("CHAPI.SETTINGS_DLG"), true);
		
		m_contentHandler = handler;
		
		final LocalisedActionsModel localisedActionsModel = 
			new LocalisedActionsModel(handler);
		localisedActionsTable = new LocalisedActionsTable(localisedActionsModel);
		localisedActionsTable.setPreferredScrollableViewportSize(new Dimension(320, 200));
		
		txfClassName = new JTextField(handler.getClassName(), 20);
		txfID = new JTextField(handler.getID(), 20);
		
		// Two columns: labels at a fixed width aligned west, text fields at a variable width.
		// Labels and fields are added in pairs to match.
		TableLayout layout = new TableLayout(2);
		layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
		layout.setColumnAlignment(0, TableLayout.WEST);
		layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
		layout.setInsets(new Insets(0, 2, 5, 2));
		
		JPanel classIDPanel	= new JPanel(layout);
		classIDPanel.setBorder(BorderFactory.createTitledBorder(
			ToolkitResources.getString("CHAPI.CLSID_GROUP")
		));
		
		JLabel lab = new JLabel(ToolkitResources.getString("CHAPI.CLASS_LBL"));
		// The mnemonic is the first character of the shortcut resource, and setLabelFor sends
		// focus to the class-name field.
		lab.setDisplayedMnemonic(
		    ToolkitResources.getString("CHAPI.CLASS_LBL_SHORTCUT").charAt(0)
	    );
		lab.setLabelFor(txfClassName);
		classIDPanel.add(lab);
		classIDPanel.add(txfClassName);
		
		lab = new JLabel(ToolkitResources.getString("CHAPI.ID_LBL"));
		lab.setDisplayedMnemonic(
		    ToolkitResources.getString("CHAPI.ID_LBL_SHORTCUT").charAt(0)
	    );
		lab.setLabelFor(txfID);
		classIDPanel.add(lab);
		classIDPanel.add(txfID);
		
		// Types, suffixes and access use the handler's lists directly and need no link to the
		// table.
		typesPanel = new ListBoxPanel(
			ToolkitResources.getString("CHAPI.CONTENT_TYPES"),
			new ListBoxModel(handler.getTypes()),
			new ValueEditor(	
				this,
				ToolkitResources.getString("CHAPI.ADD_TYPE"),
				ToolkitResources.getString("CHAPI.TYPE")
			),
            createButton(
                ToolkitResources.getString("CHAPI.BUTTON_ADD_TYPE"),
                ToolkitResources.getString("CHAPI.BUTTON_ADD_TYPE_SHORTCUT"),
                ToolkitResources.getString("CHAPI.BUTTON_ADD_TYPE_HELP")),
            createButton(
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_TYPE"),
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_TYPE_SHORTCUT"),
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_TYPE_HELP"))
		);
		
		suffixesPanel = new ListBoxPanel(
			ToolkitResources.getString("CHAPI.SUFFIX_STRINGS"),
			new ListBoxModel(handler.getSuffixes()),
			new ValueEditor(	
				this,
				ToolkitResources.getString("CHAPI.ADD_SUFFIX"),
				ToolkitResources.getString("CHAPI.SUFFIX")
			),
            createButton(
                ToolkitResources.getString("CHAPI.BUTTON_ADD_SUFFIX"),
                ToolkitResources.getString("CHAPI.BUTTON_ADD_SUFFIX_SHORTCUT"),
                ToolkitResources.getString("CHAPI.BUTTON_ADD_SUFFIX_HELP")),
            createButton(
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_SUFFIX"),
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_SUFFIX_SHORTCUT"),
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_SUFFIX_HELP"))
		);
		
		accessPanel	= new ListBoxPanel(
			ToolkitResources.getString("CHAPI.ALLOWED_ACCESS"), 
			new ListBoxModel(handler.getAccess()),
			new ValueEditor(	
				this,
				ToolkitResources.getString("CHAPI.ADD_ACCESS"),
				ToolkitResources.getString("CHAPI.ACCESS")
			),
            createButton(
                ToolkitResources.getString("CHAPI.BUTTON_ADD_ACCESS"),
                ToolkitResources.getString("CHAPI.BUTTON_ADD_ACCESS_SHORTCUT"),
                ToolkitResources.getString("CHAPI.BUTTON_ADD_ACCESS_HELP")),
            createButton(
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_ACCESS"),
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_ACCESS_SHORTCUT"),
                ToolkitResources.getString("CHAPI.BUTTON_REMOVE_ACCESS_HELP"))
		);
		
		Box box = new Box(BoxLayout.Y_AXIS);
		box.add(classIDPanel);
		box.add(typesPanel);
		box.add(suffixesPanel);
		box.add(accessPanel);
		
		// These two models are kept in final locals so the shared listener can tell them apart by
		// identity.
		final ListBoxModel actionsListModel = new ListBoxModel(handler.getActions());
		final ListBoxModel localesModel		= new ListBoxModel(handler.getLocales());
		
		// Any event whose source is not the actions model is treated as a locale change.
		// contentsChanged does nothing because ListBoxModel only fires added and removed events.
		ListDataListener listener = new ListDataListener() {
			public void intervalAdded(ListDataEvent event) {
				if (event.getSource() == actionsListModel) {
					localisedActionsModel.actionsAdded(
						event.getIndex0(), event.getIndex1()
					);
				}
				else {
					localisedActionsModel.localesAdded(
						event.getIndex0(), event.getIndex1()
					);
				}
			}
			
			public void contentsChanged(ListDataEvent event) {
			}
			
			public void intervalRemoved(ListDataEvent event) {
				if (event.getSource() == actionsListModel) {
					localisedActionsModel.actionsRemoved(
						event.getIndex0(), event.getIndex1()
					);
				}
				else {
					localisedActionsModel.localesRemoved(
						event.getIndex0(), event.getIndex1()
					);
				}
			}
		};
		
		actionsListModel.addListDataListener(listener);
		localesModel.addListDataListener(listener);
		
		actionsPanel = new ListBoxPanel(
			ToolkitResources.getString("CHAPI.ACTIONS"), 
			actionsListModel,
			new ValueEditor(	
				this, 
				ToolkitResources.getString("CHAPI.ADD_ACTION"),
				ToolkitResources.getString("CHAPI.ACTION")
			),
            createButton(
                ToolkitResources.getString("ADD"),
                ToolkitResources.getString("ADD_SHORTCUT"),
                ToolkitResources.getString("ADD_HELP")),
            createButton(
                ToolkitResources.getString("REMOVE"),
                ToolkitResources.getString("REMOVE_SHORTCUT"),
                ToolkitResources.getString("REMOVE_HELP"))
		);
			
		// Uses the _2 shortcut resources, separate keys from the actions panel's Add/Remove on the
		// same tab.
		localesPanel = new ListBoxPanel(
            ToolkitResources.getString("CHAPI.LOCALES"), 
			localesModel,
			new ValueEditor(	
				this, 
				ToolkitResources.getString("CHAPI.ADD_LOCALE"),
				ToolkitResources.getString("CHAPI.LOCALE")
			),
            createButton(
                ToolkitResources.getString("ADD"),
                ToolkitResources.getString("ADD_SHORTCUT_2"),
                ToolkitResources.getString("ADD_HELP")),
            createButton(
                ToolkitResources.getString("REMOVE"),
                ToolkitResources.getString("REMOVE_SHORTCUT_2"),
                ToolkitResources.getString("REMOVE_HELP"))
		);
		
		Box boxInner = new Box(BoxLayout.X_AXIS);
		boxInner.add(actionsPanel);
		boxInner.add(localesPanel);
		
		JPanel localisedActionsPanel = new JPanel(new BorderLayout());
		localisedActionsPanel.add(new JScrollPane(localisedActionsTable), 
			BorderLayout.CENTER);
		localisedActionsPanel.setBorder(BorderFactory.createTitledBorder(
            ToolkitResources.getString("CHAPI.LOCALISED_ACTIONS")
        ));

		// Second tab: the actions and locales panels side by side above the localised actions
		// table.
		JPanel tab2 = new JPanel(new BorderLayout());
		tab2.add(boxInner, BorderLayout.NORTH);
		tab2.add(localisedActionsPanel, BorderLayout.CENTER);
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(
            ToolkitResources.getString("CHAPI.DLG_TAB_1"), box
        );
		tabbedPane.addTab(
            ToolkitResources.getString("CHAPI.DLG_TAB_2"), tab2
        );
		
        final JButton okButton = createButton(
            ToolkitResources.getString("OK"),
            ToolkitResources.getString("OK_SHORTCUT"),
            ToolkitResources.getString("OK_HELP"));

        final JButton cancelButton = createButton(
            ToolkitResources.getString("CANCEL"),
            ToolkitResources.getString("CANCEL_SHORTCUT"),
            ToolkitResources.getString("CANCEL_HELP"));
		
		// Keeps OK enabled only while the class name is non-empty, for every insert, remove or
		// attribute change.
		txfClassName.getDocument().addDocumentListener(new DocumentListener() {	
			public void changedUpdate(DocumentEvent event) {
				eventResponse(event);
			}
			
			public void insertUpdate(DocumentEvent event) {
				eventResponse(event);
			}
			
			public void removeUpdate(DocumentEvent event) {
				eventResponse(event);
			}
			
			private void eventResponse(DocumentEvent event) {
				okButton.setEnabled(event.getDocument().getLength() > 0);
			}
		});
		
		// cancel is true only for the Cancel button, so OK clears it.
		ActionListener listener2 = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				cancel = (event.getSource() == cancelButton);
				
				// commit any cell edit still in progress
				if (localisedActionsTable.isEditing()) {
					// Stopping the editor runs setValueAt, which sets modified before edit() reads
					// it.
					localisedActionsTable.getCellEditor().stopCellEditing();
				}
				// Hiding the modal dialog returns control from setVisible(true) in edit().
				setVisible(false);
			}
		};
		
		okButton.addActionListener(listener2);
		cancelButton.addActionListener(listener2);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		// Sets the initial state, since the document listener reacts only to later changes.
		okButton.setEnabled(txfClassName.getText().length() > 0);
		
		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		container.add(tabbedPane, BorderLayout.CENTER);
		container.add(buttonPanel, BorderLayout.SOUTH);

		// Enter presses OK, but only while OK is enabled.
		getRootPane().setDefaultButton(okButton);
		
		pack();
		// Closing the window hides the dialog without touching cancel, so edit() returns false.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		WindowUtils.center(this, getOwner());
	}

	/**
	 * Returns false when cancelled, or when no list or table change happened and both text fields
	 * still match the handler. Otherwise it writes the class name and ID back and returns true.
	 * Example: only the ID is edited, so modified is false and the class name matches, but the ID
	 * differs, so both are written and true is returned.
	 */
	public boolean edit() {
		modified = false;
		cancel = true;
		setVisible(true);
		
		if (cancel || 
			(!modified
			&& txfClassName.getText().equals(m_contentHandler.getClassName()) 
			&& txfID.getText().equals(m_contentHandler.getID()))) {
			return false;
		}
		
		m_contentHandler.setClassName(txfClassName.getText());
		m_contentHandler.setID(txfID.getText());		
		return true;
	}

    // Creates and initializes a JButton
    private static JButton createButton(String label, String shortcut,
                                        String toolTipText) {
        JButton button = new JButton(label);

        // A null or empty shortcut, as for the default ListBoxPanel buttons, leaves the button
        // without a mnemonic.
        if ((shortcut != null) && (shortcut.length() > 0)) {
            button.setMnemonic(shortcut.charAt(0));
        }

        button.setToolTipText(toolTipText);
        return button;
    }
}
