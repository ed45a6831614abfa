/*
 * Displays a JCRMI stream chunk: the chunk's extra bytes appear as wrapped text in the centre, and
 * a two-column key/value table with a read-only text area beneath it fills the bottom. When a
 * table row is selected, the text area shows that row's description from the active tooltip array,
 * then the row's value. Three private helpers parse comma- or semicolon-separated text and write
 * into column 1 of the shared table model, one each for connection, command and response data. Row
 * positions in the static content arrays must line up with positions in the tooltip arrays,
 * because the listener indexes one by the other.
 */
package com.sun.kvem.netmon.gui.jcrmi;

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

public class JCRMIChunkViewer extends StreamChunkViewer
{
  private JTable headerTable;
  private JPanel streamPanel = new JPanel();
  private JTextArea streamTextArea = new JTextArea();	
  private JScrollPane streamScrollPane = new JScrollPane(streamTextArea,
  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  private JPanel bottom = new JPanel();
  private JTextArea bottomTextArea = new JTextArea();
  private JScrollPane bottomScrollPane = new JScrollPane(bottomTextArea);
  
  /**
   * Each row pairs a label with a blank value, and the helpers overwrite the value later by row
   * index; row i here is described by entry i of the matching tooltip array.
   */
  private static String[][] connectionTableContent = {{"Slot number", " "},{"card application identifier", " "}};
  private static String[][] commandTableContent = {{"CLA", " "},{"INS", " "},{"P1", " "},{"P2", " "},{"Lc", " "},{"DATA", " "}, {"Le", " "}};
  private static String[][] responseTableContent = {{"DATA", " "},{"SW1", " "},{"SW2", " "}};
  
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
   * The selection listener indexes this array by the selected row, so it must have at least as
   * many entries as the table has rows.
   */
  private String[] tableToolTip = commandTableToolTip;
  private String[][] tableContent;
  
  private static String []  columnNames  = {"keys", "value"};
  private DefaultTableModel tableModel;

  private boolean doNotAddHexPanel = true;


  public JCRMIChunkViewer() {
    super(0);
    tableModel = new DefaultTableModel();
    headerTable = new JTable(tableModel);
    init();
    
    streamPanel.add(streamScrollPane);
    // A Swing component has only one parent, so this add takes the scroll pane out of streamPanel
    // and puts it in the centre of this viewer.
    add(streamScrollPane, BorderLayout.CENTER);

    bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
    bottom.add(Box.createRigidArea(new Dimension(0, 5)));
    bottom.add(headerTable);
    bottom.add(Box.createRigidArea(new Dimension(0, 5)));
    bottomTextArea.setLineWrap(true);
    bottomTextArea.setWrapStyleWord(true);
    // The preferred height of 80 pixels keeps the description area to a few lines below the table.
    bottomTextArea.setPreferredSize(new Dimension(10, 80));
    bottom.add(bottomScrollPane);
    
    bottomTextArea.setEditable(false);
    add(bottom, BorderLayout.SOUTH);
    
    headerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    headerTable.getSelectionModel().addListSelectionListener(
      new ListSelectionListener() {
      
      public void valueChanged(ListSelectionEvent event) {
        
        if (event.getValueIsAdjusting()) {
          
          // The mouse button has not yet been released
          return;
        }
        
        ListSelectionModel lsm = (ListSelectionModel)event.getSource();
        if (
          lsm.isSelectionEmpty()) {
          bottomTextArea.setText("");
        }
        else 
        {
          // show the tooltip of the selected row together with its value
          int selectedRow = lsm.getMinSelectionIndex();
          Object left=tableModel.getValueAt(selectedRow,0);
          Object right=tableModel.getValueAt(selectedRow,1);
          // The description is taken by row index, not from the cell text; for example, selecting
          // row 1 while command tooltips are active shows "Instruction Byte: " followed by that
          // row's value.
          bottomTextArea.setText(tableToolTip[selectedRow]+": "+right);
          bottomTextArea.setCaretPosition(0);
        }
      }
    });
  }

  
  protected void showExtraData(byte [] extra)
  {
    // The bytes are decoded with the platform default charset.
    String str= new String(extra);

    streamTextArea.setLineWrap(true);
    streamTextArea.setWrapStyleWord(true);
    streamTextArea.setText(str);
  }
  
  /**
   * The slot number is the text before the first ";" and the identifier is everything after the
   * first "=", so "1;x=AB" gives "1" and "AB"; if there is no ";", substring throws.
   */
  private void showConnectionExtraData(String str){

    
    tableModel.setValueAt(str.substring(0,str.indexOf(";")),0,1);
    tableModel.setValueAt(str.substring(str.indexOf("=")+1),1,1);
  }
  
  /**
   * Tokens fill rows in order (CLA, INS, P1, P2, Lc). The Lc value then sets how many of the
   * following tokens are joined into the DATA row, and the next token goes to Le.
   */
  private void showCommandExtraData(byte [] extra){
    int index=0;
    
    StringTokenizer st=new StringTokenizer(new String(extra),",");
    int dataTokens=0;
     
	 while (st.hasMoreTokens()) {
      
      StringBuffer s;
	  // dataTokens is 0 for every row except DATA; after Lc is read it holds the number of data tokens
	  // to join.
	  if (dataTokens==0)
	  {
		  s= new StringBuffer(st.nextToken());
	  } else {
		  // the DATA row collects as many tokens as Lc announces
		  s= new StringBuffer(st.nextToken());
		  // The first DATA token counts toward Lc; if the input runs out early, the loop keeps
		  // counting down but appends nothing more.
		  dataTokens--;
		  while (dataTokens>0)
		  {
			if (st.hasMoreTokens())
				s.append(", "+st.nextToken());
			dataTokens--;
		  }
      
	  }
	  
      tableModel.setValueAt(s.toString(),index++,1);
	  if (index == 5) {
		// After Lc is written to row 4, its first three characters are skipped and the rest is
		// read as hex, so a tail of 0A gives 10 DATA tokens; a zero Lc leaves just one token for
		// DATA, and a non-hex tail throws NumberFormatException.
		dataTokens = Integer.parseInt(s.substring(3),16);
	  }
	  
      if (index==commandTableContent.length) {}
    }
	
        
  }
  
  /**
   * Reads from the end: the last token becomes SW2, the one before it SW1, and all earlier tokens
   * are joined without a separator into DATA, so "AA,BB,90,00" gives DATA "AABB", SW1 "90", SW2
   * "00"; with two or fewer tokens the DATA row is left unchanged.
   */
  private void showResponseExtraData(byte [] extra){
    StringTokenizer st = new StringTokenizer(new String(extra),",");
	int tokenNum = st.countTokens();
	String [] data = new String [tokenNum];
	int i=0;
	
    while (st.hasMoreTokens()) {
		data[i++]=(String)st.nextElement();
	}
	
	if (tokenNum > 0) {
		tableModel.setValueAt(data[tokenNum-1],2,1);
	}
	if (tokenNum > 1) {
		tableModel.setValueAt(data[tokenNum-2],1,1);
	}

	if (tokenNum > 2) {
		int s=0;
		StringBuffer str = new StringBuffer(data[s++]);
		
		while (s < tokenNum-2) str.append(data[s++]);
		tableModel.setValueAt(str.toString(),0,1);
	}
    

  }
  
  
  
  
}
