/*
 * Fallback viewer that shows any message node as its toString text in a light-gray scrolling text
 * area; show stores the node and nodeUpdated re-reads that stored node.
 */
package com.sun.kvem.netmon.gui.dflt;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DefaultViewer extends JPanel implements MsgTreeNodeViewer {

    private static final Debug debug = Debug.create(DefaultViewer.class);

    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);
    private MsgTreeNode node;
    private Properties props;

    public DefaultViewer() {
        setLayout(new BorderLayout());
        // With no constraint, BorderLayout puts the scroll pane in the center, so it fills the
        // panel.
        add(scrollPane);
        textArea.setBackground(Color.lightGray);
    }

    public JComponent show(MsgTreeNode node) {
        this.node = node;
        textArea.setText(node.toString());
        return this;
    }

    public void nodeUpdated() {
        // Needs an earlier show call, since node is null until then.
        textArea.setText(node.toString());
    }

    public void setProperties(Properties props) {
        this.props = props;
    }
}
