/*
 * Builds the Swing panel for simulating a location provider: provider state, device orientation,
 * position, and an optional location script that moves the position over time. The emulator pulls
 * the current values through getEventData using one of the four type codes, which returns them as
 * semicolon-separated text. Changes the emulator should notice right away are pushed with
 * EventBridge.injectEvent: provider state changes and every script-driven position update. The
 * orientation sliders and their numeric fields mirror each other through stateChanged and
 * propertyChange, guarded by a shared flag so an update is not echoed back. Editing the script
 * path drops any loaded script, and the start button loads the file again.
 */
package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.LabeledComponentBlock;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

/**
 * Acts as the event generator UI and listens to its own orientation sliders (ChangeListener) and
 * their numeric fields (PropertyChangeListener), so both listener methods must tell their source
 * apart by comparing it with the matching slider or field.
 */
public class LocationEventGenPanel extends JPanel implements EventGenUI, ChangeListener, PropertyChangeListener {
    private static final Debug debug = Debug.create(LocationEventGenPanel.class);

    /**
     * Event type codes accepted by getEventData; STATE and LOCATION are also parsed as integers to
     * build the codes passed to EventBridge.injectEvent.
     */
    private static final String STATE = "4000";
    private static final String ORIENTATION = "4100";
    private static final String LOCATION = "4200";
    private static final String ACCURACY = "4300";

    /**
     * These values match the item order of the orientationState combo box, since the selected
     * index is compared with them directly.
     */
    private static final int ORIENTATION_UNSUPPORTED = 0;
    private static final int ORIENTATION_SUPPORTED = 1;
    private static final int ORIENTATION_UNAVAILABLE = 2;

    private JFrame parent;
    private JComboBox providerState;
    private JComboBox orientationState;
    private ButtonGroup orientationGroup;
    private JCheckBox magneticOrientation;
    private JSlider pitchSlider;
    private JFormattedTextField pitchField;
    private JSlider rollSlider;
    private JFormattedTextField rollField;
    private JSlider azimuthSlider;
    private JFormattedTextField azimuthField;
    private static JFormattedTextField latField;
    private static JFormattedTextField longField;
    private static JFormattedTextField altField;
    private JFormattedTextField hAccField;
    private JFormattedTextField vAccField;
    private static JFormattedTextField speedField;
    private static JFormattedTextField courseField;

    private JTextField scriptField;

    private JButton browseScriptButton;

    // used for tracking JSlider-JFormattedTextField synchronization
    private boolean propertyChange;

    /**
     * Null until the start button loads a file; it is reset to null whenever the script path text
     * changes.
     */
    private LocationScript loadedLocationScript;
    /**
     * Set after a failed load so the start button stays disabled until the path is edited.
     */
    private boolean invalidScriptName;

    private Random generator;
    /**
     * Upper bounds for the random accuracy values reported for the ACCURACY type; they come from
     * system properties in the constructor.
     */
    private float horizontalAccuracy;
    private float verticalAccuracy;

    /**
     * The script navigator panel to use LocationScript
     */
    private class ScriptNavigatorPanel extends ScriptPanel {

        /**
         * Defers to ScriptPanel first; otherwise it enables the button only when a load can be
         * tried: a non-empty path, not marked invalid, and nothing loaded yet. The first click
         * therefore loads rather than starts.
         */
        protected boolean enableStartButton() {
            if (super.enableStartButton()) {
                return true;
            } else {
                return !invalidScriptName
                    && scriptField.getText().length() > 0
                    && loadedLocationScript == null;
            }
        }

        protected void startButtonAction() {
            // The first click loads the file, fills the fields from its current location,
            // subscribes to its changes, and only then asks ScriptPanel whether it can run.
            if (loadedLocationScript == null) {
                try {
                    loadedLocationScript = LocationScript.load(
                            new FileInputStream(scriptField.getText()));
                    updateLocationFromScript();
                    loadedLocationScript.addLocationChangeObserver(locationScriptObserver);
                    loadedLocationScript.addStateChangeObserver(locationScriptObserver);
                    setLocationScript(loadedLocationScript);
                    // After setLocationScript, the base check reflects the loaded script, so a
                    // false result means it has nothing to play.
                    if (super.enableStartButton()) {
                        // script is loaded, let ScriptPanel start it
                        super.startButtonAction();
                    } else {
                        // script is loaded, but doesn't contain any waypoint,
                        // so don't try to start it
                        JOptionPane.showMessageDialog(LocationEventGenPanel.this,
                                ToolkitResources.getString("LAPI.SCRIPT_NO_WAYPOINTS"),
                                ToolkitResources.getString("ERROR"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(LocationEventGenPanel.this,
                            ToolkitResources.getString("LAPI.SCRIPT_LOADING_FAILED"),
                            ToolkitResources.getString("ERROR"),
                            JOptionPane.ERROR_MESSAGE);
                    // Marking the name invalid makes enableStartButton return false, so the button
                    // stays disabled until the document listener clears the flag on the next edit.
                    invalidScriptName = true;
                    updateButtons();
                }
            } else {
                // script is already loaded, let ScriptPanel start it
                super.startButtonAction();
            }
        }
    }

    /**
     * One observer serves both location and state notifications from the script, and both simply
     * reload the position fields.
     */
    private Observer locationScriptObserver = new Observer() {
        public void update(Observable o, Object arg) {
            updateLocationFromScript();
        }
    };

    /**
     * Creates a new instance of LocationEventGenPanel
     */
    public LocationEventGenPanel() {
        // The UI is built before the accuracy bounds are read; any exception is only printed, so
        // the panel may be left partly built.
        try {
            createUI();
            generator = new Random();

            // A missing property defaults to 0, and text that does not parse also falls back to 0,
            // which makes every reported accuracy 0.0.
            String ha = System.getProperty("lapi.horizontalAccuracy", "0");
            String va = System.getProperty("lapi.verticalAccuracy", "0");

            try {
                horizontalAccuracy = Float.parseFloat(ha);
            } catch (NumberFormatException nfe) {
                horizontalAccuracy = 0.0f;
            }
            try {
                verticalAccuracy = Float.parseFloat(va);
            } catch (NumberFormatException nfe) {
                verticalAccuracy = 0.0f;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the data of the gui in a string that is sent to the client.
     *
     * @param type the event type that maps to a specific gui.
     *
     * @return string containing event data.
     */
    public String getEventData(String type) {
        // An unknown type code falls through every branch and returns null.
        String s = null;

        if(type.equals(STATE)) {
            // Reports 1 to 3 for the three provider states, for example 3 when the third item is
            // selected.
            return String.valueOf(providerState.getSelectedIndex() + 1);
        }
        if(type.equals(ORIENTATION)){
            debug.println(1, "Orientation requested");
            // Orientation is reported as "false" when unsupported, as "null" when unavailable, or
            // as azimuth;magnetic;pitch;roll, for example "90;true;-10;0". The numbers are the
            // field values as the fields store them.
            switch (orientationState.getSelectedIndex()) {
                case ORIENTATION_UNSUPPORTED:
                    return "false";
                case ORIENTATION_SUPPORTED:
                    StringBuffer orientation = new StringBuffer();
                    orientation.append(azimuthField.getValue());
                    orientation.append(";");
                    orientation.append(magneticOrientation.isSelected());
                    orientation.append(";");
                    orientation.append(pitchField.getValue());
                    orientation.append(";");
                    orientation.append(rollField.getValue());
                    debug.println(3, "Orientation = {0}", orientation.toString());
                    return orientation.toString();
                case ORIENTATION_UNAVAILABLE:
                    return "null";
            }
        }

        // Reports lat;long;alt;speed;course. A field that was never given a value appends the text
        // "null", because StringBuffer.append(Object) writes "null" for a null reference.
        if(type.equals(LOCATION)){
            StringBuffer location = new StringBuffer();
            location.append(latField.getValue());
            location.append(";");
            location.append(longField.getValue());
            location.append(";");
            location.append(altField.getValue());
            location.append(";");
            location.append(speedField.getValue());
            location.append(";");
            location.append(courseField.getValue());
            debug.println(3, "Location = {0}", location.toString());
            return location.toString();
        }

        if(type.equals(ACCURACY)){
            StringBuffer accuracy = new StringBuffer();
            // Random.nextFloat is in [0, 1), so with horizontalAccuracy 10 each request reports a
            // different value between 0 and just under 10.
            accuracy.append(generator.nextFloat() * horizontalAccuracy);
            accuracy.append(";");
            accuracy.append(generator.nextFloat() * verticalAccuracy);
            debug.println(3, "Accuracy = {0}", accuracy.toString());
            return accuracy.toString();
        }
        return s;
    }

    private void updateLocationFromScript() {
        // A null current location leaves the fields unchanged and sends no event.
        ScriptLocation location = loadedLocationScript.getCurrentLocation();
        if (location != null) {
            latField.setValue(new Double(location.getLatitude()));
            longField.setValue(new Double(location.getLongitude()));

            altField.setValue(new Float(location.getAltitude()));
            // Speed comes from the script itself, not from the waypoint, unlike the other values.
            speedField.setValue(
                new Float(loadedLocationScript.getCurrentSpeed()));
            courseField.setValue(new Float(location.getCourse()));

            // Tells the emulator that new position data exists under the LOCATION code, 4200; the
            // values are then read through getEventData.
            EventBridge.injectEvent(11,
                                Integer.parseInt(LOCATION), 0, 0);
        }
    }

    private void updateSliderStates(){
        // Only the "supported" choice enables the orientation controls; the magnetic checkbox
        // stays enabled in every state.
        boolean isEnabled = (orientationState.getSelectedIndex() == ORIENTATION_SUPPORTED);

        azimuthSlider.setEnabled(isEnabled);
        azimuthField.setEnabled(isEnabled);
        rollSlider.setEnabled(isEnabled);
        pitchSlider.setEnabled(isEnabled);
        rollField.setEnabled(isEnabled);
        pitchField.setEnabled(isEnabled);
    }

    private void createUI() {
        setLayout(new BorderLayout(0, 0));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // top part: Location Provider state

        LabeledComponentBlock locationProvider = new LabeledComponentBlock();
        locationProvider.setBorder(BorderFactory.createTitledBorder(
            ToolkitResources.getString("LAPI.PROVIDER")));

        providerState = new JComboBox(new String[] {
            ToolkitResources.getString("LAPI.PROVIDER_STATE_AVAILABLE"),
            ToolkitResources.getString("LAPI.PROVIDER_STATE_UNAVAILABLE"),
            ToolkitResources.getString("LAPI.PROVIDER_STATE_NO_SERVICE")
        });
        providerState.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The injected code combines the state base and the one-based selection: the third
                // item, index 2, sends 4000 + 2 + 1 = 4003.
                EventBridge.injectEvent(11,
                                        Integer.parseInt(STATE) + providerState.getSelectedIndex() + 1, 0, 0);
            }
        });
        locationProvider.addRow(ToolkitResources.getString("LAPI.PROVIDER_STATE"), new JComponent[] {providerState});

        add(locationProvider, BorderLayout.NORTH);

        // middle part: orientation state

        LabeledComponentBlock orientationStatePanel = new LabeledComponentBlock();
        orientationStatePanel.setBorder(BorderFactory.createTitledBorder(
                ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION")));

        orientationState = new JComboBox(new String[] {
            ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_UNSUPPORTED"),
            ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_SUPPORTED"),
            ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_UNAVAILABLE")
        });
        // Selected before the action listener below is attached, so no event fires;
        // updateSliderStates is therefore called explicitly at the end of createUI.
        orientationState.setSelectedIndex(1);
        orientationStatePanel.addRow(ToolkitResources.getString("LAPI.ORIENTATION_STATE"), new JComponent[] {orientationState});

        // Each slider is paired with a numeric field of the same range: azimuth 0 to 360, pitch
        // -90 to 90, roll -180 to 180, all starting at 0.
        azimuthSlider = createJSlider(0, 360, 0, 60, 15);
        azimuthSlider.addChangeListener(this);
        azimuthField = createSliderField(0, 360);
        azimuthField.addPropertyChangeListener(this);
        orientationStatePanel.addRow(ToolkitResources.getString("LAPI.AZIMUTH"), new JComponent[] {azimuthSlider, azimuthField});

        pitchSlider = createJSlider(-90, 90, 0, 30, 10);
        pitchSlider.addChangeListener(this);
        pitchField = createSliderField(-90, 90);
        pitchField.addPropertyChangeListener(this);
        orientationStatePanel.addRow(ToolkitResources.getString("LAPI.PITCH"), new JComponent[] {pitchSlider, pitchField});

        rollSlider = createJSlider(-180, 180, 0, 60, 15);
        rollSlider.addChangeListener(this);
        rollField = createSliderField(-180, 180);
        rollField.addPropertyChangeListener(this);
        orientationStatePanel.addRow(ToolkitResources.getString("LAPI.ROLL"), new JComponent[] {rollSlider, rollField});

        orientationState.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateSliderStates();
            }
        });

        magneticOrientation = new JCheckBox(
            ToolkitResources.getString("LAPI.MAGNETIC_ORIENTATION"));
        orientationStatePanel.addRow(null, new JComponent[] {magneticOrientation});

        add(orientationStatePanel, BorderLayout.CENTER);

        // bottom part: location

        LabeledComponentBlock location = new LabeledComponentBlock();
        location.setBorder(BorderFactory.createTitledBorder(
            ToolkitResources.getString("LAPI.DEVICE_LOCATION")));

        // The ranges are enforced by the formatters: latitude -90 to 90, longitude -180 to 180,
        // course 0 to 360, speed at least 0, and altitude with no lower bound. No initial value is
        // set.
        latField = createFormattedField(-90, 90);
        longField = createFormattedField(-180, 180);
        altField = createFormattedField(Float.NEGATIVE_INFINITY, Float.MAX_VALUE);
        speedField = createFormattedField(0, Float.MAX_VALUE);
        courseField = createFormattedField(0, 360);

        location.addRow(ToolkitResources.getString("LAPI.LAT"),
            new JComponent[] {latField});
        location.addRow(ToolkitResources.getString("LAPI.LONG"),
            new JComponent[] {longField});
        location.addRow(ToolkitResources.getString("LAPI.ALT"),
            new JComponent[] {altField});
        location.addRow(ToolkitResources.getString("LAPI.SPEED"),
            new JComponent[] {speedField});
        location.addRow(ToolkitResources.getString("LAPI.COURSE"),
            new JComponent[] {courseField});

        location.addRow(null, new JComponent[] {new JSeparator()});

        scriptField = new JTextField(20);
        // Declared final so the document listener below can reach the navigator panel to refresh
        // it.
        final ScriptNavigatorPanel snp = new ScriptNavigatorPanel();
        scriptField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {eventResponse();}
            public void insertUpdate(DocumentEvent e) {eventResponse();}
            public void removeUpdate(DocumentEvent e) {eventResponse();}

            // Any edit to the path detaches the loaded script's observers and hands the navigator
            // a null script. With no script loaded, the edit clears the invalid-name flag so the
            // start button can come back.
            private void eventResponse() {
                if (loadedLocationScript != null) {
                    loadedLocationScript.deleteLocationChangeObserver(locationScriptObserver);
                    loadedLocationScript.deleteStateChangeObserver(locationScriptObserver);
                    loadedLocationScript = null;
                    snp.setLocationScript(loadedLocationScript);
                } else {
                    invalidScriptName = false;
                    snp.updateButtons();
                }
            }
        });

        browseScriptButton = createButton(
                ToolkitResources.getString("LAPI.BROWSE_SCRIPT"),
                ToolkitResources.getString("LAPI.BROWSE_SCRIPT_SHORTCUT"),
                ToolkitResources.getString("LAPI.BROWSE_SCRIPT_TOOLTIP"));
        browseScriptButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                SmartFileChooser jfc = new SmartFileChooser(ToolkitDirs.APPS);
                int choice = jfc.showOpenDialog(parent);

                if (choice == 0) {
                    // Setting the text fires the document listener, which drops any previously
                    // loaded script.
                    scriptField.setText(jfc.getSelectedFile().toString());
                }
            }
        });

        location.addRow(ToolkitResources.getString("LAPI.SCRIPT"), new JComponent[] {scriptField, browseScriptButton});
        location.addRow(null, new JComponent[] {snp});

        add(location, BorderLayout.SOUTH);

        // Syncs the enabled state of the sliders with the preselected orientation choice, since
        // setSelectedIndex ran before its listener was attached.
        updateSliderStates();
    }

    /**
     * Returns the GUI component.
     */
    public JPanel getGUI() {
        return this;
    }

    /**
     * Gets the name of the gui.
     *
     * @return name of the gui.
     */
    public String getTitle() {
        return ToolkitResources.getString("LOCATION");
    }

    /**
     * commitEdit parses the typed text into the value. If the text does not parse or is out of
     * range, setting the current value again restores the field text to the last accepted value.
     */
    private void validate(JFormattedTextField field) {
        try {
            field.commitEdit();
        } catch (ParseException e) {
            field.setValue(field.getValue());
        }
    }

    /**
     * When the parent frame closes, pending edits in the five location fields are committed or
     * reverted, so getEventData does not report half-typed input.
     */
    WindowListener windowListener = new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
            JFormattedTextField fields[] = new JFormattedTextField[] {
                    latField, longField, altField, speedField, courseField
            };
            for (int i = 0; i < fields.length; i++) {
                validate(fields[i]);
            }
        }
    };

    public void setParent(JFrame parent) {
        this.parent = parent;
        // Each call adds the window listener again, so it should be called once per frame.
        parent.addWindowListener(windowListener);
    }

    private JFormattedTextField createFormattedField(float min, float max) {
        NumberFormat format = NumberFormat.getNumberInstance();
        // Shows at least one and up to nine fraction digits, for example 12.5 or 12.123456789,
        // using the default locale's number format.
        format.setMaximumFractionDigits(9);
        format.setMinimumFractionDigits(1);
        NumberFormatter formatter = new NumberFormatter(format);
        // Out-of-range input is rejected by the formatter, so commitEdit throws and validate
        // reverts the field.
        formatter.setMinimum(new Float(min));
        formatter.setMaximum(new Float( max));
        return new JFormattedTextField(formatter);
    }

    private JFormattedTextField createSliderField(float min, float max){
        NumberFormat format = NumberFormat.getNumberInstance();
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setMinimum(new Float(min));
        formatter.setMaximum(new Float( max));
        JFormattedTextField formattedTextField = new JFormattedTextField(formatter);
        // Starts at 0 to match the slider's initial value; the small column count and size keep it
        // beside the slider.
        formattedTextField.setValue(new Float(0));
        formattedTextField.setColumns(4);
        formattedTextField.setMaximumSize(new Dimension(30, 30));
        return formattedTextField;
    }

    private JSlider createJSlider(int min, int max, int value, int mTick, int minTick){
        JSlider slider = new JSlider(min, max, value);
        slider.setMajorTickSpacing(mTick);
        slider.setMinorTickSpacing(minTick);
        slider.setPaintTicks(true);
        // Labels are painted at the major tick spacing, for example every 60 degrees for azimuth.
        slider.setPaintLabels(true);
        return slider;
    }

    public void stateChanged(ChangeEvent e) {
        JSlider jSlider = (JSlider)e.getSource();
        int value = jSlider.getValue();

        // A true flag means this change came from propertyChange setting the slider, so the field
        // is not overwritten. Otherwise a typed 45.7 would be replaced by the slider's integer 45.
        if(propertyChange){
            propertyChange = false;
        } else {
            if(jSlider.equals(pitchSlider)){
                // Setting the field fires propertyChange, which sets the slider to the value it
                // already holds, so no further change event follows.
                pitchField.setValue(new Float(value));
            }
            if(jSlider.equals(azimuthSlider)){
                azimuthField.setValue(new Float(value));
            }
            if(jSlider.equals(rollSlider)){
                rollField.setValue(new Float(value));
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (("value".equals(evt.getPropertyName()))) {
            JFormattedTextField formattedTextField = (JFormattedTextField)evt.getSource();
            // The flag is raised before setting the slider so the resulting stateChanged skips
            // writing back to the field.
            propertyChange = true;
            Number value = (Number)evt.getNewValue();
            if(formattedTextField.equals(pitchField)){
                // intValue truncates toward zero, so a field value of -10.9 moves the pitch slider
                // to -10.
                pitchSlider.setValue(value.intValue());
            }
            if(formattedTextField.equals(azimuthField)){
                azimuthSlider.setValue(value.intValue());
            }
            if(formattedTextField.equals(rollField)){
                rollSlider.setValue(value.intValue());
            }
            // Cleared again here because the slider fires no change event when its value is
            // unchanged, and a leftover true flag would swallow the next real slider move.
            propertyChange = false;
        }
    }

    private static JButton createButton(String label, String mnemonic,
    String tooltip) {
        JButton button = new JButton(label);
        // Only the first character of the mnemonic text is used; a null or empty string leaves the
        // button without one.
        if (mnemonic != null && mnemonic.length() > 0) {
            button.setMnemonic(mnemonic.charAt(0));
        }
        button.setToolTipText(tooltip);

        return button;
    }

}
