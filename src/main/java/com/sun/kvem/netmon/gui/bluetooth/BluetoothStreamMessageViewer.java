/*
 * Extends StreamMessageViewer with an empty body, so every behavior comes unchanged from it.
 */
package com.sun.kvem.netmon.gui.bluetooth;

import com.sun.kvem.netmon.gui.stream.StreamMessageViewer;

public class BluetoothStreamMessageViewer extends StreamMessageViewer 
{
}
