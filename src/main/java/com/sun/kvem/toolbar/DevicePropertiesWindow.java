/*
 * Builds and immediately shows a dialog that lists a device's properties, centred over the parent
 * frame. The constructor stores the two hashtables and calls createDialog. When there are
 * properties, createDialog fills a read-only two-column table through initTableModel; otherwise it
 * shows only a message. initTableModel walks the numbered header entries and, for each one, the
 * numbered properties under it, removing every entry it reads, so the caller's hashtables end up
 * empty. Header rows are wrapped in MyString so MyTableCellRenderer can colour them, and a button
 * opens the spec URL through showURL when one is given.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;

import javax.accessibility.AccessibleContext;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class DevicePropertiesWindow implements ActionListener {
    private JDialog dialog;
    private String deviceName;
    /**
     * Keys have the form device.prop.<category>.<n>, each with a value "name:value"; the
     * constructor replaces this table and initTableModel empties it.
     */
    private Hashtable propsAndValues = new Hashtable();
    /**
     * Keys have the form device.header.<n>, each with a value "category:label"; the part before
     * the colon selects which device.prop keys belong under that header.
     */
    private Hashtable categoryAndValues = new Hashtable(); 
    
    private String url;
    private String[] columnNames = { ToolkitResources.getString("DEVICE_PROPERTIES_PROP_NAME_HEADER"),
                                     ToolkitResources.getString("DEVICE_PROPERTIES_PROP_VALUE_HEADER")};
    private String [][] data;
    private JFrame parentFrame;
    
    public DevicePropertiesWindow(JFrame parent, String name, Hashtable props, 
                                  Hashtable category, String url) {
        // This only logs; the dialog is still built and then shows the no-properties message.
        if(props.size() == 0)
            System.out.println("No properties for " + name);
        parentFrame = parent;
        propsAndValues = props;
        categoryAndValues = category;
        deviceName = name;
        this.url = url;
        
        // The dialog appears as soon as the object exists, and parentFrame must already be set
        // because createDialog reads its bounds.
        createDialog();
        
    }
    
    public void createDialog() {
        dialog = new JDialog();
        dialog.getContentPane().setLayout(new BorderLayout());
        
        AccessibleContext ac = dialog.getAccessibleContext();
        ac.setAccessibleName("New device properties dialog");
        ac.setAccessibleDescription("A dialog for presenting device's properties");
        
        dialog.setTitle(ToolkitResources.getString("DEVICE_PROPERTIES_HEADER") + deviceName );
        JLabel label = null;
        
        // Only the property count decides this branch, so headers without properties still produce
        // just the message label.
        if(propsAndValues.size() == 0) { //No properties
            dialog.getGraphics();
            label = new JLabel(ToolkitResources.getString("DEVICE_NO_PROPERTIES_MSG"));
            label.setPreferredSize(new Dimension(400, 20));
            dialog.add(label);
        } else {
            // Create a read-only table model
            DefaultTableModel tableModel = new DefaultTableModel(columnNames, propsAndValues.size() + categoryAndValues.size()) {
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            initTableModel(tableModel);
            
            // Create a table
            JTable table = new JTable(tableModel);
            
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
            // Both columns share the renderer, so a header row is coloured across its full width.
            table.getColumnModel().getColumn(0).setCellRenderer(new MyTableCellRenderer());
            table.getColumnModel().getColumn(1).setCellRenderer(new MyTableCellRenderer());
            
            JScrollPane sp = new JScrollPane(table);
            
            // Add the table and the button
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            
            // Create button
            JPanel flow = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton button = new JButton("Device's full spec...");
            button.setEnabled(false);
            flow.add(button);
            
            // The listener is attached only for a non-blank url, so a disabled button never
            // reaches showURL.
            if(url != null && !"".equals(url.trim())) {
                button.addActionListener(this);
                button.setEnabled(true);
            }
            
            panel.add(sp, BorderLayout.CENTER);
            panel.add(flow, BorderLayout.SOUTH);
            
            dialog.add(panel);
        }
        
        dialog.setResizable(true); // Dialog is resizable
        dialog.pack();
        
        // Position the dialog in the center of the parentFrame
        Rectangle r = parentFrame.getBounds();
        // pack() must run first so the dialog's size is real. Example: a parent at x=100, width
        // 800, with a dialog of width 400 gives x = 100 + (800-400)/2 = 300.
        int x = (int) r.getX() + ((int) r.getWidth() - dialog.getWidth())/2;
        int y = (int) r.getY() + ((int) r.getHeight() - dialog.getHeight())/2;
        dialog.setLocation(x, y);
        
        dialog.setAlwaysOnTop(false);
        dialog.setVisible(true);
    }
    
    /**
     * Rows are filled top-down, with counter as the next free row. The outer loop reads
     * device.header.1, .2 and so on until categoryAndValues is empty, so headers must be numbered
     * from 1 without gaps and every value must contain a colon. For header "net:Network",
     * "Network" becomes a MyString row; then device.prop.net.1, .2 and so on are read until one is
     * missing, and a value "speed:fast" gives the row ("speed", "fast").
     */
    public void initTableModel(DefaultTableModel tableModel) {
        String actualCategory, currentCategoryValue, currentSubCategoryValue, actualSubCategory;
        int i = 1, j = 1, counter = 0;
        int colonIndex;
        
        while(!categoryAndValues.isEmpty()) {
            currentCategoryValue = (String) categoryAndValues.get("device.header."+Integer.toString(i));
            colonIndex = currentCategoryValue.indexOf(":");
            actualCategory = currentCategoryValue.substring(0, colonIndex);
            currentCategoryValue = currentCategoryValue.substring(colonIndex+1, currentCategoryValue.length());
            
            tableModel.setValueAt(new MyString(currentCategoryValue), counter, 0);
            tableModel.setValueAt(new MyString(""), counter, 1);
            // Removing each header is what eventually empties categoryAndValues and ends the outer
            // loop.
            categoryAndValues.remove("device.header."+Integer.toString(i));
            counter++;
            
            j = 1;    
            while( (currentSubCategoryValue = (String) propsAndValues.get("device.prop." + actualCategory +"." + j)) != null) {
                colonIndex = currentSubCategoryValue.indexOf(":");
                actualSubCategory = currentSubCategoryValue.substring(0, colonIndex);
                currentSubCategoryValue = currentSubCategoryValue.substring(colonIndex+1, currentSubCategoryValue.length());
                
                tableModel.setValueAt(actualSubCategory, counter, 0);
                tableModel.setValueAt(currentSubCategoryValue, counter, 1);
                propsAndValues.remove("device.prop." + actualCategory +"." + j);
                counter++;
                j++;
            }
            i++;
        }
        
    }
    
    /**
     * Action listener for the "Device's full spec..." button.
     * @param e ActionEvent 
     */   
    public void actionPerformed(ActionEvent e) {
        // A JButton with no explicit action command uses its label, so this matches clicks on the
        // spec button.
        if (e.getActionCommand().equals("Device's full spec...")){
            try {
                showURL(url);
            } catch (Exception okay) {
                okay.printStackTrace();
            }
        }
    }
    
    /**
     * On Windows this hands the URL to cmd's start command; on other systems it only prints the
     * URL for the user to open.
     */
    private void showURL(String urlLink)
    {
        boolean windows = false;
        String command;
        String osName = System.getProperty("os.name");
        String urlString = urlLink;
        
        // cmd.exe treats & as a command separator, so each one is escaped with ^; for example
        // a?x=1&y=2 becomes a?x=1^&y=2.
        urlString = urlString.replaceAll("&", "^&");
        
        if (osName != null && osName.startsWith("Windows"))
        {
            windows = true;
        }
        try
        {
            if (windows)
            {
                command = "cmd.exe /c start "+urlString;
                Runtime.getRuntime().exec(command);
            }
            else
            {
                System.out.println("Use your browser to access "+urlString);
            }
        }
        catch (IOException x)
        {
            
        }
        
    }
    
    /**
     * Colours are set before calling super because DefaultTableCellRenderer's setters record them
     * as the unselected colours, which super then applies; selected cells still use the table's
     * selection colours.
     */
    class MyTableCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                               boolean isSelected,  boolean hasFocus, int row, int column) {
            
            if(value instanceof MyString) {
                this.setBackground(new Color(0, 0, 255));
                this.setForeground(new Color(233, 214, 223));
            } else {
                this.setBackground(Color.WHITE);
                this.setForeground(Color.BLACK);
            }
            
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            return this;
        }
        
    }
    
    /**
     * This wraps header text only so that its type marks the row, while toString keeps the
     * displayed text unchanged.
     */
    class MyString {
        private String str;
        
        MyString(String s) {
            str = s;
        }
        
        public String toString() {
            return str;
        }
    }
    
}
