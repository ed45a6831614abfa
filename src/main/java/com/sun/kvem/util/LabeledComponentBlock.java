/*
 * A vertical stack of form rows, each an optional text label followed by components laid out left
 * to right in a GridBagLayout panel. Every label's width is measured with the block's own font,
 * and the widest is kept in maxLabelLen. Each time the block lays itself out, every row's leading
 * JLabel is given that width as its preferred and minimum size, so the components in all rows line
 * up behind one label column.
 */
package com.sun.kvem.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabeledComponentBlock extends JPanel {

    Font labelFont;
    FontMetrics fm;
    /**
     * Widest label seen so far, in pixels; it only grows, because rows are never removed here.
     */
    int maxLabelLen = 0;

    public LabeledComponentBlock() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        labelFont = getFont();
        fm = getFontMetrics(labelFont);
    }

    private void setLabelSizes() {
        for (Component comp : getComponents()) {
            if (comp instanceof JPanel) {
                // Only the first child of each row is examined, which is the label when addRow was
                // given one.
                Component child = ((JPanel)comp).getComponent(0);
                if (child instanceof JLabel) {
                    Dimension d = child.getPreferredSize();
                    d.width = maxLabelLen;
                    child.setPreferredSize(d);
                    child.setMinimumSize(d);
                }
            }
        }
    }

    @Override
    public void doLayout() {
        super.doLayout();

        setLabelSizes();
    }


    public void addRow(String label,
                       int[] hStretch,
                       JComponent... comps) {

        // With a null label the row starts directly with the first component and gets no leading
        // strut.
        boolean hasLabel = label != null ? true : false;
        JPanel panel = new JPanel();
        GridBagConstraints gbc;
        int hStretchIdx = 0;
        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));

        int i = 0;                // index to current container item.

        if (hasLabel) {
            panel.add(new JLabel(label));
            int len = fm.stringWidth(label);

            if (maxLabelLen < len) {
                maxLabelLen = len;
            }
        }

        for (JComponent comp : comps) {
            gbc = new GridBagConstraints();

            // hStretch must hold ascending component indices, excluding the label: the pointer
            // advances only on a match, so {0, 2} over three components stretches the first and
            // third, while {2, 0} stretches only the third.
            if ((hStretch.length > hStretchIdx) &&
                (i == hStretch[hStretchIdx])) {
                gbc.weightx = 1.0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                hStretchIdx++;
            }

            // A 6-pixel gap precedes every component except the first one in a row without a
            // label.
            if ((hasLabel || (i > 0))) {
                panel.add(Box.createHorizontalStrut(6));
            }
            panel.add(comp, gbc);
            i++;
        }
        this.add(panel);
    }

    public void addRow(String label,
                       JComponent... comps) {
        // By default only the first component takes the spare width.
        addRow(label, new int[] {0}, comps);
    }
}
