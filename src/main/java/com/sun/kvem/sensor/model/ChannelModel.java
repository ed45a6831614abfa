/*
 * Converts a channel's value to and from BigDecimal so that it can be bound as a property.
 * setBigDecimalValue narrows the number to the channel's data type. getBigDecimalValue widens the
 * stored Integer or Double back to BigDecimal. The adapter is created with this object and the
 * name bigDecimalValue, which matches that getter and setter pair.
 */
package com.sun.kvem.sensor.model;

import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.sensor.api.Channel;

import java.math.BigDecimal;

public class ChannelModel extends Channel {

    PropertyAdapter<BigDecimal> propertyAdapter = new PropertyAdapter<BigDecimal>(this, "bigDecimalValue");

    public PropertyAdapter<BigDecimal> getValueProperty() {
        return propertyAdapter;
    }

    /**
     * A null argument throws NullPointerException in the DOUBLE and INTEGER branches.
     */
    public void setBigDecimalValue(BigDecimal bigDecimalValue) {
        switch (getDataType()) {
            case DOUBLE: {
                setValue(bigDecimalValue.doubleValue());

                break;
            }

            case INTEGER: {
                // intValue drops the fraction toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
                setValue(bigDecimalValue.intValue());

                break;
            }

            case OBJECT: {
                throw new IllegalStateException("Object values not supported");
            }
        }
    }

    public BigDecimal getBigDecimalValue() {
        Object value = getValue();
        if (value instanceof Integer) {
            return new BigDecimal((Integer)value);
        } else if (value instanceof Double) {
            // The double constructor keeps the exact binary value, so 0.1 comes back as
            // 0.1000000000000000055511151231257827021181583404541015625.
            return new BigDecimal((Double)value);
        } else {
            throw new IllegalStateException("Object values not supported");
        }
    }

}
