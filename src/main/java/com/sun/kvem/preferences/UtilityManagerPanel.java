package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.modules.SimpleUtilityRenderer;
import com.sun.kvem.extension.modules.Utility;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
   Panel listing the utilities available for each emulator.
 */
public class UtilityManagerPanel extends JPanel {
    private static final Debug debug =
	Debug.create(UtilityManagerPanel.class);

    private SimpleUtilityRenderer DEFAULT_RENDERER = new SimpleUtilityRenderer();

    private JScrollPane scroll;
    private UtilityTable layoutTable;
    private Map utilities;
    private Map devices;
    private int cols;

    private String[] emulatorNames;
    private final UtilityManagerPanel instance;    
    JComboBox cbxEmulators;

    JButton btnDevices;
    MouseListener doubleClickListener;
    ListSelectionListener selectionListener;

    /**
     * A positive cols gives one column. Zero or less fits as many columns as the panel width
     * allows.
     */
    public UtilityManagerPanel(Map devices, Map utilities, int cols) {
	this.utilities = utilities;
	this.devices   = devices;
	this.cols = cols;

	instance = this;

	initComponents();
    }

    private void initComponents() {
	setLayout(new BorderLayout());
	setBorder(new EmptyBorder(12, 12, 12, 12));

	// emulator label & selector
	emulatorNames = getEmulatorNames(devices);

	JPanel top = new JPanel();
	JLabel lblEmulators = new JLabel(ToolkitResources.getString("EMULATORS") + ":");
	// The choices come from the keys of a Map, so their order follows that Map.
	cbxEmulators = new JComboBox(emulatorNames);
	// change layout table
	cbxEmulators.addActionListener(new ActionListener() {
		// A new emulator gets a new model, so the row heights are recomputed for it.
		public void actionPerformed(ActionEvent e) {
		    String sel = getSelectedEmulator();
		    Utility[] list =
			(Utility[])utilities.get(sel);
		    // create new TableModel
		    TableModel data = createNewDataModel(list);
		    layoutTable.setModel(data);
		    layoutTable.adjustRowHeights();
		    revalidate();
		}
	    });
	top.setLayout(new BorderLayout(6, 0));
	top.setBorder(new EmptyBorder(new Insets(0, 0, 11, 0)));
	top.add(lblEmulators, BorderLayout.WEST);
	top.add(cbxEmulators, BorderLayout.CENTER);

	// The table is built on the first resize only, because the column count depends on getSize().
	// Before then, layoutTable is null.
	addComponentListener(new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
		    if (layoutTable == null) {
			String sel = getSelectedEmulator();
			// the table is created on the first resize,
			// once the panel size needed for the layout
			// is known
			Utility[] utils =
			    (Utility[])utilities.get(sel);
 			addNewLayoutTable(utils,
				  createNewDataModel(utils));
 			layoutTable.adjustRowHeights();
 			// set listeners
 			layoutTable.addMouseListener(doubleClickListener);
 			layoutTable.getSelectionModel().addListSelectionListener(selectionListener);
		    }
		}
	    });
	
	add(top, BorderLayout.NORTH);
    }

    public void addLayoutTableDoubleClickListener(MouseListener l) {
	// Keeps just one listener; a second call replaces the first.
	doubleClickListener = l;
    }

    public void addListSelectionListener(ListSelectionListener l) {
	selectionListener = l;
    }

    /**
     * Returns null when nothing is selected or when the selected cell is empty.
     */
    public Utility getSelectedUtility() {
        int selectedRow = layoutTable.getSelectedRow();
        int selectedColumn = layoutTable.getSelectedColumn();
        if (selectedRow >= 0 && selectedColumn >= 0) {
            return (Utility) layoutTable.getValueAt(selectedRow, selectedColumn);
        }
        return null;
    }

    private TableModel createNewDataModel(Utility[] utils) {
	// header
	String[] header;
	// rows of utilities
	Utility[][] data;
	int cols;
	Dimension size = getSize();
        Insets insets = getBorder().getBorderInsets(this);
	
	// compute number of columns that individual table cells
	// will have.
	if (this.cols > 0) {
	    // Any positive count gives 1 column.
	    cols = 1;
	} else {
            cols = calculateColumnCount((int)size.getWidth() - insets.left - insets.right, utils);
        }

	// number of rows.
	int rows = (int)((double)utils.length/cols + 0.99);
	// set up header with as many columns as necessary and as many
	// rows as necessary
	header = new String[cols];
	data   = new Utility[rows][cols];

	// loop through and add each utility to each table cell
	int end = utils.length;
	for (int x=0, i=0; x<rows; x++) {
	    for (int y=0; y<cols; y++) {
		// Cells after the last utility stay null.
		if (i==end) {
		    break;
		} else {
		    data[x][y] = utils[i++];
		}
	    }
	}

	// return the model
	return new DefaultTableModel(data, header);
    }

    private void addNewLayoutTable(Utility[] utils,
				   TableModel data) {
	// create new layout table
	layoutTable = new UtilityTable(data);
	layoutTable.adjustRowHeights();
	// create new scroller
	scroll = new JScrollPane(layoutTable);
	scroll.getViewport().setBackground(layoutTable.getBackground());
	// add to center of the Panel
	scroll.setColumnHeaderView(null);
	add(scroll, BorderLayout.CENTER);
	// put it in
	revalidate();
    }

    private String getSelectedEmulator() {
	return (String)cbxEmulators.getSelectedItem();
    }

    private String[] getEmulatorNames(Map map) {
	Set keys = map.keySet();
	return (String[])keys.toArray(new String[keys.size()]);
    }

    /**
     * Divides by the widest rendered utility, so a width of 276 with a widest of 90 gives 3
     * columns.
     */
    private int calculateColumnCount(int width, Utility[] list) {
	int rw = 0;
	// get the widest column
	for (int i=0; i<list.length; i++) {
	    rw = Math.max((int)list[i].getRenderer().getSize(list[i]).getWidth(), rw);
	}
	// return how many of the widest columns fit
	return Math.max(1, width/rw);
    }

    /**
     * Custonmized table that initilizes and sets row sizes.
     */
    public class UtilityTable extends JTable {
	public final Dimension SPACING = new Dimension(6, 6);

 	// instance fields
	private int rows, columns;
	private int[] rowHeights;

	public UtilityTable(TableModel data) {
	    super(data);	    
	    // null layout
	    setLayout(null);
	    
	    // selection mode
	    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    // Cell selection is needed because a utility is picked by both row and column.
	    setCellSelectionEnabled(true);
	    // show the grid? nope
	    setShowGrid(false);
	    // no headers
	    setTableHeader(null);

	    // disable Enter in the table
	    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "None");
	}
	
	public boolean isCellEditable(int row, int column) {
            return false;
	}
	
	private void adjustRowHeights() {
	    TableModel m = getModel();
	    int rows = m.getRowCount();
	    int cols = m.getColumnCount();

	    // The array is reused when the row count is unchanged.
	    if (rowHeights == null || rowHeights.length != rows) {
		rowHeights = new int[rows];
	    }

	    for (int x=0; x<rows; x++) {
		// compute height for each row
		int height = 0;
		for (int y=0; y<cols; y++) {
		    // get element
		    Utility el = (Utility)m.getValueAt(x, y);
		    // A row is as tall as its tallest rendered utility.
		    if (el != null) {
			height = Math.max((int)el.getRenderer().getSize(el).getHeight(), height);
		    }
		}
		rowHeights[x] = height;
		setRowHeight(x, height);
		debug.println(3, "adjusting row {0} to height {1}", x, height);
	    }
	}


	/**
	 * Overriden!
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {
	    // get element!
	    Utility el = (Utility)getValueAt(row, column);	    
	    // set renderer for the element
	    if (el == null) {
		// Empty cells use the default renderer.
		return DEFAULT_RENDERER;
	    } else {
		return el.getRenderer();
	    }
	}
    }	

}
