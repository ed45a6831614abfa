/*
 * Inherits all behaviour from StreamMessageViewer, adding no members of its own.
 */
package com.sun.kvem.netmon.gui.socket;

import com.sun.kvem.netmon.gui.stream.StreamMessageViewer;

public class SocketMessageViewer extends StreamMessageViewer {

}
