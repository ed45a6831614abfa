package com.sonyericsson.sdkme.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;

public final class RowLayouts {
	/*
	 * Creates a standard vertical RowLayout with small margins
	 */
	static RowLayout layout;

	/**
	 * Each call overwrites the shared static field and returns a new layout, so earlier callers
	 * keep their own instances.
	 */
	public static final RowLayout createLayout() {
		layout = new RowLayout();
		layout.marginRight = 4;
		layout.marginTop = 4;
		layout.marginLeft = 4;
		layout.type = SWT.VERTICAL;
		return layout;
	}
}
