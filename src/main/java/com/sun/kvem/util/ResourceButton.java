/*
 * Button that shows the ToolkitResources string for any key given to its constructor or setText.
 */
package com.sun.kvem.util;

public class ResourceButton extends javax.swing.JButton {

	public ResourceButton(String key, String action) {
		super(key);
		setActionCommand(action);
	}

	@Override
	public void setText(String key) {
		super.setText(ToolkitResources.getString(key));
	}
}
