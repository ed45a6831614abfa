/*
 * Encodes a Data sample into a byte buffer: a type byte, the value count, then for each value its
 * validity flag, its uncertainty and the value itself. The type is chosen from the first value
 * alone, so the array needs at least one element and every value must be of that same class.
 * Values that are neither Double nor Integer are written by the subclass through writeObjectData.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.sensor.model.Data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractSensorDataWriter implements SensorDataWriter{

    public final void writeData(final ByteArrayOutputStream dataBuffer, final SensorProxy sp, final Data data) throws IOException {
        if (data == null) {
            throw new IOException("Data is null");
        }
        Object values[] = data.getValues();

        // value type codes: 1 = double, 2 = integer, 4 = object
        int type;

        if (values[0] instanceof Double){
            type = 1;
        } else if (values[0] instanceof Integer){
            type = 2;
        } else {
            type = 4;
        }

        DataOutputStream dout = new DataOutputStream(dataBuffer);
        dout.writeByte(type);
        dout.writeInt(values.length);

        for (int i = 0; i < values.length; i++){
            dout.writeBoolean(data.isValid(i));
            dout.writeFloat(data.getUncertainty(i));

            if (type == 1){
                dout.writeDouble((Double)values[i]);
            } else if (type == 2){
                dout.writeInt((Integer)values[i]);
            } else { // object value
                // Pushes the bytes written so far into dataBuffer before the subclass writes to it
                // directly, keeping the layout in order.
                dout.flush();
                writeObjectData(dataBuffer,values[i]);
            }
        }

        dout.flush();
    }

    protected abstract void writeObjectData(final ByteArrayOutputStream dataBuffer, final Object dObjectValue);
}
