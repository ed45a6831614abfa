/*
 * Builds a new scrollable vertical stack for an MMS body node, with one black-bordered panel per
 * part titled by its content ID. Each panel holds a save button made by MMSPartViewer and labels
 * for content ID and size. Content location, MIME type and encoding get labels only when they are
 * non-null. Each show call returns a newly built scroll pane rather than a reused one.
 */
package com.sun.kvem.netmon.gui.mms;

import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.mms.MMSBody;
import com.sun.kvem.netmon.mms.MMSPart;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class MMSBodyViewer implements MsgTreeNodeViewer {
    private MMSBody body;
    private Properties props;

    public MMSBodyViewer() {
    }


    public JComponent show(MsgTreeNode node) {
	this.body = (MMSBody)node;
	Box boxes = new Box(BoxLayout.Y_AXIS);
	MMSPart[] parts = body.getParts();
	// If the body has no parts array, the returned scroll pane is empty.
	if( parts != null ) {
	    for( int i = 0; i < parts.length; i++ ) {
		MMSPart p = parts[i];
		JPanel pnl = new JPanel();
		pnl.setBorder(new TitledBorder(new LineBorder(Color.BLACK), parts[i].getContentID() ));
		JPanel internal = new JPanel();
		internal.setLayout(new BoxLayout(internal, BoxLayout.Y_AXIS));
		// The part panel becomes the dialog owner for this button's file chooser, and the button
		// always saves this part's content.
		JButton saveButton = MMSPartViewer.createSaveButton( p, pnl);

		pnl.add(saveButton);
		internal.add(new JLabel(ToolkitResources.getString("WMA_CONSOLE.CONTENT_ID")+": "+parts[i].getContentID()));
		internal.add(new JLabel(ToolkitResources.getString("WMA_CONSOLE.SIZE")+": "+parts[i].getSize()));
		String cl = parts[i].getContentLocation();

		// Content location, MIME type and encoding are optional, so each gets a label only when
		// its getter returns non-null.
		if( cl != null ) {
		    internal.add(new JLabel(ToolkitResources.getString("WMA_CONSOLE.CONTENT_LOC")+": "+cl));
		}
		String mimeType = parts[i].getMIMEType();
		if( mimeType!= null ) {
		    internal.add(new JLabel(ToolkitResources.getString("WMA_CONSOLE.MIME_TYPE")+": "+mimeType));
		}
		String encoding = parts[i].getEncoding();
		if( encoding != null ) {
		    internal.add(new JLabel(ToolkitResources.getString("WMA_CONSOLE.ENCODING")+": "+encoding));
		}
		pnl.add(internal);
		boxes.add(pnl);
	    }
	}
	// The viewer is not itself a component, so the result is a new scroll pane wrapping the stack.
	return new JScrollPane(boxes);
    }

    public void nodeUpdated() {
    }

    public void setProperties(Properties props) {
	this.props = props;
    }
}
