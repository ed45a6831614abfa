package com.sun.kvem.netmon.gui.comm;

import com.sun.kvem.netmon.gui.stream.StreamMessageViewer;

/**
 * Displays Comm messages.
 */
public class CommMessageViewer extends StreamMessageViewer  {


}
