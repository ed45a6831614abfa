/*
 * Extends StreamChunkViewer with an empty body, so every behavior comes unchanged from it.
 */
package com.sun.kvem.netmon.gui.bluetooth;

import com.sun.kvem.netmon.gui.stream.StreamChunkViewer;

public class BluetoothStreamChunkViewer extends StreamChunkViewer 
{
}
