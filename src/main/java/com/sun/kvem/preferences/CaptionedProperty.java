package com.sun.kvem.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The class that defines basic functionality for UI configuration properties
 * with specific caption 
 *
 */
public abstract class CaptionedProperty extends EditableProperty 
    implements SwingConstants {
    /**
     * Rebuilt by insertComponent. It is horizontal for LEFT and RIGHT, and vertical for TOP and
     * BOTTOM.
     */
    private Box box;
    private boolean useColonLabel = true;
    int orientation;

    /**
     * Constructor for the object to be included into window
     * with vertical boxlayout
     * @param props properties containing customizable properties
     * @param caption the label of the UI
     * @param propertyName the name of the property
     */
    public CaptionedProperty(Properties props, String caption, 
                             String propertyName) {
        super(props, caption, propertyName);
        box = Box.createHorizontalBox();
        // The three-argument form always uses LEFT, which gives a horizontal layout.
        orientation = LEFT;
    }
    /**
     * Constructor for the object to be included into window
     * Orientation can request both label and component to be in vertical or 
     * horisontal boxlayout
     * @param props properties containing customizable properties
     * @param caption the label of the UI
     * @param propertyName the name of the property
     * @param orientation the orientation of the UI
     *         CaptionProperty.RIGHT - horizontal layout
     *                                property component to the left of the label
     *         CaptionProperty.LEFT  - horizontal layout
     *                                property component to the right of the label
     *         CaptionProperty.BOTTOM - vertical layout
     *                                property component is on top of the label
     *         CaptionProperty.TOP   - vertical layout
     *                                property component is below the label
     *                                
     */
    public CaptionedProperty(Properties props, String caption, 
                         String propertyName, int orientation) {
        super(props, caption, propertyName);
        // Only LEFT, RIGHT, TOP and BOTTOM are accepted.
        if(orientation == LEFT || orientation == RIGHT) {
            box = Box.createHorizontalBox();
        } else if(orientation == TOP || orientation == BOTTOM) {
	    box = Box.createVerticalBox();
        } else {
            throw new IllegalArgumentException("Wrong Orientation");
        }
        this.orientation = orientation;
    }
    /**
     * Places the property componet into UI window
     * @param control the propert componet to insert into the window
     */
    protected Component insertComponent(Component control) {
        // Clearing first lets createUI be called repeatedly without stacking old controls.
        box.removeAll();
        // LEFT and TOP put an optional ":" label and a 4-pixel gap before the control. RIGHT and
        // BOTTOM put the control first and never add the colon. The gap has zero height, so in a
        // vertical box it adds no space.
        if(orientation == LEFT || orientation == TOP) {
            if (useColonLabel) {
                box.add(new JLabel(":"));
            }
            box.add(Box.createRigidArea(new Dimension(4, 0)));
            box.add(control);
        } else {
            box.add(control);
            box.add(Box.createRigidArea(new Dimension(4, 0)));	
        }
        box.add(Box.createHorizontalGlue());
        // Applies the current enabled state to the newly added children.
        setEnabled(isEnabled(), box);
        return box;
    }
    /**
     * Set the visibility of this UI
     * @param v the flag that sets visibility
     */
    public void setVisible(boolean v) {
        box.setVisible(v);
    }

    /**
     * Enable or disable this UI
     * @param en the flag that sets the enabled state
     */
    public void setEnabled(boolean en) {
	super.setEnabled(en);
	setEnabled(en, box);
    }

    /**
     * Takes effect only at the next insertComponent call.
     */
    public void useColonLabel(boolean yes) {
	useColonLabel = yes;
    }
}
