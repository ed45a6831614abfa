/*
 * Label whose text is looked up as a ToolkitResources key on every setText.
 */
package com.sun.kvem.util;

public class ResourceLabel extends javax.swing.JLabel {

	public ResourceLabel(String key) {
		super(key);
	}

	@Override
	public void setText(String key) {
		super.setText(ToolkitResources.getString(key));
	}
}
