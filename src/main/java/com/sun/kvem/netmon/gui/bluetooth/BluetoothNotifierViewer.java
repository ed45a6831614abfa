/*
 * Shows a Bluetooth notifier node as a bold title label stacked above a tree of its service
 * record. The constructor lays out the label and the ServiceRecordView top to bottom. show casts
 * the node to Notifier, fills both parts from it, and returns the HorizontalScroller built around
 * this panel instead of the panel itself. nodeUpdated only revalidates the tree, and setProperties
 * sets the title font from the kvem.netmon. properties.
 */
package com.sun.kvem.netmon.gui.bluetooth;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.bluetooth.Notifier;
import com.sun.kvem.netmon.gui.HorizontalScroller;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.util.PropWrapper;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BluetoothNotifierViewer extends JPanel implements MsgTreeNodeViewer {

    private static final Debug debug =
        Debug.create(BluetoothNotifierViewer.class);

    protected Properties props;

    private JLabel title;

    private ServiceRecordView serviceRecordView;

    private Notifier prevNotifier;
    private Vector components;

    /**
     * Wraps this panel; show hands back this wrapper, not the panel itself.
     */
    private HorizontalScroller top = new HorizontalScroller(this);

    public BluetoothNotifierViewer() {
        // Three spaces give the label a non-zero preferred height before any title is set, and the
        // maximum size below is taken from that height.
        title = new JLabel("   ");
        serviceRecordView = ServiceRecordView.create();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Capping the height at the preferred height stops BoxLayout from stretching the title,
        // while the tree's unbounded maximum size lets it take all the extra space.
        title.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, title.getPreferredSize().height));
        title.setAlignmentX(title.CENTER_ALIGNMENT);
        serviceRecordView.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        serviceRecordView.setAlignmentX(serviceRecordView.CENTER_ALIGNMENT);
        add(title);
        add(serviceRecordView);
    }
        
    /* From MsgTreeNodeViewer */

    public JComponent show(MsgTreeNode node) {
        // Any node that is not a Notifier throws ClassCastException here.
        Notifier notifier = (Notifier)node;

        // The title and tree are refilled only when this node differs by reference from
        // prevNotifier.
        if(notifier != prevNotifier) {
            title.setText(notifier.getTitle());
            serviceRecordView.setServiceRecord(notifier.getServiceRecord());
        }
        return top;
    }

    public void nodeUpdated() {
        serviceRecordView.revalidate();
    }

    public void setProperties(Properties props) {
        this.props = props;

        try {
            PropWrapper propWrapper = new PropWrapper(props, "kvem.netmon.");
            String fixedFontName = propWrapper.getStr(
                    "fixed_font_name", "Courier New");
            String variableFontName = propWrapper.getStr(
                    "variable_font_name", "Arial");
            int fixedFontSize = propWrapper.getInt("fixed_font_size", 12);
            int variableFontSize = propWrapper.getInt("variable_font_size", 14);
            
            // Only the variable font is applied: bold, one point above the configured size, so the
            // default 14 gives 15.
            title.setFont(new Font(variableFontName, Font.BOLD, variableFontSize + 1));
        }
        catch(Exception e) {
            // A bad property value or font failure goes to debug.exception, and the title keeps
            // its previous font.
            debug.exception(2, e);
        }
    }


}
