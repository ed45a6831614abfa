/*
 * Inherits all behaviour from StreamChunkViewer, adding no members of its own.
 */
package com.sun.kvem.netmon.gui.socket;

import com.sun.kvem.netmon.gui.stream.StreamChunkViewer;

public class SocketChunkViewer extends StreamChunkViewer {

}
