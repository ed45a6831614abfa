package com.sun.kvem.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays components out on a grid of equal cells, like graph paper. Each
 * component is added with a <code>Rectangle</code> constraint giving its
 * first cell (x, y) and the number of cells it spans (width, height). The
 * cells share the container's space equally; hgap and vgap are the gaps
 * between neighbouring cells and at the container's edges.
 */
public class GraphPaperLayout implements LayoutManager2 {

    private Dimension gridSize;
    private int hgap;
    private int vgap;
    private Map constraints = new HashMap();

    public GraphPaperLayout(Dimension gridSize, int hgap, int vgap) {
        this.gridSize = new Dimension(gridSize);
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public void addLayoutComponent(Component comp, Object constraint) {
        // The constraint must be a Rectangle, else ClassCastException; it is copied, so later
        // changes to the caller's Rectangle have no effect.
        constraints.put(comp, new Rectangle((Rectangle) constraint));
    }

    /**
     * A component added without a constraint has no map entry, so both sizing and layout skip it.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }

    /**
     * The size at which the largest cell need of any component (its size
     * spread over the cells it spans) fits every cell.
     */
    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int cellW = 0;
            int cellH = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                Rectangle r = (Rectangle) constraints.get(c);
                if (r == null) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // Ceiling division spreads the size over the span: 100 pixels over 3 cells need 34
                // per cell. A zero span is treated as one.
                cellW = Math.max(cellW, (d.width + r.width - 1) / Math.max(1, r.width));
                cellH = Math.max(cellH, (d.height + r.height - 1) / Math.max(1, r.height));
            }
            Insets in = parent.getInsets();
            // Example: 4 columns of 34 with hgap 5 give 136 + 5 * 5 = 161, plus the insets.
            return new Dimension(
                in.left + in.right + cellW * gridSize.width + hgap * (gridSize.width + 1),
                in.top + in.bottom + cellH * gridSize.height + vgap * (gridSize.height + 1));
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right - hgap * (gridSize.width + 1);
            int h = parent.getHeight() - in.top - in.bottom - vgap * (gridSize.height + 1);
            // Negative space left after gaps and insets is clamped to zero, collapsing every cell.
            double cellW = Math.max(0, w) / (double) gridSize.width;
            double cellH = Math.max(0, h) / (double) gridSize.height;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                Rectangle r = (Rectangle) constraints.get(c);
                if (r == null) {
                    continue;
                }
                // Edges come from rounding cumulative offsets, not per-cell widths, so a span
                // ending at column k and one starting at k are exactly hgap apart and rounding
                // does not accumulate.
                int x0 = in.left + hgap * (r.x + 1) + (int) Math.round(cellW * r.x);
                int y0 = in.top + vgap * (r.y + 1) + (int) Math.round(cellH * r.y);
                int x1 = in.left + hgap * (r.x + r.width) + (int) Math.round(cellW * (r.x + r.width));
                int y1 = in.top + vgap * (r.y + r.height) + (int) Math.round(cellH * (r.y + r.height));
                c.setBounds(x0, y0, x1 - x0, y1 - y0);
            }
        }
    }
}
