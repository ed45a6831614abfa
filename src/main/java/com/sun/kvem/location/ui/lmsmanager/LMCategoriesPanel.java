package com.sun.kvem.location.ui.lmsmanager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * LMS Categories panel.
 */
public class LMCategoriesPanel extends JPanel {

    public static final int UNSELECTED = 0;
    public static final int SELECTED = 1;
    public static final int UNKNOWN = 2;

    private String[] selectableCategories;
    private JCheckBox[] checkBoxes;
    
    /**
     *  CheckBox model with tree states: selected, not-selected 
     *  and undefined. The third state is set through setStates.
     */
    private static class TristateButtonModel extends JToggleButton.ToggleButtonModel {
        /**
         * If model is modified, set this to true, see isModified
         */
        private boolean changed;
        private boolean unknown;

        
        /**
         * Override selected state settings to set changed flag,
         * changed flag is used in isModified() method
         * @param selected - t/f
         */
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            // Every setSelected call marks the model changed, even if the value does not change,
            // and leaves the undefined state.
            changed = true;
            unknown = false;
        }
        
        /**
         * Directly set changed flag, changed flag is used in
         * isModified() method
         * @param changed - t/f
         */
        public void setChanged(boolean changed) {
            this.changed = changed;
        }
        
        /**
         * Set undefined state
         * @param unknown - t/f
         */
        public void setUnknown(boolean unknown) {
            this.unknown = unknown;
        }

        /**
         * Check if this model has changed
         * @return t/f
         */
        public boolean hasChanged() {
            return changed;
        }

        /**
         * Check if this model is in undefined state
         * @return t/f
         */
        public boolean isUnknown() {
            return unknown;
        }
    }

    /** 
     * CheckBox normal icon which is displayed whether the model is
     * in unselected/selected state is extended to draw stripes 
     * structure inside whole box to show that model is in undefined state.
     */
    private static class TristateCheckBoxIcon implements Icon {

        private int iconWidth, iconHeight;
        private final Icon bgroundIcon;
        private final Icon overlayIcon;

        /**
         * Create icon with stripes (crossed box) of specific size.
         * The stripes are filled with white and the "controlShadow"
         * color of the UIManager.
         * @param width The width of returned icon
         * @param height The height of returned icon
         * @return Icon with crossed box
         */
        private static Icon createOverlayIcon(int width, int height) {
            // Create a bitmap with 1 bit depth, looks like this:
            // 10101010
            //   ....
            //   ....
            // 01010101
            //   ....
            //   ....
            //   The pattern alternates from line to line.
            Color color = UIManager.getColor("controlShadow");
            // Falls back to gray when the look and feel has no "controlShadow" color.
            int[] colors = new int[] {0x00FFFFFF, (color != null ? color.getRGB() : 0x00808080)};
            // 1 bit, 2 entries, and index 0 transparent, so only the shadow pixels cover the box.
            IndexColorModel colorModel = new IndexColorModel(1, 2, colors, 0, false, 0, 0);
            WritableRaster raster = colorModel.createCompatibleWritableRaster(width, height);
            DataBuffer dataBuffer = raster.getDataBuffer();
            int len = dataBuffer.getSize();
            // Rows are packed one bit per pixel and padded to whole bytes, e.g. width 11 gives
            // (11+7)>>>3 = 2 bytes per row.
            int bytesPerLine = (width + 7) >>> 3;
            int start = 0x000000AA;
            int nextLineDelta = bytesPerLine;
            // m counts the bytes left in the current row; when it reaches 0 the pattern flips, so
            // 0xAA and 0x55 rows alternate and form a checkerboard.
            for (int k = 0, m = nextLineDelta; k < len; k++, m--) {
                if (m == 0) {
                    start ^= 0x000000FF;
                    m = nextLineDelta;
                }
                dataBuffer.setElem(k, start);
            }

            // Create the Icon
            BufferedImage image = new BufferedImage(colorModel, raster, false, null);
            return new ImageIcon(image);
        }

        /**
         * Create TristateCeckBoxIcon from a background icon. This
         * can be an icon for a checkbox which is returned from
         * UIManager.getIcon("CheckBox.icon") method call.
         * @param bgroundIcon Background icon, must not be null
         */
        public TristateCheckBoxIcon(Icon bgroundIcon) {
            this.bgroundIcon = bgroundIcon;
            this.iconWidth = bgroundIcon.getIconWidth();
            this.iconHeight = bgroundIcon.getIconHeight();
            // The overlay is 2 pixels smaller each way and painted at x+1, y+1 so the stripes stay
            // inside the box's 1-pixel frame; the background icon must be at least 3x3 so the
            // raster size stays positive.
            this.overlayIcon = createOverlayIcon(iconWidth - 2, iconHeight - 2);
        }

        /**
         * Get icon height
         * @return Icon height
         */
        public int getIconHeight() {
            return iconHeight;
        }
        
        /**
         * Get icon width
         * @return Icon width
         */
        public int getIconWidth() {
            return iconWidth;
        }

        /**
         * Paint the icon on component
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            bgroundIcon.paintIcon(c, g, x, y);
            // Assumes the component is a JCheckBox with a TristateButtonModel, as the constructor
            // sets up.
            if (((TristateButtonModel)((JCheckBox)c).getModel()).isUnknown()) {
                overlayIcon.paintIcon(c, g, x + 1, y + 1);
            }
        }
        
    } 

    /**
     * CTOR
     * @param categories - category array
     */
    public LMCategoriesPanel(String[] categories) {
        super(new BorderLayout());
        
        this.selectableCategories = categories;
        // checkBoxes is indexed in parallel with selectableCategories.
        this.checkBoxes = new JCheckBox[categories.length];
        
        Border border = BorderFactory.createEmptyBorder(4,4,4,4);
        
        Icon icon = UIManager.getIcon("CheckBox.icon");
        // Without a look-and-feel icon, setIcon(null) keeps the default icon and the undefined
        // state is not drawn.
        if (icon != null) {
            icon = new TristateCheckBoxIcon(icon);
        }

        Box box = new Box(BoxLayout.Y_AXIS);
        
        for (int i=0; i<categories.length; i++) {
            checkBoxes[i] = new JCheckBox(categories[i]);
            checkBoxes[i].setModel(new TristateButtonModel());
            checkBoxes[i].setIcon(icon);
            box.add(checkBoxes[i]);
        }

        JScrollPane pane = new JScrollPane(box);
        // A zero preferred size lets the parent layout size the pane; the scroll bars handle any
        // overflow.
        pane.setPreferredSize(new Dimension(0, 0));
        pane.setBorder(border);
        add(pane, BorderLayout.CENTER);
    }

    /**
     * Check if list of categories has been modified
     * @return true if any checkbox has been turned on/off,
     *         false otherwise
     */
    public boolean isModified() {
        for (int i=0; i<selectableCategories.length; i++) {
            // True if any box was set since the last setCategories or setStates.
            if (((TristateButtonModel)checkBoxes[i].getModel()).hasChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set categories according to given array.
     * @param categoryArray The array of categories to set or null
     *        if all are to be set to false
     */
    public void setCategories(String[] categoryArray) {
        // A null array clears every box without counting as a modification.
        if (categoryArray == null) {
            for (int i=0; i<selectableCategories.length; i++) {
                TristateButtonModel model = 
                    ((TristateButtonModel)checkBoxes[i].getModel());
                model.setSelected(false);
                model.setUnknown(false);
                model.setChanged(false);
            }
            return;
        }
        
        for (int i=0; i<selectableCategories.length; i++) {
            int j=0;
            // Linear search; j stops below categoryArray.length only if the category is found.
            for (j=0; 
                 j<categoryArray.length && 
                 !selectableCategories[i].equals(categoryArray[j]); 
                 j++)
                ;
            TristateButtonModel model = 
                ((TristateButtonModel)checkBoxes[i].getModel());
            // Resetting unknown and changed after setSelected makes this the new unmodified
            // baseline.
            model.setSelected((j < categoryArray.length));
            model.setUnknown(false);
            model.setChanged(false);
        }
    }


    /**
     * Get selected categories.
     * @return String array of selected categories or empty array
     */
    public String[] getSelectedCategories() {
        int size = 0;
        
        for (int i=0; i<selectableCategories.length; i++) {
            TristateButtonModel model = 
                ((TristateButtonModel)checkBoxes[i].getModel());
            // An unknown model still has its selected flag on, so it must be excluded here and in
            // the fill loop below, or the count and the array would not match.
            if (model.isSelected() && !model.isUnknown()) {
                ++size;
            }
        }
        
        String[] selectedArray = new String[size];
        int k = 0;

        for (int i=0; i<selectableCategories.length; i++) {
            TristateButtonModel model = 
                ((TristateButtonModel)checkBoxes[i].getModel());
            if (model.isSelected() && !model.isUnknown()) {
                selectedArray[k++] = selectableCategories[i];
            }
        }

        return selectedArray;
    }

    /**
     * Set states of model to UNSELECTED, SELECTED or UNKNOWN states
     * @param states Array of states
     * @see #getStates()
     * @see #UNSELECTED
     * @see #SELECTED
     * @see #UNKNOWN
     */
    public void setStates(int[] states) {
        for (int i=0; i<selectableCategories.length; i++) {
            TristateButtonModel model = 
                ((TristateButtonModel)checkBoxes[i].getModel());
            // Order matters: setSelected clears the unknown flag and sets changed, so setUnknown
            // and setChanged(false) must follow it. Any value other than UNSELECTED leaves the
            // selected flag on, including UNKNOWN; states needs at least one entry per category.
            model.setSelected(states[i] != UNSELECTED);
            model.setUnknown(states[i] == UNKNOWN);
            model.setChanged(false);
        }

    }
    
    /**
     * Get states of model UNSELECTED, SELECTED or UNKNOWN states
     * @see #setStates(int[])
     * @see #UNSELECTED
     * @see #SELECTED
     * @see #UNKNOWN
     * @return states Array of states
     */
    public int[] getStates() {
        int[] states = new int[selectableCategories.length];
        
        for (int i=0; i<selectableCategories.length; i++) {
            TristateButtonModel model = 
                ((TristateButtonModel)checkBoxes[i].getModel());
            // Unknown is tested first because setStates leaves the selected flag on for UNKNOWN
            // models.
            if (model.isUnknown()) {
                states[i] = UNKNOWN;
            } else if (model.isSelected()) {
                states[i] = SELECTED;
            } else {
                states[i] = UNSELECTED;
            }
        }

        return states;
    }

}
