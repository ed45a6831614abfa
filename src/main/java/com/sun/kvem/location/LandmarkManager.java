/*
 * Builds a Swing window for managing landmark stores, the landmarks they hold and their
 * categories, with every change passed to LocationBridge. The frame lists store names in a combo
 * box, and toolbar actions add, remove or edit the selected store. Editing opens a modal dialog
 * with a landmark table and a category list, both backed by the LandmarkDB for that store.
 * Landmark add and edit dialogs bind text fields to landmark properties through reflection, so
 * each keystroke updates the landmark object, and it is serialized to the bridge only when the
 * user confirms. After each bridge call, the combo box or table model is rebuilt or told to
 * refresh.
 */
package com.sun.kvem.location;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.location.util.VTable;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class LandmarkManager extends JFrame {
    /**
     * Single shared frame, created on the first call to open and reused after that.
     */
    private static LandmarkManager instance;
    private static Debug debug = Debug.create(LandmarkManager.class);

    private JComboBox storeCombo;
    private JButton removeStoreButton;
    /**
     * Combo entry that stands for the store with no name; edit actions turn it into a null store
     * name before calling the bridge.
     */
    private static String DEFAULT_STORE_NAME = "<default>";

    /**
     * Creates the frame on first use. Later calls show the same frame again, even after it was
     * disposed by closing.
     */
    public static void open() {
	if (instance == null) {
	    instance = new LandmarkManager();
	}
	instance.setVisible(true);
    }

    private LandmarkManager() {
	super(ToolkitResources.getString("LOCATION_EXT.MANAGE_LANDMARK"));
	// If building the UI fails, the exception is printed and the frame is still created, possibly
	// without its contents.
	try {
	    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    createUI();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private void createUI() {
	storeCombo = new JComboBox();
	JComponent[] components = {storeCombo};
	Box panel = createPairs(new String[]{
	    "LOCATION_EXT_MANAGER.LANDMARK_STORES"}, components);
	panel.add(Box.createHorizontalStrut(5));
	panel.add(createToolbar());

	// This listener needs removeStoreButton, so createToolbar must have run before any combo
	// event. The default entry cannot be removed, so the button is disabled while it is selected.
	storeCombo.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		removeStoreButton.setEnabled(
		    !DEFAULT_STORE_NAME.equals(storeCombo.getSelectedItem()));
	    }
	});
	// Runs after the listener is attached. Selecting index 0 fires an action event, so the remove
	// button starts out disabled.
	refreshStoreCombo();

        getContentPane().add(panel);
        pack();
	WindowUtils.center(this, null);
    }

    private JComponent createToolbar() {
	JPanel toolbar = new JPanel();
	toolbar.add(new JButton(new AddStoreAction()));
	toolbar.add(removeStoreButton = new JButton(new RemoveStoreAction()));
	toolbar.add(new JButton(new EditStoreAction()));
	toolbar.add(new JButton(new CloseFrameAction()));

	return toolbar;
    }

    /**
     * Links a text component to a bean-style property of target: it reads get+key once to fill the
     * field, then calls set+key(type) on every document change. For example, typing "4" and then
     * "5" into the latitude field calls setLatitude(4.0) and then setLatitude(45.0). If either
     * accessor is missing, the exception is printed and the field stays unbound.
     */
    private void bind(final JTextComponent textOut, final Object target,
	    String key, Class type) {

	try {
	    final Method setter = target.getClass().getMethod(
		"set" + key, new Class[]{type});
	    final Method getter = target.getClass().getMethod(
		"get" + key, null);

	    Object o =  getter.invoke(target, null);

	    // A null property leaves the field empty. A formatted field gets the value object itself,
	    // so its formatter matches the value's class.
	    if (o != null) {
		if (textOut instanceof JFormattedTextField) {
		    ((JFormattedTextField) textOut).setValue(o);
		} else {
		    textOut.setText(o.toString());
		}
	    }

	    textOut.getDocument().addDocumentListener(new DocumentListener() {
		public void changedUpdate(DocumentEvent e) {
		    update(e);
		}
		public void insertUpdate(DocumentEvent e) {
		    update(e);
		}
		public void removeUpdate(DocumentEvent e) {
		    update(e);
		}
		private void update(DocumentEvent e) {
		    try {
			Document doc = e.getDocument();
			String txt = doc.getText(0, doc.getLength());

			// String setters receive the raw text, including "". Numeric setters skip empty text,
			// so clearing the field keeps the last value. Text that does not parse, such as "abc",
			// throws, gets printed, and leaves the target unchanged. Setter types other than
			// String, double or float are never called.
			if (setter.getParameterTypes()[0] == String.class) {
			    setter.invoke(target, new Object[]{txt});
			} else if ("".equals(txt)) {
			    ; // empty text, no setting
			} else if (setter.getParameterTypes()[0] == double.class) {
			    setter.invoke(target, new Object[]{
				new Double(txt)});
			} else if (setter.getParameterTypes()[0] == float.class) {
			    setter.invoke(target, new Object[]{
				new Float(txt)});
			}
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }
		}
	    });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Builds the four tabs of the add/edit landmark dialog. Every field writes straight into the
     * given landmark, so callers pass an object they can throw away if the user cancels.
     */
    private JTabbedPane createEditLandmarkComponent(
        final Landmark landmark, final LandmarkDB ldb) {
	JTextField nameField = new JTextField(20);
	JTextArea descArea = new JTextArea(20, 4);
	bind(nameField, landmark, "Name", String.class);
	bind(descArea, landmark, "Description", String.class);
	JComponent[] generalComponents = new JComponent[]{
	    nameField,
	    new JScrollPane(descArea)
	};

	JFormattedTextField latField = new JFormattedTextField();
	JFormattedTextField lonField = new JFormattedTextField();
	JFormattedTextField altField = new JFormattedTextField();
	JFormattedTextField hField = new JFormattedTextField();
	JFormattedTextField vField = new JFormattedTextField();
	bind(latField, landmark.getQualifiedCoordinates(), "Latitude",
	     double.class);
	bind(lonField, landmark.getQualifiedCoordinates(), "Longitude",
	     double.class);
	bind(altField, landmark.getQualifiedCoordinates(), "Altitude",
	     float.class);
	bind(hField, landmark.getQualifiedCoordinates(),
	     "HorizontalAccuracy", float.class);
	bind(vField, landmark.getQualifiedCoordinates(),
	     "VerticalAccuracy", float.class);
	JComponent[] positionComponents = new JComponent[]{
	    latField,
	    lonField,
	    altField,
	    hField,
	    vField
	};

	// Writes one address field's text into the address data array at a fixed index on each
	// document change. It holds no other state.
	class BindAddress implements DocumentListener {
	    private int offset;

	    BindAddress(int offset) {
		this.offset = offset;
	    }

	    public void changedUpdate(DocumentEvent e) {
		update(e);
	    }
	    public void insertUpdate(DocumentEvent e) {
		update(e);
	    }
	    public void removeUpdate(DocumentEvent e) {
		update(e);
	    }
	    private void update(DocumentEvent e) {
		try {
		    Document doc = e.getDocument();
		    String txt = doc.getText(0, doc.getLength());

		    landmark.getAddressInfo().getData()[offset] = txt;
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}

	// Seventeen fields, one per address label below. createPairs pairs labels and components by
	// index, so the two arrays must stay the same length and order. The landmark's address data is
	// read at indices 0 to 16.
	JTextField[] addressFields = new JTextField[17];
	for (int i = 0; i < addressFields.length; i++) {
	    addressFields[i] = new JTextField(20);
	    addressFields[i].setText(landmark.getAddressInfo().getData()[i]);
	    addressFields[i].getDocument().addDocumentListener(
		new BindAddress(i));
	}

	String[] generalLabelKeys = new String[]{
	    "LOCATION_EXT_MANAGER.NAME",
	    "LOCATION_EXT_MANAGER.DESCRIPTION"
	};

	String[] positionLabelKeys = new String[]{
	    "LOCATION_EXT_MANAGER.LATITUDE",
	    "LOCATION_EXT_MANAGER.LONGITUDE",
	    "LOCATION_EXT_MANAGER.ALTITUDE",
	    "LOCATION_EXT_MANAGER.HORIZONTAL_ACCURACY",
	    "LOCATION_EXT_MANAGER.VERTICAL_ACCURACY",
	};

	String[] addressLabelKeys = new String[]{
	    "LOCATION_EXT_MANAGER.EXTENSION",
	    "LOCATION_EXT_MANAGER.STREET",
	    "LOCATION_EXT_MANAGER.POSTAL_CODE",
	    "LOCATION_EXT_MANAGER.CITY",
	    "LOCATION_EXT_MANAGER.COUNTY",
	    "LOCATION_EXT_MANAGER.STATE",
	    "LOCATION_EXT_MANAGER.COUNTRY",
	    "LOCATION_EXT_MANAGER.COUNTRY_CODE",
	    "LOCATION_EXT_MANAGER.DISTRICT",
	    "LOCATION_EXT_MANAGER.BUILDING_NAME",
	    "LOCATION_EXT_MANAGER.BUILDING_FLOOR",
	    "LOCATION_EXT_MANAGER.BUILDING_ROOM",
	    "LOCATION_EXT_MANAGER.BUILDING_ZONE",
	    "LOCATION_EXT_MANAGER.CROSSING",
	    "LOCATION_EXT_MANAGER.CROSSING_2",
	    "LOCATION_EXT_MANAGER.URL",
	    "LOCATION_EXT_MANAGER.PHONE_NUMBER"
	};

	final JList categories = new JList(ldb.getCategoryListModel());
	// Replaces the landmark's categories with the names of all selected rows. The list model
	// entries are assumed to be Strings.
	categories.addListSelectionListener(new ListSelectionListener() {
	    public void valueChanged(ListSelectionEvent lse) {
		int[] pos = categories.getSelectedIndices();
		String[] result = new String[pos.length];
		for (int i = 0; i < pos.length; i++) {
		    Object entry = categories.getModel().getElementAt(pos[i]);
		    result[i] = (String) entry;
		}
		landmark.setCategories(result);
	    }
	});
	// Turns each category name into its list position. The listener is already attached, so
	// setSelectedIndices below also calls setCategories with the names it selects.
	String[] landmarkCategories = landmark.getCategories();
	List selection = new ArrayList();
	for (int i = 0; i < landmarkCategories.length; i++) {
	    selection.add(new Integer(ldb.getCategoryPosition(
		landmarkCategories[i])));
	}
	int[] sel = new int[selection.size()];
	for (int i = 0; i < sel.length; i++) {
	    sel[i] = ((Number) selection.get(i)).intValue();
	}
	categories.setSelectedIndices(sel);

	Box generalPanel = createPairs(generalLabelKeys,
				       generalComponents);
	Box positionPanel = createPairs(positionLabelKeys,
					positionComponents);
	Box addressPanel = createPairs(addressLabelKeys,
				       addressFields);

	JTabbedPane tabs = new JTabbedPane();
	tabs.addTab(ToolkitResources.getString(
	    "LOCATION_EXT_MANAGER.GENERAL"),
		    new JScrollPane(generalPanel));
	tabs.addTab(ToolkitResources.getString(
	    "LOCATION_EXT_MANAGER.POSITION"),
		    new JScrollPane(positionPanel));
	tabs.addTab(ToolkitResources.getString(
	    "LOCATION_EXT_MANAGER.ADDRESS"),
		    new JScrollPane(addressPanel));
	tabs.addTab(ToolkitResources.getString(
	    "LOCATION_EXT_MANAGER.CATEGORIES"),
		    new JScrollPane(categories));

	return tabs;
    }

    /**
     * Lays out one row per label key: a label, a 4-pixel gap and the component with the same
     * index. components must have at least as many entries as labelKeys.
     */
    private Box createPairs(String[] labelKeys, JComponent[] components) {
	ResourceLabel[] labels = new ResourceLabel[labelKeys.length];

	Box panel = new Box(BoxLayout.Y_AXIS);
	for (int i = 0; i < labelKeys.length; i++) {
	    Box p = new Box(BoxLayout.X_AXIS);
	    labels[i] = new ResourceLabel(labelKeys[i]);
	    p.add(labels[i]);
	    p.add(Box.createHorizontalStrut(4));
	    p.add(components[i]);
	    // Caps each component's maximum height at its preferred height, so the vertical Box does
	    // not stretch single-line fields to fill spare space.
	    Dimension max = components[i].getMaximumSize();
	    max.height = components[i].getPreferredSize().height;
	    components[i].setMaximumSize(max);
	    panel.add(p);
	}

	// Gives every label the width of the widest one so the components line up. For example,
	// preferred widths 40, 70 and 55 all become 70.
	int maxWidth = 0;

	for (int i = 0; i < labels.length; i++) {
	    maxWidth = Math.max(maxWidth, labels[i].getPreferredSize().width);
	}

	for (int i = 0; i < labels.length; i++) {
	    Dimension dim = labels[i].getPreferredSize();
	    dim.width = maxWidth;
	    labels[i].setPreferredSize(dim);
	}

	return panel;
    }

    /**
     * Both arguments are resource keys. The method returns the typed text, which may be empty,
     * when OK is chosen, and null on Cancel or when the dialog is closed.
     */
    private String showPromptDialog(String title, String langtitle) {
	String dlgTitle = ToolkitResources.getString(title);
	String label = ToolkitResources.getString(langtitle);

	Box panel = new Box(BoxLayout.X_AXIS);
	JTextField nameField = new JTextField();
	panel.add(new JLabel(label));
	panel.add(Box.createHorizontalStrut(4));
	panel.add(nameField);

	if (JOptionPane.showConfirmDialog(LandmarkManager.this, panel,
	    dlgTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
	    == JOptionPane.OK_OPTION) {

	    return nameField.getText();
	}

	return null;
    }


    /**
     * Rebuilds the model from the keys of the store map, with the default entry put first. The
     * selection always goes back to index 0, and that fires the combo's action listener.
     */
    public void refreshStoreCombo() {
	Map storeBank = LocationBridge.getLandmarks();
	DefaultComboBoxModel model = new DefaultComboBoxModel(
	    storeBank.keySet().toArray());
	model.insertElementAt("<default>", 0);
	storeCombo.setModel(model);
	storeCombo.setSelectedIndex(0);
    }

    class AddStoreAction extends AbstractAction {
	public AddStoreAction() {
	    super();
	    putValue(NAME, ToolkitResources.getString(
		"LOCATION_EXT_MANAGER.ADD"));
	}

	/**
	 * An empty name opens the prompt again by calling this method recursively, until the user
	 * enters a name or cancels. The bridge is refreshed before the combo so that the new name
	 * appears among the map keys.
	 */
	public void actionPerformed(ActionEvent ae) {
	    String nameFieldText = showPromptDialog(
		"LOCATION_EXT_MANAGER.ADD_STORE",
		"LOCATION_EXT_MANAGER.STORE_NAME");

	    if (nameFieldText != null) {
		if (nameFieldText.length() == 0) {
		    actionPerformed(ae);
		} else {
		    LocationBridge.addStoreName(nameFieldText);
		    LocationBridge.refresh();
		    refreshStoreCombo();
		}
	    }
	}
    }

    class RemoveStoreAction extends AbstractAction {
	public RemoveStoreAction() {
	    super();
	    putValue(NAME, ToolkitResources.getString(
		"LOCATION_EXT_MANAGER.REMOVE"));
	}

	/**
	 * Removes the selected store only when the user answers Yes. The combo is then rebuilt, which
	 * selects the default entry again.
	 */
	public void actionPerformed(ActionEvent ae) {
	    if (JOptionPane.showConfirmDialog(
		LandmarkManager.this,
		"LOCATION_EXT_MANAGER.ARE_YOU_SURE",
		"LOCATION_EXT_MANAGER.REMOVE_STORE",
		JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
			== JOptionPane.YES_OPTION) {

		String store = (String) storeCombo.getSelectedItem();
		LocationBridge.removeStoreName(store);
		LocationBridge.refresh();
		refreshStoreCombo();
	    }
	}
    }

    class EditStoreAction extends AbstractAction {
	public EditStoreAction() {
	    super();
	    putValue(NAME, ToolkitResources.getString(
		"LOCATION_EXT_MANAGER.EDIT"));
	}

	/**
	 * Returns a button that disposes the given editor dialog. Both tabs of the store editor use
	 * it.
	 */
	public JButton createCloseButton(final JDialog storeEditor) {
	    JButton closeButton = new JButton(
		ToolkitResources.getString("LOCATION_EXT_MANAGER.CLOSE"));
	    closeButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    storeEditor.dispose();
		}
	    });
	    return closeButton;
	}

	/**
	 * Opens a modal editor for the selected store, with a landmark table tab and a category tab.
	 * The default entry is passed on as a null store name.
	 */
	public void actionPerformed(ActionEvent ae) {
	    final String landmarkDbName = (String) storeCombo.getSelectedItem();
	    final JDialog storeEditor = new JDialog(LandmarkManager.this,
						    landmarkDbName);
	    storeEditor.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    String dbName = landmarkDbName;
	    if (DEFAULT_STORE_NAME.equals(dbName)) {
		dbName = null;
	    }
	    LandmarkTableModel model = new LandmarkTableModel(dbName);
	    JPanel tablePanel = new JPanel(new BorderLayout());
	    VTable landmarkTable = new VTable(model);
	    // Indices refer to model columns in TYPES order. For example, 7 is the first address
	    // column and 8 the second.
	    landmarkTable.getHiddenModel().setColumns(new int[]{
		0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 12, 13
	    });
	    landmarkTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    tablePanel.add(BorderLayout.CENTER, new JScrollPane(landmarkTable));

	    JPanel toolbar = new JPanel();
	    toolbar.add(new JButton(model.createAddAction()));
	    toolbar.add(new JButton(model.createRemoveAction(landmarkTable)));
	    toolbar.add(new JButton(model.createEditAction(landmarkTable)));
	    toolbar.add(createCloseButton(storeEditor));
	    tablePanel.add(BorderLayout.SOUTH, toolbar);

	    JTabbedPane storeTabs = new JTabbedPane();
	    storeTabs.addTab(ToolkitResources.getString(
		"LOCATION_EXT_MANAGER.LANDMARKS"),
			     tablePanel);
	    storeTabs.addTab(ToolkitResources.getString(
		"LOCATION_EXT_MANAGER.CATEGORIES"),
			     createStoreCategoriesPanel(dbName, storeEditor));
	    storeEditor.getContentPane().add(BorderLayout.CENTER,
					     storeTabs);
	    storeEditor.pack();
	    WindowUtils.center(storeEditor, LandmarkManager.this);
	    // Made modal just before it is shown, so setVisible blocks here until the dialog is
	    // disposed.
	    storeEditor.setModal(true);
	    storeEditor.setVisible(true);
	}

	/**
	 * Builds the category tab for one store. Add and remove go straight to the bridge under the
	 * given store name, which is null for the default store.
	 */
	private JPanel createStoreCategoriesPanel(final String store,
						  JDialog storeEditor) {
	    LandmarkDB landmarkDb = LocationBridge.getLandmarks(store);
	    final JList catList = new JList(landmarkDb.getCategoryListModel());
	    catList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	    JPanel panel = new JPanel(new BorderLayout());
	    panel.add(BorderLayout.CENTER, new JScrollPane(catList));

	    JPanel toolbar = new JPanel();
	    JButton addButton = new JButton(
		ToolkitResources.getString("LOCATION_EXT_MANAGER.ADD"));
	    addButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    String nameFieldText = showPromptDialog(
			"LOCATION_EXT_MANAGER.ADD_CATEGORY",
			"LOCATION_EXT_MANAGER.CATEGORY_NAME");

		    // Only a cancelled prompt is skipped here. Unlike adding a store, an empty name is
		    // passed on as it is.
		    if (nameFieldText != null) {
			LocationBridge.addCategoryToStore(nameFieldText, store);
		    }
		}
	    });
	    toolbar.add(addButton);
	    // Enabled only while a category is selected. It registers itself with the list from its
	    // constructor, so one instance follows the selection for the life of the panel.
	    class RemoveCategoryAction extends AbstractAction
		implements ListSelectionListener {

		RemoveCategoryAction() {
		    super();
		    putValue(NAME, ToolkitResources.getString(
			"LOCATION_EXT_MANAGER.REMOVE"));
		    catList.addListSelectionListener(this);
		    setEnabled(false);
		}

		public void valueChanged(ListSelectionEvent lse) {
		    setEnabled(catList.getSelectedIndex() > -1);
		}

		public void actionPerformed(ActionEvent ae) {
		    String category = (String) catList.getSelectedValue();
		    LocationBridge.deleteCategoryFromStore(category, store);
		}
	    }
	    toolbar.add(new JButton(new RemoveCategoryAction()));
	    toolbar.add(createCloseButton(storeEditor));
	    panel.add(BorderLayout.SOUTH, toolbar);

	    return panel;
	}
    }

    class CloseFrameAction extends AbstractAction {
	public CloseFrameAction() {
	    super();
	    putValue(NAME, ToolkitResources.getString(
		"LOCATION_EXT_MANAGER.CLOSE"));
	}

	/**
	 * Disposes the frame; the static instance is kept, so open can show it again.
	 */
	public void actionPerformed(ActionEvent ae) {
	    dispose();
	}
    }


    /**
     * Read-only table over the landmarks of one store. Each column index picks a type from TYPES,
     * a header key from COLUMN_NAMES and a value reader from COLUMNS, all in the same order. The
     * column count comes from TYPES.
     */
    class LandmarkTableModel extends AbstractTableModel {
	private final Class[] TYPES = new Class[]{
	    String.class,	// Name
	    String.class,	// Description
	    Double.class,	// Latitude
	    Double.class,	// Longitude
	    Float.class,	// Altitude
	    Float.class,	// HAccuracy
	    Float.class,	// VAccuracy
	    String.class,	// Extension
	    String.class,	// Street
	    String.class,	// PostalCode
	    String.class,	// City
	    String.class,	// County
	    String.class,	// State
	    String.class,	// Country
	    String.class,	// CountryCode
	    String.class,	// District
	    String.class,	// BuildingName
	    String.class,	// BuildingFloor
	    String.class,	// BuildingRoom
	    String.class,	// BuildingZone
	    String.class,	// CrossingStreet
	    String.class,	// CrossingStreet2
	};

	private final String[] COLUMN_NAMES = new String[]{
	    "LOCATION_EXT_MANAGER.NAME",
	    "LOCATION_EXT_MANAGER.DESCRIPTION",
	    "LOCATION_EXT_MANAGER.LATITUDE",
	    "LOCATION_EXT_MANAGER.LONGITUDE",
	    "LOCATION_EXT_MANAGER.ALTITUDE",
	    "LOCATION_EXT_MANAGER.HORIZONTAL_ACCURACY",
	    "LOCATION_EXT_MANAGER.VERTICAL_ACCURACY",
	    "LOCATION_EXT_MANAGER.EXTENSION",
	    "LOCATION_EXT_MANAGER.STREET",
	    "LOCATION_EXT_MANAGER.POSTAL_CODE",
	    "LOCATION_EXT_MANAGER.CITY",
	    "LOCATION_EXT_MANAGER.COUNTY",
	    "LOCATION_EXT_MANAGER.STATE",
	    "LOCATION_EXT_MANAGER.COUNTRY",
	    "LOCATION_EXT_MANAGER.COUNTRY_CODE",
	    "LOCATION_EXT_MANAGER.DISTRICT",
	    "LOCATION_EXT_MANAGER.BUILDING_NAME",
	    "LOCATION_EXT_MANAGER.BUILDING_FLOOR",
	    "LOCATION_EXT_MANAGER.BUILDING_ROOM",
	    "LOCATION_EXT_MANAGER.BUILDING_ZONE",
	    "LOCATION_EXT_MANAGER.CROSSING",
	    "LOCATION_EXT_MANAGER.CROSSING_2",
	    "LOCATION_EXT_MANAGER.URL",
	    "LOCATION_EXT_MANAGER.PHONE_NUMBER"
	};

	/**
	 * Reads one entry of a row's address data array, at the index it was given.
	 */
	class AddressColumn implements Column {
	    private int offset;

	    AddressColumn(int offset) {
		this.offset = offset;
	    }

	    public Object getValueAt(int rowIndex) {
		return getLandmark(rowIndex).getAddressInfo().getData()[offset];
	    }
	}

	/**
	 * Value readers indexed by column: seven general and position columns, then address indices 0
	 * to 14. Numeric values are boxed as Double.
	 */
	private final Column[] COLUMNS = new Column[]{
	    new Column() {
		public Object getValueAt(int rowIndex) {
		    return getLandmark(rowIndex).getName();
		}
	    },
	    new Column() {
		public Object getValueAt(int rowIndex) {
		    return getLandmark(rowIndex).getDescription();
		}
	    },
	    new Column() {
		public Object getValueAt(int rowIndex) {
		    return new Double(getLandmark(rowIndex).getQualifiedCoordinates().
				    getLatitude());
		}
	    },
	    new Column() {
		public Object getValueAt(int rowIndex) {
		    return new Double(getLandmark(rowIndex).getQualifiedCoordinates().
				    getLongitude());
		}
	    },
	    new Column() {
		public Object getValueAt(int rowIndex) {
		    return new Double(getLandmark(rowIndex).getQualifiedCoordinates().
				    getAltitude());
		}
	    },
	    new Column() {
		public Object getValueAt(int rowIndex) {
		    return new Double(getLandmark(rowIndex).getQualifiedCoordinates().
				    getHorizontalAccuracy());
		}
	    },
	    new Column() {
		public Object getValueAt(int rowIndex) {
		    return new Double(getLandmark(rowIndex).getQualifiedCoordinates().
				    getVerticalAccuracy());
		}
	    },
	    new AddressColumn(0),
	    new AddressColumn(1),
	    new AddressColumn(2),
	    new AddressColumn(3),
	    new AddressColumn(4),
	    new AddressColumn(5),
	    new AddressColumn(6),
	    new AddressColumn(7),
	    new AddressColumn(8),
	    new AddressColumn(9),
	    new AddressColumn(10),
	    new AddressColumn(11),
	    new AddressColumn(12),
	    new AddressColumn(13),
	    new AddressColumn(14),
	};

	/**
	 * Store the model reads from, set once in the constructor.
	 */
	private LandmarkDB dB;
	private Landmark currentLandmark = null;
	/**
	 * Index of the cached row; -1 means no row has been fetched yet.
	 */
	private int currentLandmarkOffset = -1;

	LandmarkTableModel(String dbName) {
	    dB = LocationBridge.getLandmarks(dbName);
	}

	/**
	 * Caches the last row fetched. Because JTable reads cells one row at a time, the column
	 * lookups for one row hit the store only once.
	 */
	private Landmark getLandmark(int offset) {
	    if (currentLandmarkOffset != offset) {
		currentLandmarkOffset = offset;
		currentLandmark =  (Landmark) dB.getLandmark(offset);
	    }
	    return currentLandmark;
	}

	public Class getColumnClass(int columnIndex) {
	    return TYPES[columnIndex];
	}

	public int getColumnCount() {
	    return TYPES.length;
	}

	public String getColumnName(int columnIndex) {
	    return ToolkitResources.getString(COLUMN_NAMES[columnIndex]);
	}

	public int getRowCount() {
	    return dB.getLandmarkCount();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
	    return COLUMNS[columnIndex].getValueAt(rowIndex);
	}

	/**
	 * Cells are never edited in place. Changes go through the add and edit dialogs.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return false;
	}

	/**
	 * Shared dialog logic for Add and Edit. showDialog returns true only when the user presses OK.
	 */
	abstract class EditAddBase extends AbstractAction {
	    private boolean ok = false;

	    public boolean showDialog(ActionEvent ae, Landmark landmark, String title) {
		String dialogTitle = ToolkitResources.getString(title);
		// The owner is cast to JDialog. This holds because the triggering buttons sit in the store
		// editor dialog.
		final JDialog dialog = new JDialog((JDialog) SwingUtilities.
						      windowForComponent((Component) ae.getSource()),
						      dialogTitle);
		JComponent panel = createEditLandmarkComponent(landmark, dB);
		// Kept so the OK listener can set this action's flag; inside the listener, this would mean
		// the listener itself.
		final EditAddBase action = this;
		// Reset on every call, so a cancel after an earlier OK returns false.
		ok = false;

		JPanel buttons = new JPanel();
		JButton button = new JButton(ToolkitResources.getString(
		    "LOCATION_EXT_MANAGER.CANCEL"));
		button.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent ae) {
			SwingUtilities.windowForComponent((Component) ae.getSource()).
			    dispose();
		    }
		});
		JButton button2 = new JButton(ToolkitResources.getString(
		    "LOCATION_EXT_MANAGER.OK"));
		button2.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent ae) {
			action.ok = true;
			SwingUtilities.windowForComponent((Component) ae.getSource()).
			    dispose();
		    }
		});
		buttons.add(button2);
		buttons.add(button);

		dialog.getContentPane().add(BorderLayout.CENTER,
					    panel);
		dialog.getContentPane().add(BorderLayout.SOUTH,
					    buttons);

		dialog.setModal(true);
		WindowUtils.center(dialog, LandmarkManager.this);

		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		// The dialog is modal, so this call blocks until OK, Cancel or the close box disposes it,
		// and only then is ok read.
		dialog.show();

		return ok;
	    }
	}

	public Action createAddAction() {
	    class Add extends EditAddBase {
		Add() {
		    super();
		    putValue(NAME,
			ToolkitResources.getString("LOCATION_EXT_MANAGER.ADD"));
		}

		/**
		 * Starts from a blank landmark with zeroed coordinates. It is serialized to the bridge
		 * only if the dialog returns true, so a cancel discards it.
		 */
		public void actionPerformed(ActionEvent ae) {
		    Landmark landmark = new Landmark(
			"", "", new QualifiedCoordinates(
			    0.0, 0.0, 0f, 0f, 0f), new AddressInfo());

		    if (showDialog(ae, landmark, "LOCATION_EXT_MANAGER.ADD_LANDMARK")) {
			landmark.setRecordId(dB.getLandmarkCount() - 1);
			LocationBridge.addLandmarkToStore(landmark.serialize(),
							  dB.getName());
			fireTableDataChanged();
		    }
		}
	    }

	    return new Add();
	}

	/**
	 * Enabled only while a row is selected. Deletion goes to the bridge by the record id of the
	 * landmark at the stored row index.
	 */
	public Action createRemoveAction(JTable table) {
	    class Remove extends AbstractAction implements ListSelectionListener {
		private int selection = -1;

		Remove(JTable table) {
		    super();
		    putValue(NAME, ToolkitResources.getString(
			"LOCATION_EXT_MANAGER.REMOVE"));
		    table.getSelectionModel().addListSelectionListener(this);
		    setEnabled(false);
		}

		public void valueChanged(ListSelectionEvent lse) {
		    // With single selection, the minimum index is the one selected row, or -1 when none is
		    // selected.
		    selection = ((ListSelectionModel) lse.getSource()).getMinSelectionIndex();
		    setEnabled(selection > -1);
		}

		public void actionPerformed(ActionEvent ae) {
		    LocationBridge.deleteLandmarkFromStore(dB.getLandmark(selection).
							   getRecordId(), dB.getName());
		    // Makes the table read the row count and values again after the deletion.
		    fireTableDataChanged();
		}
	    }

	    return new Remove(table);
	}

	public Action createEditAction(JTable table) {
	    class Edit extends EditAddBase implements ListSelectionListener {
		private int selection = -1;

		Edit(JTable table) {
		    super();
		    putValue(NAME, ToolkitResources.getString(
			"LOCATION_EXT_MANAGER.EDIT"));
		    table.getSelectionModel().addListSelectionListener(this);
		    setEnabled(false);
		}

		public void valueChanged(ListSelectionEvent lse) {
		    selection = ((ListSelectionModel) lse.getSource()).getMinSelectionIndex();
		    setEnabled(selection > -1);
		}

		public void actionPerformed(ActionEvent ae) {
		    Landmark landmark = (Landmark) dB.getLandmark(selection);
		    int recordId = landmark.getRecordId();
		    // We'll do the editing on a _copy_ and only replace the
		    // record if the editing was ok.
		    landmark = new Landmark(landmark);
		    // Set on the copy so that the update below is sent under the original record's id.
		    landmark.setRecordId(recordId);

		    if (showDialog(ae, landmark, "LOCATION_EXT_MANAGER.EDIT_LANDMARK")) {
			LocationBridge.updateLandmarkInStore(
			    dB.getName(), landmark.getRecordId(), landmark.serialize());
			fireTableDataChanged();
		    }
		}
	    }

	    return new Edit(table);
	}
    }

    /**
     * Reads one table column's value for a given row; LandmarkTableModel.getValueAt delegates to
     * these.
     */
    interface Column {
	Object getValueAt(int rowIndex);
    }


    /**
     * Accepts file names that end with ".lms" exactly. The check is case-sensitive and ignores the
     * directory.
     */
    static class LMSFileFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
	    return name.endsWith(".lms");
	}
    }
}
