package com.sun.kvem.environment;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Event generation UI layer of MVC. Objects that implement this interface
 * must provide the following methods:
 * <p><ul>
 * <li>getGUI() for this object must return a non-null JPanel.
 * <li>getTitle() should return a title to be displayed on the Log Panel.
 * </ul><p>
 * The notion here is that the Emulator should always add a Log Panel
 * to the set of GUIs; the user can scroll through these by using a 
 * tabbed pane. The panel might have a subset of the set of possible
 * GUIs to conserve screen space. 
 * <p>
 * An EventGenUI's getGUI may return the same JPanel object to display 
 * on the window. The panel will be removed (setVisible(false)) before being 
 * added to the container.
 */
public interface EventGenUI {

    /**
     * Sets the parent frame for this UI. Called after UI has been 
     * instantiated. Note that the frame routines may need to perform
     * validate and setVisible calls as necessary.
     *
     * @param parent parent frame
     */
    public void setParent(JFrame parent);

    /** 
     * Returns a title for this UI. This is used as the 
     * title of the Panel.
     */
    public String getTitle();

    /** 
     * Returns a panel containing the GUI interface to be displayed 
     * for this object. It must return a non-null JPanel pointer.
     * The panel will be removed (setVisible(false)) before 
     * being added to the container.
     */
    public JPanel getGUI();

    /** 
     * Returns a string representing the current event data for the Log.
     */
    public String getEventData(String timestamp);
}
