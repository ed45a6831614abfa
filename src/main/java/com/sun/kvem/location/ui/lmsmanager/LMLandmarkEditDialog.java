/*
 * Provides a modal Swing dialog for editing a Landmark's name, description, coordinates, address
 * and categories on four tabs. The constructor builds the tabs and fills every field from the
 * landmark. The caller then invokes edit(), which blocks until the dialog is hidden. The OK and
 * Cancel buttons share one listener that records the outcome in the cancel flag, and OK only
 * closes the dialog after validateInput accepts the position values. If OK was pressed and any tab
 * differs from the landmark, edit() writes the field values back into the landmark; otherwise the
 * landmark is left untouched.
 */
package com.sun.kvem.location.ui.lmsmanager;

import com.sun.kvem.location.AddressInfo;
import com.sun.kvem.location.Landmark;
import com.sun.kvem.location.QualifiedCoordinates;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Landmark Editor dialog.
 */
public class LMLandmarkEditDialog extends JDialog {
    /**
     * Read by the constructor to fill the fields, and changed only by edit() after an accepted OK
     * with at least one modified tab.
     */
    private Landmark landmark;
    
    /*
     * UI strings and mnemonics.
     */
    private static final String S_LANDMARK = 
                ToolkitResources.getString("LOCATION_EXT_MANAGER.LANDMARK");
    private static final String S_GENERAL_TAB =
                ToolkitResources.getString("LOCATION_EXT_MANAGER.GENERAL");
    private static final String S_POSITION_TAB = 
                ToolkitResources.getString("LOCATION_EXT_MANAGER.POSITION");
    private static final String S_ADDRESS_TAB = 
                ToolkitResources.getString("LOCATION_EXT_MANAGER.ADDRESS");
    private static final String S_CATEGORIES_TAB =
                ToolkitResources.getString("LOCATION_EXT_MANAGER.CATEGORIES");
    private static final String S_NAME = 
                ToolkitResources.getString("LOCATION_EXT_MANAGER.NAME");
    private static final String S_NAME_SHORTCUT = 
                ToolkitResources.getString("LOCATION_EXT_MANAGER.NAME_SHORTCUT");
    private static final String S_DESCRIPTION =
                ToolkitResources.getString("LOCATION_EXT_MANAGER.DESCRIPTION");
    private static final String S_DESCRIPTION_SHORTCUT = 
                ToolkitResources.getString("LOCATION_EXT_MANAGER.DESCRIPTION_SHORTCUT");
    private static final String S_WARNING = 
                ToolkitResources.getString("WARNING");
    private static final String S_LATITUDE_OUT_OF_RANGE =
                ToolkitResources.getString("LOCATION_EXT_MANAGER.LATITUDE_OOR");
    private static final String S_LONGITUDE_OUT_OF_RANGE =
                ToolkitResources.getString("LOCATION_EXT_MANAGER.LONGITUDE_OOR");
    private static final String S_HACCURACY_OUT_OF_RANGE = 
                ToolkitResources.getString("LOCATION_EXT_MANAGER.HACCURACY_OOR");
    private static final String S_VACCURACY_OUT_OF_RANGE =
                ToolkitResources.getString("LOCATION_EXT_MANAGER.VACCURACY_OOR");
    
    /**
     * Index-parallel with tab2Shortcuts and tab2Components: entry i labels the i-th position
     * field, so all three arrays must keep the same five-entry order.
     */
    private static final String[] tab2Labels = new String[] {
        ToolkitResources.getString("LOCATION_EXT_MANAGER.LATITUDE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.LONGITUDE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.ALTITUDE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.HORIZONTAL_ACCURACY"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.VERTICAL_ACCURACY")
    };
        
    private static final String[] tab2Shortcuts = new String[] {
        ToolkitResources.getString("LOCATION_EXT_MANAGER.LATITUDE_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.LONGITUDE_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.ALTITUDE_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.HA_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.VA_SHORTCUT")
    };
    
    /**
     * Index-parallel with tab3Shortcuts and addressFields, 17 entries each; tab3Components takes
     * its length from this array.
     */
    private static final String[] tab3Labels = new String[] {
        ToolkitResources.getString("LOCATION_EXT_MANAGER.EXTENSION"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.STREET"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.DISTRICT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.CITY"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.POSTAL_CODE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.COUNTY"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.STATE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.COUNTRY"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.COUNTRY_CODE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.BUILDING_NAME"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.BUILDING_FLOOR"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.BUILDING_ROOM"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.BUILDING_ZONE"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.CROSSING"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.CROSSING_2"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.PHONE_NUMBER"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.URL")
    };
        
    /**
     * A null entry gives that row no mnemonic, because addLabeledComponent skips null or empty
     * shortcuts.
     */
    private static final String[] tab3Shortcuts = new String[] {
        ToolkitResources.getString("LOCATION_EXT_MANAGER.EXTENSION_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.STREET_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.DISTRICT_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.CITY_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.POSTAL_CODE_SHORTCUT"),
        null,
        ToolkitResources.getString("LOCATION_EXT_MANAGER.STATE_SHORTCUT"),
        ToolkitResources.getString("LOCATION_EXT_MANAGER.COUNTRY_SHORTCUT"),
        null, null, null, null, null, null, null, null, null
    };
    
    /*
     * UI components.
     */
    // Tab 1: General
    private final JTextField txfName = new JTextField(20);
    private final JTextArea txfDescription = new JTextArea(10, 20);
    // Tab 2: Position
    private final JTextField txfLatitude = new JTextField(20);
    private final JTextField txfLongitude = new JTextField(20);
    private final JTextField txfAltitude = new JTextField(20);
    private final JTextField txfHAccuracy = new JTextField(20);
    private final JTextField txfVAccuracy = new JTextField(20);
    
    private LMCategoriesPanel categoriesTab;
    private JPanel positionTab;
    private final JTabbedPane tabbedPane = new JTabbedPane();
    
    /**
     * Order must match tab2Labels, since the constructor pairs them by index.
     */
    private final JComponent[] tab2Components = new JComponent[] {
        txfLatitude, txfLongitude, txfAltitude, txfHAccuracy, txfVAccuracy
    };
    
    // Tab 3: Address
    private static final int[] addressFields = new int[] {
        // AddressInfo field ids, in the order of tab3Labels
        1, 2, 9, 4, 3, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 17, 16
    };
    
    /**
     * The text fields themselves are created in the constructor loop; entry i is read and written
     * under AddressInfo id addressFields[i].
     */
    private final JTextField[] tab3Components = 
        new JTextField[tab3Labels.length];
    
    // modality state for the edit dialog
    private boolean cancel;
    
    /**
     * Creates new Edit Landmark dialog.
     *
     * @param parent represents owning Dialog
     * @param landmark represents Landmark to edit
     * @param landmarkCategories represents the Landmark categories
     */
    public LMLandmarkEditDialog(Dialog parent, Landmark landmark, 
            String[] landmarkCategories) {
        // The final true makes the dialog modal, so setVisible(true) in edit() does not return
        // until the dialog is hidden.
        super(parent, S_LANDMARK, true);
        
        this.landmark = landmark;

        txfDescription.setLineWrap(true);
        
        /* General Tab */
        Border border = BorderFactory.createEmptyBorder(4, 4, 4, 4);
        Insets insets = new Insets(0, 2, 5, 2);
        
        JPanel general = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.insets = insets;
        gbc.anchor = GridBagConstraints.WEST;
        
        JLabel label = new JLabel(S_NAME + ":");
        // Unlike addLabeledComponent, this does not check the shortcut, so the name and
        // description shortcut resources must be non-empty or charAt(0) throws.
        label.setDisplayedMnemonic(S_NAME_SHORTCUT.charAt(0));
        label.setLabelFor(txfName);
        
        /* This is needed to align the label and text field in the first
         * row of the GridBagLayout. The text field is taller, by default,
         * than the label.
         */
        int iHeight = txfName.getPreferredSize().height;
        int lHeight = label.getPreferredSize().height;
        // Half the height difference, rounded down by integer division; for example, a 20-pixel
        // field and a 16-pixel label give an offset of 2.
        int yOffset = (iHeight - lHeight) / 2;
        
        general.add(label, gbc);
        
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        
        general.add(txfName, gbc);
        
        label = new JLabel(S_DESCRIPTION + ":");
        label.setDisplayedMnemonic(S_DESCRIPTION_SHORTCUT.charAt(0));
        label.setLabelFor(txfDescription);
        
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // The NORTHWEST-anchored description label is pushed down by yOffset, so it lines up with
        // the top of the scroll pane the way the name label centres against its field.
        gbc.insets = new Insets(insets.top + yOffset, insets.left, insets.bottom, insets.right);
                
        general.add(label, gbc);
        
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = insets;
        
        general.add(new JScrollPane(txfDescription), gbc);
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(general, BorderLayout.CENTER);
        panel.setBorder(border);
        
        // From here, general refers to the bordered wrapper, and that wrapper is what gets added
        // as the first tab.
        general = panel;
        
        // Coordinates Tab
        TableLayout layout = new TableLayout(2);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.WEST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setInsets(insets);
        panel = new JPanel(layout);
        
        // Adds one label/field row per position value to the two-column TableLayout.
        for (int i = 0; i < tab2Components.length; i++)
            addLabeledComponent(panel, tab2Labels[i], tab2Shortcuts[i], 
                tab2Components[i]);
        
        positionTab = new JPanel(new BorderLayout());
        // NORTH keeps the rows at their preferred height instead of stretching them to fill the
        // tab.
        positionTab.add(panel, BorderLayout.NORTH);
        positionTab.setBorder(border);
        
        /* Address Tab */
        layout = new TableLayout(2);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0, TableLayout.WEST);
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        layout.setInsets(insets);
        panel = new JPanel(layout);
        
        Dimension maxDimension = new Dimension(0, 0);
        
        for (int i = 0; i < tab3Components.length; i++) {
            tab3Components[i] = new JTextField(20);
            addLabeledComponent(panel, tab3Labels[i], tab3Shortcuts[i], 
                    tab3Components[i]);
            
            if (i == 9) {
                // the visible area fits the first ten address fields
                maxDimension = panel.getPreferredSize();
            }
        }
        
        JPanel addressTab = new JPanel(new BorderLayout());
        JScrollPane sp = new JScrollPane(panel);
        sp.setBorder(border);
        Insets borderInsets = border.getBorderInsets(sp);
        // The tenth-row snapshot is widened by the scroll pane's empty border, minus the bottom
        // inset of the last row. With a 4-pixel border and a 5-pixel inset this is 4 + 4 - 5 = 3
        // extra pixels, and the remaining rows scroll.
        maxDimension.height += 
            borderInsets.top + borderInsets.bottom - insets.bottom;
        sp.setPreferredSize(maxDimension);
        
        addressTab.add(sp, BorderLayout.CENTER);
        
        /* Categories Tab */
        categoriesTab = new LMCategoriesPanel(landmarkCategories);
        
        /* Tabbed Panel */
        tabbedPane.addTab(S_GENERAL_TAB, general);
        tabbedPane.addTab(S_POSITION_TAB, positionTab);
        tabbedPane.addTab(S_ADDRESS_TAB, addressTab);
        tabbedPane.addTab(S_CATEGORIES_TAB, categoriesTab);
        
        /* Buttons */
        final JButton okButton = createButton(ToolkitResources.getString("OK"),
                                    ToolkitResources.getString("OK_SHORTCUT"),
                                    ToolkitResources.getString("OK_HELP"));

        // Both buttons are final because the anonymous listeners below refer to them.
        final JButton cancelButton = createButton(
                                    ToolkitResources.getString("CANCEL"),
                                    ToolkitResources.getString("CANCEL_SHORTCUT"),
                                    ToolkitResources.getString("CANCEL_HELP"));
        
        // Keeps OK enabled only while the name has at least one character, so an accepted landmark
        // never has an empty name.
        txfName.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { eventResponse(e); }
            public void insertUpdate(DocumentEvent e) { eventResponse(e); }
            public void removeUpdate(DocumentEvent e) { eventResponse(e); }
            
            private void eventResponse(DocumentEvent e) {
                okButton.setEnabled(e.getDocument().getLength() > 0);
            }
        });
        
        // Shared by both buttons. The event source decides whether the outcome is a cancel or an
        // attempted OK.
        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel = (e.getSource() == cancelButton);
                
                // An OK that fails validation restores cancel to true and returns without hiding,
                // so the dialog stays open on the offending field.
                if (!cancel && !validateInput()) {
                    cancel = true;
                    return;
                }
                
                // Hiding the modal dialog makes setVisible(true) in edit() return, and edit() then
                // reads the cancel flag.
                setVisible(false);
            }
        };
        
        okButton.addActionListener(buttonListener);
        cancelButton.addActionListener(buttonListener);
        
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        
        // The name is still empty at this point, so OK starts disabled. The setText in setGeneral
        // below fires the document listener, which re-enables OK if the landmark has a name.
        okButton.setEnabled(txfName.getText().length() > 0);
        
        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        c.add(tabbedPane, BorderLayout.CENTER);
        c.add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers OK, which goes through the same validation as a mouse click.
        getRootPane().setDefaultButton(okButton);
        
        // Set up the dialog with the given landmark values
        setGeneral();
        setCoordinates();
        setAddress();
        // Categories are compared and read back through the panel itself, using its isModified and
        // getSelectedCategories.
        categoriesTab.setCategories(landmark.getCategories());
        
        pack();
        // Closing the window skips the button listener, so cancel keeps the true that edit() set
        // and the edit counts as cancelled.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        WindowUtils.center(this, getOwner());        
    }

    /** 
     * Activate the edit dialog.
     * @return true if modified, false if edit was cancelled
     */
    public boolean edit() {
        // Preset to true so that any close other than an accepted OK reports a cancel.
        cancel = true;
        setVisible(true);
        
        // Writes back only when OK was accepted and at least one tab differs. In that case all
        // four parts are replaced, not only the changed ones.
        if (!cancel && isModified()) {
            getGeneral();
            // Builds a new QualifiedCoordinates from the parsed field texts. An empty altitude or
            // accuracy field becomes NaN.
            landmark.setQualifiedCoordinates(getCoordinates());
            landmark.setAddressInfo(getAddress());
            landmark.setCategories(categoriesTab.getSelectedCategories());
            
            return true;
        }

        return false;
    }
    
    /**
     * Short-circuits, so tabs after the first modified one are not compared.
     */
    private boolean isModified() {
        return isModifiedGeneral() || areModifiedCoordinates() || 
               isModifiedAddress() || categoriesTab.isModified();
    }

    private boolean validateInput() {
        // Each field is parsed with the default-locale NumberFormat, and empty or unparsable text
        // yields NaN.
        double latitude = getDoubleValue(txfLatitude);
        double longitude = getDoubleValue(txfLongitude);
        float ha = getFloatValue(txfHAccuracy);
        float va = getFloatValue(txfVAccuracy);
        
        JTextField focusComponent = null;
        
        // The explicit NaN test is needed because every comparison with NaN is false. For example,
        // empty latitude text would otherwise pass, while 95 fails as out of range.
        if (Double.isNaN(latitude) || latitude < -90.0 || latitude > 90.0) {
            JOptionPane.showMessageDialog(this, S_LATITUDE_OUT_OF_RANGE,
                S_WARNING, JOptionPane.WARNING_MESSAGE);

            focusComponent = txfLatitude;
        } else if (Double.isNaN(longitude) || longitude < -180.0 || 
                   longitude > 180.0) {
            JOptionPane.showMessageDialog(this, S_LONGITUDE_OUT_OF_RANGE,
                S_WARNING, JOptionPane.WARNING_MESSAGE);

            focusComponent = txfLongitude;
        } else if (ha < 0) {
            // Reached for a negative horizontal accuracy. An empty accuracy field parses to NaN,
            // and NaN < 0 is false, so it passes; altitude is not checked at all.
            JOptionPane.showMessageDialog(this, S_HACCURACY_OUT_OF_RANGE,
                S_WARNING, JOptionPane.WARNING_MESSAGE);

            focusComponent = txfHAccuracy;
        } else if (va < 0) {
            JOptionPane.showMessageDialog(this, S_VACCURACY_OUT_OF_RANGE,
                S_WARNING, JOptionPane.WARNING_MESSAGE);

            focusComponent = txfVAccuracy;
        }
        
        // Every checked field lives on the position tab, so that tab is selected before focus
        // moves to the field and its text is selected for retyping.
        if (focusComponent != null) {
            positionTab.setVisible(true);
            tabbedPane.setSelectedComponent(positionTab);
            focusComponent.requestFocus();
            focusComponent.selectAll();
            
            return false;
        }

        return true;
    }
    
    /*
     * Utilities - General Tab
     */
    private boolean isModifiedGeneral() {
        // Text is compared with String.equals against the stored values. A null stored description
        // never equals the area's text, even when that text is empty.
        return !txfName.getText().equals(landmark.getName()) ||
               !txfDescription.getText().equals(landmark.getDescription());
    }
    
    private void setGeneral() {
        txfName.setText(landmark.getName());
        
        // With a null description the text area keeps its initial empty text.
        if (landmark.getDescription() != null)
            txfDescription.setText(landmark.getDescription());
    }
    
    private void getGeneral() {
        landmark.setName(txfName.getText());
        // Empty description text is stored as null, which mirrors how setGeneral treats a null
        // description.
        landmark.setDescription(txfDescription.getText().length() > 0 ? 
                txfDescription.getText() : null);    
    }
    
    /*
     * Utilities - Coordinates Tab
     */
    private boolean areModifiedCoordinates() {
        // A landmark without coordinates always counts as modified, so edit() gives it coordinates
        // built from the fields.
        if (landmark.getQualifiedCoordinates() == null)
            return true;
        
        QualifiedCoordinates coordinates = landmark.getQualifiedCoordinates();
        
        // Latitude and longitude use !=, but the float fields use Float.compare, which treats NaN
        // as equal to NaN. An empty altitude field therefore counts as unchanged when the stored
        // altitude is NaN.
        return getDoubleValue(txfLatitude) != coordinates.getLatitude() ||
               getDoubleValue(txfLongitude) != coordinates.getLongitude() ||
               Float.compare(getFloatValue(txfAltitude), coordinates.getAltitude()) != 0 ||
               Float.compare(getFloatValue(txfHAccuracy), coordinates.getHorizontalAccuracy()) != 0 ||
               Float.compare(getFloatValue(txfVAccuracy), coordinates.getVerticalAccuracy()) != 0;
    }
    
    private void setCoordinates() {
        QualifiedCoordinates coordinates = landmark.getQualifiedCoordinates();
        
        if (coordinates == null)
            return;
        
        // Used for altitude and accuracies with the locale's default fraction digits. Degrees get
        // their own instance below.
        NumberFormat nf = NumberFormat.getNumberInstance();
        // degrees keep nine fraction digits (the default three would round them on any OK)
        NumberFormat degrees = NumberFormat.getNumberInstance();
        degrees.setMaximumFractionDigits(9);
        
        txfLatitude.setText(degrees.format(coordinates.getLatitude()));
        txfLongitude.setText(degrees.format(coordinates.getLongitude()));
        
        // A NaN altitude leaves the field empty, and empty text parses back to NaN, so an unedited
        // field round-trips.
        if (!Float.isNaN(coordinates.getAltitude()))
            txfAltitude.setText(nf.format(coordinates.getAltitude()));
       
        if (!Float.isNaN(coordinates.getHorizontalAccuracy()))
            txfHAccuracy.setText(nf.format(coordinates.getHorizontalAccuracy()));
       
        if (!Float.isNaN(coordinates.getVerticalAccuracy()))
            txfVAccuracy.setText(nf.format(coordinates.getVerticalAccuracy()));
    }
    
    private QualifiedCoordinates getCoordinates() {
        // Called only after validateInput succeeded, so latitude and longitude are in range; the
        // float values may still be NaN.
        return new QualifiedCoordinates(getDoubleValue(txfLatitude),
            getDoubleValue(txfLongitude), getFloatValue(txfAltitude), 
            getFloatValue(txfHAccuracy), getFloatValue(txfVAccuracy));
    }
    
    /*
     * Utilities - Address Tab
     */
    
    private boolean isModifiedAddress() {
        AddressInfo address = landmark.getAddressInfo();
        
        // With no stored address, the tab counts as modified as soon as any address field has
        // text.
        if (address == null) {
            for (int i = 0; i < tab3Components.length; i++)
                if (tab3Components[i].getText().length() > 0)
                    return true;
            
            return false;
        }
        
        for (int i = 0; i < tab3Components.length; i++) {
            JTextField component = tab3Components[i];
            
            // A field missing from the address returns null from getField in this comparison, and
            // equals(null) is false, so such a row counts as modified.
            if (!component.getText().equals(
                    address.getField(addressFields[i])))
                return true;
        }

        return false;
    }
    
    /**
     * Fields whose getField value is null keep their initial empty text.
     */
    private void setAddress() {
        // Set up the dialog with the given landmark values
        AddressInfo address = landmark.getAddressInfo();
        
        if (address != null) {
            for (int i = 0; i < addressFields.length; i++) {
                String value = address.getField(addressFields[i]);
                
                if (value != null)
                    tab3Components[i].setText(value);
            }
        }
    }
    
    /**
     * Sets only the non-empty fields on a fresh AddressInfo. If all 17 fields are empty it returns
     * null, so the landmark gets no address at all.
     */
    private AddressInfo getAddress() {
        boolean empty = true;
        AddressInfo address = new AddressInfo();
        
        for (int i = 0; i < addressFields.length; i++) {
            if (tab3Components[i].getText().length() > 0) {
                address.setField(addressFields[i], tab3Components[i].getText());
                empty = false;
            }
        }
        
        return empty ? null : address;
    }
    
    /*
     * Utilities - number parsing
     */
    
    private float getFloatValue(JTextField component) {
        String temp = component.getText();
        float value = Float.NaN;
        // NumberFormat.parse reads the longest leading number, so 45x gives 45. Text with no
        // leading number, including empty text, throws ParseException, and NaN is returned.
        NumberFormat parser = NumberFormat.getNumberInstance();

        try { 
            value = parser.parse(temp).floatValue(); 
        } catch (ParseException e) { }
        
        return value;
    }
    
    /**
     * Same parsing as getFloatValue, but keeps double precision for latitude and longitude.
     */
    private double getDoubleValue(JTextField component) { 
        String temp = component.getText();
        double value = Double.NaN;
        NumberFormat parser = NumberFormat.getNumberInstance();

        try { 
            value = parser.parse(temp).doubleValue(); 
        } catch (ParseException e) { }
        
        return value;
    }

    /**
     * Adds the label and then the component, so in a two-column TableLayout each call fills
     * exactly one row. The label is tied to the component for its mnemonic.
     */
    private void addLabeledComponent(JPanel pane, String label, 
            String shortcut, JComponent component) {
        
        JLabel l = new JLabel(label + ":");
        
        // Only the first character of the shortcut becomes the mnemonic; a null or empty shortcut
        // leaves the label without one.
        if (shortcut != null && shortcut.length() > 0)
            l.setDisplayedMnemonic(shortcut.charAt(0));
        
        l.setLabelFor(component);
        pane.add(l);
        pane.add(component);
    }

    /**
     * Static because it uses no dialog state. The first character of a non-empty shortcut becomes
     * the mnemonic, and the hint is set as the tooltip.
     */
    private static JButton createButton(String caption, 
                                        String shortcut, String hint) {
        final JButton button = new JButton(caption);
        
        if (shortcut != null && shortcut.length() > 0)
            button.setMnemonic(shortcut.charAt(0));
        
        button.setToolTipText(hint);
        return button;
    }
}
