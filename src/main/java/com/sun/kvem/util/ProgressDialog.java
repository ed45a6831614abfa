/*
 * Modal progress window that serves as a FileUtils.ProgressListener. The constructor builds a
 * label above a progress bar and leaves the window hidden with a wait cursor; setMaximum and
 * setStatus drive the bar and text, and done hides it again.
 */
package com.sun.kvem.util;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class ProgressDialog extends javax.swing.JDialog implements
	FileUtils.ProgressListener {

    private static final long serialVersionUID = 1L;

    private javax.swing.JPanel jContentPane = null;
    private javax.swing.JLabel description = null;

    private javax.swing.JProgressBar progress = null;

    public ProgressDialog(Frame owner, String title) {
	// true makes the dialog modal, so showing it blocks the caller until it is hidden.
	super(owner, true);
	initialize();
	setTitle(title);
	setVisible(false);
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    @Override
    public void setMaximum(int n) {
	progress.setMaximum(n);
    }

    @Override
    public void setStatus(String msg, int n) {
	description.setText(msg);
	// A negative n changes only the message and keeps the bar where it is.
	if (n >= 0) {
	    progress.setValue(n);
	}
    }

    @Override
    public void done() {
	setVisible(false);
    }

    /**
     * This method initializes this
     */
    private void initialize() {
	this.setSize(450, 100);
	this.setContentPane(getJContentPane());
	this.setResizable(false);
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getJContentPane() {
	// Built once; later calls return the same panel.
	if (jContentPane == null) {
	    GridLayout gridLayout = new GridLayout();
	    // Two rows and one column: the label on top, the bar below, 10 pixels apart.
	    gridLayout.setRows(2);
	    gridLayout.setHgap(10);
	    gridLayout.setVgap(10);
	    gridLayout.setColumns(1);
	    description = new JLabel();
	    description.setText(ToolkitResources
		    .getString("PROGRESS_STARTING_UP"));
	    description.setDisplayedMnemonic(KeyEvent.VK_UNDEFINED);
	    jContentPane = new javax.swing.JPanel();
	    jContentPane.setLayout(gridLayout);
	    jContentPane.setBorder(BorderFactory.createEmptyBorder(11, 11, 11,
		    11));
	    jContentPane.add(description, null);
	    jContentPane.add(getJProgressBar(), null);
	}
	return jContentPane;
    }

    /**
     * This method initializes jProgressBar
     * 
     * @return javax.swing.JProgressBar
     */
    private javax.swing.JProgressBar getJProgressBar() {
	if (progress == null) {
	    progress = new javax.swing.JProgressBar();
	    // Only a preferred size; the grid layout still sizes the bar to fill its cell.
	    progress.setPreferredSize(new java.awt.Dimension(148, 10));
	}
	return progress;
    }
}
