package com.sun.kvem.netmon.gui;

import com.sun.kvem.util.GraphPaperLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HexViewPanel extends JPanel
    implements ComponentListener, ChangeListener {

    // Number of bytes shown on one row
    public static final int BYTES_PER_LINE = 16;

    // Text area that reports its rows and columns from its current size.
    private static class HexTextArea extends JTextArea {
        /**
         * Columns and rows are derived from the pixel size, so they are 0 before layout. For
         * example, 160 px wide at 8 px per column gives 20 columns.
         */
        public int getColumns() {
            return super.getWidth() / super.getColumnWidth();
        }

        public int getRows() {
            return super.getHeight() / super.getRowHeight();
        }
    }

    /**
     * Lookup tables indexed by the unsigned byte value 0 to 255, filled in the static block.
     */
    private static String[] symbolicChars = new String[256];
    private static String[] hexChars = new String[256];

    // create layouts for text areas, scrollbar and the area that contains
    // the text areas.
    private GraphPaperLayout graphLayout =
        new GraphPaperLayout(new java.awt.Dimension(10, 10), 1, 1);
    private JPanel hexCenterPanel = new JPanel();
    private HexTextArea hexArea = new HexTextArea();
    private JTextArea textArea = new JTextArea();
    private JTextArea countArea = new JTextArea();
    private JScrollBar scrollBar = new JScrollBar();

    /**
     * firstByte is always a multiple of cols, because it is derived as scrollBar value times cols.
     */
    private int firstByte;
    private byte[] bodyBytes;

    private int cols;
    private int rows;
    private int count;

    /**
     * Create a panel that contains two text areas. The one on the left
     * displays a hex value for each byte in the stream. The other displays
     * the symbolic characters equivalent. There is a scroll bar which allows
     * browsing of the stream. The amount of bytes displayed is adjusted
     * to fit the size of the panel.
     */
    public HexViewPanel() {
        // The two main areas are set to be not editable since a change in one
        // won't affect the other.
        hexArea.setEditable(false);
        hexArea.setBorder(BorderFactory.createLineBorder(Color.black));

        textArea.setEditable(false);
        textArea.setBorder(BorderFactory.createLineBorder(Color.black));

        countArea.setEditable(false);

        // The hexCenterPanel is where the offset, hex and text areas are displayed
        hexCenterPanel.setLayout(graphLayout);
        hexCenterPanel.add(countArea, new Rectangle(0, 0, 1, 10));
        hexCenterPanel.add(hexArea, new Rectangle(1, 0, 6, 10));
        hexCenterPanel.add(textArea, new Rectangle(7, 0, 3, 10));

        // Add a listener to the scrollBar that can be used to determine the
        // line at the top of the text areas (and thus reflect the position
        // of the content body).
        scrollBar.getModel().addChangeListener(this);

        // set area dimensions
        setLayout(new BorderLayout());
        add(hexCenterPanel, BorderLayout.CENTER);
        add(scrollBar, BorderLayout.EAST);

        // Recalculate the view when the panel is resized or shown
        addComponentListener(this);
    }

    public void setFixedFont(Font fixedFont) {
        super.setFont(fixedFont);
        hexArea.setFont(fixedFont);
        textArea.setFont(fixedFont);
        countArea.setFont(fixedFont);
    }

    /**
     * Shows a new byte array, starting from its first byte.
     * @param bodyBytes the byte array to be used to fill the 2 text areas.
     */
    public synchronized void show(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
        firstByte = 0;
        scrollBar.setMinimum(0);
        scrollBar.setValue(0);
        // This needs a parent, so show must only be called after the panel is added to a
        // container.
        countArea.setBackground(getParent().getBackground());
        // calcView must run before showBytes, because count and the scroll maximum depend on the
        // new array length.
        calcView();
        showBytes();
    }

    /**
     * Override to provide the preferred dimension of this component.
     * The width is obtained by the super class and the height is
     * fixed at 70. This allows the tree and hexViewPanel not to be
     * adjusted when the hexViewPanel is displayed.
     * @return preferred size of component
     */
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        return new Dimension(dim.width, 70);
    }

    /**
     * This method is called to update both text areas with the new content
     * for the new bodyBytes array.
     * @param bodyBytes the byte array to be used to fill the 2 text areas.
     */
    public synchronized void update(byte[] bodyBytes) {
        // show must have been called first, since bodyBytes is dereferenced here.
        int oldLength = this.bodyBytes.length;

        this.bodyBytes = bodyBytes;

        calcView();

        // The view is repainted only when the old end of data fell inside the visible window, that
        // is when new bytes appear on screen. Otherwise the text stays as it was and only the
        // scroll range grows.
        if ((oldLength >= firstByte) && (oldLength < (firstByte + count))) {
            showBytes();
        }
    }

    /**
     * Fill both text areas with the body content.
     */
    public synchronized void showBytes() {
        // Get the first byte in this view.
        firstByte = scrollBar.getValue() * cols;
        // This is a guard in case the scrollbar reports a negative value.
        if (firstByte < 0) {
            firstByte = 0;
        }

        // set a buffer for every text areas.
        StringBuffer hexBuf = new StringBuffer();
        StringBuffer textBuf = new StringBuffer();
        StringBuffer countBuf = new StringBuffer();

        // The loop stops at count bytes or at the array end, whichever comes first. When count is
        // 0 all three areas are cleared.
        for (int i = 0; ((i < count) && (firstByte + i < bodyBytes.length));
                i++) {
            // The offset label is in lowercase hex, for example 0x20 gives "20:". It is written
            // once per row, at the row's first byte.
            if ( (firstByte + i) % cols == 0) {
                countBuf.append(Integer.toHexString(firstByte + i) + ":\n");
            }

            hexBuf.append(getHexValue(bodyBytes[firstByte + i]));
            hexBuf.append(" ");

            textBuf.append(getSymbolicChar(bodyBytes[firstByte + i]));

            // Adjust the bytes count to cols. A new line is inserted
            // after BYTES_PER_LINE bytes.
            if ( (i + 1) % cols == 0) {
                hexBuf.append("\n");
                textBuf.append("\n");
            }
        }

        // Update text areas
        hexArea.setText(hexBuf.toString());
        textArea.setText(textBuf.toString());
        countArea.setText(countBuf.toString());
    }

    /**
     * Noop because we don't care when it is hidden.
     */
    public void componentHidden(ComponentEvent e) {}

    /**
     * Noop
     */
    public void componentMoved(ComponentEvent e) {}

    /**
     * This method is used to determine how many bytes should be shown
     * in the text areas (based on the current size of the panel).
     */
    public void componentResized(ComponentEvent e) {
        if (bodyBytes == null) {
            return;
        }
        calcView();
        showBytes();
    }

    /**
     * This method is used to determine how many bytes should be shown
     * in the text areas (based on the current size of the panel).
     */
    public void componentShown(ComponentEvent e) {
        calcView();
        showBytes();
    }

    /**
     * This method listens to scroller events. When the current position
     * does not match the one required by the current byte to show, the
     * text areas are updated to the proper content.
     */
    public void stateChanged(ChangeEvent e) {
        // This avoids redrawing when the change event does not move the top row, for example when
        // only the maximum changed.
        if (scrollBar.getValue() * cols != firstByte) {
            showBytes();
        }
    }

    /**
     * Get the symbolic value for the corresponding value.
     * @param value the corresponding byte value to convert.
     * @return the String matching the value converted. If it
     *	is a not a printable char, a . is displayed.
     */
    private String getSymbolicChar(byte value) {
        // A signed byte is mapped to 0 to 255: -1 becomes 255.
        return symbolicChars[value < 0 ? 256 + value : value];
    }

    /**
     * Get the hexidecimal value for the corresponding value.
     * @param value the corresponding byte value to convert.
     * @return uppercase version of the hex value.
     */
    private String getHexValue(byte value) {
        return hexChars[value < 0 ? 256 + value : value];
    }

    /**
     * This method calculates the cols, rows and count to determine
     * how many range of bytes we can fit in this view.
     */
    private synchronized void calcView() {
        cols = BYTES_PER_LINE;
        rows = hexArea.getRows();
        count = cols * rows;
        if ( count <= 0 ) {
            scrollBar.setMaximum(0);
            scrollBar.setValue(0);
        } else {
            // The maximum is the scrollbar value of the last top row. For 100 bytes, 16 per row
            // and 3 rows it is max(0, 6 - 3 + 1) = 4, so the highest top row 4 starts at byte 64
            // and shows through byte 99.
            scrollBar.setMaximum(Math.max(0, bodyBytes.length / cols - rows + 1));
        }
    }

    static {
        // Create a cache for all the byte to avoid wasted
        // work when the text template changes within this viewer.
        for (int i = 0; i < symbolicChars.length; i++) {
            // Determine symbolic char
            if (!Character.isISOControl((char) i)) {
                // Every non-control char below 256 is shown as itself, including characters above
                // 127.
                symbolicChars[i] = String.valueOf((char) i);
            } else {
                symbolicChars[i] = ".";
            }

            // Determine hex char
            hexChars[i] = Integer.toHexString(i);
            if (hexChars[i].length() == 1) {
                // Values are zero-padded to two digits: 10 gives "0A".
                hexChars[i] = "0" + hexChars[i];
            }
            hexChars[i] = hexChars[i].toUpperCase();
        }
    }
}
