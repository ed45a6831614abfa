/*
 * Edits a set of key/value properties in a Swing frame and writes them out as a GCD file. New or
 * Open first fills propContainer, either empty or loaded from a chosen file. Three tables are then
 * built over it: a fixed required key list, a fixed optional key list, and a user-defined list
 * holding every other key. The table models read and write propContainer directly and clear the
 * saved flag on each edit; Save As writes the three groups in that order. The panel builders must
 * run in order, required, optional, then user-defined, because the user-defined list is computed
 * by subtracting the two fixed arrays.
 */
package com.sun.kvem.gcdcreator;

import com.sun.kvem.environment.ToolkitDirs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/** Application frame for the GCD Creator.
*/
public class GcdUI extends JFrame implements ChangeListener {
	/** Contains GCD properties. */
	private Properties propContainer;
	/** Tells the GCD Creator to save the file */
	private SaveAction save;
	/** Tells the GCD Creator to add a user-defined property. */
	private AddAction add; 
	/** Tells the GCD Creator to delete a user-defined property  */
	private RemoveAction remove;
	/** Creates new GCD File  */ 
	private CreateAction create;
	/** Closes current GCD file  */
	private CloseAction close;
	/** Opens GCD file  */
	private OpenAction open;
	
	/** Holds REQUIRED properties */
	private JPanel requiredPanel;
	/** Hold OPTIONAL properties */
	private JPanel optionalPanel;
	/** Hold USER-DEFINED properties */
	private JPanel userDefinedPanel;
	/** Tabbed pane with the three panels */ 
	private JTabbedPane pane;
	/**
	 * Bottom bar holding the Save As button; hidden until New or Open succeeds.
	 */
	private JPanel buttonsPanel;
	/**
	 * Enabled by the user table's selection handler and disabled again after each removal, so
	 * Remove needs a fresh selection.
	 */
	private JButton removeButton; 
	/**
	 * Set by createRequiredPanel; its order is both the table's row order and the order SaveTables
	 * writes these keys.
	 */
	private String[] pReqKeyArr;
	/**
	 * Set by createOptionalPanel; like the required array, it also decides which keys are left for
	 * the user-defined list.
	 */
	private String[] pOptKeyArr;
	/**
	 * Keys that are in neither fixed array. The same list object is handed to MyTabelModel2, so
	 * addKey and removeKey change what SaveTables later writes.
	 */
	private ArrayList UserProperties;
	
	/**
	 * A single text-field editor shared by all three tables.
	 */
	private CellEditor dce = null;
	/**
	 * The three tables stay null until New or Open runs the panel builders, which is why several
	 * callers check reqTable first.
	 */
	private JTable reqTable = null;
	private JTable optTable = null;
	private JTable userTable = null;
	
	/**
	 * True after initComponents and after SaveTables; cleared by cell edits, adds and removals,
	 * and read by savePopUp.
	 */
	private boolean saved = true;
	
	/**
	 * Used both as the frame's fixed preferred size and to centre it on the screen.
	 */
	protected static final int DEFAULT_WIDTH = 550;
	protected static final int DEFAULT_HEIGHT = 600;
	
	public GcdUI() {
	
		this.setTitle("GCD File Creator");
		setIconImage(new ImageIcon(ToolkitDirs.LIB + "/images/" + "GCD_Creator2.png").getImage());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initComponents();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the frame; on a 1280x1024 screen the corner is ((1280-550)/2, (1024-600)/2) =
		// (365, 212).
		setLocation((screenSize.width - DEFAULT_WIDTH) / 2,(screenSize.height - DEFAULT_HEIGHT) / 2);
	}
	/**
	*  Changes current status of file (saved or not).
	*  @param status  Current status (true if saved).
	*/
	public void setSaved(boolean status) {
		
		this.saved = status; 
	}
	/**
	* Getter method for current status of file (true if saved).
	* @return status  Current status of file.
	*/
	public boolean isSaved() {
		
		return this.saved;
	}
	/**
	* Lays out the "skeleton" of the GCD tool.
	*/
	public void initComponents() {
		 
		// Recreated on each call, since Close runs initComponents again to rebuild the whole
		// frame.
		dce = new DefaultCellEditor(new JTextField());	
		
		// Resets the flag so a freshly rebuilt, empty frame never triggers the save prompt.
		setSaved(true); 
	
		create = new CreateAction(); 
		open = new OpenAction(); 
		save = new SaveAction(); 
		close = new CloseAction(); 
		// Close and Save stay disabled until New or Open has built the tables.
		close.setEnabled(false);
		ExitAction exit = new ExitAction();
		save.setEnabled(false); 

		JMenuBar menuBar = new JMenuBar();
		JMenu menuFile = new JMenu("File");
		menuFile.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menuFile); 
		
		JMenuItem creatMnItem = new JMenuItem(create); 
		JMenuItem opnMnItem = new JMenuItem(open); 
		JMenuItem saveMnItem = new JMenuItem(save); 
		JMenuItem closeMnItem = new JMenuItem(close);
		JMenuItem exitMnItem = new JMenuItem(exit);
		
		menuFile.add(creatMnItem);
		menuFile.add(opnMnItem);
		menuFile.add(saveMnItem); 
		menuFile.add(closeMnItem); 	
		menuFile.add(exitMnItem);
		
	
		pane = new JTabbedPane();
		
		requiredPanel = new JPanel();
		optionalPanel = new JPanel();
		userDefinedPanel = new JPanel(new BorderLayout());
		
		add = new AddAction(); 
		remove = new RemoveAction(); 
		
		// Local bar for Add and Remove inside the user-defined tab, separate from the buttonsPanel
		// field.
		JPanel ButtonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton addButton = new JButton(add);
		removeButton = new JButton(remove);
		removeButton.setEnabled(false);
		ButtonsPanel.add(addButton);
		ButtonsPanel.add(removeButton);
		userDefinedPanel.add(ButtonsPanel,BorderLayout.SOUTH);
		JPanel defPanel = new JPanel();
		defPanel.add(userDefinedPanel);
		
		pane.addTab("Required", requiredPanel);
		pane.addTab("Optional", optionalPanel);
		pane.addTab("User Defined", defPanel);
		// Added after the tabs so adding them does not call stateChanged before the tables exist.
		pane.addChangeListener(this);
		
		buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonsPanel.setVisible(false);
		JButton saveButton = new JButton(save);
		buttonsPanel.add(saveButton);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
	
		panel.add(menuBar,BorderLayout.NORTH); 
		panel.add(pane,BorderLayout.CENTER); 
		panel.add(buttonsPanel, BorderLayout.SOUTH);
	
		// The tabs are hidden until New or Open fills them.
		pane.setVisible(false);
		JScrollPane base = new JScrollPane(panel);
	
		getContentPane().add(base); 
	
		setResizable(false);
		setPreferredSize(new Dimension(DEFAULT_WIDTH,DEFAULT_HEIGHT));
		pack();
	}
	/** 
	* Stops editing in all tables. 
	*/
	private void stopTablesCellEditing(){
	
		// Ending any edit in progress pushes the typed text through setValueAt into propContainer,
		// so a save or tab switch does not drop it; getCellEditor is non-null while isEditing is
		// true.
		if(optTable.isEditing()) {
			optTable.getCellEditor().stopCellEditing();
		}
		if(reqTable.isEditing()) {
			reqTable.getCellEditor().stopCellEditing();
		}
		if(userTable.isEditing()) {
			userTable.getCellEditor().stopCellEditing();
		}
	}
	/**	
	* Stops editing in all tables when the selected tab changes.
	* @param e ChangeEvent
	*/
	public void stateChanged(ChangeEvent e) {
	
		stopTablesCellEditing();
	
	} 
	/**	
	* Catches WindowEvent when user clicks on "X" button on the frame.
	* @param e WindowEvent
	* @see savePopUp() method
	*/
	protected void processWindowEvent(WindowEvent e) {
		
		// The prompt and any save run before super hands the event on, so they finish before
		// DISPOSE_ON_CLOSE closes the frame.
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			savePopUp();
		}
		super.processWindowEvent(e);
	}
	/**
	* Shows confirmation message about saving before some actions will result in losing all unsaved changes.
	* Actions that might cause destroying or losing unsaved data:
	* exit from the program, closing the current file.
	*/
	public void savePopUp()  
	{
		// Starts as NO, so an already saved file skips both the dialog and the save.
		int n = JOptionPane.NO_OPTION;
		// reqTable is null before New or Open, and stopTablesCellEditing would dereference the
		// tables.
		if(reqTable != null)
			stopTablesCellEditing();
		
		if(isSaved() == false) {
			n = JOptionPane.showConfirmDialog(this, 
				" Do you want to save your changes ?", 
				"GCD Creator", 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.WARNING_MESSAGE);
		}
		// Only YES saves; if the user then cancels the file chooser, saveToFile returns without
		// writing.
		if(n == JOptionPane.YES_OPTION)
			saveToFile();
	}
	/**
	* Creates a panel for the "Required" tab of Tabbed Pane.
	* @param panel
	*/
	private void createRequiredPanel(JPanel panel) {
		
		// Keys that always appear in the output, even when empty.
		String arr[] = new String[]{
							"Content-Type",
							"Content-Name",
							"Content-Version",
							"Content-Vendor",
							"Content-URL",
							"Content-Size"
							};
		pReqKeyArr = arr; 	
		MyTabelModel myModel = new MyTabelModel(arr);
		reqTable = new JTable(myModel);
		reqTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane base = new JScrollPane(reqTable);
		panel.add(base);  
		
		// Shares the single dce editor with the other two tables.
		reqTable.setCellEditor((TableCellEditor)dce);		 
	}
	/**
	* Creates a panel for the "Optional" tab of Tabbed Pane.
	* @param panel
	*/
	private void createOptionalPanel(JPanel panel) {
		
		// Keys written only when they have a non-blank value.
		String arr[] = new String[]{
							"Content-ID",
							"Content-Install-Notify",
							"Content-Delete-Notify",
							"Content-Description",
							"Content-Info-URL",
							"Content-Icon-URL",
							"Content-Folder",
							"Content-Forward-Lock",
							"Complete-Launch-Label",
							"Complete-Web-Label",
							"Complete-Description",
							"Content-Assign",
							"Content-RSA-SHA1",
							"Content-Certificate-1",
							"Video-Playback",
							"Video-Ringer"
							};
		pOptKeyArr = arr; 	
		MyTabelModel myModel = new MyTabelModel(arr);
		optTable = new JTable(myModel);
		optTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane base = new JScrollPane(optTable);
	
		optionalPanel.add(base); 
		
		optTable.setCellEditor((TableCellEditor)dce);		 
	}
	/**
	* Creates a panel for the "User Defined" tab of Tabbed Pane.
	* @param panel
	*/
	private void createUserDefinedPanel(JPanel panel) {
	
		// A new list on each build; userPropFilling reads pReqKeyArr and pOptKeyArr, so the other
		// two builders must already have run.
		UserProperties = new ArrayList();
		userPropFilling();
		
		MyTabelModel2 myModel = new MyTabelModel2(UserProperties);
		
		// The override turns on Remove whenever the table has rows and its selection changes, then
		// keeps the normal selection handling.
		userTable = new JTable(myModel){
			public void valueChanged(ListSelectionEvent e){
				if((((MyTabelModel2)userTable.getModel()).getRowCount()) > 0){
					removeButton.setEnabled(true);
				}
				super.valueChanged(e);
			}
		};
		
		userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		panel.add(new JScrollPane(userTable));
	
		userTable.setCellEditor((TableCellEditor)dce);		 
	}
/**
	* Search for user-defined properties in the property list.
	* Creates ArrayList with user-defined (non-standard) properties.
	*/
	public void userPropFilling() {
	
		// Works on a copy so that removing the standard keys leaves propContainer itself
		// untouched.
		Properties propCopy = new Properties();
		propCopy.putAll(propContainer);
	
		for (int index = 0; index < pReqKeyArr.length; index++) {
			propCopy.remove(pReqKeyArr[index]);
		}
	
		for (int index = 0; index < pOptKeyArr.length; index++) {
			propCopy.remove(pOptKeyArr[index]);
		}
	
		// Properties enumerates keys in hash order, so user rows need not follow the file's line
		// order.
		Enumeration e = propCopy.keys();
	
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			UserProperties.add(key);
		}
	}    
	
	/**
	* Shows the dialog for setting file name for saving the GCD file.
	* @see SaveTables() method
	*/
	public void saveToFile() { 
		
		// Commits pending cell edits before anything is written.
		stopTablesCellEditing();
	
		JFileChooser fc = new JFileChooser();
		
		fc.setDialogTitle("Save As ");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.addChoosableFileFilter(new GCDFileFilter());
		// With the accept-all filter off, the chooser lists only directories and .gcd files.
		fc.setAcceptAllFileFilterUsed(false); 
		int retValue = JFileChooser.CANCEL_OPTION;
		File f = null;
		int n;
		// Repeats until the chosen file does not exist yet or the user agrees to replace it;
		// cancelling the chooser returns without saving. For example, picking an existing "phone"
		// becomes "phone.gcd"; answering No shows the chooser again.
		do{
			n = JOptionPane.YES_OPTION;
			retValue = fc.showSaveDialog(this);
			if(retValue == JFileChooser.APPROVE_OPTION) {
				f = fc.getSelectedFile();
	
				// The check ignores case, so "A.GCD" keeps its name, while "A" becomes "A.gcd".
				if (!(f.getName().toLowerCase()).endsWith(".gcd")) {
					f = new File(f.getAbsolutePath().concat(".gcd"));
				}
	
				if(f.exists()){
					n = JOptionPane.showConfirmDialog(this, f + " already exists.\n Do you want to replace it?"
								,"Save As...",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
				}
			}
			else
				return;
	
		}while(n != JOptionPane.YES_OPTION);
	
		SaveTables(f);
	}
	
	/**
	* Shows the file opening dialog.
	*/
	public int openFile() {
		
		// Returns 1 when a file was chosen and loaded, or 0 on cancel; OpenAction builds the
		// tables only on 1.
		JFileChooser fc = new JFileChooser();
		
		fc.setDialogTitle("Open");
		int retValue = JFileChooser.CANCEL_OPTION;
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.addChoosableFileFilter(new GCDFileFilter());
		fc.setAcceptAllFileFilterUsed(false); 
	
		retValue = fc.showDialog(this,"Open");
		if(retValue == JFileChooser.APPROVE_OPTION) {
			fileToProp(fc.getSelectedFile());
			return 1;
		}
		else
			return 0;
	}
	
	/**
	* Loads the properties from the opened file into a Properties object.
	* @param file Opening file.
	*/
	public void fileToProp(File file) {
	
		// A new container replaces the old one before loading. Properties.load accepts ": " as a
		// separator, which matches the "Key: value" lines SaveTables writes.
		propContainer = new Properties();
		FileInputStream in = null;
		try {
		in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			propContainer.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	* Saves modified properties to the text file.
	* @param file File for saving.
	*/
	public void SaveTables(File file){
		
		Enumeration e = propContainer.keys();
		String propKey = "";
		BufferedWriter out = null; 
		
		try {
			// FileWriter truncates an existing file; if opening fails the method returns early and
			// the saved flag stays unchanged.
			out = new BufferedWriter(new FileWriter(file));
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
	
		// Every required key gets a line. A missing value becomes "", written as "Content-Size:";
		// a value such as " App " is trimmed and written as "Content-Name: App". Lines end with
		// CRLF.
		for(int i = 0; i < (pReqKeyArr.length); i++) {
			propKey = pReqKeyArr[i];
			String propValue = propContainer.getProperty(propKey);
			if (propValue==""){
				propContainer.remove(propKey);
			} else if (propValue==null){
				propValue="";
			}
			propValue = propValue.trim();
			try {
				if (propValue.equals("")){
			    	out.write(propKey + ":" + propValue +"\r\n");
			    } else {
			    	out.write(propKey + ": " + propValue + "\r\n");
			    }
			}
			
			catch (IOException err) {
				err.printStackTrace();
			}
		}
		// An optional key is written only if its trimmed value is non-empty, so blank or missing
		// entries leave no line.
		for (int i=0; i < (pOptKeyArr.length); i++) {
			propKey = pOptKeyArr[i];
			String propValue = propContainer.getProperty(propKey);
			if (propValue=="")
				propContainer.remove(propKey);
			if (propValue!=null){
				propValue = propValue.trim();
			}
			if ((propValue!=null)&&(!propValue.equals(""))) {
				try {
			    	out.write(propKey + ": " + propValue +"\r\n");
			    }
				catch (IOException err) {
					err.printStackTrace();
				}
			}//end if
		} //end for
		// User keys are written in list order, which the add and remove paths keep in step with
		// the table.
		for (int i=0; i < UserProperties.size(); i++) {
			propKey = (String)UserProperties.get(i);
			String propValue = propContainer.getProperty(propKey);
			if (propValue=="")
				propContainer.remove(propKey);
			if (propValue!=null){
				propValue = propValue.trim();
			}
			if ((propValue!=null)&&(!propValue.equals(""))) {
				try {
					out.write(propKey + ": " + propValue + "\r\n");
				}
				catch (IOException err) {
					err.printStackTrace();
				}
			}//end if
		} //end for
		try {
			// Closing flushes the BufferedWriter; without it, buffered lines might never reach the
			// file.
			out.close();
		} catch (IOException err) {
			err.printStackTrace();
		}
		setSaved(true);	
	}
	/** Tells the GCD Creator to save the file */
	private class SaveAction extends AbstractAction { 
		
		/**
		 * Shown as "Save As..." with Alt+S; it always asks for a file name, since no current path
		 * is kept.
		 */
		public SaveAction() {
			this.putValue(AbstractAction.NAME, "Save As...");
			this.putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_S));
		}
		
		public void actionPerformed(ActionEvent e) {
			saveToFile();
		}
	}
	/** Tells the GCD Creator to add a user-defined property. */
	private class AddAction extends AbstractAction { 
		
		public AddAction() {
			this.putValue(AbstractAction.NAME, "Add");
			this.putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_A));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			// The dialog is modal, so this blocks until OK or Cancel. On OK the dialog adds the
			// key through getPropContainer and getUserTable.
			AddPropertyDialog dialog = new AddPropertyDialog(GcdUI.this,"Add Property", true);
			dialog.setVisible(true);
		}
	}
	
	/** Tells the GCD Creator to delete a user-defined property  */
	private class RemoveAction extends AbstractAction { 
		
		public RemoveAction() {
			this.putValue(AbstractAction.NAME, "Remove");
			this.putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_R));
		}
		
		public void actionPerformed(ActionEvent e) {
			int row = userTable.getSelectedRow();
			// A negative row means nothing is selected, so nothing is removed.
			if(row < 0) return;
			// The key is read from the Name column and removed from both propContainer and the
			// shared key list.
			Object key = userTable.getValueAt(row, 0);
			propContainer.remove(key);
			((MyTabelModel2)userTable.getModel()).removeKey((String)key);
			((MyTabelModel2)userTable.getModel()).fireTableDataChanged();
	
			removeButton.setEnabled(false);
			setSaved(false);
		}
	}
	
	/**
	 * These getters let AddPropertyDialog reach the container and the user table.
	 */
	public JTable getUserTable(){
		return userTable;
	}
	
	public Properties getPropContainer(){
	  	return propContainer;
	}
	
	public ArrayList getUserProperties(){
		return UserProperties;
	}
	
	/** Exits from the program */
	private class ExitAction extends AbstractAction { 
		
		public ExitAction() {
			this.putValue(AbstractAction.NAME, "Exit");
			this.putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_E));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			// The guard skips ending edits when no tables exist yet.
			if(reqTable != null)
				stopTablesCellEditing();
			
			savePopUp();
			// The frame is disposed whatever the answer, so saying No discards unsaved edits.
			dispose();
		}
	}
	/** Closes current GCD file  */
	private class CloseAction extends AbstractAction { 
		
		public CloseAction() {
			this.putValue(AbstractAction.NAME, "Close");
			this.putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_C));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			if(reqTable != null)
				stopTablesCellEditing();
			
			savePopUp();
			
			// Close rebuilds the whole frame from scratch, which hides the tabs and re-enables New
			// and Open. propContainer is left alone until the next New or Open replaces it.
			getContentPane().removeAll();
			initComponents();
			
		}
	}
	/** Creates new GCD File  */ 
	private class CreateAction extends AbstractAction { 
		
		public CreateAction() {
			this.putValue(AbstractAction.NAME, "New");
			this.putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_N));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			// Must be set before the builders, because the table models read propContainer
			// whenever they render.
			propContainer = new Properties();
			createRequiredPanel(requiredPanel);
			createOptionalPanel(optionalPanel); 
			createUserDefinedPanel(userDefinedPanel); 
			pane.setVisible(true);
			buttonsPanel.setVisible(true);
			save.setEnabled(true); 
			// Inside the action, setEnabled targets the action itself, so New is disabled until
			// Close.
			setEnabled(false);
			open.setEnabled(false);
			close.setEnabled(true); 
		}
	}
	/** Opens GCD file  */
	private class OpenAction extends AbstractAction { 
		
		public OpenAction() {
			this.putValue(AbstractAction.NAME, "Open...");
			this.putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_O));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			// Tables are built only after a file was chosen; fileToProp has already replaced
			// propContainer by then.
			if(openFile() != 0){
				createRequiredPanel(requiredPanel);
				createOptionalPanel(optionalPanel); 
				createUserDefinedPanel(userDefinedPanel); 
				pane.setVisible(true);
				buttonsPanel.setVisible(true);
				save.setEnabled(true); 
				// Disables this Open action itself, along with New, until Close rebuilds the
				// frame.
				setEnabled(false); 
				create.setEnabled(false);
				close.setEnabled(true); 
			}
		}
	}
	/**
	 * This class allows you to filter your view only to files 
	 * with "gcd" extension.
	 * @see GcdUI 
	 */ 
	public class GCDFileFilter extends FileFilter {

	/**
		* Accept all directories and all gcd files.
		* @param f A file to check this filter against.
		* @return True if is ok to view this file
	*/
	public boolean accept(File f) {
		// Directories are accepted so the user can move through folders in the chooser.
		if (f.isDirectory()) {
		    return true;
		}

		String extension = null;
	    String s = f.getName();
	    // The extension is taken after the last dot. i > 0 rejects names starting with a dot, and
	    // i < length-1 rejects a trailing dot. For example, "app.GCD" gives "gcd" and is accepted,
	    // while ".gcd" gives i = 0 and is rejected.
	    int i = s.lastIndexOf('.');

	    if (i > 0 &&  i < s.length() - 1) {
	        extension = s.substring(i+1).toLowerCase();
	    }

	    if (extension != null) {

	            if (extension.toLowerCase().equals("gcd")){
                    return true;
	        } else {
                return false;
			}
	    }

		return false;
	}

   /**
	* @return "gcd"
	*/
	public String getDescription() {
	// The label shown in the chooser's file-type box.
	return "gcd";
	}
	}
	
	/**
	 * Rows are the fixed key array; values are read live from propContainer, so each render shows
	 * the current state.
	 */
	public class MyTabelModel extends AbstractTableModel {
		
		String item;
		final String[] columnNames = {
						"Name", "Value"
								};
		String[] arrayKeys;
		
		public String getColumnName(int col) {
			return columnNames[col];
		}
		
		public MyTabelModel(String arr[]) {
			arrayKeys = arr;
		}
		
		public int getRowCount() {
			return arrayKeys.length;
		}
		
		public int getColumnCount() {
			return columnNames.length;
		}
	
		public Object getValueAt(int row, int col) {
			
			if(col == 0) 
				return arrayKeys[row];
			else {
				item = arrayKeys[row];
				// A missing key is shown as an empty string rather than null.
				if(propContainer.get(item) == null)
					return new String("");
				else
					return propContainer.get(item);
			}
		}
	
		public void setValueAt(Object value, int row, int col) {
			
			// Only the Value column is stored; setProperty adds the key if it was absent and marks
			// the file unsaved.
			if(col == 1) {
				item = arrayKeys[row];
				propContainer.setProperty(item, (String)value);
				setSaved(false);
			}
		}
		/**
		 * Both columns report the class of row 0's value, which is always a String.
		 */
		public Class getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}
		
		public boolean isCellEditable(int row, int col) {
	
			// Key names are read-only; only values can be edited.
			if(col > 0)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Rows come from the shared UserProperties list, so rows added or removed here also change
	 * what SaveTables writes.
	 */
	public class MyTabelModel2 extends AbstractTableModel {
		
		String item;
		final String[] columnNames = {
						"Name", "Value"
								};
		private ArrayList arrayKeys;
		
		public String getColumnName(int col) {
			return columnNames[col];
		}
	
		public MyTabelModel2(ArrayList arr) {
			arrayKeys = arr;
		}
	
		public int getRowCount() {
			return arrayKeys.size();
		}
	
		public int getColumnCount() {
			return columnNames.length;
		}
	
		public Object getValueAt(int row, int col) {
	
			if(col == 0)
				return arrayKeys.get(row);
			else {
				item = (String)arrayKeys.get(row);
				if(propContainer.get(item) == null)
					return new String("");
				else
					return propContainer.get(item);
			}
		}
	
		public void setValueAt(Object value, int row, int col) {
	
			// Renaming moves the entry to the end of the list, so the row changes position; for
			// example, renaming row 0 of [a, b] gives [b, x].
			if(col == 0) {
				// Rename the key, keeping its value
				String oldValue = (String)arrayKeys.get(row);
				String newValue = (String)propContainer.get(oldValue);
				propContainer.remove(oldValue);
				arrayKeys.remove(oldValue);
				arrayKeys.add(value);
				propContainer.put(value, newValue);
			} else {
				// Skips the write when the row is beyond the list, which can happen if a removal
				// happened during an edit.
				if((row + 1) <= arrayKeys.size()) {
					propContainer.setProperty((String)arrayKeys.get(row), (String)value);
				}
			}
			setSaved(false);
		}
		public Class getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}
	
		public boolean isCellEditable(int row, int col) {
	
			if(col > 0)
				return true;
			else
				return false;
		}
	
		/**
		 * Changes only the key list; callers must also put the value into propContainer and fire a
		 * table change, as AddPropertyDialog does.
		 */
		public void addKey(String s) {
			arrayKeys.add(s);
		}
		/**
		 * ArrayList.remove(Object) removes only the first equal key, which is enough because the
		 * container never holds a key twice.
		 */
		public void removeKey(String s) {
			arrayKeys.remove(s);
		}
	}
}
