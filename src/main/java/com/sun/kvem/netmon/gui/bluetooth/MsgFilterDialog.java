/*
 * Subclasses the stream package's MsgFilterDialog with an empty body, inheriting everything
 * unchanged.
 */
package com.sun.kvem.netmon.gui.bluetooth;

public class MsgFilterDialog extends com.sun.kvem.netmon.gui.stream.MsgFilterDialog
{

}
