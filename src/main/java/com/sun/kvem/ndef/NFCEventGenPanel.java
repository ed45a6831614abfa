/*
 * Provides a Swing panel that emulates contactless NDEF tags: a list of tags, a table of the
 * selected tag's records (type, format, id, payload), and a reader-mode table. At construction,
 * setDeviceList fills the static tag list from resource strings, and createUI then builds the
 * list, buttons and tables on top of it. Selecting a tag refills the shared rows Vector from that
 * tag's record Vectors and registers a combo-box editor per row. Attach, detach and transact
 * serialize data into TOKEN_SEPERATOR-joined messages sent through one NFCSocketConn.
 * writeNDEFMessage parses such a message back into a new list entry.
 */
package com.sun.kvem.ndef;

import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The UI Panel for Contactless Card Device Emulation
 */
public class NFCEventGenPanel extends JPanel implements EventGenUI, TableModelListener{
    /**
     * Static, so it is shared by every panel instance; attachDevice sets it and detachDevice
     * clears it, and setCurrentDevice(null) leaves the buttons alone while it is true.
     */
    public static boolean isNDEFTagAttached;
    // action commands
    private static final String
            CONTACTLESS_DEVICE_ATTACH = "attach",
            CONTACTLESS_DEVICE_DETACH = "detach",
            CONTACTLESS_DEVICE_BROWSE = "browse",
            CONTACTLESS_DEVICE_TRANSACT = "transact",
            CONTACTLESS_DEVICE_ATTACH_ISO443 = "attachISO",
            CONTACTLESS_DEVICE_DETACH_ISO443 = "detachISO";
    /**
     * Count of tags loaded from resources; list indices below it are treated as built-in tags
     * whose delete button stays disabled.
     */
    public static int maxDefaultTags;
    /**
     * Starts equal to maxDefaultTags and is incremented before each new tag is labelled, so with 3
     * built-in tags the first added tag is numbered 4.
     */
    public static int globalCounter;
    /**
     * Keeps the record table and buttons in step with the tag chosen in the list.
     */
    class TagSelectionListener implements ListSelectionListener{
        public void valueChanged(ListSelectionEvent e){

            // Commits any cell edit in progress before the table's rows are swapped to another
            // tag's records, so the edit lands on the tag it was made for.
            if(ndefRecordsTable.isEditing())
                ndefRecordsTable.getCellEditor().stopCellEditing();

            Object selected = tagList.getSelectedValue();

            // Only tags past the built-in range can be deleted, for example index 3 when
            // maxDefaultTags is 3.
            if(tagList.getSelectedIndex()>=maxDefaultTags)
                delBtn1.setEnabled(true);
            else
                delBtn1.setEnabled(false);

            addBtn1.setEnabled(true);

            // A null selection (nothing selected) fails this check, so the record table keeps its
            // current rows.
            if(selected instanceof ContactlessTagInfo){
                setCurrentDevice((ContactlessTagInfo)selected);
            }
        }

    }

    /**
     * ButtonActionListener click action
     */
    class ButtonActionListener implements ActionListener {
       /**
        * Dispatches on the event source rather than the action command, because several buttons
        * share the commands "add" and "attach".
        */
       public void actionPerformed(ActionEvent event){
          Object source = event.getSource();

          if (source == attachBtn) {
             attachDevice();
          } else if (source == detachBtn) {
             detachDevice();
          } else if (source == addBtn1) {
             addNDEFTaginList();
          } else if (source == delBtn1) {
             delNDEFTaginList();
          } else if(source == transAttachBtn) {
             attachTransDevice();
          } else if(source == addBtn) {
             addNDEFRowinTable();
          } else if(source == modBtn) {
             modNDEFRowinTable();
          } else if(source == delBtn) {
             delNDEFRowinTable();
          }

       }

    }

    public NFCEventGenPanel(){
        currentDevice = null;
        // Must run before createUI, because the JList is built on contactlessTags; on a second
        // instance it returns at once and keeps the already-loaded static list.
        setDeviceList();
        createUI();
    }

    public void setParent(JFrame parent){

        this.parent = parent;

    }

    public JPanel getGUI(){

        return this;

    }

    public String getTitle(){

        return ToolkitResources.getString("CCAPI.EEG.TITLE");

    }

    /**
     * No event data is produced; this returns null for every command.
     */
    public String getEventData(String eventCommand){

        return null;

    }

    /**
     * Parses a message laid out as url, mapping, uid, record count, then four fields per record,
     * and appends it as a new tag. For "u¦m¦id¦2" followed by eight fields, two records are read
     * from indices 4 to 7 and 8 to 11.
     */
    public void writeNDEFMessage(String msg){

       // Tokens are collected into a Vector and then copied into an array so that fields can be
       // reached by position.
       NdefStringTokenizer st = new NdefStringTokenizer(msg, TOKEN_SEPERATOR );

        Vector temp = new Vector();

        while(st.hasMoreTokens()){
            temp.addElement(st.nextToken());
        }

        String[] buf = new String[temp.size()];

        temp.copyInto(buf);

        // If there is no fourth token or it is not a number, the exception is caught, recordsize
        // stays -1 and no tag is added.
        int recordsize = -1;

        try {
            recordsize = Integer.parseInt(buf[3].trim());
        } catch (Exception ex) {
            System.out.println("Data couldnt be written "+ex);
        }

        // A count of 0 still adds a tag, with an empty record list.
        if(recordsize > -1){

            Vector records = new Vector();

            int j = 4;
            for (int i = 0; i < recordsize; i++) {
                Vector record = new Vector();

                  // Fields equal to NULL_VALUE become null. A numeric type field is mapped through
                  // types, so "3" becomes "URI", and any other text is kept as it is.
                  if(!buf[j].equals(NULL_VALUE))
                  {
                    try {
                           int k = Integer.parseInt(buf[j]);
                           record.addElement( types[k] );
                         } catch (NumberFormatException e) {
                             record.addElement(buf[j]);
                         }
                   }else{
                        record.addElement(null);
                   }

                    if(!buf[j+1].equals(NULL_VALUE))
                       record.addElement(buf[j+1]);
                    else{
                       record.addElement(null);
                      }

                    if(!buf[j+2].equals(NULL_VALUE))
                        record.addElement(buf[j+2]);
                       else{
                          record.addElement(null);
                       }

                    if(!buf[j+3].equals(NULL_VALUE))
                         record.addElement(buf[j+3]);
                       else{
                           record.addElement(null);
                      }

                records.addElement(record);
                // Each record takes exactly four tokens, so the next record starts four positions
                // later.
                j+=4;
           }

          globalCounter ++;
          // The tag's index is the list size before the append, and its label repeats the
          // record-count token as it was received.
          tagInfo = new ContactlessTagInfo(contactlessTags.size(), "[NDEF] Sample Tag  "+globalCounter+" :: No Of Records "+buf[3], "No Of Records "+buf[3],
                                           buf[0], buf[1], buf[2], records);
          contactlessTags.addElement(tagInfo);
    }
}
    /**
     * Stacks four areas vertically: the tag list, its buttons, the record table with its buttons,
     * and the reader-mode table. One ButtonActionListener serves every button.
     */
    private void createUI(){

        buttonactionlistener = new ButtonActionListener();

        setLayout(new BorderLayout(0, 0));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JPanel mainPanel = new JPanel();

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("CCAPI.EEG.CONTACTLESS_TAG")));

        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
        southPanel.setBorder(BorderFactory.createTitledBorder (ToolkitResources.getString("CCAPI.EEG.TAG_LIST")));

        // The JList shares the static DefaultListModel, so additions and removals on
        // contactlessTags appear in the list without further calls.
        tagList = new JList( contactlessTags );
        tagList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tagList.addListSelectionListener(new TagSelectionListener());
        JScrollPane scrollPane = new JScrollPane(tagList);
        southPanel.add(scrollPane);

        JPanel listPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        listPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));


        addBtn1 = createButton(ToolkitResources.getString("CCAPI.EEG.BTN.ADD"),
                                 ToolkitResources.getString("CCAPI.EEG.BTN.ADDTAG_SHORTCUT"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.ADDTAG_TOOLTIP"));
          addBtn1.addActionListener(buttonactionlistener);
          addBtn1.setActionCommand("add");
          listPanel.add(addBtn1);

          listPanel.add(Box.createHorizontalStrut(4));

          delBtn1 = createButton(ToolkitResources.getString("CCAPI.EEG.BTN.DELETE"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.DELETETAG_SHORTCUT"),
                                    ToolkitResources.getString("CCAPI.EEG.BTN.DELETETAG_TOOLTIP"));
          delBtn1.addActionListener(buttonactionlistener);
          delBtn1.setActionCommand("del");
          listPanel.add(delBtn1);

          listPanel.add(Box.createHorizontalStrut(4));

          attachBtn = createButton(ToolkitResources.getString("CCAPI.EEG.BTN.ATTACH"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.ATTACH_SHORTCUT"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.ATTACH_TOOLTIP"));
          attachBtn.addActionListener(buttonactionlistener);
          attachBtn.setActionCommand("attach");
          listPanel.add(attachBtn);

          listPanel.add(Box.createHorizontalStrut(4));

          detachBtn = createButton(ToolkitResources.getString("CCAPI.EEG.BTN.DETACH"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.DETACH_SHORTCUT"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.DETACH_TOOLTIP"));
          detachBtn.addActionListener(buttonactionlistener);
          detachBtn.setActionCommand("detach");
          listPanel.add(detachBtn);
          // Initial state: only adding a tag is possible until a tag is selected.
          addBtn1.setEnabled(true);
          delBtn1.setEnabled(false);
          attachBtn.setEnabled(false);
          detachBtn.setEnabled(false);


        JPanel ndefRecordsPanel = new JPanel();
        ndefRecordsPanel.setLayout(new BoxLayout(ndefRecordsPanel, BoxLayout.Y_AXIS));
        ndefRecordsPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("CCAPI.EEG.NDEFRECORD_TABLE")));

        // A failure while building either table is printed and the rest of the panel is still
        // assembled.
        try{
           createNDEFRecordsTablePanel(ndefRecordsPanel, buttonactionlistener);
          }catch(Exception e){System.err.println("!Exception NDEFRecordsTablePanel !"); e.printStackTrace();}


        JPanel transactionPanel = new JPanel();
        transactionPanel.setLayout(new BoxLayout(transactionPanel, BoxLayout.Y_AXIS));
        transactionPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("CCAPI.EEG.READER_MODE")));

        try{
            createTablePanel(transactionPanel);
          }catch(Exception e){System.err.println("!Exception transactionPanel !"); e.printStackTrace();}

        mainPanel.add(southPanel);
        mainPanel.add(listPanel);
        mainPanel.add(ndefRecordsPanel);
        mainPanel.add(transactionPanel);

        this.add(mainPanel, BorderLayout.CENTER);

    }

   /**
    * Builds the record table over the rows and columns Vectors, plus its add, modify and delete
    * buttons. All three buttons start disabled; setCurrentDevice and modNDEFRowinTable enable
    * them.
    */
   private void createNDEFRecordsTablePanel(JPanel panel, ActionListener actionListener){

        String[] hColums = {"Type", "Format", "Id", "Payload"};

        for(int i = 0; i<hColums.length ; i++){
            columns.addElement(hColums[i]);
        }

          tabModel = new NFCTableModel();
          // rows is handed to the model here; later refreshes clear and refill this same Vector
          // instead of setting new data.
          tabModel.setDataVector(rows,columns);
          ndefRecordsTable = new MyTable(tabModel);
          ndefRecordsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          ndefRecordsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
          ndefRecordsTable.setFillsViewportHeight(true);


         // The MyEditorHashTable is attached to the table; each refresh below clears it and
         // registers one DefaultCellEditor per row index.
         rm = new MyEditorHashTable();
         ndefRecordsTable.setMyEditorHashTable(rm);
          ndefRecordsTable.setPreferredScrollableViewportSize(ndefRecordsTable.getPreferredSize());

          JScrollPane scrollPane = new JScrollPane(ndefRecordsTable);
          Dimension minimumSize = new Dimension(0, 100);
          panel.add(scrollPane);
          scrollPane.setMinimumSize(minimumSize);


          JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
          btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));


        addBtn = createButton(ToolkitResources.getString("CCAPI.EEG.BTN.ADD"),
                                 ToolkitResources.getString("CCAPI.EEG.BTN.ADD_SHORTCUT"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.ADD_TOOLTIP"));
          addBtn.setActionCommand("add");
          addBtn.setEnabled(false);
          addBtn.addActionListener(actionListener);
          btnPanel.add(addBtn);

          btnPanel.add(Box.createHorizontalStrut(4));

          modBtn = createButton(ToolkitResources.getString("CCAPI.EEG.BTN.MODIFY"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.MODIFY_SHORTCUT"),
                                    ToolkitResources.getString("CCAPI.EEG.BTN.MODIFY_TOOLTIP"));
          modBtn.setActionCommand("modify");
          modBtn.setEnabled(false);
          modBtn.addActionListener(actionListener);
          btnPanel.add(modBtn);

          btnPanel.add(Box.createHorizontalStrut(4));

          delBtn = createButton(ToolkitResources.getString("CCAPI.EEG.BTN.DELETE"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.DELETE_SHORTCUT"),
                                    ToolkitResources.getString("CCAPI.EEG.BTN.DELETE_TOOLTIP"));
          delBtn.setActionCommand("delete");
          delBtn.setEnabled(false);
          delBtn.addActionListener(actionListener);
          btnPanel.add(delBtn);

          panel.add(btnPanel);
}

  /**
   * On an update, copies the edited cell's value, as a string, into the matching element of the
   * selected tag's record Vector. Delete and insert events are ignored.
   */
  public void tableChanged(TableModelEvent e) {
    String eol = "";
    int row;
    int column;

    TableModel model = (TableModel)e.getSource();

      switch(e.getType()){
          case TableModelEvent.UPDATE:
          {   row=ndefRecordsTable.getSelectedRow();

                  // Row and column come from the table's current selection rather than from the
                  // event, so nothing is copied when no row is selected.
                  if(row > -1) {
                      Vector selectedRow = (Vector)((ContactlessTagInfo)
                                               tagList.getSelectedValue()).
                                                 ndefRecords.elementAt(row);
                      column = ndefRecordsTable.getSelectedColumn();

                              // A null cell value is not written back, so the record keeps its
                              // previous element.
                              if(ndefRecordsTable.getValueAt(row, column)!=null){
                                  selectedRow.setElementAt(ndefRecordsTable.getValueAt(row, column).toString(), column);
                              }
                  }

              }
          break;

          case  TableModelEvent.DELETE:
          {
              break;
          }

          case TableModelEvent.INSERT:
          {
              break;
          }

          default: break;
      }

  }

  /**
   * Appends a blank record to the selected tag, then rebuilds the table rows and the per-row
   * editors from the tag's whole record list. It expects a tag to be selected, because the
   * selection is cast and dereferenced.
   */
  private void addNDEFRowinTable(){

    if(ndefRecordsTable.isEditing())
      ndefRecordsTable.getCellEditor().stopCellEditing();

    // A new record starts with type "EMPTY" (types[0]) and null format, id and payload.
    Vector newRow = new Vector();
          newRow.addElement(types[0]);
          newRow.addElement(null);
          newRow.addElement(null);
          newRow.addElement(null);

          ContactlessTagInfo tagInfo = (ContactlessTagInfo) tagList.getSelectedValue();
                  tagInfo.ndefRecords.addElement(newRow);
                  int size = tagInfo.ndefRecords.size();

                  // The rows are rebuilt from scratch; the record Vectors are added by reference,
                  // so the table shows the same objects that the tag holds.
                  rows.removeAllElements();

                  rm.clearMyEditorHashTable();

          for(int j= 0; j < size ; j++){
              Vector ndefRecords = (Vector) tagInfo.ndefRecords.elementAt(j);

              rows.addElement(ndefRecords);

              // Each row gets its own combo editor keyed by its row index, which is why the
              // editors are re-registered whenever rows shift.
              JComboBox jcomb = new JComboBox(types);
              jcomb.setSelectedIndex(0);

            DefaultCellEditor dce = new DefaultCellEditor(jcomb);
              rm.addRowinMyEditorHashTable(j, dce);
              }

          // addNotify, the viewport resize and updateUI together force the table to re-read the
          // refilled rows and redraw at the new height.
          ndefRecordsTable.addNotify();
          ndefRecordsTable.setPreferredScrollableViewportSize(ndefRecordsTable.getPreferredSize());
          ndefRecordsTable.updateUI();
   }

   /**
    * Enters edit mode for the selected tag's records. It locks adding or deleting tags so the tag
    * under edit cannot change, and it enables adding and deleting records.
    */
   private void modNDEFRowinTable(){
     addBtn1.setEnabled(false);
     delBtn1.setEnabled(false);

     tabModel.setModEnable(true);
     modBtn.setEnabled(false);
     addBtn.setEnabled(true);
     delBtn.setEnabled(true);
   }

  /**
   * Removes the selected record from both the table model and the tag, then rebuilds rows and
   * editors so the editor keys match the new row indices. It does nothing when no row is selected.
   */
  private void delNDEFRowinTable(){

        int selectedRow = ndefRecordsTable.getSelectedRow();

        if(selectedRow > -1){

            if(ndefRecordsTable.isEditing())
              ndefRecordsTable.getCellEditor().stopCellEditing();

            ContactlessTagInfo tagInfo = (ContactlessTagInfo)tagList.getSelectedValue();

              // The model row and the tag's record are removed at the same index, which relies on
              // rows holding the tag's records in the same order.
              tabModel.removeRow(selectedRow);

              rm.removeRowFromMyEditorHashTable(selectedRow);
              ndefRecordsTable.addNotify();
              ndefRecordsTable.updateUI();

              tagInfo.ndefRecords.removeElementAt(selectedRow);

              int size = tagInfo.ndefRecords.size();
              rows.removeAllElements();

              rm.clearMyEditorHashTable();

        for( int j= 0; j < size ; j++){

            Vector ndefRecords = (Vector) tagInfo.ndefRecords.elementAt(j);

              rows.addElement(ndefRecords);
              JComboBox jcomb = new JComboBox(types);

              DefaultCellEditor dce = new DefaultCellEditor(jcomb);
                   rm.addRowinMyEditorHashTable(j, dce);
                   }


            ndefRecordsTable.addNotify();
            ndefRecordsTable.setPreferredScrollableViewportSize(ndefRecordsTable.getPreferredSize());
            ndefRecordsTable.updateUI();
       }
}

  /**
   * Sets the record table's add, delete and modify buttons to one shared enabled state.
   */
  private void enableNDEFRecordBtns(boolean mod){

      addBtn.setEnabled(mod);
      delBtn.setEnabled(mod);
      modBtn.setEnabled(mod);
  }

  /**
   * Builds the reader-mode table with slot, AID and data columns and one preset row. Its own
   * attach button sends that row through attachTransDevice.
   */
  private void createTablePanel(JPanel panel){

        String[] hColums = {"SLOT", "AID", "DATA"};
        Object[][] data = { {"0", "a0.00.00.00.62.03.01.0c.02.01", "http://www.vendor.example"} };

          table = new JTable(data, hColums);
          table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
          table.setPreferredScrollableViewportSize(table.getPreferredSize());

          JScrollPane scrollPane = new JScrollPane(table);
                      scrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);
                      panel.add(scrollPane);

        JButton button = createButton(ToolkitResources.getString("CCAPI.EEG.BTN.ATTACH"),
                                 ToolkitResources.getString("CCAPI.EEG.BTN.ATTACH_SHORTCUT"),
                                   ToolkitResources.getString("CCAPI.EEG.BTN.ATTACH_TOOLTIP"));
          button.setActionCommand("attach");
          button.setEnabled(true);
          button.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
             attachTransDevice();
          }
      });
          button.setAlignmentX(Component.RIGHT_ALIGNMENT);
          panel.add(button);

}

 /**
  * With a tag, it makes that tag current, leaves edit mode and reloads the table from the tag's
  * records. With null, it only resets the button states and leaves currentDevice and the rows
  * unchanged.
  */
 private void setCurrentDevice(ContactlessTagInfo device){

        if(device == null){
            if(ndefRecordsTable.isEditing())
                ndefRecordsTable.getCellEditor().stopCellEditing();

            tabModel.setModEnable(false);

            // While a tag is attached, the null branch leaves every button as it is, so the
            // attached state is not undone.
            if(!isNDEFTagAttached){
              if(tagList.getSelectedIndex()> -1){
                attachBtn.setEnabled(true);
                modBtn.setEnabled(true);
                if(tagList.getSelectedIndex()>=maxDefaultTags)
                  delBtn1.setEnabled(true);
                else
                  delBtn1.setEnabled(false);
              }else{
                attachBtn.setEnabled(false);
                modBtn.setEnabled(false);
                delBtn1.setEnabled(false);
              }
              detachBtn.setEnabled(false);
              addBtn.setEnabled(false);
              delBtn.setEnabled(false);
              addBtn1.setEnabled(true);
            }

          }else{
            // From here on, attachDevice and detachDevice act on this tag.
            currentDevice = device;
            attachBtn.setEnabled(true);
            modBtn.setEnabled(true);
            addBtn.setEnabled(false);
            delBtn.setEnabled(false);
            ndefRecordsTable.clearSelection();

            tabModel.setModEnable(false);

            // Same rebuild as in addNDEFRowinTable: rows refilled by reference and one combo
            // editor registered per row index.
            int size = currentDevice.ndefRecords.size();

            rows.removeAllElements();
            rm.clearMyEditorHashTable();

            for( int j= 0; j < size ; j++){
                Vector ndefRecords = (Vector) currentDevice.ndefRecords.elementAt(j);
                rows.addElement(ndefRecords);

                JComboBox jcomb = new JComboBox(types);
                DefaultCellEditor dce = new DefaultCellEditor(jcomb);
                rm.addRowinMyEditorHashTable(j, dce);
              }

              ndefRecordsTable.addNotify();
              ndefRecordsTable.setPreferredScrollableViewportSize(ndefRecordsTable.getPreferredSize());
              ndefRecordsTable.updateUI();
          }

    }

 /**
  * Linear search of types. It returns the first matching index, for example 3 for "URI", and -1
  * for an unknown name or null.
  */
 private int getTypes(String type) {
        int index = -1;
        for(int i=0; i<types.length; i++) {
         if(types[i].equals(type)) {
          index = i;
          break;
        }
      }
        return index;
  }

    /**
     * Sends the reader-mode table's first row as "transact" followed by slot, AID and data,
     * separated by TOKEN_SEPERATOR.
     */
    private void attachTransDevice(){

        // Passing null resets the buttons for the current selection without changing the record
        // table.
        setCurrentDevice(null);

        int rows=table.getRowCount();
        int cols=table.getColumnCount();

        TableModel table1 = table.getModel();

        String[] dataValue = new String[3];

        // Only row 0 and the first three columns are read. A null or empty cell is sent as
        // NULL_VALUE so the message always has three fields after the command.
        for (int i = 0; i < 3; i++){
          dataValue[i] = (String) table1.getValueAt(0, i);
          if(dataValue[i] == null)
           dataValue[i] = NULL_VALUE;
          else if(dataValue[i].length() < 1)
                 dataValue[i] = NULL_VALUE;
        }


       String message = new StringBuilder(CONTACTLESS_DEVICE_TRANSACT).append(TOKEN_SEPERATOR)
                        .append(dataValue[0]).append(TOKEN_SEPERATOR)
                        .append(dataValue[1]).append(TOKEN_SEPERATOR)
                        .append(dataValue[2]).toString();
      try{
         final String msg = "c:\\Vendor_SDK_112\\bin\\cref -p 9025 -i c:\\Vendor_SDK_112\\apps\\SATSADemos\\demo2.eeprom";
         Runtime.getRuntime().exec("cmd /c "+msg);
        }catch(Exception ex){ex.printStackTrace();}

        // The first message of either kind creates the connection and starts it with that message;
        // every later message reuses it through writeMessage.
        if( openSocket ){
            openSocket = false;
             socketConn = new NFCSocketConn(this, message);
             socketConn.start();
       }else{
             socketConn.writeMessage(message);
        }
    }

    /**
     * Locks the UI into the attached state and sends the current tag as "attach", url, mapping,
     * uid, record count, then four fields for every record.
     */
    private void attachDevice(){
        // stop editing all tables cells.

        if(ndefRecordsTable.isEditing())
            ndefRecordsTable.getCellEditor().stopCellEditing();

            tabModel.setModEnable(false);

        // Nothing is sent until a tag has been selected at least once, because only
        // setCurrentDevice sets currentDevice.
        if(currentDevice == null) {
            return;
        }

          // The tag list and every edit button are disabled, so the selection cannot change until
          // detachDevice runs.
          isNDEFTagAttached = true;
          tagList.setEnabled(false);
          attachBtn.setEnabled(false);
          addBtn1.setEnabled(false);
          delBtn1.setEnabled(false);
          detachBtn.setEnabled(true);
          modBtn.setEnabled(false);
          addBtn.setEnabled(false);
          delBtn.setEnabled(false);

        // The records come from the list selection, while url, mapping and uid come from
        // currentDevice; these are the same tag, because selection calls setCurrentDevice.
        ContactlessTagInfo tagInfo = (ContactlessTagInfo)tagList.getSelectedValue();


       // The builder ends with a separator so that the record count can be appended directly,
       // giving for example "attach¦u¦m¦id¦1".
       String attachData = new StringBuilder(CONTACTLESS_DEVICE_ATTACH).append(TOKEN_SEPERATOR)
                                      .append(currentDevice.url).append(TOKEN_SEPERATOR)
                                      .append(currentDevice.mapping).append(TOKEN_SEPERATOR)
                                      .append(currentDevice.uid).append(TOKEN_SEPERATOR).toString();

        // Continuing the example, one record [URI, null, "", x] adds "¦URI¦§¦§¦x", with null and
        // empty fields sent as NULL_VALUE.
        int size = tagInfo.ndefRecords.size();
        attachData = attachData+size;

        for( int j= 0; j < size ; j++){

            Vector ndefRecords = (Vector) tagInfo.ndefRecords.elementAt(j);

            for(int k = 0; k < ndefRecords.size() ; k++ ){

              // empty, "null" and placeholder values are sent as NULL_VALUE
              if(ndefRecords.elementAt(k)!=null){
                String value = (String)ndefRecords.elementAt(k);
                if(value.equals(NULL_VALUE) || value.toLowerCase().equals("null") || value.length() < 1)
                attachData = attachData + TOKEN_SEPERATOR + NULL_VALUE;
                else
                attachData = attachData + TOKEN_SEPERATOR +(String)ndefRecords.elementAt(k);
              } else{
                attachData = attachData +TOKEN_SEPERATOR + NULL_VALUE;
            }
        }

      }

        // Same create-or-reuse rule as attachTransDevice, so both kinds of message share one
        // connection.
        if( openSocket ){
            openSocket = false;
             socketConn = new NFCSocketConn(this, attachData);
             socketConn.start();
       }else{
             socketConn.writeMessage(attachData);
        }
    }

    /**
     * Removes the selected tag from the shared list and clears the record table. It is reachable
     * only when the delete button was enabled for an index at or past maxDefaultTags.
     */
    private void delNDEFTaginList(){

          if(ndefRecordsTable.isEditing())
          ndefRecordsTable.getCellEditor().stopCellEditing();
          tabModel.setModEnable(false);
          tagList.setEnabled(true);
          attachBtn.setEnabled(false);
          addBtn1.setEnabled(true);
          detachBtn.setEnabled(false);
          modBtn.setEnabled(false);

          // The removal goes through the model, so the JList drops the entry immediately.
          contactlessTags.removeElementAt(tagList.getSelectedIndex());

          // The delete button is re-evaluated against whatever index the list reports after the
          // removal.
          if(tagList.getSelectedIndex()>=maxDefaultTags)
             delBtn1.setEnabled(true);
          else
             delBtn1.setEnabled(false);

           // The record table is emptied because the tag it was showing no longer exists.
           rows.removeAllElements();

           rm.clearMyEditorHashTable();
           ndefRecordsTable.addNotify();
           ndefRecordsTable.setPreferredScrollableViewportSize(ndefRecordsTable.getPreferredSize());
           ndefRecordsTable.updateUI();

     }

  /**
   * Appends a new tag that takes its url, mapping and uid from the first resource tag's keys and
   * its title from the NEWLIST key plus globalCounter.
   */
  private void addNDEFTaginList(){
    if(ndefRecordsTable.isEditing())
        ndefRecordsTable.getCellEditor().stopCellEditing();

    tabModel.setModEnable(false);

   	String pre = "CCAPI.EEG.TAG.NEWLIST";

    String title = ToolkitResources.getString(pre);

   	// The keys of resource tag 0 supply the defaults for every new tag.
   	pre = "CCAPI.EEG.TAG.LIST"+0;

   	String description = ToolkitResources.getString(pre + "_DESCRIPTION");
    String url = ToolkitResources.getString(pre + "_URL");
   	String mapping = ToolkitResources.getString(pre + "_MAPPING");
	String uid = ToolkitResources.getString(pre + "_UID");
    // With records fixed at 0, the loop below never runs, so a new tag always starts with no
    // records.
    int records  = 0;
	Vector ndefRecords = new Vector();
   	for (int j = 0; j < records ; j++){
        String type = ToolkitResources.getString(pre + "_RECORDS" + j + "_TYPE");
        String format = ToolkitResources.getString(pre + "_RECORDS" + j + "_FORMAT");
        String id = ToolkitResources.getString(pre + "_RECORDS" + j + "_ID");
        String payload = ToolkitResources.getString(pre + "_RECORDS" + j + "_PAYLOAD");
        Vector ndefRecord = new Vector();

        if(!type.equals(NULL_VALUE))
            ndefRecord.addElement(type);
       else{
          ndefRecord.addElement(null);
          }

         if(!format.equals(NULL_VALUE))
         ndefRecord.addElement(format);
        else{
         ndefRecord.addElement(null);
          }

        if(!id.equals(NULL_VALUE))
         ndefRecord.addElement(id);
       else{
          ndefRecord.addElement(null);
          }

        if(!payload.equals(NULL_VALUE))
         ndefRecord.addElement(payload);
       else{
          ndefRecord.addElement(null);
           }

        ndefRecords.addElement(ndefRecord);
   }
    globalCounter ++;
    // Unlike writeNDEFMessage, which uses the list size, the index given here is the size plus
    // one.
    tagInfo = new ContactlessTagInfo((contactlessTags.size()+1), title+globalCounter, description,
                                     url, mapping, uid, ndefRecords);
    contactlessTags.addElement(tagInfo);

    // The selection is unchanged by the append, so this keeps the delete button's state tied to
    // the currently selected tag.
    if(tagList.getSelectedIndex()>=maxDefaultTags)
             delBtn1.setEnabled(true);
          else
             delBtn1.setEnabled(false);

     }

      /**
       * Sends the bare "detach" command and returns the UI to the selection state. It expects
       * socketConn to exist from an earlier attach.
       */
      private void detachDevice(){
          if(ndefRecordsTable.isEditing())
            ndefRecordsTable.getCellEditor().stopCellEditing();


              tabModel.setModEnable(false);

          // Without a current tag nothing is sent and the buttons stay as they are.
          if(currentDevice == null) {
              return;
          }

            isNDEFTagAttached = false;
            // Only the command is sent, with no tag data.
            socketConn.writeMessage(CONTACTLESS_DEVICE_DETACH);
            tagList.setEnabled(true);
            attachBtn.setEnabled(true);
            addBtn1.setEnabled(true);

            if(tagList.getSelectedIndex()>=maxDefaultTags)
              delBtn1.setEnabled(true);
            else
              delBtn1.setEnabled(false);

            detachBtn.setEnabled(false);
            modBtn.setEnabled(true);

            addBtn.setEnabled(false);
            delBtn.setEnabled(false);

      }

      /**
       * Builds a button from resource text. It uses the first character of a non-empty mnemonic
       * string as the keyboard mnemonic and skips a null or empty one.
       */
      private static JButton createButton(String text, String mnemonic,
                                            String tooltip) {

        JButton button = new JButton(text);

        if (mnemonic != null && mnemonic.length()> 0) {
          button.setMnemonic(mnemonic.charAt(0));
        }

        button.setToolTipText(tooltip);

        return button;
    }

      /**
       * Same search as getTypes: the first index whose name equals type, or -1, for example 0 for
       * "EMPTY".
       */
      private int getMatchTypes(String type) {
       int index = -1;
          for(int i=0; i<types.length; i++) {
           if(types[i].equals(type)) {
            index = i;
            break;
            }
         }
          return index;
    }

      /**
       * Loads the built-in tags from resource keys CCAPI.EEG.TAG.LIST<i>, with each record's
       * fields under _RECORDS<j>_TYPE, _FORMAT, _ID and _PAYLOAD.
       */
      private static void setDeviceList(){
          // The list is static, so it is loaded only once, by the first panel created.
          if(contactlessTags.size()>0)
              return;

          // get number of devices
          int size = Integer.parseInt(ToolkitResources.getString("CCAPI.EEG.TAG.LIST_SIZE"));
          // maxDefaultTags is taken from LIST_SIZE even when the loop below stops early, so it can
          // exceed the number of tags actually loaded.
          maxDefaultTags= size;
          globalCounter = maxDefaultTags;

          for(int i=0; i < size; i++) {
              // get device data
  	      String pre = "CCAPI.EEG.TAG.LIST"+i;
              String name = ToolkitResources.getString(  pre );
              String description =  ToolkitResources.getString( pre + "_DESCRIPTION");
              String url = ToolkitResources.getString( pre + "_URL");
              String mapping = ToolkitResources.getString( pre  + "_MAPPING");
              String uid = ToolkitResources.getString( pre  + "_UID");
              // A missing or non-numeric record count throws NumberFormatException out of the
              // constructor.
              int records  = Integer.parseInt( ToolkitResources.getString( pre + "_RECORDS"));
              Vector ndefRecords = new Vector();

              for (int j = 0; j < records ; j++){
                  String type = ToolkitResources.getString(  pre + "_RECORDS" + j + "_TYPE");
                  String format = ToolkitResources.getString(  pre + "_RECORDS" + j + "_FORMAT");
                  String id = ToolkitResources.getString(  pre + "_RECORDS" + j + "_ID");
                  String payload = ToolkitResources.getString(  pre + "_RECORDS" + j + "_PAYLOAD");
                  Vector ndefRecord = new Vector();


                  // Resource fields equal to NULL_VALUE are stored as null, matching the form that
                  // attachDevice turns back into NULL_VALUE.
                  if(!type.equals(NULL_VALUE))
                      ndefRecord.addElement(type);
                     else{
                        ndefRecord.addElement(null);
                         }


                  if(!format.equals(NULL_VALUE))
                       ndefRecord.addElement(format);
                      else{
                          ndefRecord.addElement(null);
                          }

                  if(!id.equals(NULL_VALUE))
                       ndefRecord.addElement(id);
                      else{
                          ndefRecord.addElement(null);
                          }
                  if(!payload.equals(NULL_VALUE))
                      ndefRecord.addElement(payload);
                      else{
                          ndefRecord.addElement(null);
                          }

                   ndefRecords.addElement(ndefRecord);
              }
              // Loading stops at the first entry whose name or description is null or starts with
              // the key prefix; earlier entries are kept.
              if(name != null && !name.startsWith("CCAPI.EEG.TAG.LIST") && description != null && !description.startsWith("CCAPI.EEG.TAG.LIST") ) {
                  tagInfo = new ContactlessTagInfo( i,
                                                    name,
                                                    description,
                                                    url,
                                                    mapping,
                                                    uid,
                                                    ndefRecords );
                  contactlessTags.addElement(tagInfo);
              } else
                  break;

           }
      }

    /**
 * ndef default types
 */
    public static final String[] types = {
            "EMPTY",
            "NFC_FORUM_RTD",
            "MIME",
            "URI",
            "EXTERNAL_RTD",
            "UNKNOWN"};

       /**
        * Created once in createUI and shared by every button in the tag list and record table.
        */
       public ButtonActionListener buttonactionlistener;

       public static String currentProjectName = "";
       /**
        * Static list model behind the JList; every instance sees the same tags, and indices below
        * maxDefaultTags hold the built-in ones.
        */
       private static DefaultListModel contactlessTags = new DefaultListModel();
       private NFCTableModel tabModel;
       /**
        * Static scratch reference; each builder assigns its newest tag here just before appending
        * it to the list.
        */
       private static ContactlessTagInfo tagInfo;



       private  JFrame parent;
       private JList tagList;
       private JButton attachBtn, transAttachBtn, detachBtn, addBtn, modBtn, delBtn, addBtn1, delBtn1;

       private JTable table;
       private MyTable ndefRecordsTable;
       private MyEditorHashTable rm;

       private ContactlessTagInfo currentDevice;

        /**
         * The record table's data Vector; it is refilled in place from the selected tag's records,
         * so its elements are that tag's own record Vectors.
         */
        private Vector rows = new Vector();
        private Vector columns = new Vector();
       /**
        * Stays true only until the first attach or transact message, which creates socketConn.
        */
       private boolean openSocket = true;
       /**
        * Created lazily by the first outgoing message and reused afterwards; detachDevice writes
        * to it directly.
        */
       public NFCSocketConn socketConn = null;

       //separator between values in the message string
        public static final String TOKEN_SEPERATOR = "\u00bf";

       //String Value of null
        public static final String  NULL_VALUE = "\u00a7";

}
