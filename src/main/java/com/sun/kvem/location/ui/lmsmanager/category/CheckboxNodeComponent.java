/*
 * Draws one category tree row as a horizontal strip of checkbox, icon and name label, separated by
 * 2-pixel struts. Text, check state and icon are passed straight to those children, while
 * foreground and background colours go only to the name label. setFocus just records a flag, which
 * paint reads to draw a border around the name.
 */
package com.sun.kvem.location.ui.lmsmanager.category;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

// component
public class CheckboxNodeComponent extends JPanel {
    JLabel lblIcon = new JLabel();
    JLabel lblName = new JLabel();
    JCheckBox cbNode = new JCheckBox();

    boolean focused = false;
    
    /**
     * Read from the look and feel when the component is built; if the look and feel has no such
     * colour, paintFocus draws nothing.
     */
    Color bfColor = UIManager.getColor("Tree.selectionBorderColor");

    public CheckboxNodeComponent() {
        cbNode.setBorder(null);
        cbNode.setOpaque(false);
        cbNode.setFocusable(false);
        // The label is opaque so that the background set through setBackground fills it as the
        // selection highlight.
        lblName.setOpaque(true);
        lblName.setFocusable(false);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setFocusable(false);

        cbNode.setFocusable(false);
        add(cbNode);
        add(Box.createHorizontalStrut(2));
        add(lblIcon);
        add(Box.createHorizontalStrut(2));
        add(lblName);
        add(Box.createHorizontalStrut(2));
    }

    public String getText() {
        return lblName.getText();
    }
    public void setText(String s) {
        lblName.setText(s);
    }
    public boolean getSelected() {
        return cbNode.isSelected();
    }
    public void setSelected(boolean b) {
        cbNode.setSelected(b);
    }
    public void setFocus(boolean focused) {
        this.focused = focused;
    }
    public void setIcon(Icon ico) {
        lblIcon.setIcon(ico);
    }

    public void setForeground(Color c) {
        // may be called by the superclass constructor before the fields exist
        if (cbNode == null ||
            lblName == null ||
            lblIcon == null) 
        {
            return;
        }

        lblName.setForeground(c);
    }
    /**
     * Uses the same guard as setForeground; only the name label takes the colour, so the checkbox
     * and icon stay on the panel's own background.
     */
    public void setBackground(Color c) {
        if (cbNode == null ||
            lblName == null ||
            lblIcon == null) 
        {
            return;
        }

        lblName.setBackground(c);
    }
    /**
     * Listeners go to the checkbox, so they hear each check or uncheck of the node.
     */
    public void addItemListener(ItemListener il) {
        cbNode.addItemListener(il);
    }
    public void removeItemListener(ItemListener il) {
        cbNode.removeItemListener(il);
    }

    /**
     * The rectangle is drawn after the children so it lies on top; a name label at x=40, y=0,
     * sized 60 by 18, gives drawRect(39, 0, 61, 17).
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (focused) {
            paintFocus(g, lblName.getX()-1, lblName.getY(), 
                lblName.getWidth()+1, lblName.getHeight()-1);
        }
    }
    
    private void paintFocus(Graphics g, int x, int y, int w, int h) {
        if (bfColor != null) {
            g.setColor(bfColor);
            g.drawRect(x, y, w, h);
        }
    }
}
