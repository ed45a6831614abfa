/*
 * Collects one sensor channel's settings through setter calls and turns them into a ChannelModel.
 * Name, unit, accuracy, data type and localized names go straight into the model. The initial
 * value and the smallest, largest and resolution bounds are kept as strings until create parses
 * them according to the data type, so setDataType and those string setters must be called before
 * create.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.api.DataType;
import com.sun.kvem.sensor.api.MeasurementRange;
import com.sun.kvem.sensor.model.ChannelModel;
import com.sun.kvem.util.ToolkitResources;

public class DefaultGuiChannelProxy {

  private Channel channel = new ChannelModel();
  private String  value;
  private String  measurementSmallest;
  private String  measurementLargest;
  private String  measurementResolution;

  public DefaultGuiChannelProxy() {
  }

  public Channel getChannelInfo() {
    return channel;
  }

  /**
   * Builds exactly one MeasurementRange from the stored strings; for any data type other than
   * INTEGER or DOUBLE nothing is set. A missing or malformed string, such as "1.5" for an INTEGER
   * channel, makes the parse throw NumberFormatException.
   */
  public void create() {
    switch (channel.getDataType()) {
      case INTEGER: {
        channel.setValue(Integer.parseInt(value));
        channel.setMeasurementRanges(new MeasurementRange[] {
          new MeasurementRange(Integer.parseInt(measurementSmallest), Integer.parseInt(measurementLargest), Integer.parseInt(measurementResolution))
        });
        break;
      }
      case DOUBLE: {
        channel.setValue(Double.parseDouble(value));
        channel.setMeasurementRanges(new MeasurementRange[] {
          new MeasurementRange(Double.parseDouble(measurementSmallest), Double.parseDouble(measurementLargest), Double.parseDouble(measurementResolution))
        });
        break;
      }
    }
  }

  public void setName(final String name) {
    channel.setName(name);
  }

  public void setUnit(final String unit) {
    channel.setUnit(unit);
  }

  public void setInitValue(final String value) {
    this.value = value;
  }

  public void setDataType(final int dataType) {
    channel.setDataType(DataType.intToType(dataType));
  }

  public void setAccuracy(final int accuracy) {
    channel.setAccuracy(accuracy);
  }

  public void setSmallest(final String smallest) {
    measurementSmallest = smallest;
  }

  public void setLargest(final String largest) {
    measurementLargest = largest;
  }

  public void setResolution(final String resolution) {
    measurementResolution = resolution;
  }

  public void setLocalizedUnitName(final String localizedUnitName) {
    // The argument is a resource key; the model gets the string ToolkitResources returns for it.
    channel.setLocalizedUnitName(ToolkitResources.getString(localizedUnitName));
  }

  public void setLocalizedName(final String localizedName) {
    // The argument is a resource key, looked up the same way as the unit name.
    channel.setLocalizedName(ToolkitResources.getString(localizedName));
  }
}
