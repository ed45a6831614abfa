/*
 * A detail panel for an APDU message node. show casts the node to APDUMessage and writes its
 * properties into a read-only text area styled like a label, then returns the panel itself as the
 * component to display. The URL line comes first as type, colon and URL property. Each other
 * property follows under its localized name, one per line with a tab before the value.
 */
package com.sun.kvem.netmon.gui.apdu;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.apdu.APDUMessage;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.util.PropWrapper;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class APDUMessageViewer 
             extends JPanel
             implements MsgTreeNodeViewer {

    private static final Debug debug = 
                 Debug.create(APDUMessageViewer.class);

    private JPanel top = new JPanel();
    private JTextArea propsArea = new JTextArea();

    protected APDUMessage msg;
    protected Properties props;
    
    public APDUMessageViewer() {

        top.setLayout(new BoxLayout(top, 
                          BoxLayout.Y_AXIS));

	propsArea.setEditable(false);
	// Label colours, font and a small left inset make the text area look like static text rather
	// than an input field.
	propsArea.setBackground((Color)UIManager.
                                get("Label.background"));
	propsArea.setForeground((Color)UIManager.
                                get("Label.foreground"));
	propsArea.setFont((Font)UIManager.get("Label.font"));
	propsArea.setBorder(BorderFactory.
                  createEmptyBorder(0, 3, 0, 0));

        top.add(propsArea);

        setLayout(new BorderLayout());
	add(top, BorderLayout.NORTH);

    }


    public JComponent show(MsgTreeNode node) {
	// The node must be an APDUMessage, or the cast throws ClassCastException.
	msg = (APDUMessage)node;
	StringBuffer text = new StringBuffer();

	Properties msgProps = msg.getProperties();

	text.append("URL:\t").
             append(msg.getType()).
             append(":").
             append(msgProps.getProperty("URL")).
             append("\n");


	// Lines follow the Properties enumeration order, which is not sorted or stable; URL is skipped
	// because it was written first.
	Enumeration props = msgProps.propertyNames();
	while (props.hasMoreElements()) {
	    String property = (String)props.nextElement();
	    if (property.equals("URL")) {
		continue;
	    }
            // Each property key doubles as the resource key for its display name.
            String propName = ToolkitResources.
                                 getString(property); 
            String value = msgProps.getProperty(property);
	    text.append(propName).
                 append(":\t").
                 append(value).
                 append("\n");
	}

	propsArea.setText(text.toString());
	return this;
    }


    /**
     * The text is rebuilt only on show, so there is nothing to refresh here.
     */
    public void nodeUpdated() {
    }

    
    public void setProperties(Properties props) {
	this.props = props;
	// Settings are read under the "kvem.netmon." prefix with defaults, and any failure is only
	// logged.
	try {
            PropWrapper env = new PropWrapper(props, "kvem.netmon.");
            env.getStr("fixed_font_name", "Courier New");
	    env.getInt("fixed_font_size", 12);
	} catch (Exception ex) {
	    debug.exception(2, ex);
	}

    }

}
