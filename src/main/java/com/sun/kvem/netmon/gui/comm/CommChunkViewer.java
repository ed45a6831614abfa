package com.sun.kvem.netmon.gui.comm;

import com.sun.kvem.netmon.gui.stream.StreamChunkViewer;

/**
* Displays Comm chunks
*/
public class CommChunkViewer extends StreamChunkViewer {

}
