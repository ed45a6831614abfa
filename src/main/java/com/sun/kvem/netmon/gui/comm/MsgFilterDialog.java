package com.sun.kvem.netmon.gui.comm;

/**
 * Displays user friendly dialog for setting parameters of the MsgFilter
 * for Comm messages.
 */
public class MsgFilterDialog extends com.sun.kvem.netmon.gui.stream.MsgFilterDialog {

}
