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
 * Places components in a fixed number of columns, filling each row left to right, and leaves all
 * sizing to an internal GridBagLayout.
 */
public class TableLayout implements LayoutManager2 {
    private static final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 0);

    private GridBagLayout gridBag = new GridBagLayout();
    /**
     * One constraints object is reused for every add; GridBagLayout stores a copy, so later adds
     * do not change earlier components.
     */
    private GridBagConstraints gbc = new GridBagConstraints();
    private int columns;
    private int[] columnStyles;
    private int[] columnAlignment;
    /**
     * The cell used for the next component added without a Point constraint.
     */
    private Point nextLocation = new Point();
    private Insets insets = DEFAULT_INSETS;
    private Map rowInsets = new TreeMap();

    /** Columns will be as small as is allowed. */
    public static final int STATIC_WIDTH = 0;

    /** Columns will expand and collapse to fit the available space. */
    public static final int VARIABLE_WIDTH = 1;

    public static final int FILL   = 0;
    public static final int CENTER = 1;
    public static final int WEST   = 2;
    public static final int EAST   = 3;

    /**
     * All columns start as STATIC_WIDTH and FILL. columns must be at least 1, because add indexes
     * by column and takes x % columns.
     */
    public TableLayout(int columns) {
        this.columns = columns;
        this.columnStyles = new int[columns];
        this.columnAlignment = new int[columns];
        for (int i = 0; i < columns; i++) {
            columnStyles[i] = STATIC_WIDTH;
            columnAlignment[i] = FILL;
        }
    }

    /*
     * @param column the column to modify.
     * @param style the desired style for the column.
     */
    public void setColumnWidth(int column, int style) {
        columnStyles[column] = style;
    }

    /*
     * @param column the column to modify.
     * @param alignment FILL, CENTER, WEST, or EAST.
     */
    public void setColumnAlignment(int column, int alignment) {
        columnAlignment[column] = alignment;
    }

    /*
     * @param insets the insets for rows without their own insets.
     */
    public void setInsets(Insets insets) {
        // Cloned, so later changes to the caller's Insets do not affect the layout.
        this.insets = (Insets) insets.clone();
    }

    /*
     * @param row the row to modify.
     * @param insets the insets for this row.
     */
    public void setRowInsets(int row, Insets insets) {
        // These insets override the default only for this row, and only for components added after
        // this call.
        rowInsets.put(new Integer(row), insets.clone());
    }

    private Insets getRowInsets(int row) {
        Integer r = new Integer(row);
        Object i = rowInsets.get(r);
        if (i == null) {
            return insets;
        } else {
            return (Insets) i;
        }
    }

    // LayoutManager methods
    public void addLayoutComponent(String name, Component comp) {
        // The name is ignored; the component goes into the next free cell.
        add(comp, nextLocation.x, nextLocation.y);
    }

    public void layoutContainer(Container parent) {
        gridBag.layoutContainer(parent);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return gridBag.minimumLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return gridBag.preferredLayoutSize(parent);
    }

    public void removeLayoutComponent(Component comp) {
        gridBag.removeLayoutComponent(comp);
    }

    // LayoutManager2 methods
    public void addLayoutComponent(Component comp, Object constraints) {
        // Point.x is the column and Point.y the row. x must be below columns, or the array lookups
        // in add throw.
        if (constraints != null && (constraints instanceof Point)) {
            Point p = (Point) constraints;
            add(comp, p.x, p.y);
        } else {
            add(comp, nextLocation.x, nextLocation.y);
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return gridBag.getLayoutAlignmentX(target);
    }

    public float getLayoutAlignmentY(Container target) {
        return gridBag.getLayoutAlignmentY(target);
    }

    public void invalidateLayout(Container target) {
        gridBag.invalidateLayout(target);
    }

    public Dimension maximumLayoutSize(Container target) {
        return gridBag.maximumLayoutSize(target);
    }

    // private helper methods
    /*
     * Adds the Component comp to the layout with the constraints
     * below.
     * @param comp the component to add to the layout.
     * @param x the column to add the component to.
     * @param y the row to add the component to.
     */
    private void add(Component comp, int x, int y) {
        GridBagConstraints gbc = this.gbc;

        gbc.gridx = x;
        gbc.gridy = y;

        // Any other style value keeps the weightx left by the previous add, because gbc is shared.
        switch (columnStyles[x]) {
            case VARIABLE_WIDTH:
                gbc.weightx = 1.0;
                break;
            case STATIC_WIDTH:
                gbc.weightx = 0.0;
                break;
        }

        gbc.insets = getRowInsets(y);

        // An alignment outside the four constants likewise keeps the previous anchor and fill.
        if (columnAlignment[x] == FILL) {
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill   = GridBagConstraints.HORIZONTAL;
        } else if (columnAlignment[x] == CENTER) {
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill   = GridBagConstraints.NONE;
        } else if (columnAlignment[x] == WEST) {
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill   = GridBagConstraints.NONE;
        } else if (columnAlignment[x] == EAST) {
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill   = GridBagConstraints.NONE;
        }

        gridBag.addLayoutComponent(comp, gbc);
        // Advances to the next cell and wraps at the last column. With 3 columns, after (1,0) the
        // next cell is (2,0), and after (2,0) it is (1... no: (0,1). An explicit Point restarts
        // the sequence from there.
        nextLocation.x = (x + 1) % columns;
        nextLocation.y = y + (x + 1) / columns;
    }
}
