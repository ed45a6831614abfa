/*
 * Builds the parts tab of an outgoing multimedia message. Each table row is a file chosen by the
 * user, with its content location, content ID, MIME type, encoding and size, and a running total
 * of all file sizes is shown below the table. The Add and Remove buttons change the row list
 * through the inner table model, which records each file as a RawPart and updates the total
 * through setTotalSize. The total label turns red above 30720 bytes, and verifyValid reports the
 * same limit as an exception. getParts reads each file's bytes into a MessagePart for sending, and
 * cell edits go straight into the RawPart for that row.
 */
package com.sun.kvem.wma.mms;

import com.sun.kvem.midp.io.j2se.wma.MessagePart;
import com.sun.kvem.midp.io.j2se.wma.SizeExceededException;
import com.sun.kvem.util.MIMETypeHelper;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public
class PartsPanel extends JPanel {

    private final PartsTableModel tableModel;
    private final JTable table;
    /**
     * Counter for content IDs, shared by all parts of this panel. It only grows: after adding
     * parts "0" and "1" and removing the first, the next part still gets "2".
     */
    private int idCount = 0;

    public PartsPanel() {
        setLayout(new BorderLayout());

        tableModel = new PartsTableModel();
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        TableColumnModel tcm = table.getColumnModel();
        // Column 0 draws the File in red once it is no longer a regular file, and column 5 draws
        // each part's size in red above the limit.
        tcm.getColumn(0).setCellRenderer(new FileCellRenderer());
        tcm.getColumn(5).setCellRenderer(new SizeCellRenderer());

        Box partsPanel = new Box(BoxLayout.Y_AXIS);
        JScrollPane pScroll = new JScrollPane(table);
        table.setPreferredScrollableViewportSize(new Dimension(500, 70));
        partsPanel.add(pScroll);
        // Box(0) is a horizontal box (BoxLayout.X_AXIS), and the glue added next pushes the total
        // label pair to the right edge.
        Box sizePanel = new Box(0);
        JLabel totalSizeJLabel = new JLabel(
        ToolkitResources.getString("WMA_CONSOLE.TOTAL_SIZE")+": ");
        
        totalSizeLabel = new JLabel(Long.toString(0));
        totalSizeLabel.setPreferredSize(new Dimension(80, 0));
        totalSizeLabel.setLabelFor(totalSizeJLabel);
        sizePanel.add(Box.createHorizontalGlue());
        sizePanel.add(totalSizeJLabel);
        sizePanel.add(totalSizeLabel);
        partsPanel.add(sizePanel);
        add(partsPanel, BorderLayout.CENTER);

        JButton addButton = new JButton(ToolkitResources.getString("ADD"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                SmartFileChooser fc = new SmartFileChooser();
                // A part is added only when the dialog is approved; cancelling leaves the table
                // unchanged.
                int res = fc.showOpenDialog(PartsPanel.this);
                if (res == JFileChooser.APPROVE_OPTION) {
                    File f = fc.getSelectedFile();
                    tableModel.addPart(f);
                }
            }
        });

        JButton removeButton = new JButton(
            ToolkitResources.getString("REMOVE")
        );
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // With no selection, getSelectedRow returns -1 and the click does nothing.
                int r = table.getSelectedRow();
                if (r != -1) {
                    tableModel.removePart(r);
                }
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    MessagePart[] getParts() throws IOException {
        return tableModel.getParts();
    }

    public void addTableModelListener(TableModelListener l) {
        tableModel.addTableModelListener(l);
    }

    void verifyValid() throws Exception {
        // Checks the running total rather than single parts, so several small files can exceed the
        // limit together. The limit value is appended to the message in parentheses.
        if (totalSize > 30720L) {
            throw new SizeExceededException(
                ToolkitResources.getString("WMA_CONSOLE.SIZE_EXCEEDED_MSG")+
                " ("+30720+")"
            );
        }
    }

    /**
     * Although declared below the constructor, this field initializer has already set the total to
     * zero when the constructor body runs.
     */
    private long totalSize = 0;
    private JLabel totalSizeLabel;

    private long getTotalSize() { return totalSize; }
    /**
     * The only writer of totalSize; it keeps the label text and colour in step with it. It needs
     * totalSizeLabel, which the constructor sets before any part can be added.
     */
    private void setTotalSize(long sz) {
        this.totalSize = sz;
        totalSizeLabel.setText(Long.toString(totalSize));
        if (totalSize > 30720L) {
            totalSizeLabel.setForeground(Color.RED);
        } else {
            totalSizeLabel.setForeground(Color.BLACK);
        }
    }


    void stopEditting(ChangeEvent e) {
        table.editingStopped(e);
    }

    private class PartsTableModel extends AbstractTableModel {

        /**
         * Rows in table order: index r in this list is row r of the table.
         */
        List parts = new Vector();
        String[] columnNames = {
            ToolkitResources.getString("WMA_CONSOLE.FILE"),
            ToolkitResources.getString("WMA_CONSOLE.CONTENT_LOC"),
            ToolkitResources.getString("WMA_CONSOLE.CONTENT_ID"),
            ToolkitResources.getString("WMA_CONSOLE.MIME_TYPE"),
            ToolkitResources.getString("WMA_CONSOLE.ENCODING"),
            ToolkitResources.getString("WMA_CONSOLE.SIZE")
        };

        /**
         * Fills in defaults from the file. The location is the bare file name, the ID is the next
         * counter value, and the MIME type is looked up from the text after the last dot. The
         * encoding is the JVM's file.encoding property, or "" if it is unset. For "photo.v1.jpg"
         * the lookup key is "jpg", and a name with no dot gets an empty MIME type. The file's
         * current length is added to the total before listeners are told about the new last row.
         */
        public void addPart(File file) {
            RawPart part = new RawPart();
            part.file = file;
            part.location = file.getName();
            part.id = Integer.toString(idCount++);
            String name = part.location;
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex != -1) {
                part.MIMEType =
                    MIMETypeHelper.getMIMEType(name.substring(dotIndex+1));
            } else {
                part.MIMEType = "";
            }
            part.enc = System.getProperty("file.encoding", "");

            parts.add(part);

            setTotalSize(totalSize + file.length());

            int row = parts.size()-1;
            fireTableRowsInserted(row, row);
        }

        /**
         * Subtracts the file's length as it reads now, then tells listeners the row is gone. The
         * row index must be valid, or List.remove throws.
         */
        public void removePart(int row) {
            RawPart part = (RawPart)parts.remove(row);

            setTotalSize(totalSize - part.file.length());

            fireTableRowsDeleted(row, row);
        }

        /**
         * Reads every file fully into memory. A part whose read fails stops the whole call with
         * that IOException.
         */
        public MessagePart[] getParts() throws IOException {
            // One entry per row, in table order.
            MessagePart[] messageParts = new MessagePart[parts.size()];
            int i=0;
            Iterator iterator = parts.iterator();
            while (iterator.hasNext()) {
                RawPart part = (RawPart)iterator.next();

                // load the bytes
                FileInputStream in = null;
                try {
                    byte[] buf = new byte[(int)part.file.length()];
                    in = new FileInputStream(part.file);
                    in.read(buf);

                    MessagePart messagePart = new MessagePart(
                        buf, part.MIMEType, part.id, part.location, part.enc
                    );

                    messageParts[i++] = messagePart;
                } catch (IOException ioe) {
                    throw ioe;
                } finally {
                    // The stream is closed whether or not the read succeeded; a failed close is
                    // only printed and does not stop the loop.
                    if (in != null) {
                        try { in.close(); } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
            return messageParts;
        }

        private List getRawParts() {
            return parts;
        }

        public int getColumnCount() { return columnNames.length; }
        public int getRowCount() { return parts.size(); }
        public Object getValueAt(int row, int col) {
            RawPart part = (RawPart)parts.get(row);
            switch (col) {
                case 0: return part.file;
                case 1: return part.location;
                case 2: return part.id;
                case 3: return part.MIMEType;
                case 4: return part.enc;
                // The size is read from the file each time the cell is drawn, not stored in the
                // RawPart.
                case 5: return new Long(part.file.length());
                default: return null;
            }
        }
        public String getColumnName(int column) { return columnNames[column]; }
        /**
         * The file and size columns are read-only; every other column can be edited in place.
         */
        public boolean isCellEditable(int row, int col) {
            return col!=0 && col!=5;
        }
        /**
         * Writes an edited cell back into that row's RawPart; columns 0 and 5 fall through
         * unchanged.
         */
        public void setValueAt(Object value, int row, int col ) {
            RawPart part = (RawPart)parts.get(row);
            switch (col) {
                case 1: part.location = (String)value; break;
                case 2: part.id = (String)value; break;
                case 3: part.MIMEType = (String)value; break;
                case 4: part.enc = (String)value; break;
            }
        }
        public Class getColumnClass(int col) {
            if (col == 0) {
                return File.class;
            } else if (col == 5) {
                return Integer.class;
            } else {
                return String.class;
            }
        }
    }

    /**
     * Mutable record for one row: file is fixed once the part is added, and the four strings
     * follow cell edits.
     */
    private static class RawPart {
        File file;
        String location;
        String id;
        String MIMEType;
        String enc;
    }

    private static class FileCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

            Component c = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);

            // Red marks a file that is missing or is not a normal file. Calling setForeground on
            // this renderer also makes that colour its default for unselected cells, so the else
            // branch must reset it or red would carry over to later rows.
            if (!((File)value).isFile()) {
                c.setForeground(Color.RED);
            } else {
                if (isSelected) {
                    c.setForeground(table.getSelectionForeground());
                } else {
                    c.setForeground(table.getForeground());
                }
            }
            
            return c;
        }
    }

    private static class SizeCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

            Component c = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);

            // Compares one part's size with the 30720-byte limit, so a single oversized file is
            // flagged in its own row as well as in the total. The else branch resets the colour
            // for the same reason as in FileCellRenderer.
            if ((Long)value > 30720L) {
                c.setForeground(Color.RED);
            } else {
                if (isSelected) {
                    c.setForeground(table.getSelectionForeground());
                } else {
                    c.setForeground(table.getForeground());
                }
            }

            return c;
        }
    }


}
