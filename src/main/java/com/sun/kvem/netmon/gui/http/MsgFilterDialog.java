/*
 * Filter dialog for HTTP messages with four text fields, URL, status line, header text and body
 * text, on top of the shared MsgFilterDialog base. setFilter copies the matching criteria from an
 * existing GenericMsgFilter into the fields, and reset clears all four. createFilter writes them
 * back under the keys URL, statusLine, header and body into a new GenericMsgFilter. setFilter and
 * createFilter must use the same keys for a filter to round-trip through the dialog.
 */
package com.sun.kvem.netmon.gui.http;

import com.sun.kvem.netmon.MsgFilterCriteria;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.GenericMsgFilter;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JTextField;

public class MsgFilterDialog extends com.sun.kvem.netmon.gui.MsgFilterDialog {

    /**
     * The 20-column width sets the preferred width of the field grid, which pack uses to size the
     * dialog.
     */
    JTextField urlField = new JTextField(20);
    JTextField statusLineField = new JTextField();
    JTextField headerField = new JTextField();
    JTextField bodyField = new JTextField();

    public MsgFilterDialog() {
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        Container fields = new Container();
        // Two columns, labels at a fixed width and fields in the variable-width one, with 5-pixel
        // insets on the left and right.
        TableLayout tableLayout = new TableLayout(2);
        tableLayout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        tableLayout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        tableLayout.setInsets(new Insets(0, 5, 0, 5));
        fields.setLayout(tableLayout);

        // Labels and fields alternate, matching the two columns configured above.
        fields.add(new ResourceLabel("URL"));
        fields.add(urlField);
        fields.add(new ResourceLabel("NETMON_STATUS_LINE"));
        fields.add(statusLineField);
        fields.add(new ResourceLabel("NETMON_HEADER_TEXT"));
        fields.add(headerField);
        fields.add(new ResourceLabel("NETMON_BODY_TEXT"));
        fields.add(bodyField);

        content.add(fields);
        content.add(Box.createRigidArea(new Dimension(0,5)));
        content.add(createButtonsPanel());
        content.add(Box.createRigidArea(new Dimension(0,5)));

        setContentPane(content);
        pack();
        setResizable(false);
    }

    public void setFilter(Filter filter) {
        // Filters of any other type leave the fields as they are; absent keys show as empty.
        if (filter instanceof GenericMsgFilter) {
            Properties props = ((GenericMsgFilter)filter).getCriteria().getProperties();
            urlField.setText(props.getProperty("URL", ""));
            statusLineField.setText(props.getProperty("statusLine", ""));
            headerField.setText(props.getProperty("header", ""));
            bodyField.setText(props.getProperty("body", ""));
        }
    }

    protected void reset() {
        urlField.setText("");
        statusLineField.setText("");
        headerField.setText("");
        bodyField.setText("");
    }

    protected void createFilter() {
        Properties props = new Properties();
        // Empty fields are stored as empty strings, so all four keys are present in every new
        // criteria set.
        props.setProperty("URL", urlField.getText());
        props.setProperty("statusLine", statusLineField.getText());
        props.setProperty("header", headerField.getText());
        props.setProperty("body", bodyField.getText());
        MsgFilterCriteria crit = new MsgFilterCriteria(props);
        filter = new GenericMsgFilter(crit);
    }
}
