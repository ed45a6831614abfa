/*
 * Shows a JCRMI message node as plain text in a read-only area styled like a label. Each show call
 * rewrites that area: first a URL line made from the message type and its URL property, then one
 * tab-separated line for every other property. It returns this panel itself, so every call reuses
 * the same component.
 */
package com.sun.kvem.netmon.gui.jcrmi;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.jcrmi.JCRMIMessage;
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

public class JCRMIMessageViewer extends JPanel implements MsgTreeNodeViewer
{
  private static final Debug debug = Debug.create(JCRMIMessageViewer.class);

  private JPanel top=new JPanel();
  private JTextArea propsArea=new JTextArea();
  /**
   * Holds the node from the most recent show call.
   */
  protected JCRMIMessage msg;
  protected Properties props;

  public JCRMIMessageViewer() {
    top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
    propsArea.setEditable(false);
    // The label background, foreground and font from the current look and feel make the text area
    // look like a plain label.
    propsArea.setBackground((Color)UIManager.get("Label.background"));
    propsArea.setForeground((Color)UIManager.get("Label.foreground"));
    propsArea.setFont((Font)UIManager.get("Label.font"));
    propsArea.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
    top.add(propsArea);

    setLayout(new BorderLayout());
    this.add(top, BorderLayout.NORTH);
  }

  public JComponent show(MsgTreeNode node) {
    msg = (JCRMIMessage)node;

    StringBuffer sb=new StringBuffer();
    Properties prop=msg.getProperties();

    // A message of type T whose URL property is U produces the line "URL:\tT:U"; if the property
    // is missing, StringBuffer appends the text "null".
    sb.append("URL:\t").append(msg.getType())
                       .append(":")
                       .append(prop.getProperty("URL"))
                       .append("\n");

    // propertyNames also lists keys from any default Properties, and Properties gives no fixed
    // order, so lines may come out in any order.
    for (Enumeration ee=prop.propertyNames();
         ee.hasMoreElements();
         ) {
      String key=(String)ee.nextElement();

      // URL added above, so don't print it more than once
      if (!key.equals("URL")) {
        // The label comes from ToolkitResources for the key, but the value is printed exactly as
        // stored.
        String keyStr=ToolkitResources.getString(key);
        String value=prop.getProperty(key);
        sb.append(keyStr).append(":\t")
	  .append(value).append("\n");
      }
    }

    propsArea.setText(sb.toString());

    return this;
  }
  
  public void nodeUpdated() {}

  public void setProperties(Properties props) {
    this.props=props;

    try {
      // The lookups go through a wrapper built over props with the prefix "kvem.netmon.", using
      // defaults of "Courier New" and 12; any exception is sent to the debug log at level 2
      // instead of propagating.
      PropWrapper pw=new PropWrapper(props, "kvem.netmon.");
      String fontName=pw.getStr("fixed_font_name", "Courier New");
      int fontSize=pw.getInt("fixed_font_size", 12);
    }
    catch (Exception e) {
      debug.exception(2, e);
    }
  }
}
