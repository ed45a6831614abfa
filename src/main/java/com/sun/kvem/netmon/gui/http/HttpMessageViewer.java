/*
 * Shows an HTTP message's header in three parts. The top has labels for URL, start line and start
 * time, the middle a key/value table of header fields, and the bottom a text strip echoing the
 * selected row as "key: value". show casts the node, loads the header hashtable into the table
 * model and formats the labels, and nodeUpdated repeats show on the stored message. The selection
 * listener reads rows back from that same model, so its text follows whatever hash show last
 * loaded.
 */
package com.sun.kvem.netmon.gui.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.netmon.gui.HashTableModel;
import com.sun.kvem.netmon.gui.MsgTreeNodeViewer;
import com.sun.kvem.netmon.http.HttpMessage;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HttpMessageViewer extends JPanel implements MsgTreeNodeViewer {

    private static final Debug debug = Debug.create(HttpMessageViewer.class);

    /**
     * Two-column model, keys then values, with column titles from the toolkit resources; the
     * selection listener reads columns 0 and 1 of it.
     */
    private HashTableModel tableModel = new HashTableModel(
        ToolkitResources.getString("NETMON_KEYS"),
        ToolkitResources.getString("NETMON_VALUES")
    );

    private JPanel top = new JPanel();
    private JPanel bottom = new JPanel();

    private JTable headerTable = new JTable(tableModel);
    private JScrollPane scrollPane = new JScrollPane(headerTable);

    private JLabel titleLabel = new JLabel();
    private JLabel startLineLabel = new JLabel();
    private JLabel dateLabel = new JLabel();

    private JTextArea bottomTextArea = new JTextArea();
    private JScrollPane bottomScrollPane = new JScrollPane(bottomTextArea);

    private HttpMessage msg;

    private Properties props;

    public HttpMessageViewer() {
        // The north and south strips keep their preferred heights, 60 for three labels and 45 for
        // the text strip, and the table takes the space between them.
        top.setPreferredSize(new Dimension(0, 60));
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(titleLabel);
        top.add(startLineLabel);
        top.add(dateLabel);

        bottom.setPreferredSize(new Dimension(0, 45));
        bottom.setLayout(new BorderLayout());
        // A 5-pixel spacer separates the text strip from the table above it.
        bottom.add(Box.createRigidArea(new Dimension(0,5)), BorderLayout.NORTH);
        bottom.add(bottomScrollPane, BorderLayout.CENTER);
        bottomTextArea.setEditable(false);


        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        // With single selection, the minimum selection index is the one selected row.
        headerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        headerTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips events fired while the selection is still changing, so the text is set
                // once per settled selection.
                if (e.getValueIsAdjusting())
                    return;
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                if (lsm.isSelectionEmpty()) {
                    bottomTextArea.setText("");
                }
                else {
                    // The view row is used directly as a model row, which holds only while the
                    // table is neither sorted nor filtered.
                    int minIndex = lsm.getMinSelectionIndex();
                    // Both cells are cast to String, so the model must hold string keys and
                    // values.
                    String key = (String)tableModel.getValueAt(minIndex, 0);
                    String value = (String)tableModel.getValueAt(minIndex, 1);
                    bottomTextArea.setText(key + ": " + value);
                }
            }
        }
        );
        
    }

    public JComponent show(MsgTreeNode node) {
        msg = (HttpMessage)node;
        tableModel.setHash(msg.getHeader().getHeaderHashtable());
        titleLabel.setText(ToolkitResources.getString("URL") + ": " + msg.getURL());

        startLineLabel.setText(ToolkitResources.getString("NETMON_STATUS_LINE") 
                + ": " + msg.getHeader().getStartLine());

        // A formatter is built on each call from the resource pattern and used only for the start
        // date.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                ToolkitResources.getString("NETMON_DATE_FORMAT"));
        String dateStr = dateFormat.format(msg.getStartDate());
        dateLabel.setText(ToolkitResources.getString("TIME") + ": " + dateStr);

        return (JComponent)this;
    }

    public void nodeUpdated() {
        // Reloads the table and all labels from the stored message, so an earlier show is
        // required.
        show(msg);
    }

    public void setProperties(Properties props) {
        this.props = props;
    }
}
