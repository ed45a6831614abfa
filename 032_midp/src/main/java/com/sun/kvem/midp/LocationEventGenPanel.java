/*
 * Builds a Swing panel for choosing the location provider state, device orientation and device
 * location, and supplies those values as text when the event manager asks for them by event code.
 * Edits to the panel call eventManager.injectSystemEvent with the matching code, and the manager
 * later reads the values back through getEventData. An XML location script can be loaded from a
 * file path and played through the script navigator; an observer copies each script location into
 * the location fields and locks them while the script is in state 1. The setters for icons, the
 * help action and the event manager need to be called before start(), because createUI reads those
 * fields while building the components.
 */
package com.sun.kvem.midp;

import com.sun.jme.emulator.events.spi.EventDataProvider;
import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.jme.toolkit.location.script.player.LocationScript;
import com.sun.jme.toolkit.location.script.player.ScriptLocation;
import com.sun.jme.toolkit.location.script.player.XmlLocationScriptLoader;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.LabeledComponentBlock;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.InternationalFormatter;

import org.apache.log4j.Logger;

public class LocationEventGenPanel extends JPanel implements
        EventGenUI, ChangeListener, PropertyChangeListener, EventDataProvider {

    /**
     * Used only for debug and warning messages from getEventData.
     */
    private static final Logger LOGGER =
            Logger.getLogger(LocationEventGenPanel.class);

    /**
     * Event codes, held as strings and parsed to int with Integer.parseInt before injection;
     * getEventData compares the requested id against these same strings.
     */
    private static final String STATE = "4000";
    private static final String ORIENTATION = "4100";
    private static final String LOCATION = "4200";
    private static final String ACCURACY = "4300";

	/**
	 * Indices into the orientation combo box, in the order its items are built in createUI.
	 */
	private final static int ORIENTATION_UNSUPPORTED = 0;
	private final static int ORIENTATION_SUPPORTED = 1;
	private final static int ORIENTATION_UNAVAILABLE = 2;

    /**
     * Target of every injected system event; needs to be set before any listener fires, since none
     * of them check it for null.
     */
    private EventManagerSpi eventManager;
    /**
     * Set by setParent; its frame is the parent of the script file chooser and the source of the
     * window-closing commit.
     */
    private ExternalEventManager parent;

    /**
     * Selected index 0..2 becomes the reported state 1..3 and the injected code STATE + index + 1.
     */
    private JComboBox providerState;
    private JComboBox orientationState;
    private JCheckBox magneticOrientation;

    private JSlider pitchSlider;
    private JFormattedTextField pitchField;
    private JSlider rollSlider;
    private JFormattedTextField rollField;
    private JSlider azimuthSlider;
    private JFormattedTextField azimuthField;

    /**
     * Static, so these location fields are shared by all instances of the panel, and each createUI
     * call replaces them.
     */
    private static JFormattedTextField latField;
    private static JFormattedTextField longField;
    private static JFormattedTextField altField;
    private static JFormattedTextField speedField;
    private static JFormattedTextField courseField;

    /**
     * Injects the LOCATION event; the script observer disables it while a script is playing.
     */
    private JButton postButton;

    /**
     * Path of the location script file, capped at 260 characters by its document filter.
     */
    private JTextField scriptField;

    /**
     * Set when a field value change updates its slider, so that the
     * following slider change event does not write back to the field.
     */
    private boolean propertyChange;

    /**
     * Script loaded from scriptField; null until the start/pause button first loads it, and reset
     * to null whenever the path text changes.
     */
    private LocationScript loadedLocationScript;
    /**
     * Set after a failed load so the start/pause button stays disabled until the path is edited.
     */
    private boolean invalidScriptName;
    /**
     * Created in start(); scales the random accuracy values reported for the ACCURACY code.
     */
    private Random generator;
    /**
     * Upper bounds for the random horizontal and vertical accuracy, read from system properties in
     * start().
     */
    private float horizontalAccuracy;
    private float verticalAccuracy;

    /**
     * Icons handed to ScriptNavigatorPanel when createUI runs, so they must be set before start().
     */
    private Icon prevWaypointIcon;
    private Icon nextWaypointIcon;
    private Icon stopIcon;
    private Icon pauseIcon;
    private Icon startIcon;

    /**
     * Filled by setAPIName from a list string and returned as-is by getAPIName.
     */
    private String[] apiName;

    private Action helpTopicsAction;

    /**
     * Registered for both location changes and state changes of the loaded script, so it runs on
     * every script step and on every state change.
     */
    private Observer locationScriptObserver = new Observer() {

        public void update(final Observable observable, final Object script) {
            updateLocationFromScript();

            // Fields stay locked only while the script reports state 1 and still has locations
            // left; on the last location or in any other state, manual editing and the send button
            // come back.
            if (((LocationScript) script).getCurrentState() == 1 &&
                    !((LocationScript) script).isLastLocation()) {

                // disable UI and data injection
                latField.setEditable(false);
                longField.setEditable(false);
                altField.setEditable(false);
                speedField.setEditable(false);
                courseField.setEditable(false);
                postButton.setEnabled(false);
            } else {

                // enable UI and data injection
                latField.setEditable(true);
                longField.setEditable(true);
                altField.setEditable(true);
                speedField.setEditable(true);
                courseField.setEditable(true);
                postButton.setEnabled(true);
            }
        }
    };

    /**
     * The current directory of the file chooser.
     */
    protected File currentDirectory;

    /**
     * WindowListener for the pane's frame. Commits possibly edited
     * fields when the frame closes.
     */
    WindowListener windowListener = new java.awt.event.WindowAdapter() {
        // The window closes before a pending edit would lose focus, so each location field is
        // committed here to keep its last typed value.
        @Override
        public void windowClosing(final java.awt.event.WindowEvent ev) {
            // Force state commit of all formatted fields
            JFormattedTextField[] fields = {latField, longField, altField,
                speedField, courseField};
            // validate either commits the typed text or reverts it to the last valid value.
            for (int i=0; i<fields.length; i++) {
                validate(fields[i]);
            }
        }
    };

    /**
     * Start directory for the script file chooser opened by the browse button.
     */
    public void setCurrentDirectory(final File file) {
        this.currentDirectory = file;
    }

    /**
     * Must be set before start(), since createUI adds this action to the help button at that time.
     */
    public void setHelpTopicsAction(final Action action) {
        this.helpTopicsAction = action;
    }

    /**
     * Must be set before the first user action or script step, because every listener injects
     * through it.
     */
    public void setEventManager(final EventManagerSpi manager) {
        this.eventManager = manager;
    }

    /**
     * Registers this panel with the manager but does not store it; the parent reference comes from
     * setParent.
     */
    public void setExternalEventManager(final ExternalEventManager manager) {
        manager.register(this);
    }

    /**
     * Icons are read once in createUI, so setting them after start() has no effect on the
     * navigator.
     */
    public void setPrevWaypointIcon(final Icon icon) {
        this.prevWaypointIcon = icon;
    }

    public void setStopIcon(final Icon icon) {
        this.stopIcon = icon;
    }

    public void setPauseIcon(final Icon icon) {
        this.pauseIcon = icon;
    }

    public void setStartIcon(final Icon icon) {
        this.startIcon = icon;
    }

    public void setNextWaypointIcon(final Icon icon) {
        this.nextWaypointIcon = icon;
    }

    public Action getHelpTopicsAction() {
        return this.helpTopicsAction;
    }

    /**
     * Builds the UI, then reads the accuracy bounds; any exception from createUI is printed and
     * swallowed, leaving the panel partly built.
     */
    public void start() {
        try {
            createUI();
            this.generator = new Random();

            // Both properties default to "0"; a value that is not a float also falls back to 0, so
            // accuracy is then always reported as 0.0.
            String horizontalAcc = System.getProperty("lapi.horizontalAccuracy", "0");
            String verticalAcc = System.getProperty("lapi.verticalAccuracy", "0");

            try {
                this.horizontalAccuracy = Float.parseFloat(horizontalAcc);
            } catch (final NumberFormatException e) {
                this.horizontalAccuracy = 0;
            }

            try {
                this.verticalAccuracy = Float.parseFloat(verticalAcc);
            } catch (final NumberFormatException e) {
                this.verticalAccuracy = 0;
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an event code to its payload string: state as "1".."3", orientation as
     * "azimuth;magnetic;pitch;roll" or "false"/"null", location as "lat;long;alt;speed;course",
     * and accuracy as "horizontal;vertical". An unknown code logs a warning and returns null.
     */
    public String getEventData(final String id) {
        LOGGER.debug("Requested event data, code=" + id);
        // Index plus one, so the first entry yields "1" and the third yields "3".
        if (id.equals(STATE)) {
            final String s = String.valueOf(this.providerState.getSelectedIndex() + 1);
            LOGGER.debug("State = " + s);
            return s;
        }

        // Unsupported orientation answers "false", unavailable answers "null", and only the
        // supported case builds the full value string.
        if (id.equals(ORIENTATION)) {

            LOGGER.debug("Requested ORIENTATION");
            switch (this.orientationState.getSelectedIndex()) {
                case ORIENTATION_UNSUPPORTED:

                    return "false";

                case ORIENTATION_SUPPORTED:

                    final StringBuffer sb = new StringBuffer();

                    // The azimuth upper bound is reported just under 360; for example azimuth 360,
                    // magnetic unchecked, pitch 10 and roll -30 produce "359.99;false;10.0;-30.0".
                    if (((Number) azimuthField.getValue()).floatValue() == 360.0) {
                        sb.append(359.99f);
                    } else {
                        sb.append(azimuthField.getValue());
                    }

                    sb.append(";");
                    sb.append(magneticOrientation.isSelected());
                    sb.append(";");
                    sb.append(pitchField.getValue());
                    sb.append(";");

                    // Roll at the 180 bound is likewise reported as 179.99.
                    if (((Number) rollField.getValue()).floatValue() == 180.0) {
                        sb.append(179.99f);
                    } else {
                        sb.append(rollField.getValue());
                    }

                    LOGGER.debug("Orientation = " + sb.toString());

                    return sb.toString();
                case ORIENTATION_UNAVAILABLE:

                    return "null";
            }
        }

        // Values are appended with their toString, in field order latitude, longitude, altitude,
        // speed, course, separated by ";".
        if (id.equals(LOCATION)) {
            LOGGER.debug("Requested LOCATION");

            final StringBuffer sb = new StringBuffer();
            sb.append(latField.getValue());
            sb.append(";");
            sb.append(longField.getValue());
            sb.append(";");
            sb.append(altField.getValue());
            sb.append(";");
            sb.append(speedField.getValue());
            sb.append(";");
            sb.append(courseField.getValue());

            LOGGER.debug("Location = " + sb.toString());

            return sb.toString();
        }

        // Each value is a fresh random fraction in [0, 1) times its bound; with horizontal
        // accuracy 10 the first value lies in [0, 10).
        if (id.equals(ACCURACY)) {
            LOGGER.debug("Requested LOCATION");

            final StringBuffer sb = new StringBuffer();
            sb.append(this.generator.nextFloat() * horizontalAccuracy);
            sb.append(";");
            sb.append(this.generator.nextFloat() * verticalAccuracy);

            LOGGER.debug("Accuracy = " + sb.toString());

            return sb.toString();
        }

        // Reached for any code not matched above.
        LOGGER.warn("Unrecognized code");
        return null;
    }

    /**
     * Copies the script's current location into the five location fields and injects LOCATION so
     * the new position is reported; when the script has no current location nothing changes and no
     * event is sent.
     */
    private void updateLocationFromScript() {
        final ScriptLocation sl = this.loadedLocationScript.getCurrentLocation();
        if (null != sl) {
            latField.setValue(new Double(sl.getLatitude()));
            longField.setValue(new Double(sl.getLongitude()));
            altField.setValue(new Float(sl.getAltitude()));
            speedField.setValue(new Float(this.loadedLocationScript.getCurrentSpeed()));
            courseField.setValue(new Float(sl.getCourse()));

            // Speed comes from the script itself rather than from the location entry.
            this.eventManager.injectSystemEvent(Integer.parseInt(LOCATION));
        }
    }

    /**
     * Azimuth, pitch and roll are editable only while "supported" (index 1) is selected; the
     * magnetic checkbox is left enabled in every state.
     */
    private void updateSliderStates() {
        final boolean enabled = orientationState.getSelectedIndex() == 1;
        azimuthSlider.setEnabled(enabled);
        azimuthField.setEnabled(enabled);
        rollSlider.setEnabled(enabled);
        pitchSlider.setEnabled(enabled);
        rollField.setEnabled(enabled);
        pitchField.setEnabled(enabled);
    }

    /**
     * Builds three titled blocks (provider, orientation, device location with script controls)
     * stacked in one scrollable column, followed by the help button, and wires each control to its
     * event injection.
     */
    private void createUI() {
        final JPanel jPanel1 = new JPanel();

        setLayout(new BorderLayout());
        // The whole form scrolls as one panel when the window is smaller than the content.
        this.add(new JScrollPane(jPanel1));
        jPanel1.setLayout(new GridBagLayout());
        jPanel1.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Provider labeled component block
        final LabeledComponentBlock cb1 = new LabeledComponentBlock();
        cb1.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("LAPI.PROVIDER")));

        String[] states = {
        		ToolkitResources.getString("LAPI.PROVIDER_STATE_AVAILABLE"),
        		ToolkitResources.getString("LAPI.PROVIDER_STATE_UNAVAILABLE"),
        		ToolkitResources.getString("LAPI.PROVIDER_STATE_NO_SERVICE")};

        providerState = new JComboBox(states);

        // Gives each combo entry an accessible name made of a localized prefix plus the entry's
        // displayed text.
        providerState.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(
                    final JList list, final Object value, final int index, final boolean isSelected,
                    final boolean cellHasFocus) {

                final Component dlcrc = super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                final AccessibleContext ac = dlcrc.getAccessibleContext();
                ac.setAccessibleName(ToolkitResources.getString("LAPI.PROVIDER.A11Y_NAME")
                        + " " + this.getText());

                return dlcrc;
            }
        });

        // Each selection change injects STATE + index + 1; for example choosing the third entry
        // (index 2) injects 4003.
        providerState.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent ev) {
                eventManager.injectSystemEvent(
                        Integer.parseInt(STATE) + providerState.getSelectedIndex() + 1);
            }
        });

        cb1.addRow(ToolkitResources.getString("LAPI.PROVIDER_STATE"), providerState);

        // gridy RELATIVE places each block added with this constraint below the previous one,
        // stretched to the panel width.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1d;
        gbc.fill = GridBagConstraints.BOTH;

        jPanel1.add(cb1, gbc);

        // Orientation labeled component block
        final LabeledComponentBlock cb2 = new LabeledComponentBlock();
        cb2.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION")));

        String[] orientationStates = {
        		ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_UNSUPPORTED"),
        		ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_SUPPORTED"),
        		ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_UNAVAILABLE")};

        orientationState = new JComboBox(orientationStates);
        orientationState.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(
                    final JList list, final Object value, final int index, final boolean isSelected,
                    final boolean cellHasFocus) {

                final Component dlcrc = super.getListCellRendererComponent(list, value,
                        index, isSelected, cellHasFocus);
                final AccessibleContext ac = dlcrc.getAccessibleContext();
                ac.setAccessibleName(ToolkitResources.getString(
                        "LAPI.PROVIDER_ORIENTATION.A11Y_NAME") + " " + this.getText());

                return dlcrc;
            }
        });
        // Selected before the action listener is added, so this initial choice triggers no event.
        orientationState.setSelectedIndex(ORIENTATION_SUPPORTED);

        cb2.addRow(ToolkitResources.getString("LAPI.ORIENTATION_STATE"), orientationState);

        // Slider ranges match the field bounds: azimuth 0..360, pitch -90..90, roll -180..180.
        azimuthSlider = createJSlider(0, 360, 0, 60, 15);
        azimuthSlider.addChangeListener(this);
        azimuthField = createSliderField(0.0f, 360.0f);
        azimuthField.addPropertyChangeListener(this);
        cb2.addRow(ToolkitResources.getString("LAPI.AZIMUTH"), azimuthSlider, azimuthField);

        pitchSlider = createJSlider(-90, 90, 0, 30, 10);
        pitchSlider.addChangeListener(this);
        pitchField = createSliderField(-90, 90);
        pitchField.addPropertyChangeListener(this);
        cb2.addRow(ToolkitResources.getString("LAPI.PITCH"), pitchSlider, pitchField);

        rollSlider = createJSlider(-180, 180, 0, 60, 15);
        rollSlider.addChangeListener(this);
        rollField = createSliderField(-180, 180);
        rollField.addPropertyChangeListener(this);
        cb2.addRow(ToolkitResources.getString("LAPI.ROLL"), rollSlider, rollField);

        // Only toggles slider and field enabling; changing the orientation state does not inject
        // an event by itself.
        orientationState.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent ev) {
                updateSliderStates();
            }
        });

        magneticOrientation = new JCheckBox(ToolkitResources.getString("LAPI.MAGNETIC_ORIENTATION"));

        // Toggling the magnetic flag re-sends the orientation so the new flag is reported.
        magneticOrientation.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent ev) {
                eventManager.injectSystemEvent(Integer.parseInt(ORIENTATION));
            }
        });

        cb2.addRow(null, magneticOrientation);

        jPanel1.add(cb2, gbc);

        // Location labeled component block
        final LabeledComponentBlock cb3 = new LabeledComponentBlock();
        cb3.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("LAPI.DEVICE_LOCATION")));

        // Latitude and longitude use Double bounds for extra precision; longitude stops just below
        // 180.
        latField = createDoubleFormattedField(-90.0, 90.0);
        longField = createDoubleFormattedField(-180.0, 179.999999999);
        // Altitude, speed and course use Float bounds; speed cannot be negative and course runs
        // 0..360.
        altField = createFormattedField(-3.4028235E+38f, 3.4028235E+38f);
        speedField = createFormattedField(0.0f, 3.4028235E+38f);
        courseField = createFormattedField(0.0f, 360.0f);
        postButton = createButton("LAPI.SEND", "LAPI.TOOLTIP_SEND");

        postButton.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent ev) {
                eventManager.injectSystemEvent(Integer.parseInt(LOCATION));
            }
        });

        cb3.addRow(ToolkitResources.getString("LAPI.LAT"), latField);
        cb3.addRow(ToolkitResources.getString("LAPI.LONG"), longField);
        cb3.addRow(ToolkitResources.getString("LAPI.ALT"), altField);
        cb3.addRow(ToolkitResources.getString("LAPI.SPEED"), speedField);
        cb3.addRow(ToolkitResources.getString("LAPI.COURSE"), courseField);

        // The location is reported only when this button, or a script step, injects LOCATION;
        // editing a field alone sends nothing.
        cb3.addRow(null, new int[] {}, postButton);

        // Loader panel
        cb3.addRow(null, new JSeparator());

        scriptField = new JTextField(20);

        // Icon order is previous, start, stop, next, pause, taken from the fields as they stand at
        // this point.
        final ScriptNavigatorPanel sp = new ScriptNavigatorPanel(
                new Icon[] {this.prevWaypointIcon, this.startIcon, this.stopIcon, this.nextWaypointIcon, this.pauseIcon});

        ((AbstractDocument) scriptField.getDocument()).setDocumentFilter(new DocumentFilter() {

            // Rejects any insert that would make the path longer than 260 characters, dropping the
            // whole inserted text rather than truncating it.
            @Override
            public void insertString(final FilterBypass fb, final int offset, final String string,
                    final AttributeSet attrs) throws BadLocationException {

                // Current length plus the inserted text must stay within 260.
                if (fb.getDocument().getLength() + string.length() <= 260) {
                    super.insertString(fb, offset, string, attrs);
                }
            }

            @Override
            public void replace(final FilterBypass fb, final int offset, final int length,
                    final String string, final AttributeSet attrs) throws BadLocationException {

                // A replace removes length characters first, so only the net growth counts against
                // the limit.
                if (fb.getDocument().getLength() + string.length() - length <= 260) {
                    super.replace(fb, offset, length, string, attrs);
                }
            }
        });

        // Drop the loaded script and refresh the buttons when the script path changes
        scriptField.getDocument().addDocumentListener(new DocumentListener() {

            public void changedUpdate(final DocumentEvent ev) {
                update();
            }

            public void insertUpdate(final DocumentEvent ev) {
                update();
            }

            public void removeUpdate(final DocumentEvent ev) {
                update();
            }

            private void update() {

                // A loaded script is tied to its old path, so its observers are removed and it is
                // dropped; the navigator receives null and the next start/pause reloads from the
                // new path.
                if (loadedLocationScript != null) {
                    loadedLocationScript.deleteLocationChangeObserver(locationScriptObserver);
                    loadedLocationScript.deleteStateChangeObserver(locationScriptObserver);
                    loadedLocationScript = null;
                    sp.setLocationScript(loadedLocationScript);
                } else {
                    // With no script loaded, editing the path clears the failed-load mark so the
                    // start/pause button can be enabled again.
                    invalidScriptName = false;
                    sp.updateButtons();
                }
            }
        });

        // Button for browsing to the script
        final JButton jButton = createButton("LAPI.BROWSE_SCRIPT", "LAPI.BROWSE_SCRIPT_TOOLTIP");

        jButton.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent ev) {
                // The chooser starts in currentDirectory and is filtered to .xml files; choosing a
                // file only fills scriptField, and loading waits for the start/pause button.
                final SmartFileChooser fc = new SmartFileChooser(currentDirectory);
                fc.putClientProperty("JFileChooser.appBundleIsTraversable", "always");
                String description = ToolkitResources.getString("LAPI.SCRIPT_FILE_EXTENSION_DESCRIPTION");
                fc.setFileFilter(new FileNameExtensionFilter(description, "xml"));

                // parent must be set through setParent before this button is pressed.
                if (fc.showOpenDialog(parent.getFrame()) == JFileChooser.APPROVE_OPTION) {
                    scriptField.setText(fc.getSelectedFile().toString());
                }
            }
        });

        // Path field and browse button share one row, with the navigator panel on the row below.
        cb3.addRow(ToolkitResources.getString("LAPI.SCRIPT"), scriptField, jButton);
        cb3.addRow(null, sp);

        jPanel1.add(cb3, gbc);

        final JButton helpbutton = createButton("LAPI.HELP", "LAPI.TOOLTIP_HELP");
        helpbutton.addActionListener(this.helpTopicsAction);

        // A fresh constraint lets the help button take all extra vertical space, keeping the
        // blocks packed at the top.
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1d;
        gbc.weighty = 1.00;
        gbc.anchor = 26;
        gbc.insets = new Insets(3, 0, 0, 0);
        jPanel1.add(helpbutton, gbc);

        // Applies the initial "supported" selection to the sliders, because the combo listener was
        // added after that selection was made.
        updateSliderStates();
    }

    // GUI Implementation for EventGenUI

    public JPanel getGUI() {
        // The panel itself is the UI component handed to the host.
        return this;
    }

    public String getTitle() {
        return ToolkitResources.getString("LOCATION");
    }

    /**
     * Splits the given list string with StringUtils.parseList and stores the entries as an array.
     */
    public void setAPIName(final String apiName) {
        final List l = StringUtils.parseList(apiName);
        this.apiName = (String[]) l.toArray(new String[l.size()]);
    }

    public String[] getAPIName() {
        return this.apiName;
    }

    /**
     * Simple routine to force possibly uncommited field changes
     * to be set using their formatters. This is needed when the
     * frame containing the fields closes.
     */

    private void validate(final JFormattedTextField field) {
        // commitEdit parses the current text through the field's formatter and stores it as the
        // value.
        try {
            field.commitEdit();
        } catch (final java.text.ParseException ex) {
            // Re-setting the current value redisplays it, discarding text that did not parse or
            // was out of range.
            field.setValue(field.getValue());
        }
    }

    /**
     * The window-closing commit is attached only when the parent already has a frame.
     */
    public void setParent(final ExternalEventManager parent) {
        this.parent = parent;

        // A parent without a frame gets no listener, so uncommitted edits are then not committed
        // on close.
        if(parent.getFrame() != null) {
            parent.getFrame().addWindowListener(windowListener);
        }
    }

    /**
     * Builds a float-bounded number field; values outside min..max are rejected on commit and the
     * last valid value is kept.
     */
    private JFormattedTextField createFormattedField(final float min, final float max) {
        final NumberFormat format = NumberFormat.getNumberInstance();
        // Shows between 1 and 9 fraction digits, so 12 is displayed as "12.0".
        format.setMaximumFractionDigits(9);
        format.setMinimumFractionDigits(1);
        final DecimalOnlyFilter dof = new DecimalOnlyFilter();

        final InternationalFormatter formatter = new InternationalFormatter(format) {

            private static final long serialVersionUID = 1L;

            @Override
            protected DocumentFilter getDocumentFilter() {
                return dof;
            }
        };

        // Bounds are Float, and the formatter compares committed values against them.
        formatter.setMinimum(new Float(min));
        formatter.setMaximum(new Float(max));

        final JFormattedTextField ftf = new JFormattedTextField();
        ftf.setFormatterFactory(new DefaultFormatterFactory(formatter));

        return ftf;
    }

    /**
     * Same as createFormattedField but with Double bounds, used for latitude and longitude.
     */
    private JFormattedTextField createDoubleFormattedField(final double min, final double max) {
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(9);
        format.setMinimumFractionDigits(1);
        final DecimalOnlyFilter dof = new DecimalOnlyFilter();

        final InternationalFormatter formatter = new InternationalFormatter(format) {

            private static final long serialVersionUID = 1L;

            @Override
            protected DocumentFilter getDocumentFilter() {
                return dof;
            }
        };

        // Double bounds allow limits such as 179.999999999 that a float cannot hold.
        formatter.setMinimum(new Double(min));
        formatter.setMaximum(new Double(max));

        final JFormattedTextField ftf = new JFormattedTextField();
        ftf.setFormatterFactory(new DefaultFormatterFactory(formatter));

        return ftf;
    }

    /**
     * Builds the small numeric field beside a slider, starting at 0 with at most two fraction
     * digits.
     */
    private JFormattedTextField createSliderField(final float min, final float max) {
        final NumberFormat format = NumberFormat.getNumberInstance();
        // Slider fields keep two fraction digits, so 12.345 is shown as "12.35" (rounded by
        // NumberFormat's default mode).
        format.setMaximumFractionDigits(2);
        final DecimalOnlyFilter dof = new DecimalOnlyFilter();

        final InternationalFormatter formatter = new InternationalFormatter(format) {

            private static final long serialVersionUID = 1L;

            @Override
            protected DocumentFilter getDocumentFilter() {
                return dof;
            }
        };

        formatter.setMinimum(new Float(min));
        formatter.setMaximum(new Float(max));

        final JFormattedTextField ftf = new JFormattedTextField();
        ftf.setFormatterFactory(new DefaultFormatterFactory(formatter));
        // The initial Float value gives the field its value type and fires no listener, since
        // listeners are added by the caller afterwards.
        ftf.setValue(new Float(0));
        ftf.setColumns(4);
        ftf.setMaximumSize(new Dimension(30, 30));

        return ftf;
    }

    /**
     * Builds a slider with painted ticks and labels at the given spacing.
     */
    private JSlider createJSlider(final int min, final int max, final int value, final int majorTick,
            final int minorTick) {
        final JSlider js = new JSlider(min, max, value);
        js.setMajorTickSpacing(majorTick);
        js.setMinorTickSpacing(minorTick);
        js.setPaintTicks(true);
        js.setPaintLabels(true);
        return js;
    }

    // ChangeListener Implementation for JSliders

    public void stateChanged(final ChangeEvent ev) {
        // Copies the slider position into its paired field as a whole number, unless the move was
        // caused by propertyChange.
        final JSlider js = (JSlider) ev.getSource();
        final int value = js.getValue();

        // The flag is consumed here, so only the one slider event that propertyChange caused is
        // skipped.
        if (this.propertyChange) {
            this.propertyChange = false;
        } else {

            // Setting the field value fires propertyChange, which also injects ORIENTATION, so
            // dragging a slider reports the new orientation.
            if(js.equals(pitchSlider)) {
                pitchField.setValue(new Float(value));
            }

            if(js.equals(azimuthSlider)) {
                azimuthField.setValue(new Float(value));
            }

            if(js.equals(rollSlider)) {
                rollField.setValue(new Float(value));
            }
        }
    }

    // PropertyChangeListener Implementation for JTextFields

    public void propertyChange(final PropertyChangeEvent ev) {
        // Only "value" changes matter; other property events of the field are ignored.
        if ("value".equals(ev.getPropertyName())) {
            final JFormattedTextField ftf = (JFormattedTextField) ev.getSource();

            // Set before moving a slider so that stateChanged does not write the truncated integer
            // back over the typed value.
            this.propertyChange = true;
            // Fractions are dropped when moving the slider; typing 45.7 moves the slider to 45
            // while the field keeps 45.7.
            final Number newValue = (Number) ev.getNewValue();

            if(ftf.equals(pitchField)) {
                pitchSlider.setValue(newValue.intValue());
            }

            if(ftf.equals(azimuthField)) {
                azimuthSlider.setValue(newValue.intValue());
            }

            if(ftf.equals(rollField)) {
                rollSlider.setValue(newValue.intValue());
            }

            // Any committed value change in an orientation field reports the orientation.
            this.eventManager.injectSystemEvent(Integer.parseInt(ORIENTATION));
        }
    }

    /**
     * Text and tooltip both come from resource keys; setLocalizedText applies the label text.
     */
    private static JButton createButton(final String name, final String tooltip) {
        final JButton b = new JButton();
        ToolkitResources.setLocalizedText(b, ToolkitResources.getString(name));
        b.setToolTipText(ToolkitResources.getString(tooltip));
        return b;
    }

    /**
     * DocumentFilter subclass to filter only accept decimal numbers.
     */

    class DecimalOnlyFilter extends DocumentFilter {

        /**
         * Accepts an insert only if the document stays within 260 characters and the resulting
         * text is still a valid number.
         */
        @Override
        public void insertString(final FilterBypass fb, final int offset, final String string,
                final AttributeSet attr) throws BadLocationException {

            // Checks length first, then builds the text as it would look after the insert.
            if (fb.getDocument().getLength() + string.length() <= 260) {
                final StringBuilder sb = new StringBuilder();
                sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
                sb.insert(offset, string);

                // Invalid results are dropped whole, so typing "a" into "12" leaves "12".
                if (valid(sb.toString())) {
                    super.insertString(fb, offset, string, attr);
                }
            }
        }

        @Override
        public void replace(final FilterBypass fb, final int offset, final int length,
                final String str, final AttributeSet a) throws BadLocationException {

            // Same check for replacements, with the removed span subtracted from the length.
            if (fb.getDocument().getLength() + str.length() - length <= 260) {
                final StringBuilder sb = new StringBuilder();
                sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
                sb.replace(offset, offset + length, str);

                if (valid(sb.toString())) {
                    super.replace(fb, offset, length, str, a);
                }
            }
        }

        /**
         * This method checks the integrity of the formatted text field
         * and accepts only "-" or valid decimals.
         */
        private boolean valid(final String str) {
            // DecimalFormat uses the default locale, so the decimal and grouping characters follow
            // that locale.
            try {

                if (str.equals("-")) {
                    return true; // A lone minus sign starts a negative number.
                }

                // A parse that stops early leaves pos short of the end; "12a" stops at index 2 and
                // is rejected, while "12.5" reaches the end and is accepted.
                final DecimalFormat df = new DecimalFormat();
                final ParsePosition pos = new ParsePosition(0);
                df.parse(str, pos);
                // An empty string also passes, since the parse stays at index 0 and the length is
                // 0, so a field can be cleared completely.
                if (pos.getIndex() == str.length()) {
                    return true;
                } else {
                    return false;
                }
            } catch (final Exception e) {
                return false;
            }
        }
    }

    /**
     * Navigator for the location script that loads the script on the first start/pause press
     * instead of when the path is entered.
     */
    private class ScriptNavigatorPanel extends ScriptPanel {

        ScriptNavigatorPanel(final Icon[] icons) {
            super(icons);
        }

        /**
         * Beyond what ScriptPanel allows, start/pause is enabled when a non-empty path is present,
         * no script is loaded yet and the last load did not fail.
         */
        @Override
        protected boolean enableStartPauseButton() {

            if (super.enableStartPauseButton()) {
                return true;
            } else {

                return (!invalidScriptName)
                        && (scriptField.getText().length() > 0) && (loadedLocationScript == null);
            }
        }

        /**
         * Loads the script on first use, shows its first location, attaches the observer and hands
         * the script to the panel before the start/pause behavior of ScriptPanel runs.
         */
        @Override
        protected void startPauseButtonAction() {
            // Once a script is loaded, later presses go straight to ScriptPanel's start/pause
            // handling.
            if (loadedLocationScript == null) {
                try {
                    // The path text is used as typed; a missing or unreadable file ends in the
                    // IOException branch below.
                    loadedLocationScript = XmlLocationScriptLoader.load(
                            new FileInputStream(scriptField.getText()));

                    // The current location is pushed before the observer is attached, so this
                    // first update comes from this call alone.
                    updateLocationFromScript();
                    loadedLocationScript.addLocationChangeObserver(locationScriptObserver);
                    loadedLocationScript.addStateChangeObserver(locationScriptObserver);
                    this.setLocationScript(loadedLocationScript);

                    // After the script is set, ScriptPanel's own check decides whether it can
                    // play; when it cannot, the error is shown and playback is not started.
                    if (!super.enableStartPauseButton()) {
                        JOptionPane.showMessageDialog(LocationEventGenPanel.this,
                                ToolkitResources.getString("LAPI.SCRIPT_NO_WAYPOINTS"),
                                ToolkitResources.getString("ERROR"),
                                JOptionPane.ERROR_MESSAGE);

                        return;
                    }
                } catch (final IOException e) {

                    // A failed load leaves loadedLocationScript null and marks the path invalid.
                    JOptionPane.showMessageDialog(LocationEventGenPanel.this,
                            ToolkitResources.getString("LAPI.SCRIPT_LOADING_FAILED"),
                            ToolkitResources.getString("ERROR"),
                            JOptionPane.ERROR_MESSAGE);

                    // updateButtons then disables start/pause until the path text is edited.
                    invalidScriptName = true;
                    this.updateButtons();
                    return;
                }
            }
            // Runs for an already loaded script or one that just loaded with waypoints.
            super.startPauseButtonAction();
        }
    }
}
