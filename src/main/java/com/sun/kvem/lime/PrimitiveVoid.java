/*
 * Handler for void results that writes no bytes and reads back null; DataManager registers it
 * under Void.TYPE.
 */
package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PrimitiveVoid implements DataHandler {

    public int getTypeNumber() {
	return TYPE_VOID;
    }

    public void writeData(DataOutputStream out, Object o) {
    }

    public Object readData(DataInputStream in) {
	return null;
    }
}
