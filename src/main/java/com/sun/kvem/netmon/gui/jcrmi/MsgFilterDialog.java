/*
 * Adds no members, so it inherits all behavior from the stream package's MsgFilterDialog.
 */
package com.sun.kvem.netmon.gui.jcrmi;

public class MsgFilterDialog 
    extends com.sun.kvem.netmon.gui.stream.MsgFilterDialog {    
}
