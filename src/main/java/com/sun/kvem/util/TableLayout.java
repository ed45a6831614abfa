package com.sun.kvem.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class works somewhat like a {@code GridBagLayout}, only simpler.
 * It exists to make laying out components on forms a little simpler.
 */
public class TableLayout implements LayoutManager2 {

    /** 
     * An empty Insets object.
     */
    private final static Insets DEFAULT_INSETS = new Insets(0, 0, 0, 0);
    
    /** GridBagLayout object - it performs all the hard work. */
    private GridBagLayout gridBag = new GridBagLayout();
    /** Working object for all time. */
    private GridBagConstraints gbc = new GridBagConstraints();
    
    /** Number of columns. */
    private int columns;
    /** Sizing style of the columns. */
    private int [] columnStyles;
    /** Alignment of items in the columns. */
    private int [] columnAlignment;
    
    /** Location of the next component to be added. */
    private Point nextLocation = new Point();
    /** Default insets of all components. */
    private Insets insets = DEFAULT_INSETS;
    
    /**
     * A map of smart insets.
     * Integer object keys are row ids and Insets object values are their 
     * insets. If a row id key is not found, the insets object is assumed to be
     * the {@link #insets default insets object}.
     */
    private Map rowInsets = new TreeMap();

    /** Static, fixed column type. */
    public final static int STATIC_WIDTH = 0;
    /** Variable, flexible column type. */
    public final static int VARIABLE_WIDTH = 1;
    
    /** Fill the grid cell with the component. */
    public final static int FILL = 0;
    /** Align component at the center of the grid cell. */
    public final static int CENTER = 1;
    /** Align component at the left side of the grid cell. */
    public final static int WEST = 2;
    /** Align component at the right side of the grid cell. */
    public final static int EAST = 3;

    /**
     * Creates a new {@code TableLayout}.
     * 
     * @param   columns number of columns in the layout
     */
    public TableLayout(int columns) {
        // Must be positive: a negative count fails the array allocation below, and zero makes the
        // modulo in add divide by zero.
        this.columns = columns;
        columnStyles = new int[columns];
        columnAlignment = new int[columns];
        
        // Until configured, every column keeps its preferred width and stretches its components
        // horizontally.
        for (int i = 0; i < columns; i++) {
            columnStyles[i] = STATIC_WIDTH;
            columnAlignment[i] = FILL;
        }
    }
    
    /**
     * Sets the preferred width of one column.
     * 
     * @param   columnNumber    the column number (zero-based)
     * @param   width   the column width. The only two meaningful values are
     * {@link #STATIC_WIDTH} and {@link #VARIABLE_WIDTH}.
     */
    public void setColumnWidth(int columnNumber, int width) {
        // There is no range check, so columnNumber outside 0..columns-1 throws
        // ArrayIndexOutOfBoundsException.
        columnStyles[columnNumber] = width;
    }
    
    /**
     * Sets the alignment in one column.
     * 
     * @param   columnNumber    the column number (zero-based)
     * @param   alignment   the alignment for components in the column
     */
    public void setColumnAlignment(int columnNumber, int alignment) {
        columnAlignment[columnNumber] = alignment;
    }
    
    /**
     * Sets default insets for all layout cells.
     * 
     * @param   insets  the new default insets
     */
    public void setInsets(Insets insets) {
        // The copy isolates the layout from later changes to the caller's object. The new value
        // reaches only components added after this call, because add reads insets when each
        // component is registered.
        this.insets = (Insets) insets.clone();
    }
    
    /**
     * Sets smart insets for one row.
     * 
     * @param   rowNumber   the row number (zero-based)
     * @param   insets  the row insets
     */
    public void setRowInsets(int rowNumber, Insets insets) {
        // A second call for the same row replaces the earlier insets. Like the default insets,
        // this affects only components added afterwards.
        rowInsets.put(new Integer(rowNumber), insets.clone());
    }
    
    /**
     * Retrieves smart insets for a particular row.
     * 
     * @param   rowNumber   the row number (zero-based)
     * @return  insets for the cells in this row
     */
    private Insets getRowInsets(int rowNumber) {
        Integer key = new Integer(rowNumber);
        Object result = rowInsets.get(key);
        
        // Rows with no entry use the default insets as they stand at this moment.
        if (result == null) {
            return insets;
        } else {
            return (Insets) result;
        }
    }

    // LayoutManager
    public void addLayoutComponent(String ignore, Component component) {
        // The name is ignored, and the component flows into the next free cell.
        add(component, nextLocation.x, nextLocation.y);
    }
    
    /**
     * All sizing and positioning is done by gridBag, using the constraints registered in add.
     */
    public void layoutContainer(Container container) {
        gridBag.layoutContainer(container);
    }
    
    public Dimension minimumLayoutSize(Container container) {
        return gridBag.minimumLayoutSize(container);
    }
    
    public Dimension preferredLayoutSize(Container container) {
        return gridBag.preferredLayoutSize(container);
    }
    
    public void removeLayoutComponent(Component component) {
        // nextLocation is not rewound, so the freed cell stays empty unless a component is added
        // there with an explicit Point.
        gridBag.removeLayoutComponent(component);
    }
    
    // LayoutManager2
    public void addLayoutComponent(Component component, Object constraint) {
        // A Point gives the column (x) and row (y). Any other constraint, including null, falls
        // back to automatic flow.
        if (constraint == null || !(constraint instanceof Point)) {
            add(component, nextLocation.x, nextLocation.y);
        } else {
            Point p = (Point) constraint;
            add(component, p.x, p.y);
        }
    }
    
    public float getLayoutAlignmentX(Container container) {
        return gridBag.getLayoutAlignmentX(container);
    }
    
    public float getLayoutAlignmentY(Container container) {
        return gridBag.getLayoutAlignmentY(container);
    }
    
    public void invalidateLayout(Container container) {
        gridBag.invalidateLayout(container);
    }
    
    public Dimension maximumLayoutSize(Container container) {
        return gridBag.maximumLayoutSize(container);
    }

    /**
     * Adds another component and advances the current location.
     * 
     * @param   component   the component to add
     * @param   x   the x location in the grid
     * @param   y   the y location in the grid
     */
    private void add(Component component, int x, int y) {
        // gbc is shared by all calls, so every field that varies must be set on each call.
        // GridBagLayout stores its own copy of the constraints, so reusing gbc is allowed.
        gbc.gridx = x;
        gbc.gridy = y;
        
        // x must lie in 0..columns-1. A weight of 1 lets variable columns share the extra
        // horizontal space, while weight 0 keeps static columns at their preferred width.
        switch (columnStyles[x]) {
            case STATIC_WIDTH:
                gbc.weightx = 0;
                break;
                
            case VARIABLE_WIDTH:
                gbc.weightx = 1;
                break;
        }

        gbc.insets = getRowInsets(y);
        
        // FILL stretches only horizontally. The other alignments keep the component's preferred
        // size and anchor it within the cell.
        if (columnAlignment[x] == FILL) {
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = gbc.HORIZONTAL;
        } else if (columnAlignment[x] == CENTER) {
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = gbc.NONE;
        } else if (columnAlignment[x] == WEST) {
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = gbc.NONE;
        } else if (columnAlignment[x] == EAST) {
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = gbc.NONE;
        }
        
        gridBag.addLayoutComponent(component, gbc);
        
        // The flow continues from the cell just used, even if it was placed explicitly. With 3
        // columns, a component at (2,0) makes the next one go to (0,1), and one at (0,1) makes it
        // (1,1).
        nextLocation.x = (x + 1) % columns;
        nextLocation.y = y + (x + 1) / columns;
    }
}
