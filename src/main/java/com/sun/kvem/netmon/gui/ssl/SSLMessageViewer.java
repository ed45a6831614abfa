/*
 * Inherits all behaviour from StreamMessageViewer, adding no members of its own.
 */
package com.sun.kvem.netmon.gui.ssl;

import com.sun.kvem.netmon.gui.stream.StreamMessageViewer;

public class SSLMessageViewer extends StreamMessageViewer {

}
