/*
 * Builds a Swing panel that shows one sensor channel as a slider, a formatted text field and a
 * unit label, and keeps all three in step with the channel's value through two read-write
 * bindings. bind must run on the event dispatch thread. It takes the first measurement range and
 * the decimal scales of that range and of the value, turns them into integer slider units, sets up
 * the labels and the formatter limits, and then binds. For channels that are not INTEGER, the
 * slider is bound through a wrapper that shifts the decimal point. unbind releases both bindings
 * and needs an earlier bind.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.beansbinding.Binding;
import com.sun.kvem.beansbinding.Property;
import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.beansbinding.PropertyWrapper;
import com.sun.kvem.beansbinding.adapters.JSliderAdapter;
import com.sun.kvem.sensor.api.DataType;
import com.sun.kvem.sensor.api.MeasurementRange;
import com.sun.kvem.sensor.model.ChannelModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

class ChannelControllerPanel extends JPanel {
    /**
     * JSR sensor channel's JSR properties control panel class.
     */

    // Bound controls
    JPanel captionPanel = new JPanel();
    JLabel channelNameLabel = new JLabel();
    JSlider valueSlider = new JSlider(JSlider.HORIZONTAL);
    NumberFormatter valueNumberFormatter = new NumberFormatter();
    JFormattedTextField valueTextField = new JFormattedTextField(
                                          valueNumberFormatter);
    JLabel channelUnitLabel = new JLabel();

    // Binding objects for the corresponding controls
    private Binding<BigDecimal, Integer> valueSliderBinding;
    private Binding<BigDecimal, BigDecimal> valueTextFieldBinding;

    public ChannelControllerPanel() {
        // The text field commits BigDecimal values, which matches the BigDecimal channel value
        // property that bind attaches it to.
        valueNumberFormatter.setValueClass(BigDecimal.class);

        this.setLayout(new BorderLayout());

        captionPanel.setLayout(new GridBagLayout());
        valueSlider.setPaintLabels(true);
        valueSlider.setPaintTicks(true);

        GridBagConstraints g = new GridBagConstraints();

        g.gridx = 0;
        g.gridy = 0;
        g.fill = GridBagConstraints.BOTH;
        // The weights 8, 1 and 0 hand out extra width as 8 parts to the slider, 1 part to the text
        // field and nothing to the unit label.
        g.weightx = 8.0;
        captionPanel.add(valueSlider, g);

        g.gridx = 1;
        g.gridy = 0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        captionPanel.add(valueTextField, g);

        g.gridx = 2;
        g.gridy = 0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 0.0;
        captionPanel.add(channelUnitLabel, g);

        this.add(captionPanel, BorderLayout.NORTH);
    }

    /**
     * This inner class is used to translate the units between the slider's
     * integer value and the channel's value property, so that the
     * {@code Channel} value's property can be bound to the value slider.
     */
    private class PropertyTranslate implements Property<BigDecimal> {
        /**
         * This is the number of decimal places shifted between channel and slider units; with a
         * scale of 2, a channel value of 0.37 becomes slider value 37.
         */
        private final int scale;
        private final PropertyAdapter<BigDecimal> channelValueProperty;

        public PropertyTranslate(int scale, PropertyAdapter<BigDecimal> channelValueProperty) {
            this.scale = scale;
            this.channelValueProperty = channelValueProperty;
        }

        /**
         * Wraps a listener so that channel events reach it in slider units, with the
         * PropertyTranslate as the event source.
         */
        class ListenerTranslate implements PropertyChangeListener {
            private PropertyChangeListener listener;

            public ListenerTranslate(PropertyChangeListener listener) {
                this.listener = listener;
            }

            /**
             * equals and hashCode defer to the wrapped listener, so two wrappers around the same
             * listener are equal; removeValueChangeListener relies on this because it builds a new
             * wrapper instead of keeping the one it added.
             */
            @Override
            public boolean equals(Object obj) {
                return obj instanceof ListenerTranslate
                        && listener.equals(((ListenerTranslate) obj).listener);
            }

            @Override
            public int hashCode() {
                return listener.hashCode();
            }

            public void propertyChange(PropertyChangeEvent evt) {
                // Both old and new values are cast and shifted, so a null or non-BigDecimal value
                // in the event throws here.
                listener.propertyChange(new PropertyChangeEvent(PropertyTranslate.this,
                                evt.getPropertyName(),
                               ((BigDecimal)evt.getOldValue()).movePointRight(scale),
                               ((BigDecimal)evt.getNewValue()).movePointRight(scale)));
            }
        }

        public BigDecimal getValue() {
            // The channel value is shifted right into slider units; for example, 0.37 with a scale
            // of 2 gives 37.
            return channelValueProperty.getValue().movePointRight(scale);
        }

        public void setValue(BigDecimal value) {
            // This is the reverse of getValue: slider value 37 with a scale of 2 is stored as
            // 0.37.
            channelValueProperty.setValue(value.movePointLeft(scale));
        }

        public Class<?> getWriteType() {
            return channelValueProperty.getWriteType();
        }

        public void addValueChangeListener(PropertyChangeListener listener) {
            channelValueProperty.addValueChangeListener(new ListenerTranslate(listener));
        }

        public void removeValueChangeListener(PropertyChangeListener listener) {
            channelValueProperty.removeValueChangeListener(new ListenerTranslate(listener));
        }

    }

    /**
     * This inner class is used to create a label hash table for {@code valueSlider}.
     * The table's range, the table's step interval and the scale of the {@code movePointLeft()}
     * method of the {@code BigDecimal} class should be specified.
     */
    private class LabelHashTable extends Hashtable {
        /**
         * Keys are slider integers from startLabel up to stopLabel in steps of step, and the text
         * is the key shifted back into channel units. With start -100, stop 100, step 20 and scale
         * 2, this gives labels -1.00, -0.80, up to 1.00. step must be positive for the loop to
         * end, and stopLabel gets a label only if its distance from startLabel is a multiple of
         * step.
         */
        LabelHashTable(int startLabel, int stopLabel, int step, int scale) {
            for (int i = startLabel; i <= stopLabel; i += step) {
                this.put(new Integer(i), new JLabel(new BigDecimal(i).movePointLeft(scale).toString()));
            }
        }
    }

    /**
     * Creates data bindings between the {@code Channel} value's property, {@code valueSlider}
     * and {@code valueTextField}.
     * 
     * @param channelModel
     *                channel to bind the controls to.
     */
    public void bind(ChannelModel channelModel) {
        // The check runs only when assertions are enabled; callers must still invoke this on the
        // event dispatch thread.
        assert(SwingUtilities.isEventDispatchThread());
        
        captionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(channelModel.getName()));
        channelNameLabel.setText(channelModel.getName());
        channelUnitLabel.setText(channelModel.getUnit());

        // Calculates the largest scale among the value and the channel's
        // measurement data
        MeasurementRange currentRange = channelModel.getMeasurementRanges()[0];
        List<Integer> scales = new ArrayList<Integer>(4);
        scales.add(Integer.valueOf(currentRange.getLargest().scale()));
        scales.add(Integer.valueOf(currentRange.getSmallest().scale()));
        scales.add(Integer.valueOf(currentRange.getResolution().scale()));
        scales.add(Integer.valueOf(channelModel.getBigDecimalValue().scale()));

        // Used to properly translate the units. Adapted to Swing's implementation
        // where the values of the slider range are integers.
        final int scale = Collections.max(scales).intValue();
        int max;
        int min;
        int step;
        int value;

        // intValue drops any remaining fraction; with the scale above, smallest -1 becomes -100
        // and largest 1 becomes 100.
        max = currentRange.getLargest().movePointRight(scale).intValue();
        min = currentRange.getSmallest().movePointRight(scale).intValue();
        step = currentRange.getResolution().movePointRight(scale).intValue();
        value = channelModel.getBigDecimalValue().movePointRight(scale).intValue();

        // Arguments are value, extent 0, minimum, maximum, and not adjusting.
        valueSlider.getModel().setRangeProperties(value, 0, min, max, false);
        // Sets the slider's labels
        valueSlider.setLabelTable(new LabelHashTable(min, max, Math.max(1, (max - min) / 10), scale));

        if (channelModel.getDataType() == DataType.INTEGER) {
            valueNumberFormatter.setFormat(DecimalFormat.getIntegerInstance());
        } else {
            valueNumberFormatter.setFormat(DecimalFormat.getNumberInstance());
        }
        // The text field limits stay in unshifted channel units, unlike the slider range.
        valueNumberFormatter.setMinimum(currentRange.getSmallest());
        valueNumberFormatter.setMaximum(currentRange.getLargest());

        PropertyAdapter<BigDecimal> channelValueProperty = channelModel.getValueProperty();
        // INTEGER channels give the channel property to the slider unchanged; all other data types
        // go through the decimal shift.
        Property<BigDecimal> sliderValueProperty = 
                (channelModel.getDataType() == DataType.INTEGER) ? channelValueProperty :
                    new PropertyTranslate(scale, channelValueProperty);

        // The slider binding pairs the BigDecimal property with the slider's Integer value, and
        // Binding is left to convert between them.
        valueSliderBinding = new Binding<BigDecimal, Integer>(Binding.UpdateStrategy.READ_WRITE,
                sliderValueProperty,
                new PropertyWrapper<>(
                        new JSliderAdapter(valueSlider, "value"), "value"));

        valueTextFieldBinding = new Binding<BigDecimal, BigDecimal>(Binding.UpdateStrategy.READ_WRITE,
                channelValueProperty,
                new PropertyWrapper<>(valueTextField, "value"));

        // Binding happens only after the range, labels and formatter are set, so the first values
        // pushed land in controls that are already configured.
        valueSliderBinding.bind();
        valueTextFieldBinding.bind();
        // The size is read after binding, so the field's preferred size reflects the text of the
        // bound value.
        valueTextField.setMinimumSize(valueTextField.getPreferredSize());
        valueTextField.setMaximumSize(valueTextField.getPreferredSize());
    }

    public void unbind() {
        assert(SwingUtilities.isEventDispatchThread());

        // This dereferences the bindings that bind created, so calling unbind without a prior bind
        // throws NullPointerException.
        valueSliderBinding.unbind();
        valueTextFieldBinding.unbind();
        valueSliderBinding = null;
        valueTextFieldBinding = null;
    }
}
