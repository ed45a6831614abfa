/*
 * Reuses the stream filter dialog unchanged for SSL traffic.
 */
package com.sun.kvem.netmon.gui.ssl;

/**
 * The superclass is fully qualified because it shares this class's simple name.
 */
public class MsgFilterDialog extends com.sun.kvem.netmon.gui.stream.MsgFilterDialog {
}
