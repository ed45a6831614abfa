/*
 * Shows one APDU stream chunk: its bytes as text in a scroll area, a two-column key and value
 * table below it, and a text area that describes the selected row. showExtraData picks one of
 * three row sets from the chunk direction and from whether the text contains "target". It loads
 * the matching static rows together with their tooltip array, then fills the value column by
 * parsing the comma-separated text. Selecting a row shows that row's tooltip with its value, so
 * the rows and tableToolTip must always be swapped together.
 */
package com.sun.kvem.netmon.gui.apdu;

import com.sun.kvem.netmon.gui.stream.StreamChunkViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 *  <code>APDUChunkViewer</code> 
 */
public class APDUChunkViewer extends  StreamChunkViewer {

    private JTable headerTable;
    private JPanel streamPanel = new JPanel();
    private JTextArea streamTextArea = new JTextArea();
    private JScrollPane streamScrollPane= new JScrollPane(streamTextArea);

    private JPanel bottom = new JPanel(); 
    private JTextArea bottomTextArea = new JTextArea();
    private JScrollPane bottomScrollPane = 
                new JScrollPane(bottomTextArea);
    
    /**
     * Keys in column 0; the single-space values are placeholders that the show methods overwrite.
     */
    private static String[][] connectionTableContent = { 
                {"Slot number", " "},
                {"card application identifier", " "} };

    private static String[][] commandTableContent = {
                {"CLA", " "},
                {"INS", " "},
                {"P1", " "},
                {"P2", " "},
                {"Lc", " "},
                {"DATA", " "},
                {"Le", " "} };

    private static String[][] responseTableContent = {
                {"DATA", " "},
                {"SW1", " "},
                {"SW2", " "}};

    private static String[] connectionTableToolTip = {
        "running on a smart card in slot number",
        "the application attempts to open a connection with a card application with identifier"
    };

    private static String[] commandTableToolTip = {
        "Class of instruction",
        "Instruction Byte",
        "Parameter 1",
        "Parameter 2",
        "Length of data to send",
        "Data to be transferred",
        "Length of data expected"
    };

    private static String[] responseTableToolTip = {
        "Data field of the response",
        "Command processing status",
        "Command processing qualifier"
    };

    /**
     * Indexed by the selected row number, so it must have as many entries as the row set currently
     * loaded.
     */
    private String[] tableToolTip = commandTableToolTip;
    private String[][] tableContent;
    
    private static String[] columnNames = {"keys", "value"};    
    private DefaultTableModel tableModel;
    private boolean doNotAddHexPanel = true;
    
    public APDUChunkViewer() {
        super(0);

        tableModel = new DefaultTableModel();
        headerTable = new JTable(tableModel);

	init();

        streamPanel.add(streamScrollPane);
        add(streamScrollPane, BorderLayout.CENTER);

	bottom.setLayout(new BoxLayout(bottom, 
                                BoxLayout.Y_AXIS));

        bottom.add(Box.createRigidArea(new Dimension(0, 5)));
        bottom.add(headerTable);
        bottom.add(Box.createRigidArea(new Dimension(0, 5)));

        bottomTextArea.setLineWrap(true);
        bottomTextArea.setWrapStyleWord(true);
        bottomTextArea.setPreferredSize(new Dimension(10, 80));

        bottom.add(bottomScrollPane);
        bottomTextArea.setEditable(false);

        add (bottom, BorderLayout.SOUTH);

        headerTable.setSelectionMode(
                    ListSelectionModel.SINGLE_SELECTION);


	// add a listener
        headerTable.getSelectionModel().
                    addListSelectionListener(
                       new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
		// Intermediate events are ignored until the selection settles, so the description is
		// written once per selection.
		if (e.getValueIsAdjusting()) return;

		ListSelectionModel lsm =
                                   (ListSelectionModel)e.getSource();
			
		if (lsm.isSelectionEmpty()) {
		    bottomTextArea.setText("");
		} else {
		    // Find out which indexes are selected
		    int selectedRow = lsm.getMinSelectionIndex();

                    tableModel.getValueAt(selectedRow, 0);

		    Object value = tableModel.getValueAt(selectedRow, 1);

                    // For example, selecting row 2 of the command rows shows "Parameter 1: "
                    // followed by the P2-row neighbour's value, i.e. the value in that row's
                    // second column.
                    bottomTextArea.setText(tableToolTip[selectedRow] +
                                           ": " + value);
                    bottomTextArea.setCaretPosition(0);
		}
            }
        });
    }

     /**
      * setDataVector copies the static rows into fresh vectors, so setValueAt never changes the
      * static arrays and each chunk starts with placeholder values. The text is decoded with the
      * platform default charset.
      */
     protected void showExtraData(byte[] data) {
	 String dataStr = new String(data);
	 streamTextArea.setWrapStyleWord(true);
         streamTextArea.setText(dataStr);

	 // direction 0 is the outbound command/connection
	 if (chunk.getDirection() == 0) {
	     if (dataStr.indexOf("target") == -1) {
		 tableToolTip = commandTableToolTip;        
		 tableModel.setDataVector(commandTableContent, 
                                                  columnNames);
		 showCommandExtraData(data);
	     } else {
		 tableToolTip = connectionTableToolTip;        
		 tableModel.setDataVector(connectionTableContent, 
                                                  columnNames);
		 showConnectionExtraData(dataStr);
	     }                          
	 } else {
	     tableToolTip = responseTableToolTip;        
	     tableModel.setDataVector(responseTableContent, 
                                              columnNames);
	     showResponseExtraData(data);
	 }                          
     }

    private void showConnectionExtraData(String data) {
	// The slot is the text before the first ';' and the identifier is everything after the first
	// '='. For example, "0;target=A0" gives "0" and "A0". The text must contain ';', or substring
	// throws.
	tableModel.setValueAt(data.substring(0, data.
                               indexOf(";")), 0, 1);
	tableModel.setValueAt(data.substring(
                               data.indexOf("=") + 1), 1, 1);
    }

    /**
     * Comma-separated tokens fill the rows in order: CLA, INS, P1, P2 and Lc take one token each.
     * After the Lc row, the characters of that token past its first three are parsed as hex to
     * give the DATA length. That many tokens are joined into the DATA row, and the next token
     * becomes Le.
     */
    private void showCommandExtraData(byte[] data) {
         
        int tableRowNum = 0;
        StringTokenizer tokens = 
	    new StringTokenizer(new String(data), ",");

	int dataLen = 0;

	StringBuffer token;

        while (tokens.hasMoreTokens()) {
	    // dataLen is non-zero only right after the Lc row, so only the DATA row groups several
	    // tokens. When Lc is 0, DATA takes a single token.
	    if (dataLen == 0) {
		token = new StringBuffer(tokens.nextToken());
            } else {
		token = new StringBuffer(tokens.nextToken());
		dataLen--;
		// With an Lc tail of "02" and following tokens "a" and "b", the DATA row becomes "a, b".
		// Joining stops early if tokens run out.
		while (dataLen > 0) {					 
		    if (tokens.hasMoreTokens()) {
			token.append(", " + tokens.nextToken());
			--dataLen;
		    } else {
			break;
		    }
		}
	    }
	    tableModel.setValueAt(token.toString(), 
                                     tableRowNum++, 1);
	    
	    // sets data length if it's possible
	    if (tableRowNum == 5) {//str token is "Lc" 
		// The Lc token's tail must be valid hex, or parseInt throws NumberFormatException.
		dataLen = Integer.parseInt(token.substring(3),16);
	    }
	    
	    // Stopping at the seventh row ignores extra tokens and keeps setValueAt inside the table.
	    if (tableRowNum == commandTableContent.length) {
		break;
	    }
	}              	  
    }
    
    /**
     * Reads the tokens from the end: the last is SW2, the second to last SW1, and all earlier
     * tokens are joined with no separator into DATA. For example, "10,20,90,00" gives DATA "1020",
     * SW1 "90" and SW2 "00". Empty text leaves every value blank, and a single token fills only
     * SW2.
     */
    private void showResponseExtraData(byte[] data) {

        StringTokenizer tokens = new StringTokenizer(
                         new String(data), ",");

	int tokenCount = tokens.countTokens();
	String[] bytes = new String[tokenCount];

	int index = 0;

	while (tokens.hasMoreTokens()) {
	    bytes[index++] = (String) tokens.nextElement();	
        }
	
	if (tokenCount > 0) {
	    tableModel.setValueAt(bytes[tokenCount - 1], 2, 1);
	}

	if (tokenCount > 1) {
	    tableModel.setValueAt(bytes[tokenCount - 2], 1, 1);
        } 

	if (tokenCount > 2) {
	    index = 0;
	    StringBuffer dataStr = new StringBuffer(bytes[index++]);
	    while (index < tokenCount - 2) {
		// adds one more data byte
		dataStr.append(bytes[index++]);
            }
	    tableModel.setValueAt(dataStr.toString(), 0, 1);
	}
    }
}
