/*
 * Builds a Swing spinner number model from primitive long arguments by boxing each one as a Long
 * before handing it to the standard model.
 */
package com.sun.kvem.externalevents;

import javax.swing.SpinnerNumberModel;

/**
 * A SpinnerNumberModel built from long values.
 *
 * @see javax.swing.SpinnerNumberModel
 */
public class SpinnerLongNumberModel extends SpinnerNumberModel{

   private Number value;
   private Number stepSize;
   private Comparable minimum;
   private Comparable maximum;

    public SpinnerLongNumberModel(long value, long minimum, long maximum, long stepSize){
        // The superclass rejects a value outside the minimum-maximum range, so value 5 with
        // minimum 10 throws IllegalArgumentException.
        super(new Long(value), new Long(minimum), new Long(maximum), new Long(stepSize));
    }
}
