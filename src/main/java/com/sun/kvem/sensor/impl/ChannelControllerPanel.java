/*
 * Swing panel that shows and edits one ChannelModel value. initComponents lays out either a check
 * box for boolean channels, or a slider with a formatted text field and a unit label. bind fills
 * the labels, sets the slider range, configures the number formatter and makes two-way bindings
 * between the channel value and the widgets; unbind releases them. A slider holds only ints, so
 * non-integer values are shifted by a decimal scale through PropertyTranslate, while the text
 * field keeps the unscaled value and DecimalOnlyFilter limits it to numeric text.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.beansbinding.Binding;
import com.sun.kvem.beansbinding.Property;
import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.beansbinding.PropertyWrapper;
import com.sun.kvem.beansbinding.adapters.AbstractButtonAdapter;
import com.sun.kvem.beansbinding.adapters.JSliderAdapter;
import com.sun.kvem.sensor.api.DataType;
import com.sun.kvem.sensor.api.MeasurementRange;
import com.sun.kvem.sensor.model.ChannelModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.NumberFormatter;

class ChannelControllerPanel extends JPanel {

  JPanel captionPanel = new JPanel();
  JLabel channelNameLabel = new JLabel();
  JSlider valueSlider = new JSlider(JSlider.HORIZONTAL);
  JCheckBox valueCheckBox = new JCheckBox();
  final DecimalOnlyFilter decimalOnlyFilter = new DecimalOnlyFilter();
  /**
   * Returning the shared filter installs DecimalOnlyFilter on the text field's document whenever
   * this formatter is active.
   */
  NumberFormatter valueNumberFormatter = new NumberFormatter() {
    private static final long serialVersionUID = 1L;

    @Override
    protected DocumentFilter getDocumentFilter() {
      return decimalOnlyFilter;
    }
  };
  JFormattedTextField valueTextField = new JFormattedTextField();
  JLabel channelUnitLabel = new JLabel();

  private Binding<BigDecimal, Integer> valueSliderBinding;
  private Binding<BigDecimal, BigDecimal> valueTextFieldBinding;
  private Binding<BigDecimal, Boolean> valueCheckBoxBinding;

  public ChannelControllerPanel() {
    // BigDecimal as the value class makes the field's value match the BigDecimal binding created
    // in bind.
    valueNumberFormatter.setValueClass(BigDecimal.class);
    valueTextField.setFormatterFactory(new DefaultFormatterFactory(valueNumberFormatter));
  }

  /**
   * Column 0 holds the check box or slider and takes most spare width (weight 8). Columns 1 and 2,
   * the text field and unit label, appear only for non-boolean channels. bind only configures
   * these components and adds none, so this must run first.
   */
  public void initComponents(final ChannelModel sensorChannelModel) {
    setLayout(new BorderLayout());

    captionPanel.setLayout(new GridBagLayout());

    valueSlider.setPaintLabels(true);
    valueSlider.setPaintTicks(true);

    GridBagConstraints gridBagConstraints = null;

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 8.0d;
    if (sensorChannelModel.isBoolean()) {
      captionPanel.add(valueCheckBox, gridBagConstraints);
    } else {
      captionPanel.add(valueSlider, gridBagConstraints);
    }

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0d;
    gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 0);
    // Preferred width is the pixel width of the sample text "_-0.00_" in the field's font, enough
    // for a short signed decimal.
    valueTextField.setPreferredSize(new java.awt.Dimension(valueTextField.getFontMetrics(valueTextField.getFont()).stringWidth("_-0.00_"), valueTextField.getPreferredSize().height));
    if (!sensorChannelModel.isBoolean()) {
      captionPanel.add(valueTextField, gridBagConstraints);

      // Reuses the constraints object, so the unit label also gets the 2-pixel left inset.
      gridBagConstraints.gridx = 2;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 0.0d;
      captionPanel.add(channelUnitLabel, gridBagConstraints);
    }

    add(captionPanel, BorderLayout.NORTH);
  }

  public void bind(final ChannelModel sensorChannelModel) {
    assert SwingUtilities.isEventDispatchThread();

    captionPanel.setBorder(BorderFactory.createTitledBorder(sensorChannelModel.getLocalizedName()));
    channelNameLabel.setText(sensorChannelModel.getLocalizedName());
    channelUnitLabel.setText(sensorChannelModel.getLocalizedUnitName());

    final MeasurementRange range = sensorChannelModel.getMeasurementRanges()[0];
    final List<Integer> list = new ArrayList<Integer>(4);
    list.add(range.getLargest().scale());
    list.add(range.getSmallest().scale());
    list.add(range.getResolution().scale());
    list.add(sensorChannelModel.getBigDecimalValue().scale());

    // The largest number of decimal places among the bounds, resolution and value turns each of
    // them into an integer. Example: smallest -1.0, largest 1.00, resolution 0.01 and value 0.5
    // give scale 2, windowBottom -100, windowTop 100 and value 50.
    final int scale = Collections.max(list);
    final int windowTop = range.getLargest().movePointRight(scale).intValue();
    final int windowBottom = range.getSmallest().movePointRight(scale).intValue();
    final int resolution = range.getResolution().movePointRight(scale).intValue();
    final int value = sensorChannelModel.getBigDecimalValue().movePointRight(scale).intValue();

    if (sensorChannelModel.isBoolean()) {
      // The check box is ticked when the scaled value equals 1.
      valueCheckBox.setSelected(value == 1);
      valueCheckBox.setText(sensorChannelModel.getLocalizedUnitName());
    } else {
      valueSlider.getModel().setRangeProperties(value, 0, windowBottom, windowTop, false);
      // Labels step by a tenth of the span, or by 1 when the span is under 10, so integer division
      // cannot give a step of 0 and loop forever. For -100..100, labels sit every 20 and read
      // -1.00, -0.80 up to 1.00; major ticks fall every 100 and minor ticks every 20.
      valueSlider.setLabelTable(new LabelHashTable(windowBottom, windowTop, (windowTop - windowBottom < 10) ? 1 : (windowTop - windowBottom) / 10, scale));
      valueSlider.setMajorTickSpacing((windowTop - windowBottom) / 2);
      valueSlider.setMinorTickSpacing((windowTop - windowBottom) / 10);
    }

    if (sensorChannelModel.getDataType() == DataType.INTEGER) {
      valueNumberFormatter.setFormat(DecimalFormat.getIntegerInstance());
    } else {
      valueNumberFormatter.setFormat(DecimalFormat.getNumberInstance());
    }

    // Typed values are limited to the unscaled range bounds.
    valueNumberFormatter.setMinimum(range.getSmallest());
    valueNumberFormatter.setMaximum(range.getLargest());

    final PropertyAdapter<BigDecimal> channelValueProperty = sensorChannelModel.getValueProperty();

    Property<BigDecimal> property = null;
    // INTEGER channels feed the widgets directly. Other channels go through PropertyTranslate so
    // the slider works in scaled ints: with scale 2, slider position 50 writes 0.50 to the
    // channel.
    if (sensorChannelModel.getDataType() == DataType.INTEGER) {
      property = channelValueProperty;
    } else {
      property = new PropertyTranslate(scale, channelValueProperty);
    }

    if (sensorChannelModel.isBoolean()) {
      valueCheckBoxBinding = new Binding<BigDecimal, Boolean>(Binding.UpdateStrategy.READ_WRITE, property, new PropertyWrapper<Boolean>(new AbstractButtonAdapter(valueCheckBox), "selected"));
      valueCheckBoxBinding.bind();
    } else {
      valueSliderBinding = new Binding<BigDecimal, Integer>(Binding.UpdateStrategy.READ_WRITE, property, new PropertyWrapper<Integer>(new JSliderAdapter(valueSlider, "value"), "value"));
      // The text field is bound to the unscaled property, so it shows and accepts the real value
      // while the slider holds it shifted.
      valueTextFieldBinding = new Binding<BigDecimal, BigDecimal>(Binding.UpdateStrategy.READ_WRITE, channelValueProperty, new PropertyWrapper<BigDecimal>(valueTextField, "value"));

      valueSliderBinding.bind();
      valueTextFieldBinding.bind();
    }
  }

  public void unbind() {
    assert SwingUtilities.isEventDispatchThread();

    // Releases the check box binding, or the slider and text field bindings, made by bind.
    if (valueCheckBoxBinding != null) {
      valueCheckBoxBinding.unbind();
      valueCheckBoxBinding = null;
      return;
    }
    valueSliderBinding.unbind();
    valueTextFieldBinding.unbind();

    valueSliderBinding = null;
    valueTextFieldBinding = null;
  }

  /**
   * Rejects an edit unless the resulting text is at most 260 characters and passes valid. The
   * whole new text is rebuilt first, so the check sees the result rather than only the inserted
   * piece.
   */
  class DecimalOnlyFilter extends DocumentFilter {

    @Override
    public void insertString(final FilterBypass fb, final int offset, final String str, final AttributeSet attr) throws BadLocationException {

      if ((fb.getDocument().getLength() + str.length()) <= 260) {
        StringBuilder sb = new StringBuilder();
        sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
        sb.insert(offset, str);

        if (valid(sb.toString())) {
          super.insertString(fb, offset, str, attr);
        }
      }
    }

    @Override
    public void replace(final FilterBypass fb, final int offset, final int length, final String str, final AttributeSet attr) throws BadLocationException {

      if (((fb.getDocument().getLength() + str.length()) - length) <= 260) {
        StringBuilder sb = new StringBuilder();
        sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
        sb.replace(offset, offset + length, str);

        if (valid(sb.toString())) {
          super.replace(fb, offset, length, str, attr);
        }
      }
    }

    /**
     * A lone minus sign passes so that a negative number can be typed. Otherwise DecimalFormat
     * must consume the whole text: "12a" stops at index 2 of 3 and is refused. Empty text leaves
     * the index at 0, equal to its length, so clearing the field is allowed.
     */
    private boolean valid(final String str) {
      try {
        if (str.equals("-")) {
          return true;
        }
        DecimalFormat formatter = new DecimalFormat();
        ParsePosition position = new ParsePosition(0);
        formatter.parse(str, position);
        if (position.getIndex() == str.length()) {
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }
  }

  /**
   * Maps each slider position from minValue to maxValue, in steps of step, to a label showing that
   * integer with its decimal point moved left by scale; for example, -80 with scale 2 shows -0.80.
   * step must be positive or the loop never ends.
   */
  private class LabelHashTable extends Hashtable {

    LabelHashTable(final int minValue, final int maxValue, final int step, final int scale) {
      super();
      for (int i = minValue; i <= maxValue; i += step) {
        put(new Integer(i), new JLabel(new BigDecimal(i).movePointLeft(scale).toString()));
      }
    }
  }

  /**
   * Wraps the channel value property so that reads return the value times 10^scale and writes are
   * divided back. With scale 2, 0.5 reads as 50 and a write of 37 stores 0.37.
   */
  private class PropertyTranslate implements Property<BigDecimal> {

    private final PropertyAdapter<BigDecimal> channelValueProperty;
    private final int scale;

    public PropertyTranslate(final int scale, final PropertyAdapter<BigDecimal> channelValueProperty) {
      this.scale = scale;
      this.channelValueProperty = channelValueProperty;
    }

    public BigDecimal getValue() {
      return channelValueProperty.getValue().movePointRight(scale);
    }

    public void setValue(final BigDecimal value) {
      channelValueProperty.setValue(value.movePointLeft(scale));
    }

    public Class<?> getWriteType() {
      return channelValueProperty.getWriteType();
    }

    public void addValueChangeListener(final PropertyChangeListener listener) {
      channelValueProperty.addValueChangeListener(new ListenerTranslate(listener));
    }

    public void removeValueChangeListener(final PropertyChangeListener listener) {
      // A fresh wrapper is passed here; it equals the one added for the same listener because
      // equals and hashCode delegate to the wrapped listener.
      channelValueProperty.removeValueChangeListener(new ListenerTranslate(listener));
    }

    class ListenerTranslate implements PropertyChangeListener {

      private PropertyChangeListener listener;

      public ListenerTranslate(final PropertyChangeListener listener) {
        this.listener = listener;
      }

      @Override
      public boolean equals(final Object obj) {
        return obj instanceof ListenerTranslate && listener.equals(((ListenerTranslate) obj).listener);
      }

      @Override
      public int hashCode() {
        return listener.hashCode();
      }

      public void propertyChange(final PropertyChangeEvent evt) {
        // Rescales the old and new values like getValue and names the wrapper as source, so the
        // slider binding sees events in its own units.
        listener.propertyChange(new PropertyChangeEvent(PropertyTranslate.this, evt.getPropertyName(), ((BigDecimal) evt.getOldValue()).movePointRight(scale), ((BigDecimal) evt.getNewValue()).movePointRight(scale)));
      }
    }
  }
}
