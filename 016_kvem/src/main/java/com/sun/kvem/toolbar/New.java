package com.sun.kvem.toolbar;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Creating new project
 * Open the "New Project" dialog and performing all the tasks
 * required to initialize and manage the dialog shown to
 * the user for when creating a name for the new project.
 *
 */

public class New {

	private static FilenameFilter directoryFilter = new FilenameFilter() {
		public	boolean	accept(File dir, String name) {
			return new File(dir,name).isDirectory();
		}
	};

	/**
	 * The modal "New Project" dialog
	 */

	private final JDialog dialog;

	/**
	 * The project name
	 */

	private String projectName;
	
	/**
	 * The project Package name
	 */
	
	private String packageName;

	/**
	 * The MIDlet name
	 */

	private String className;

	/**
	 * The project directory name
	 */

	private String directoryName;
	
	/**
	 * Determines whether to create demo midlet or not
	 */

	private boolean createDemoMidlet = false;
	
	/**
	 * Project APIs panel
	 */

	private ProjApiPanel projApiPanel;

	// dialog's components

	/**
	 * The label of the Project Directory
	 */
	private JLabel directoryLabel;

	/**
	 * The Project Directory input field
	 */
	private JTextField directoryTextField;

	/**
	 * The label of the Project Name
	 */
	private JLabel projectLabel;

	/**
	 * The Project Name input field
	 */
	private JTextField projectTextField;

	/**
	 * The label of the Package Name
	 */
	private JLabel packageLabel;

	/**
	 * The Package Name input field
	 */
	private JTextField packageTextField;

	/**
	 * The lable of the MIDlet Name
	 */
	private JLabel classLabel;

	/**
	 * The MIDlet name input field
	 */
	private JTextField classTextField;

	/**
	 * The project directory "Browse..." button
	 */
	private JButton browseButton;

	/**
	 * The "Create" button
	 */
	private JButton createButton;

	/**
	 * The "Cancel" button
	 */
	private JButton cancelButton;
	
	/**
	 * Demo MIDlet create check box
	 */
	private JCheckBox demoCheckBox;

	/**
	 * Holds restricted names for projects and MIDlets
	 */
	private String[] restrictedNames;

	/**
	 * bin
	 */
	private static final String BIN = "bin";

	/**
	 * apps
	 */
	private static final String APPS_DIR = "apps";

	/**
	 * Creates a new dialog for creating new project
	 *
	 * @param parent
	 *		  The parent frame of the new dialog
	 */

	public New(JFrame parent) {
		dialog = new JDialog(parent, true);
		dialog.getContentPane().setLayout(new BorderLayout());
		AccessibleContext accessibleContext = dialog.getAccessibleContext();
		accessibleContext.setAccessibleName("New Project dialog");
		accessibleContext.setAccessibleDescription("A dialog for creating new projects");
		dialog.setTitle(ToolkitResources.getString("NEW_PROJECT_TITLE"));

		// Creating the main panel
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createLineBorder(Color.black));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		// The components must be created before the row panels below add them.
		initializeComponents(parent);
		initializeButtons();

		// Creating the "directory" panel
		JPanel directoryPanel = new JPanel();
		directoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		directoryPanel.add(directoryLabel);
		directoryPanel.add(directoryTextField);
		directoryPanel.add(browseButton);

		// Creating the "project" panel
		JPanel fileNamePanel = new JPanel();
		fileNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		fileNamePanel.add(projectLabel);
		fileNamePanel.add(projectTextField);

		// Creating the "Package" panel
		JPanel packagePanel = new JPanel();
		packagePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		packagePanel.add(packageLabel);
		packagePanel.add(packageTextField);

		// Creating the "MIDlet" panel
		JPanel midletPanel = new JPanel();
		midletPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		midletPanel.add(classLabel);
		midletPanel.add(classTextField);
		
		// Creating the "OK" panel
		JPanel okPanel = new JPanel();
		okPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		okPanel.add(demoCheckBox);
		okPanel.add(createButton);
		okPanel.add(cancelButton);
		
		// Configuring adding panels to the Main panel
		panel.add(directoryPanel);
		panel.add(fileNamePanel);
		panel.add(packagePanel);
		panel.add(midletPanel);

		// Configuring adding panels to the Main panel
		panel.add(okPanel);
		dialog.getContentPane().add("Center", panel);
		dialog.setResizable(true);
		// pack() must run before centring, because centerDialog uses the packed size.
		dialog.pack();
		centerDialog(parent);
	}

	/**
	 * Initializes all the components of the dialog
	 *
	 * @param mainFrame
	 */
	private void initializeComponents(JFrame mainFrame) {
		// Initializing the Directory parameters
		String dirName = ToolkitDirs.APPS;
		String dirVal = ""+dirName;
		// When the apps path runs through "bin/.." (separator per platform), the part from "bin"
		// onward is replaced by "apps". For example, "/wtk/bin/../apps" becomes "/wtk/apps". A
		// path without that sequence is shown unchanged.
		if(dirName.indexOf(BIN+File.separator+"..")>-1) {
			dirVal=dirName.substring(0, dirName.indexOf(BIN+File.separator+"..")) + APPS_DIR;
		}
		directoryTextField = new JTextField(dirVal);
		directoryLabel = new JLabel(ToolkitResources.getString("DIRECTORY")
				+ ":");

		// Initializing the Project parameters
		projectTextField = new JTextField("");
		projectLabel = new JLabel(ToolkitResources
				.getString("ENTER_PROJECT_NAME")
				+ ":");

		// Initializing the Package parameters
		packageTextField = new JTextField("");
		packageLabel = new JLabel(ToolkitResources
				.getString("ENTER_PACKAGE_NAME")
				+ ":");
		
		// Initializing the Midlet parameters
		classTextField = new JTextField("");
		classLabel = new JLabel(ToolkitResources.getString("CLASSNAME") + ":");
		

		// initializing demo midlet check box
		demoCheckBox = new JCheckBox(ToolkitResources.getString("GENERATE_SAMPLE_MIDLET"));
		// The box starts checked, but createDemoMidlet is initialised to false. ok() reads the
		// checkbox again so the stored value matches the box whether or not it was clicked.
		demoCheckBox.setSelected(true);
		demoCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				createDemoMidlet = demoCheckBox.isSelected();
			}
		});
		// setting aligned size for label components
		setUnifiedSizeForContainers(new JLabel[] {directoryLabel, projectLabel, packageLabel, classLabel});
		
		// setting aligned size for text fields
		setUnifiedSizeForContainers(new JTextField[] {directoryTextField, projectTextField, packageTextField, classTextField});
	}
	
	/**
	 * Sets "Aligned" > max sizes for an array of components
	 * 
	 * @param list
	 */
	private void setUnifiedSizeForContainers(Container[] list) {
		// Every component gets the largest preferred width and the largest preferred height found
		// in the list, so the labels line up and the fields line up across the stacked rows. For
		// example, widths 60, 80 and 70 all become 80.
		double maxWidth = 0.0;
		double maxHeight = 0.0;
		double currWidth = 0.0;
		double currHeight = 0.0;
		new JLabel();
		for(int i = 0 ; i < list.length ; i++) {
			Container comp = list[i];
			currWidth = comp.getPreferredSize().getWidth();
			currHeight = comp.getPreferredSize().getHeight();
			if(currWidth > maxWidth) {
				maxWidth = currWidth;
			}
			if(currHeight > maxHeight) {
				maxHeight = currHeight;
			}
		}
		Dimension d = new Dimension();
		d.setSize(maxWidth, maxHeight);
		for(int i = 0 ; i < list.length ; i++) {
			list[i].setPreferredSize(d);
		}
	}

	/**
	 * Initializes the buttons "Browse", "Create" and "Cancel"
	 */
	private void initializeButtons() {
		// The directory "Browse..." button to determines which
		// directory would the project file be located in

		browseButton = new JButton(ToolkitResources.getString("BROWSE"));
		browseButton.setToolTipText(ToolkitResources
				.getString("BROWSE_PROJECT_HELP"));
		// Each mnemonic is the first character of its resource string, so the string must not be
		// empty.
		browseButton.setMnemonic(ToolkitResources
				.getString("BROWSE_SHORTCUT").charAt(0));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				JFileChooser fc = new JFileChooser(directoryTextField.getText());
				// Allowing the user to choose only directories
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setDialogTitle(ToolkitResources.getString("NEW_PROJECT_TITLE"));
				int returnVal = fc.showOpenDialog(dialog);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String name = fc.getSelectedFile().getName();
					String dir = fc.getSelectedFile().getPath();
					// Only the full path of the chosen directory is used, and only when the user
					// approves the choice.
					directoryTextField.setText(dir);
				}
			}
		});

		// Dispatches the "ok" and "cancel" commands to the methods of this object
		ActionReflector reflector = new ActionReflector(this);

		// The "Ok" button that would create the Project
		createButton = new JButton(ToolkitResources.getString("CREATE_PROJECT"));
		createButton.setActionCommand("ok");
		createButton.setToolTipText(ToolkitResources
				.getString("CREATE_PROJECT_HELP"));
		createButton.setMnemonic(ToolkitResources
				.getString("CREATE_PROJECT_SHORTCUT").charAt(0));
		createButton.addActionListener(reflector);

		// The "Cancel" button that would cancels all the creations
		cancelButton = new JButton(ToolkitResources.getString("CANCEL"));
		cancelButton.setActionCommand("cancel");
		cancelButton.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
		cancelButton.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT")
				.charAt(0));
		cancelButton.addActionListener(reflector);
	}

	/**
	 * Changes the location of the dialog
	 *
	 * @param parent
	 *		  The frame of the New dialog
	 */
	private void centerDialog(JFrame parent) {
		Rectangle parentBounds = parent.getBounds();
		Point center = new Point(parentBounds.x + parentBounds.width / 2,
				parentBounds.y + parentBounds.height / 2);
		Dimension size = dialog.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The dialog is centred on the parent, then clamped so it does not run past the right or
		// bottom edge of the screen and does not go above or left of zero. For example, with a
		// 1024-wide screen and a 400-wide dialog, x is at most 624.
		int x = Math.min(center.x - size.width / 2, screenSize.width
				- size.width);
		int y = Math.min(center.y - size.height / 2, screenSize.height
				- size.height);
		x = Math.max(0, x);
		y = Math.max(0, y);
		dialog.setLocation(x, y);
	}

	/**
	 * Intializes the project name, class name and directory name from the
	 * option selected
	 */

	public void ok() {	
		int answer = 0;

		projectName = projectTextField.getText();
		packageName = packageTextField.getText();
		className = classTextField.getText();
		directoryName = directoryTextField.getText();
		createDemoMidlet = demoCheckBox.isSelected();

		VerificationObject packageVer = verifyPackageName(packageName);
		VerificationObject classVer = verifyClassName(className);
		VerificationObject projectVer = verifyProjectName(projectName);
		
		// Checks run in the order project, package, class, and only the first failure is reported.
		// The dialog stays open after any warning so the user can correct the input.
		if( ! projectVer.isLegal() ) {
			JOptionPane.showConfirmDialog(
					null, projectVer.getErrorMsg(),
					ToolkitResources.format("WRONG_PROJECT_NAME_TITLE"), JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE);
		}
		
		else if( ! packageVer.isLegal() ) {
			JOptionPane.showConfirmDialog(
					null, packageVer.getErrorMsg(),
					ToolkitResources.format("WRONG_PACKAGE_NAME_TITLE"), JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE);
		}
		else if( ! classVer.isLegal() ) {
			JOptionPane.showConfirmDialog(
					null, classVer.getErrorMsg(),
					ToolkitResources.format("WRONG_CLASS_NAME_TITLE"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE);
		}
		else {
			// The path is built from the text field's current contents, the same value that was
			// stored in directoryName above.
			String path = directoryTextField.getText() + File.separator
			+ projectName;
			File projectDir = new File(path);
			if (projectDir.exists()) {
				answer = JOptionPane.showConfirmDialog(null,
						ToolkitResources.getString("PROJECT_NAME_EXISTS_MASSAGE"),
						ToolkitResources.format("PROJECT_NAME_EXISTS_TITLE", projectName),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
			}
			// answer stays 0, which equals OK_OPTION and YES_OPTION, when the directory does not
			// exist, so creation goes ahead without asking. When it exists, only a "Yes" reply
			// continues; "No" or closing the prompt leaves the dialog open.
			if (answer == JOptionPane.OK_OPTION) {
				// after verifying everithing
				// creating a project default settings object
				ProjectSettings.getInstance().init();
				// updating model from APIs panel
				if(projApiPanel != null) {
					projApiPanel.updateModel();
				}
				className = classTextField.getText();
	

				dialog.setVisible(false);
			} else {
				projectName = null;
			}
		}
	}

	/**
	 * Checks whether the given package name is a legal name
	 * 
	 * @param packageName
	 */
	private VerificationObject verifyPackageName(String packageName) {
		VerificationObject obj = new VerificationObject();
		String erroMsg = "";
		try {
			// An empty package name is legal, meaning the project has no package. matches("") is
			// true only for the empty string.
			if(packageName.matches(""))  {
				// this is an allowed case as package can be revoked
				obj.setErrorMsg(null);
				obj.setIsLegal(true);
			}
			else {
				// parse for all allowed chars
				
				String first = new Character(packageName.charAt(0)).toString();
				// Only letters, digits, '$', '_' and '.' are allowed. The rules below then reject
				// "..", a trailing dot and a leading digit. For example, "a.b" passes while
				// "a..b", "a.b." and "1a" fail. A leading dot such as ".a" is not rejected by
				// these rules.
				if(packageName.matches("[a-zA-Z0-9$_.]*")) {
					if(packageName.indexOf("..") != -1) {
						obj.setErrorMsg(ToolkitResources.getString("TWO_DOTS_IN_NAME_ERROR"));
						obj.setIsLegal(false);					
					}
					else if(packageName.lastIndexOf(".") == packageName.length()-1 && packageName.length()!= 0)  {
						obj.setErrorMsg(ToolkitResources.getString("NAME_CANNOT_END_WITH_DOT"));
						obj.setIsLegal(false);
					}
					else if(first.matches("[0-9]"))  {
						obj.setErrorMsg(ToolkitResources.getString("NAME_CANNOT_START_WITH_NUMS"));
						obj.setIsLegal(false);					
					}
					else {
						obj.setErrorMsg(null);
						obj.setIsLegal(true);						
					}
				}
				else {
					obj.setErrorMsg(ToolkitResources.getString("ILLEGAL_CHAR_IN_NAME_ERROR"));
					obj.setIsLegal(false);
				}
			}
		} catch(IndexOutOfBoundsException e) {
			obj.setErrorMsg(ToolkitResources.getString("EXCEPTION_WAS_THROWN"));
			obj.setIsLegal(false);			
		} catch(Exception e) {
			obj.setErrorMsg(ToolkitResources.getString("EXCEPTION_WAS_THROWN"));
			obj.setIsLegal(false);
		}
		return obj;
	} // end verifyPackageName
	
	/**
	 * Checks whether the given class name is a legal name
	 * 
	 * @param className
	 */
	private VerificationObject verifyClassName(String className) {
		VerificationObject obj = new VerificationObject();
		String erroMsg = "";

		try {
			// An empty class name is an error only when a sample MIDlet is requested, since that
			// MIDlet needs a class to generate.
			if(className.equals(""))  {
				if(demoCheckBox.isSelected()) {
					obj.setErrorMsg(ToolkitResources.getString("MUST_CHOOSE_CLASS_NAME"));
					obj.setIsLegal(false);
				}
				else {
					obj.setErrorMsg(null);
					obj.setIsLegal(true);					
				}
			}
			else {
				// parse for all allowed chars
				
				String first = new Character(className.charAt(0)).toString();

				// The class name accepts the same characters as a package name but without '.', so
				// it must be a simple name. A leading digit is rejected.
				if(className.matches("[a-zA-Z0-9$_]*")) {
					if(first.matches("[0-9]"))  {
						obj.setErrorMsg(ToolkitResources.getString("NAME_CANNOT_START_WITH_NUMS"));
						obj.setIsLegal(false);					
					}
					else  {
						obj.setErrorMsg(null);
						obj.setIsLegal(true);						
					}
				}
				else {
					obj.setErrorMsg(ToolkitResources.getString("ILLEGAL_CHAR_IN_NAME_ERROR"));
					obj.setIsLegal(false);
				}
			}
		} catch(IndexOutOfBoundsException e) {
			obj.setErrorMsg(ToolkitResources.getString("EXCEPTION_WAS_THROWN"));
			obj.setIsLegal(false);			
		} catch(Exception e) {
			obj.setErrorMsg(ToolkitResources.getString("EXCEPTION_WAS_THROWN"));
			obj.setIsLegal(false);
		}
		return obj;
	} // end verifyClassName

	
	/**
	 * Checks whether the given project name is a legal name
	 * 
	 * @param projectName
	 */
	private VerificationObject verifyProjectName(String projectName) {
		VerificationObject obj = new VerificationObject();
		if(projectName.equals("")) {
			obj.setErrorMsg(ToolkitResources.getString("MUST_ENTER_PROJECT_NAME"));
			obj.setIsLegal(false);
		}
		else if(projectName.matches("[^\\/:*?\"<>|]*")) {
			obj.setErrorMsg(null);
			obj.setIsLegal(true);
		}
		else {
			obj.setErrorMsg(ToolkitResources.getString("ILLEGAL_CHAR_IN_PROJECT_NAME_ERROR"));
			obj.setIsLegal(false);			
		}
		return obj;
	} // end verfyProjectName
	/**
	 * Sets all project information to null and hides the dialog
	 */

	public void cancel() {
		// Nulling the names signals cancellation to getName(), which throws CancelException when
		// projectName is null. directoryName and createDemoMidlet keep their earlier values.
		projectName = null;
		packageName = null;
		className = null;
		dialog.setVisible(false);
	}

	/**
	 * Returns the name that the user can the project
	 *
	 * @return The project
	 * @throws CancelException
	 *		   Thrown when the dialog is canceled
	 */

	public String getName() throws CancelException {
		projectName = null;
		// The dialog is modal, so setVisible(true) blocks until ok() or cancel() hides it.
		// Clearing projectName first makes a closed or cancelled dialog come back as null and so
		// raise CancelException, even if an earlier call had set a name.
		dialog.setVisible(true);
		if (projectName == null) {
			throw new CancelException();
		} else {
			return projectName;
		}
	}
	
	/**
	 * Returns the name that the user can the class
	 *
	 * @return The class name
	 */

	public String getClassName() {
		return className;
	}
	
	/**
	 * Returns the name that the user can the package
	 *
	 * @return The package name
	 */
	
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Returns the name of the directory the user wants to
	 *
	 * @return The name of the directory
	 */

	public String getDirectoryName() {
		return directoryName;
	}
	
	/**
	 * Returns whether to create of not demo midlet
	 *
	 * @return boolean
	 */

	public boolean getCreateDemoMidlet() {
		return createDemoMidlet;
	}

	private String[] getRestrictedNames() {
		// This lists the subdirectories of the apps directory. File.list returns null if that
		// directory cannot be read.
		return new File(ToolkitDirs.APPS).list(directoryFilter);
	}

	/**
	 * Looks for name in body and returns true if name is found in body
	 */
	private synchronized boolean contains(String[] body, String name) {
		// A null or empty body never contains anything. Otherwise a null or empty name counts as
		// found, so a blank name is treated as taken.
		if (body == null || body.length == 0) {
			return false;
		} else if (name == null || name.length() == 0) {
			return true;
		}
		for (int i = 0; i < body.length; i++) {
			if (body[i].equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * This holds the outcome of one name check. The error message is null whenever the name is
	 * legal, and a new object starts out illegal.
	 */
	private class VerificationObject {
		
		private boolean isLegal;
		private String errorMsg;		
		
		private VerificationObject() {
			this.isLegal = false;
			this.errorMsg = null;
		}
		
		/**
		 * @param isLegal the isLegal to set
		 */
		private void setIsLegal(boolean isLegal) {
			this.isLegal = isLegal;
		}

		/**
		 * @param errorMsg the errorMsg to set
		 */
		private void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}

		/**
		 * @return the isLegal
		 */
		private boolean isLegal() {
			return isLegal;
		}

		/**
		 * @return the errorMsg
		 */
		private String getErrorMsg() {
			return errorMsg;
		}		
	}

}
