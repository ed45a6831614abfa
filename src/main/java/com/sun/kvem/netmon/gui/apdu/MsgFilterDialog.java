/*
 * Subclasses the stream package's MsgFilterDialog with an empty body, so it adds and overrides
 * nothing.
 */
package com.sun.kvem.netmon.gui.apdu;

public class MsgFilterDialog extends com.sun.kvem.netmon.gui.stream.MsgFilterDialog
{

}
