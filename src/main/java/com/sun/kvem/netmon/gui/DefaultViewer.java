package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Default viewer that shows the text of a node.
 */
public class DefaultViewer 
    extends JPanel
    implements MsgTreeNodeViewer {


    // Instance variables
    private JTextArea textArea = new JTextArea();
    /**
     * The scroll pane wraps the text area, so long node text scrolls instead of growing the panel.
     */
    private JScrollPane scrollPane = new JScrollPane(textArea);
    private MsgTreeNode node;
    private Properties props;

    // Debug support 
    private static final Debug debug = Debug.create(DefaultViewer.defaultViewerClass == null ? 
				   (DefaultViewer.defaultViewerClass = classForName("com.sun.kvem.netmon.gui.DefaultViewer")) : 
				   DefaultViewer.defaultViewerClass);

    /**
     * Constructor
     */
    public DefaultViewer() {
	super();
	setLayout(new BorderLayout());
	// With BorderLayout, adding without a constraint puts the scroll pane in the center, so it
	// fills the whole viewer.
	add(scrollPane);
	textArea.setBackground(Color.lightGray);
    }

    // Implements MsgTreeNodeViewer    
    /**
     * Show a node of the communications tree.
     *
     * @param node <code>MsgTreeNode</code> whose presentation is requested.
     *
     * @return A <code>JComponent</code> containing the text of the node.
     */ 
    public JComponent show(MsgTreeNode node) {
	// The node is kept so nodeUpdated can re-read its text, which means show must be called before
	// nodeUpdated.
	this.node = node;
	textArea.setText(node.toString());
	return this;
    }

    /**
     * The node has been *updated* and the viewer should update
     * its presentation.
     */
    public void nodeUpdated() {
	textArea.setText(node.toString());
    }
    
    /**
     * Set the properties of the viewer.
     *
     * @param props properties to use in this implementation.
     */
    public void setProperties(Properties props) {
	this.props = props;
    }

    // Debug support
    static Class defaultViewerClass;
    
    /**
     * Turns a missing class into an Error, so the static debug field fails class initialisation
     * instead of getting null.
     */
    static Class classForName(String cls) {
	try {return Class.forName(cls);} 
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
