/*
 * Edits an integer preference with a JSlider and a label beside it that shows the current value.
 * The caption serves as a MessageFormat pattern: a change listener formats it with the slider
 * value and copies the value into the tooltip. setValue parses the stored string, and getValue
 * returns the slider's integer as text.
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

public class SliderProperty extends EditableProperty {
    private JSlider slider = new JSlider();
    private JLabel label;
    private String labelText;

    public SliderProperty(Properties preferences, String name, String key) {
        super(preferences, name, key);
        labelText = name;
        label = new JLabel(labelText, JLabel.LEFT);
        FontMetrics fm = label.getFontMetrics(label.getFont());
        // The width is measured on the pattern plus 00, leaving room for the value inserted into
        // it.
        Dimension labelDim = new Dimension(fm.stringWidth(labelText + "00"),
                fm.getHeight());
        // Leave room in the label for the slider value.
        label.setPreferredSize(labelDim);
        label.setLabelFor(slider);
        slider.addChangeListener(new ChangeListener() {

            private Object[] valArray = new Object[1];

            public void stateChanged(ChangeEvent e) {
                // Each change formats labelText with the value as argument 0, so a caption of
                // Volume {0} reads Volume 35. The one-element array is reused across events.
                String value = getValue();
                valArray[0] = value;
                label.setText(MessageFormat.format(labelText, valArray));
                slider.setToolTipText(value);
            }
        });
    }

    
    public Component createUI() {
        Box b = Box.createHorizontalBox();
        b.add(Box.createRigidArea(new Dimension(5, 0)));
        b.add(slider);
        b.add(Box.createHorizontalStrut(10));
        b.add(label);
        b.add(Box.createHorizontalGlue());
        return b;
    }

    public void setValue(String value) {
        try {
            slider.setValue(Integer.parseInt(value));
            slider.setToolTipText(value);
        } catch (NumberFormatException e) {
            slider.setValue(0);
        }
    }

    /**
     * @return the slider value.
     */
    public String getValue() {
        return String.valueOf(slider.getValue());
    }

    public void setVisible(boolean visible) {
        slider.setVisible(visible);
    }

    /**
     * The slider component.
     *
     * @return the slider component.
     */
    public JComponent getComponent() {
        // Returns the slider rather than the Box that createUI builds.
        return slider;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        slider.setEnabled(enabled);
        label.setEnabled(enabled);
    }
}
