/*
 * A 10-row, 60-column text area whose copy action puts only the selected text on the system
 * clipboard, with Windows line ends reduced to '\n'.
 */
package com.sun.kvem.toolbar;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

public class Console extends JTextArea {

	public Console() {
		super(10, 60);
	}

	//copies the selection to the system clipboard with CRLF line ends turned into LF
	@Override
	public void copy() {
		try {
			Clipboard clb = getToolkit().getSystemClipboard();
			Caret caret = getCaret();
			// Dot and mark can be in either order, so min and max give the selection's start and
			// end.
			int start = Math.min(caret.getDot(), caret.getMark());
			int end = Math.max(caret.getDot(), caret.getMark());
			// With no selection the clipboard is left unchanged.
			if (start != end) {
				String str = getDocument().getText(start, end - start);
				str = str.replaceAll("\r\n", "\n");
				clb.setContents(new StringSelection(str),
					new IndifferentClipboardOwner());
			}
		} catch (BadLocationException ble) {
			//ignore - cannot get text from related location
		}
	}

	/**
	 * Used as owner of the copied text; losing clipboard ownership needs no action.
	 */
	private static class IndifferentClipboardOwner implements ClipboardOwner {
		public void lostOwnership(Clipboard clipboard, Transferable transferable) {
		}
	}
}
