/*
 * Table cell renderer that shows a Utility as HTML text next to its icon, using a shared
 * placeholder icon when the utility has none. getSize estimates the space a utility needs from the
 * icon size, the gap between icon and text, the width of the label and the border insets, without
 * rendering anything. The text alignment chosen at construction sets the paragraph alignment of
 * every label.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.ToolkitDirs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class SimpleUtilityRenderer extends DefaultTableCellRenderer 
        implements UtilityRenderer {
    
    /**
     * Loaded once by the static block, and stays null if loading throws. The code below checks for
     * null before using it.
     */
    private static Icon DEFAULT_EMPTY_ICON = null;
    
    private int textAlignment;
    
    /**
     * Shared by all instances, with insets of 6 at the top, left and bottom and 0 on the right.
     */
    private static Border border = new EmptyBorder(6,6,6,0);
    
    static {
        // Initializing static variables
        
        try
        {
            String imgName = ToolkitDirs.LIB+"/images/"+
                    "empty-util-small.gif";
            
            DEFAULT_EMPTY_ICON = new ImageIcon(imgName);
        }
        catch (Exception ex) {
            // Ignore
        }
    }
    
    
    
    public SimpleUtilityRenderer() {
        this(SwingConstants.LEFT);
    }
    
    /**
     * The alignment is used only by decorateLabel: LEFT and RIGHT map to the matching alignment,
     * and any other value centers the text.
     */
    public SimpleUtilityRenderer(int textAlignment) {
        this.textAlignment = textAlignment;
        
        setBorder(border);
        setIconTextGap(6);
        setText("");
        setIcon(null);
        setVerticalAlignment(SwingConstants.CENTER);
    }
    
    /**
     * Example: with a 16x16 icon, the height is 16+6+6=28 and the width is 16+6 (gap)+label
     * width+6+0. The raw label is measured, not the HTML text that is actually drawn.
     */
    public Dimension getSize(Utility utility) {
        
        Icon icon = utility.getIcon();
        String label = utility.getLabel();
        int width = 0;
        int height = 0;
        
        if (icon == null) {
            icon = DEFAULT_EMPTY_ICON;
        }
        
        height = (icon != null) ? icon.getIconHeight() : 0;
        // The cast holds because the border field is always an EmptyBorder.
        Insets insets = ((EmptyBorder) border).getBorderInsets();
        if (insets != null) {
            height += insets.top + insets.bottom;
        }
        
        width = (icon != null) ? icon.getIconWidth() : 0;
        width += getIconTextGap();
        width += getFontMetrics(getFont()).stringWidth(label);
        if (insets != null) {
            width += insets.left + insets.right;
        }
        
        return new Dimension(width, height);
    }
    
    public Component getTableCellRendererComponent(JTable table,
            Object value, 
            boolean isSelected, 
            boolean hasFocus, 
            int row, 
            int column) {
        
        // The superclass sets the colours for selection and focus and takes its text from value.
        // The lines below replace that text and the icon.
        super.getTableCellRendererComponent(table, value, isSelected, 
                hasFocus, row, column);
        
        // A null value, or one that is not a Utility, returns null instead of a component.
        if (value == null) {
            return null;
        }
        
        if (value instanceof Utility) {
            Utility utility = (Utility)value;
            setText(decorateLabel(utility.getLabel(), textAlignment));
            Icon icon = utility.getIcon();
            // An icon is set on every call because this one component is reused for each cell, and
            // an icon left from an earlier cell would otherwise remain.
            if (icon != null) {
                setIcon(icon);
            }
            else {
                setIcon(DEFAULT_EMPTY_ICON);
            }
        } else {
            return null; 
        }
        
        return this;
    }
    
    /**
     * Example: RIGHT with "Run" gives "<html><p align=right>Run</p></html>". The label is inserted
     * without escaping, so any markup inside it is interpreted as HTML.
     */
    private String decorateLabel(String label, int textAlignment) {
        StringBuffer strBuff = new StringBuffer();
        
        strBuff.append("<html>");
        
        switch (textAlignment) {
            case SwingConstants.LEFT:
                strBuff.append("<p align=left>");
                break;
            case SwingConstants.RIGHT:
                strBuff.append("<p align=right>");
                break;
            default:
                strBuff.append("<p align=center>");
        }
        
        strBuff.append(label);
        strBuff.append("</p></html>");
        
        return strBuff.toString();
    } 
}
