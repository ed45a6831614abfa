package com.sun.kvem.netmon.gui.datagram;

/**
 * Displays user friendly dialog for setting parameters of the MsgFilter
 * for Datagram messages
 */
public class MsgFilterDialog extends com.sun.kvem.netmon.gui.stream.MsgFilterDialog
{
}
