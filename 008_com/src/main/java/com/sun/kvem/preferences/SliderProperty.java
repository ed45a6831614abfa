/*
 * Edits an integer preference with a JSlider whose label shows the current value. labelText serves
 * both as the property key and as a MessageFormat pattern. A change listener reformats the label
 * and tooltip on every slider change. setValue parses the stored string into the slider, and
 * getValue reads it back as decimal text.
 */
package com.sun.kvem.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An EditableProperty that handles numeric values using a JSlider. The 
 * JSlider does not allow changing its values by typing in a textfield.
 */
public class SliderProperty extends EditableProperty {
    
    private JSlider slider = new JSlider();
    private JLabel label;
    private String labelText;
    
    public SliderProperty(Properties p, String labelText, String defaultValue) {
        super(p, labelText, defaultValue);
        this.labelText = labelText;
        label = new JLabel(this.labelText,JLabel.LEFT);
        FontMetrics fm = label.getFontMetrics(label.getFont());
        // The label is widened by the width of two extra characters, leaving room for a short
        // number substituted into the pattern.
        Dimension d = new Dimension(fm.stringWidth(this.labelText+"00"),fm.getHeight());
        label.setPreferredSize(d);
        label.setLabelFor(slider);
        slider.addChangeListener(new ChangeListener() {
            private Object[] valArray = new Object[1];
            
            public void stateChanged(ChangeEvent event) {
                String value = getValue();
                valArray[0] = value;
                // Each {0} in the pattern is replaced by the slider value; with the pattern
                // "Volume {0}" and value 40, the label reads Volume 40.
                label.setText(MessageFormat.format(SliderProperty.this.labelText, valArray));
                slider.setToolTipText(value);
            }
        });
    }
    
    public Component createUI() {
        Dimension spacerDim = new Dimension(5, 0);
        Box hbox = Box.createHorizontalBox();
        hbox.add(Box.createRigidArea(spacerDim));
        hbox.add(slider);
        hbox.add(Box.createHorizontalStrut(10));
        hbox.add(label);
        hbox.add(Box.createHorizontalGlue());
        return hbox;
    }
    
    
    public void setValue(String value) {
        try {
            // The slider's model clamps out-of-range numbers, so 150 on the default 0 to 100 range
            // becomes 100. Null or non-numeric text falls back to 0, and the change listener then
            // refreshes the label.
            slider.setValue(Integer.parseInt(value));
            slider.setToolTipText(value);
        } catch(NumberFormatException nfe) {
            slider.setValue(0);
        }
    }
    
    public String getValue() {
        return String.valueOf(slider.getValue());
    }
    
    public void setVisible(boolean vis) {
        slider.setVisible(vis);
    }
    
    public JComponent getComponent() {
        return slider;
    }
    
    public void setEnabled(boolean e) {
        super.setEnabled(e);
        slider.setEnabled(e);
        label.setEnabled(e);
    }
}
