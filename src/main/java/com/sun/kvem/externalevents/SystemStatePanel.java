/*
 * A Swing panel lets the user set the device form factor to open, closed or unknown with three
 * radio buttons. Each click writes the choice into the shared SystemStatesProperties singleton
 * under FORMFACTOR. When the choice differs from the static formFactorState, the panel also
 * switches the main screen and injects an event through EventBridge. The "external.mode" device
 * property decides whether rotate events or open/closed events are sent. The buttons stay disabled
 * unless the "external" device property reads as true, and the panel offers itself to the
 * event-generator UI through getTitle and getGUI.
 */
package com.sun.kvem.externalevents;

import com.sun.kvem.Device;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.midp.EventBridge;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SystemStatePanel extends JPanel implements EventGenUI {
    private static final String FORMFACTOR_HEADER =
            ToolkitResources.getString("SAMSUNG_SYSTEM_PANEL_FORMFACTOR_HEADER");
    private static final String VERISON =
            ToolkitResources.getString("SAMSUNG");
    
    
    /** Creates a new instance of SystemStatePanel */
    public SystemStatePanel() {
        //Listen for system state variable changes
        systemStatesProps.addListener(new PanelListener());
        
        // BorderLayout is required because addTabsPanel places tabbedPanel at CENTER. Field
        // initializers run before this constructor body, so systemStatesProps and the panel fields
        // already exist here even though they are declared further down.
        setLayout(new BorderLayout());
        
        addTabsPanel();
    }
    
    private class PanelListener implements PropertyChangeListener {
        PanelListener() {}
        
        public void propertyChange(PropertyChangeEvent evt) {
            String newVal = (String)evt.getNewValue();
        }
    }
    
    /**
     * This is the shared singleton, so every put made here also notifies every listener registered
     * on it, PanelListener included.
     */
    private SystemStatesProperties systemStatesProps =
            SystemStatesProperties.getSystemStatesPropsObj();
    
    /**
     * The value is static, so all instances share it: 1 is open, 0 is closed and -1 is unknown. It
     * starts at 1 to match the preselected Open button and the OPEN value that the properties
     * start with.
     */
    private static int formFactorState = 1; //Open
    private JPanel tabbedPanel = new JPanel();
    private JPanel radiosPanel = new JPanel();
    private JTabbedPane tabs = new JTabbedPane();
    private JPanel propertiesPanel = new JPanel();
    private JPanel samsungPropertiesPanel = new JPanel();
    
    private JPanel formFactorPan = new JPanel();
    
    /**
     * Builds the nesting from the inside out: the titled samsungPropertiesPanel goes into the
     * vertical propertiesPanel, which goes into the etched tabbedPanel, which fills the centre of
     * this panel.
     */
    private void addTabsPanel() {
        propertiesPanel.setLayout(new BoxLayout(propertiesPanel,
                BoxLayout.Y_AXIS));
        samsungPropertiesPanel.setLayout(new BoxLayout(samsungPropertiesPanel,
                BoxLayout.Y_AXIS));
        samsungPropertiesPanel.setBorder(
                BorderFactory.createTitledBorder(VERISON));
        
        addProperties();
        
        propertiesPanel.add(samsungPropertiesPanel, BorderLayout.NORTH);
        
        tabbedPanel.setLayout(new BorderLayout());
        tabbedPanel.setBorder(BorderFactory.createEtchedBorder());
        tabbedPanel.add(BorderLayout.CENTER , propertiesPanel);
        
        add(tabbedPanel, BorderLayout.CENTER);
    }
    
    private void addProperties() {
        addFormFactorButtons();
    }
    
    private JRadioButton ffOpenRButoon;
    private JRadioButton ffClosedRButton;
    private JRadioButton ffUnknownRButton;
    
    private ButtonGroup formFactorGroup = new ButtonGroup();
    
    /**
     * Each button's label and its action carry the same localized string, so the equals checks in
     * FormFactorButtonAction match the button that was clicked.
     */
    private void addFormFactorButtons() {
        ffOpenRButoon = new JRadioButton(systemStatesProps.OPEN);
        ffOpenRButoon.addActionListener(
                new FormFactorButtonAction(systemStatesProps.OPEN));
        ffClosedRButton = new JRadioButton(systemStatesProps.CLOSED);
        ffClosedRButton.addActionListener(
                new FormFactorButtonAction(systemStatesProps.CLOSED));
        ffUnknownRButton = new JRadioButton(systemStatesProps.UNKNOWN);
        ffUnknownRButton.addActionListener(
                new FormFactorButtonAction(systemStatesProps.UNKNOWN));
        
        // The ButtonGroup keeps the three buttons mutually exclusive, so only one form factor is
        // selected at a time.
        formFactorGroup.add(ffOpenRButoon);
        formFactorGroup.add(ffClosedRButton);
        formFactorGroup.add(ffUnknownRButton);
        // setSelected does not fire ActionListeners, so startup stores nothing and injects no
        // event; the state stays at 1.
        ffOpenRButoon.setSelected(true);
        
        formFactorPan.setLayout(new FlowLayout(FlowLayout.LEFT));
        formFactorPan.setBorder(
                BorderFactory.createTitledBorder(FORMFACTOR_HEADER));
        
        formFactorPan.add(ffOpenRButoon);
        formFactorPan.add(ffClosedRButton);
        formFactorPan.add(ffUnknownRButton);
        
        samsungPropertiesPanel.add(formFactorPan);
        
        String val = Device.getProperty("external");
        
        // Boolean.valueOf is true only for "true" in any case. For example, "TRUE" leaves the
        // buttons enabled, while "yes" or a missing property (null) disables all three.
        boolean isEmulator = Boolean.valueOf(val).booleanValue();
        
        if(!isEmulator) {
            ffOpenRButoon.setEnabled(false);
            ffClosedRButton.setEnabled(false);
            ffUnknownRButton.setEnabled(false);
        }
    }
    
    /**
     * Builds a field that accepts only text whose length equals lowerLen or upperLen and that
     * parses as an int; anything else falls back to prevText. With lengths 3 and 5, "123" is kept,
     * "12a" fails to parse and reverts, and "1234" reverts because of its length.
     */
    private JTextField makeMyTxtField(String defText, int lowerLen, int upperLen) {
        JTextField txtField = new JTextField(defText) {
            String prevText = getText();
            
            public void setText(String text) {
                if(text.length() == lowerLen || text.length() == upperLen){
                    try {
                        //Make sure number.
                        int integer = Integer.parseInt(text);
                    } catch(NumberFormatException nfe) {
                        //Get previous value
                        super.setText(prevText);
                        return;
                    }
                    
                    super.setText(text);
                    // prevText is updated only after a value passes both checks, so it always
                    // holds the last accepted text.
                    prevText = text;
                } else {
                    super.setText(prevText);
                }
            }
        };
        
        // Typing edits the document directly without going through setText, so pressing Enter
        // sends the current text back through the validating setText.
        txtField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JTextField tmpField = (JTextField)e.getSource();
                tmpField.setText(tmpField.getText());
            }
        });
        
        txtField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                
            }
            // Leaving the field runs the same validation as pressing Enter, so unchecked text
            // cannot stay after focus moves away.
            public void focusLost(FocusEvent e) {
                JTextField tmpField = (JTextField)e.getSource();
                tmpField.setText(tmpField.getText());
            }
        });
        
        return txtField;
    }
    
    /**
     * Holds a fixed key and value. Every click calls put, and put notifies listeners even when the
     * stored value is already the same.
     */
    private class ButtonAction implements ActionListener {
        private String systemState = "";
        private String stateVal= "";
        
        private ButtonAction(String systemState, String stateVal) {
            this.systemState = systemState;
            this.stateVal = stateVal;
        }
        
        public void actionPerformed(ActionEvent e) {
            //When ever a JRadioButton changes state this method will
            //set the system state value in systemStatesProps.
            systemStatesProps.put(systemState, stateVal);
        }
        public String getStateVal() {
            return stateVal;
        }
    }
    
    /**
     * Writes one value under every key in the array, so listeners are notified once for each key.
     */
    private class MultiButtonAction implements ActionListener {
        private String[] systemState;
        private String stateVal = "";
        
        private MultiButtonAction(String[] systemState, String stateVal) {
            this.systemState = systemState;
            this.stateVal = stateVal;
        }
        
        public void actionPerformed(ActionEvent e) {
            //When ever a JRadioButton changes state this method will
            //set the system state value in systemStatesProps.
            for(int ii = 0; ii < systemState.length; ii++) {
                systemStatesProps.put(systemState[ii], stateVal);
            }
        }
        public String getStateVal() {
            return stateVal;
        }
    }
    
    /**
     * Stores the value first, then runs a transition only if the state actually changes. For
     * example, clicking Closed while formFactorState is 0 stores CLOSED again but injects nothing.
     */
    public class FormFactorButtonAction
            extends ButtonAction implements ActionListener {
        private FormFactorButtonAction(String stateVal) {
            super(systemStatesProps.FORMFACTOR, stateVal);
        }
        
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            
            if(getStateVal().equals(systemStatesProps.OPEN) &&
                    formFactorState != 1) {
                openFormFactor();
            } else if(getStateVal().equals(systemStatesProps.CLOSED) &&
                    formFactorState != 0) {
                closeFormFactor();
            } else if(getStateVal().equals(systemStatesProps.UNKNOWN) &&
                    formFactorState != -1) {
                formFactorNotAvailable();
            }
        }
    }
    
    /**
     * In rotate mode, moving from unknown to open only restores the main screen. Entering unknown
     * in rotate mode already rotated back if the device was closed, so a second rotate event would
     * flip the screen the wrong way.
     */
    public void openFormFactor() {
        boolean isRotate =
                "rotate".equalsIgnoreCase(Device.getProperty("external.mode"));
        // This has to be read before the next line overwrites formFactorState.
        boolean wasUnknown = formFactorState == -1;
        formFactorState = 1;
        if(isRotate) {
            Screen.setMainScreen(true);
            if(!wasUnknown) {
                EventBridge.injectEvent(
                        11,
                        systemStatesProps.FORM_FACTOR_SCREEN_ROTATE, 0, 0);
            }
        } else {
            Screen.setMainScreen(true);
            EventBridge.injectEvent(
                    11,
                    systemStatesProps.FORM_FACTOR_SYSTEM_OPEN, 0, 0);
        }
    }
    
    /**
     * This always injects an event. In rotate mode it sends the same rotate code that opening
     * uses; otherwise it sends the closed code.
     */
    public void closeFormFactor() {
        boolean isRotate =
                "rotate".equalsIgnoreCase(Device.getProperty("external.mode"));
        formFactorState = 0;
        if(isRotate) {
            Screen.setMainScreen(false);
            EventBridge.injectEvent(
                    11,
                    systemStatesProps.FORM_FACTOR_SCREEN_ROTATE, 0, 0);
        } else {
            Screen.setMainScreen(false);
            EventBridge.injectEvent(
                    11,
                    systemStatesProps.FORM_FACTOR_SYSTEM_CLOSED, 0, 0);
        }
    }
    
    /**
     * In non-rotate mode, unknown behaves like open and sends the open code. In rotate mode it
     * rotates back only when the current state is closed. For example, going from closed (0) to
     * unknown turns the main screen on, injects a rotate event and sets the state to -1.
     */
    private void formFactorNotAvailable() {
        boolean isRotate =
                "rotate".equalsIgnoreCase(Device.getProperty("external.mode"));
        if(!isRotate) {
            Screen.setMainScreen(true);
            EventBridge.injectEvent(
                    11,
                    systemStatesProps.FORM_FACTOR_SYSTEM_OPEN, 0, 0);
            formFactorState = -1;
        } else {
            if(formFactorState == 0) {
                //If form factor is closed then open it.
                Screen.setMainScreen(true);
                EventBridge.injectEvent(
                        11,
                        systemStatesProps.FORM_FACTOR_SCREEN_ROTATE, 0, 0);
            }
            formFactorState = -1;
        }
    }
    
    /**
     * Each insert, remove or attribute change pushes the whole field text into the properties
     * under systemState. stateVal keeps the last text that was sent.
     */
    private class DocumentTextListener implements DocumentListener {
        private String systemState = "";
        private JTextField field;
        private String stateVal= "";
        
        private DocumentTextListener(String systemState, JTextField field) {
            this.systemState = systemState;
            this.field = field;
        }
        
        public void changedUpdate(DocumentEvent evt) {
            stateVal = field.getText();
            systemStatesProps.put(systemState, stateVal);
        }
        public void removeUpdate(DocumentEvent evt) {
            stateVal = field.getText();
            systemStatesProps.put(systemState, stateVal);
        }
        public void insertUpdate(DocumentEvent evt) {
            stateVal = field.getText();
            systemStatesProps.put(systemState, stateVal);
        }
    }
    
    /**
     * The parent frame is ignored, since the panel needs no reference to it.
     */
    public void setParent(JFrame parent) {
    }
    
    public String getTitle() {
        return ToolkitResources.getString("SAMSUNG_SYSTEM_STATES");
    }
    
    public JPanel getGUI() {
        return this;
    }
    
    /**
     * Returns null for every eventType.
     */
    public String getEventData(String eventType) {
        return null;
    }
    
    /**
     * Works in two passes: the first finds the largest preferred width and height, and the second
     * gives every component that size. For example, 80x20 and 60x30 both become 80x30. An empty
     * array changes nothing. A null element throws during the first pass, before any size is set,
     * and the error is printed.
     */
    private void setUnifiedSizeForContainers(final JComponent[] containers) {
        //Look for the largest sized Container in containers
        double containerWidth = 0;
        double containerHeight = 0;
        double prevContainerWidth = 0;
        double prevContainerHeight = 0;
        
        Container myContainer = new JRadioButton();
        
        try {
            for(int ii = 0; ii < containers.length; ii++) {
                myContainer = containers[ii];
                containerWidth =
                        myContainer.getPreferredSize().getWidth();
                containerHeight =
                        myContainer.getPreferredSize().getHeight();
                
                if(containerWidth > prevContainerWidth) {
                    prevContainerWidth = containerWidth;
                }
                if(containerHeight > prevContainerHeight) {
                    prevContainerHeight = containerHeight;
                }
            }
            
            Dimension myDimension = new Dimension();
            myDimension.setSize(prevContainerWidth, prevContainerHeight);
            
            for(int ii = 0; ii < containers.length; ii++) {
                containers[ii].setPreferredSize(myDimension);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * setEnabled reaches only the children of direct JPanel children. It does not call super, so
     * the panel's own enabled state and its direct non-panel children are left unchanged.
     */
    public class DisabledPanel extends JPanel {
        public void setEnabled(boolean b) {
            //Set the enabled state of the components inside child panels
            
            Component[] thisComponents = getComponents();
            
            for(int ii = 0; ii < thisComponents.length; ii++) {
                Component tmpComponent = thisComponents[ii];
                
                if(tmpComponent instanceof JPanel){
                    Component[] subComponents =
                            ((JPanel)tmpComponent).getComponents();
                    
                    for(int jj = 0; jj < subComponents.length; jj++) {
                        subComponents[jj].setEnabled(b);
                    }
                }
            }
        }
    }
}
