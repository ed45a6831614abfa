package com.sun.kvem.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Clipboard utility class.
 */
public class ClipboardUtils {

	/**
	 * Copies the passed string into the clipboard
	 */
	public static void copy(String str) {
		StringSelection ss;
		ClipboardOwner clipboardOwner;
		Clipboard clipboard;

		// Losing the clipboard to another owner needs no action.
		clipboardOwner = new ClipboardOwner() { // ignores loss of ownership
			public void lostOwnership(Clipboard clipboard, Transferable content) {
			}

		};

		ss = new StringSelection(str);
		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Replaces the system clipboard contents with the string as plain text.
		clipboard.setContents(ss, clipboardOwner);
	}
}
