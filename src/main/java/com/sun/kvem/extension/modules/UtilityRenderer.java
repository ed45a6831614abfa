package com.sun.kvem.extension.modules;

import java.awt.Dimension;

import javax.swing.table.TableCellRenderer;

/**
 * A table cell renderer that also knows about the size of the component it
 * is about to render.
 * @see javax.swing.table.TableCellRenderer
 */
public interface UtilityRenderer extends TableCellRenderer {
    /**
     * Preferred cell size for this utility, so a table can fit it before rendering.
     */
    Dimension getSize(Utility utility);
}
