/*
 * Builds the settings panel for emulator performance emulation: a graphics latency slider, a
 * screen refresh mode editor, a VM speed switch and slider, and a network speed switch and choice.
 * createPropertyEditors returns the editors in a fixed order, and createGUI relies on that order
 * by casting and laying out editors[0] to editors[5] by index. createGUI also reads slider bounds
 * and refresh defaults from the inherited properties. setProperties fills those properties with
 * the keys in nonEditableProp as well as whatever the superclass stores.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.Device;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.ChoiceProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.preferences.InvisibleProperty;
import com.sun.kvem.preferences.SliderProperty;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JSeparator;
import javax.swing.JSlider;

public class PerformanceExtension extends SimpleExtension {
    
    /**
     * Static, so every instance shares one label; createGUI inserts it into the network choice
     * row, and netSpeedEn disables it together with netSpeed.
     */
    private static final ResourceLabel bpsLabel =
        new ResourceLabel("PERFORMANCE_EXT.NETWORK_BPS");
    
    private BooleanProperty vmSpeedEn;
    private BooleanProperty netSpeedEn;
    private SliderProperty graphLatency = null;
    private SliderProperty vmSpeed;
    private RefreshProperties refreshProp;
    private ChoiceProperty netSpeed;
    /**
     * Minimum and maximum for the VM speed slider, parsed from "vmspeed.range" in createGUI,
     * falling back to 10 and 100 for each part that fails to parse.
     */
    private int[] vmSpeedRange = new int[2];
    
    /**
     * Bounds and refresh settings that have no visible editor here; setProperties copies them from
     * the incoming properties so createGUI can read them.
     */
    private static final String[] nonEditableProp = new String[]{
        "screen.maxGraphicsLatency",
        "screen.refresh.rateRange",
        "screen.refresh.rate",
        "vmspeed.range"
    };
    
    private static final Debug debug = Debug.create(PerformanceExtension.class);
        
    public PerformanceExtension(ExtensionModuleManager manager) {
        super(manager);
    }
    
    public String getName() {
        return "Performance Emulation Extension";
    }
    
    public String getLabel() {
        return ToolkitResources.getString("PERFORMANCE_EXT.LABEL");
    }
    
    public int getMnemonic() {
        String s = ToolkitResources.getString("PERFORMANCE_EXT.LABEL_SHORTCUT");
        // The first character of the resource string becomes the mnemonic.
        return s.charAt(0);
    }
    
    public String getDescription() {
        return ToolkitResources.getString("PERFORMANCE_EXT.DESC");
    }        
        
    protected EditableProperty[] createPropertyEditors(Properties props) {
        // Editors are built only on the first call; later calls return the same objects, which are
        // still tied to the props passed the first time.
        if (graphLatency == null) {
            graphLatency = new SliderProperty(props,
                    ToolkitResources.getString("PERFORMANCE_EXT.GRAPHICS_LATENCY"),
                    "screen.graphicsLatency");
            vmSpeedEn = new BooleanProperty(props,
                    ToolkitResources.getString("PERFORMANCE_EXT.VM_SPEED_ENABLE"),
                    "vmspeed.enableEmulation");
            vmSpeed = new SliderProperty(props,
                    ToolkitResources.getString("PERFORMANCE_EXT.VM_SPEED"),
                    "vmspeed.bytecodespermilli");
            // vmSpeed follows the enabled state of the VM speed checkbox.
            vmSpeedEn.addDisableDependent(vmSpeed);

            netSpeedEn =
                new BooleanProperty(props,
                    ToolkitResources.getString(
                    "PERFORMANCE_EXT.NETWORK_SPEED_ENABLE"),
                    "netspeed.enableSpeedEmulation");
            refreshProp = new RefreshProperties(props,
                    ToolkitResources.getString("PERFORMANCE_EXT.REFRESH_MODE"),
                    "screen.refresh.mode");
            // No label is given because createGUI puts bpsLabel inside this choice's row.
            netSpeed =
                new ChoiceProperty(props,
                    null,
                    "netspeed.bitpersecond",
                    Device.netSpeedList,
                    4);
            netSpeedEn.addDisableDependent(netSpeed);
            netSpeedEn.addDisableDependent(bpsLabel);
        }
        
        // createGUI indexes this array directly (0 latency, 1 refresh, 2 and 3 VM speed, 4 and 5
        // network), so the order must not change; the InvisibleProperty carries
        // "screen.refresh.rate" without showing any UI.
        return new EditableProperty[] { graphLatency, refreshProp, vmSpeedEn,
                vmSpeed, netSpeedEn, netSpeed,
                new InvisibleProperty(props, "screen.refresh.rate")
                 };
    }
    
    protected void createGUI(Container cont, final EditableProperty[] editors) {
        cont.setLayout(new BoxLayout(cont, BoxLayout.Y_AXIS));
        
        debug.println(1, "Editors: {0}", editors);
        
        // Add step support and keyboard listener
        
        final JSlider fslider = (JSlider)((SliderProperty)editors[0]).getComponent();
        
        try {
            // A missing key yields the default 50, and a non-numeric value also falls back to 50.
            fslider.setMaximum(Integer.parseInt(
                properties.getProperty("screen.maxGraphicsLatency", "50")));
        } catch (NumberFormatException nfe) {
            fslider.setMaximum(50);
        }
        fslider.setMajorTickSpacing(20);
        fslider.setMinorTickSpacing(5);
        fslider.setLabelTable(fslider.createStandardLabels(20));
        fslider.setPaintLabels(true);
        fslider.setPaintTicks(true);
        // Snapping uses the minor spacing of 5, so a dragged value always lands on a multiple of 5
        // from the minimum.
        fslider.setSnapToTicks(true);
        
        // Arrow keys step by 5 to match the minor tick spacing; JSlider.setValue clamps to the
        // bounds, so pressing right at a maximum of 50 tries 55 and stays at 50.
        fslider.addKeyListener(new KeyAdapter() {
            
            public void keyReleased(KeyEvent e) {
                
                switch (e.getKeyCode()) {
                    
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_KP_LEFT:
                        fslider.setValue(fslider.getValue() - 5);
                        break;
                        
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_KP_RIGHT:
                        fslider.setValue(fslider.getValue() + 5);
                        break;
                        
                }
            }
        });
                

        cont.add(Box.createVerticalStrut(15));
        cont.add(editors[0].createUI());
        cont.add(Box.createVerticalStrut(15));
        ((RefreshProperties) editors[1]).setState(
                properties.getProperty("screen.refresh.mode", "default"),
                properties.getProperty("screen.refresh.rate"),
                properties.getProperty("screen.refresh.rateRange", "1,30"));
        // The refresh editor receives its stored mode, rate and allowed range (defaults "default"
        // and "1,30") before its UI is built, so the UI starts from those values.
        cont.add(editors[1].createUI());
        cont.add(Box.createVerticalStrut(15));
        cont.add(new JSeparator());
        cont.add(Box.createVerticalStrut(15));
        cont.add(editors[2].createUI());
        
        JSlider jsl = (JSlider)((SliderProperty)editors[3]).getComponent();
        String tmp = properties.getProperty("vmspeed.range", "10,100");
        try {
            // Example: "20, 200" gives indexOf(',') = 2, so the minimum is "20" and the maximum is
            // " 200" trimmed to 200. Without a comma, substring(0, -1) throws and the minimum
            // becomes 10, while the maximum parses the whole string.
            vmSpeedRange[0] = Integer.parseInt(tmp.substring(0, tmp.indexOf(',')).trim());
        } catch (Exception x) {
            vmSpeedRange[0] = 10;
        }
        try {
            vmSpeedRange[1] = Integer.parseInt(tmp.substring(tmp.indexOf(',')+1, tmp.length()).trim());
        } catch (Exception x) {
            vmSpeedRange[1] = 100;
        }
        jsl.setMinimum(vmSpeedRange[0]);
        jsl.setMaximum(vmSpeedRange[1]);
        int range = vmSpeedRange[1] - vmSpeedRange[0];
        // With the range "10,100", range is 90, giving minor ticks every 9 and labels only at 10
        // and 100, because the label increment equals the whole range.
        jsl.setMinorTickSpacing(range/10);
        jsl.setLabelTable(jsl.createStandardLabels(range, vmSpeedRange[0]));
        jsl.setPaintLabels(true);
        jsl.setPaintTicks(true);
        // With no stored speed, the slider starts at the top of the range.
        editors[3].setValue(properties.getProperty(
                "vmspeed.bytecodespermilli", String.valueOf(vmSpeedRange[1])));
        cont.add(editors[3].createUI());
        
        cont.add(Box.createVerticalStrut(15));
        cont.add(new JSeparator());
        cont.add(Box.createVerticalStrut(15));
        cont.add(editors[4].createUI());
        Box tempPanel = (Box)editors[5].createUI();
        // Assumes the choice UI is a Box with at least two children; the bits-per-second label
        // goes in at position 2.
        tempPanel.add(bpsLabel, 2);
        cont.add(tempPanel);
        cont.add(Box.createVerticalStrut(20));
    }
    
    /**
     * Runs the superclass first, then copies only the nonEditableProp keys that props actually
     * contains; an absent key leaves the current value untouched.
     */
    public void setProperties(Properties props) {
        super.setProperties(props);
        for (int i=0; i < nonEditableProp.length; i++) {
            String val = props.getProperty(nonEditableProp[i]);
            if (val != null) {
                properties.put(nonEditableProp[i], val);
            }
        }
    }
}
