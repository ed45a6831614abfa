/*
 * Inherits all behaviour from StreamChunkViewer, adding no members of its own.
 */
package com.sun.kvem.netmon.gui.ssl;

import com.sun.kvem.netmon.gui.stream.StreamChunkViewer;

public class SSLChunkViewer extends StreamChunkViewer {

}
