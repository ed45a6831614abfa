/*
 * Manages a list of mounted and unmounted file system roots, and the dialog that changes them.
 * Each change goes through the bridge, which is the only thing that touches the file system.
 * start() fills two DefaultListModels from the bridge. The first actionPerformed builds a modeless
 * dialog whose two JLists show those same models. Button listeners call private methods that ask
 * the bridge to mount, unmount or delete a root. Only when the bridge reports success is the name
 * moved between models and selected, which fires the selection listeners that re-enable buttons.
 * Root names are kept with a trailing "/".
 */
package com.sun.kvem.fileconnection;

import com.sun.jme.toolkit.ui.util.LocalizedAction;
import com.sun.kvem.midp.FileConnEventGenPanel;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * FileConnectionManager manages virtual file system roots.
 */
public class FileConnectionManager extends LocalizedAction {
    /**
     * Owner of the dialog and the window it is placed next to; it must be set before the first
     * actionPerformed builds the UI.
     */
    private JFrame parentWindow;
    /**
     * Stays null until the first actionPerformed; that null is the only test for whether the UI
     * has been built.
     */
    private JDialog fileConnDialog;

    private JList rootsList;
    /**
     * The models exist from construction so start() can fill them before any JList is made; the
     * JLists later wrap these same instances, so every later add or remove shows at once.
     */
    private DefaultListModel roots = new DefaultListModel();
    private JList unmountedList;
    private DefaultListModel unmountedRoots = new DefaultListModel();

    /**
     * Supplies the root lists and directories and performs every mount, unmount and delete;
     * start() and all operations dereference it, so it must be set first.
     */
    private FileConnEventGenPanel bridge;

    /**
     * Shared by mountFS and mountCopyFS and overwritten on each call; after normalising it ends
     * with "/".
     */
    private String newRootName;
    /**
     * Set from the selected mounted entry by unmountFS and unmountDeleteFS.
     */
    private String nameToRemove;

    /**
     * Kept as fields, unlike the mount buttons, so the enable methods can toggle them on selection
     * changes.
     */
    private JButton unmountBtn;
    private JButton remountBtn;
    private JButton deleteBtn;
    private JButton unmountDeleteBtn;

    private Action helpTopicsAction;

    /**
     * The next copy-mount chooser opens in this directory's parent, so the folder picked last time
     * is shown among its siblings.
     */
    private File lastChosenDir;

    private static final Dimension PREFERRED_LISTS_SIZE =
	    new Dimension(200, 100);

    public void setBridge(FileConnEventGenPanel bridge) {
	this.bridge = bridge;
    }


    public void setHelpTopicsAction(Action helpTopicsAction) {
	this.helpTopicsAction = helpTopicsAction;
    }

    public void setParentWindow(JFrame parentWindow) {
	this.parentWindow = parentWindow;
    }

    /**
     * Appends rather than replaces, so each call adds the bridge's current entries to the models
     * again.
     */
    public void start() {
	retrieveRoots();
	retrieveUnmountedRoots();
    }

    private void retrieveRoots() {
	for (Iterator it = bridge.getMountedRootsList().iterator(); it.hasNext();) {
	    roots.addElement(it.next());
	}
    }

    private void retrieveUnmountedRoots() {
	for (Iterator it = bridge.getUnmountedRootsList().iterator(); it.hasNext();) {
	    unmountedRoots.addElement(it.next());
	}
    }

    /**
     * Creates rootsList over the shared model; enableButtons reads rootsList, so it can only run
     * after this.
     */
    private JScrollPane getRootsPanel() {
	rootsList = new JList(roots);
	rootsList.addListSelectionListener(new RootSelectionListener());
	JScrollPane scrollPane = new JScrollPane(rootsList);
	scrollPane.setPreferredSize(PREFERRED_LISTS_SIZE);

	return scrollPane;
    }

    private JScrollPane getUnmountedPanel() {
	unmountedList = new JList(unmountedRoots);
	unmountedList.addListSelectionListener(new UnmountedSelectionListener());
	JScrollPane scrollPane = new JScrollPane(unmountedList);
	scrollPane.setPreferredSize(PREFERRED_LISTS_SIZE);

	return scrollPane;
    }

    /**
     * Buttons stack in one GridBag column with weightx 1 so they share its width; the final glue
     * row with weighty 1 takes any extra height and keeps the buttons at the top.
     */
    private JPanel getMountedButtonsPanel() {
	JPanel panel = new JPanel(new GridBagLayout());
	JButton mountBtn = createButton(
		"FILE_CONN.MOUNT",
		"FILE_CONN.MOUNT_TOOLTIP");
	mountBtn.addActionListener(new MountListener());
	mountBtn.setActionCommand("6000");

	panel.add(mountBtn,
		new GridBagConstraints(
			0, 0, 1, 1, 1, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

	JButton mountCopyBtn = createButton(
		"FILE_CONN.MOUNT_COPY",
		"FILE_CONN.MOUNT_COPY_TOOLTIP");
	mountCopyBtn.addActionListener(new MountCopyListener());
	mountCopyBtn.setActionCommand("6000");

	panel.add(mountCopyBtn,
		new GridBagConstraints(
			0, 1, 1, 1, 1, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(5, 0, 0, 0), 0, 0));

	unmountBtn = createButton(
		"FILE_CONN.UNMOUNT",
		"FILE_CONN.UNMOUNT_TOOLTIP");
	unmountBtn.addActionListener(new UnmountListener());
	unmountBtn.setActionCommand("6001");

	panel.add(unmountBtn,
		new GridBagConstraints(
			0, 2, 1, 1, 1, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(5, 0, 0, 0), 0, 0));

	unmountDeleteBtn = createButton(
		"FILE_CONN.UNMOUNT_DELETE",
		"FILE_CONN.UNMOUNT_DELETE_TOOLTIP");
	unmountDeleteBtn.addActionListener(new UnmountDeleteListener());
	unmountDeleteBtn.setActionCommand("6001");

	panel.add(unmountDeleteBtn,
		new GridBagConstraints(
			0, 3, 1, 1, 1, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(5, 0, 0, 0), 0, 0));

	panel.add(Box.createVerticalGlue(),
		new GridBagConstraints(
			0, 4, 1, 1, 0, 1,
			GridBagConstraints.NORTH, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 0, 0), 0, 0));

	return panel;
    }

    private JPanel getUnmountedButtonsPanel() {
	JPanel panel = new JPanel(new GridBagLayout());

	remountBtn = createButton(
		"FILE_CONN.REMOUNT",
		"FILE_CONN.REMOUNT_TOOLTIP");
	remountBtn.addActionListener(new RemountListener());
	remountBtn.setActionCommand("6000");

	panel.add(remountBtn,
		new GridBagConstraints(
			0, 0, 1, 1, 1, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

	panel.add(Box.createHorizontalStrut(4));

	deleteBtn = createButton(
		"FILE_CONN.DELETE",
		"FILE_CONN.DELETE_TOOLTIP");
	deleteBtn.addActionListener(new DeleteListener());

	panel.add(deleteBtn,
		new GridBagConstraints(
			0, 1, 1, 1, 1, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(5, 0, 0, 0), 0, 0));

	panel.add(Box.createVerticalGlue(),
		new GridBagConstraints(
			0, 2, 1, 1, 0, 1,
			GridBagConstraints.NORTH, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 0, 0), 0, 0));

	return panel;
    }

    /**
     * Builds the dialog once; every close path only hides it, so the same dialog, lists and
     * selections are reused on the next open.
     */
    private void createUI() {
	fileConnDialog = new JDialog(
		parentWindow,
		ToolkitResources.getString("FILE_CONN"),
		Dialog.ModalityType.MODELESS);

	AbstractAction closeAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
		fileConnDialog.setVisible(false);
	    }
	};

	JRootPane rootPane = fileConnDialog.getRootPane();
	// Bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so Escape works whichever child has focus; the
	// action object itself serves as the action map key.
	rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), closeAction);
	rootPane.getActionMap().put(closeAction, closeAction);

	// Paired with DO_NOTHING_ON_CLOSE below, so the title-bar close runs only this hide and no
	// default close handling.
	fileConnDialog.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		closeAction.actionPerformed(null);
	    }
	});

	/*
         * Create control buttons
         */
	JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

	// Two one-pixel top matte borders, darker then brighter, draw an etched line above the Close
	// and Help row.
	buttonsPanel.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createMatteBorder(1, 0, 0, 0,
		buttonsPanel.getBackground().darker()),
		BorderFactory.createMatteBorder(1, 0, 0, 0,
		buttonsPanel.getBackground().brighter())));

	JButton closeBtn = createButton(
		"FILE_CONN.CLOSE",
		"FILE_CONN.CLOSE_TOOLTIP");
	closeBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		fileConnDialog.setVisible(false);
	    }
	});

	buttonsPanel.add(closeBtn);

	JButton helpBtn = createButton(
		"FILE_CONN.HELP",
		"FILE_CONN.HELP_TOOLTIP");
	helpBtn.addActionListener(helpTopicsAction);

	buttonsPanel.add(helpBtn);

	// Adjust equal sizes for buttons.
	int height = helpBtn.getPreferredSize().height;
	int width = Math.max(closeBtn.getPreferredSize().width,
		helpBtn.getPreferredSize().width);
	Dimension sz = new Dimension(width, height);

	closeBtn.setPreferredSize(sz);
	helpBtn.setPreferredSize(sz);


	/*
         * Create content pane
         */
	JPanel panel = new JPanel(new GridBagLayout());
	JLabel label = new JLabel(ToolkitResources.getString("FILE_CONN.ROOTS"));
	panel.add(label,
		new GridBagConstraints(
			0, 0, 1, 1, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0), 0, 0));
	panel.add(getRootsPanel(),
		new GridBagConstraints(
			0, 1, 1, 1, 1, 1,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(2, 5, 0, 0), 0, 0));
	panel.add(getMountedButtonsPanel(),
		new GridBagConstraints(
			1, 1, 1, 1, 0, 1,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(2, 5, 0, 5), 0, 0));


	label = new JLabel(ToolkitResources.getString("FILE_CONN.UNMOUNTED_ROOTS"));
	panel.add(label,
		new GridBagConstraints(
			0, 2, 1, 1, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(5, 10, 0, 0), 0, 0));
	panel.add(getUnmountedPanel(),
		new GridBagConstraints(
			0, 3, 1, 1, 1, 1,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(2, 5, 5, 0), 0, 0));
	panel.add(getUnmountedButtonsPanel(),
		new GridBagConstraints(
			1, 3, 1, 1, 0, 1,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(2, 5, 5, 5), 0, 0));

	// put buttons
	panel.add(buttonsPanel,
		new GridBagConstraints(
			0, 4, 2, 1, 1, 0,
			GridBagConstraints.LAST_LINE_END, GridBagConstraints.HORIZONTAL,
			new Insets(5, 0, 0, 0), 0, 0));

	fileConnDialog.setContentPane(panel);

	// Packing first lets the minimum size be the packed size, so the dialog can grow but not
	// shrink below its laid-out size.
	fileConnDialog.pack();
	fileConnDialog.setMinimumSize(fileConnDialog.getSize());
	fileConnDialog.setResizable(true);

	WindowUtils.placeNextTo(fileConnDialog, parentWindow);

	fileConnDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

	// Add help actions.
	panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
		KeyStroke.getKeyStroke("F1"), "helpTopicsAction");
	panel.getActionMap().put("helpTopicsAction", helpTopicsAction);

    }

    /**
     * No selection event has fired on first build, so the enable methods set the initial state:
     * with index -1, all four selection-dependent buttons start disabled. Later calls focus a
     * dialog that is already visible or show it again.
     */
    public void actionPerformed(ActionEvent e) {
	if (fileConnDialog == null) {
	    createUI();
	    enableButtons();
	    enableUnmountedButtons();
	}

	if (fileConnDialog.isVisible()) {
	    fileConnDialog.requestFocus();
	} else {
	    fileConnDialog.setVisible(true);
	}
    }

    /**
     * Each button listener only forwards to a private method; as inner classes they reach the
     * models, lists and bridge of this manager.
     */
    class MountListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    mountFS();
	}
    }

    class MountCopyListener implements ActionListener {

	public void actionPerformed(ActionEvent e) {
	    mountCopyFS();
	}
    }

    /**
     * RootMountName is given the mounted and unmounted root directories and this manager; a null
     * or empty result counts as cancel. A name such as "sd" becomes "sd/". The name is added and
     * selected only after the bridge succeeds, and that selection enables the unmount buttons.
     */
    private void mountFS() {
	newRootName = new RootMountName(fileConnDialog, this, new File(bridge.getRootDir()),
		new File(bridge.getUnmountedRootDir()))
		.getNewRootName();

	if (newRootName == null || "".equals(newRootName)) {
	    return;
	}

	if (!newRootName.endsWith("/")) {
	    newRootName = newRootName + "/";
	}

	// catch problems with creation of the root directory
	if (!bridge.mountFS(newRootName)) {
	    JOptionPane.showMessageDialog(fileConnDialog,
		    ToolkitResources.format("FILE_CONN.CANNOT_MOUNT", newRootName));
	    return;
	}

	// if successfully mounted, update the list
	roots.addElement(newRootName);
	rootsList.setSelectedIndex(roots.indexOf(newRootName));
    }

    private void mountCopyFS() {
	// With no earlier choice the null argument starts the chooser in its default directory.
	JFileChooser fc = new JFileChooser(
		lastChosenDir != null ? lastChosenDir.getParentFile() : null);
	fc.setDialogType(JFileChooser.OPEN_DIALOG);
	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	fc.setDialogTitle(ToolkitResources.getString("FILE_CONN.DIRECTORY_OPEN"));

	int result = fc.showOpenDialog(fileConnDialog);
	if (result != JFileChooser.APPROVE_OPTION) {
	    return;
	}

	lastChosenDir = fc.getSelectedFile();

	String newRootName_base = lastChosenDir.getName();
	newRootName = newRootName_base;
	int i = 0;

	// try to find a non-colliding name
	while (isMountedRoot(newRootName + "/") || isUnmountedRoot(newRootName + "/")) {
	    newRootName = newRootName_base + i++;
	}

	// The collision-free name is only a proposal; the user may still edit it or cancel.
	newRootName = new RootMountName(fileConnDialog, this, new File(bridge.getRootDir()),
		new File(bridge.getUnmountedRootDir()))
		.getNewRootName(newRootName);

	if (newRootName == null || newRootName.equals("")) {
	    return;
	}

	if (!newRootName.endsWith("/")) {
	    newRootName = newRootName + "/";
	}

	File newRootDir = new File(bridge.getRootDir(), newRootName);

	// copy selected directory to the new root
	DirectoryOperation op = new DirectoryOperation(fileConnDialog);
	op.hidePathPrefix(new File(
		lastChosenDir.getParentFile().getAbsolutePath())
		.getAbsolutePath());
	DirectoryOperation.Result opCode = op.copyDir(
		lastChosenDir.getAbsolutePath(), newRootDir.getAbsolutePath());

	// ABORT and FAILURE or CANCEL get different messages; the two checks are separate, so at most
	// one message appears for a single result.
	if (opCode == DirectoryOperation.Result.ABORT) {
	    JOptionPane.showMessageDialog(fileConnDialog,
		    ToolkitResources.getString("FILE_CONN.COPYING_ABORTED"));
	}
	if (opCode == DirectoryOperation.Result.FAILURE || opCode == DirectoryOperation.Result.CANCEL) {
	    JOptionPane.showMessageDialog(fileConnDialog,
		    ToolkitResources.getString("FILE_CONN.COPYING_FAILED"));
	}

	// if created, mount the root
	if (newRootDir.exists()) {
	    // catch problems with creation of the root directory
	    if (!bridge.mountFS(newRootName)) {
		JOptionPane.showMessageDialog(fileConnDialog,
			ToolkitResources.format("FILE_CONN.CANNOT_MOUNT", newRootName));
		return;
	    }

	    // if successfully mounted, update the list
	    roots.addElement(newRootName);
	    rootsList.setSelectedIndex(roots.indexOf(newRootName));
	}
    }


    class UnmountListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    unmountFS();
	}
    }

    /**
     * Assumes a selection: the Unmount button is enabled only when index > -1, and elementAt would
     * throw for -1.
     */
    private void unmountFS() {
	int index = rootsList.getSelectedIndex();
	nameToRemove = (String) roots.elementAt(index);

	if (bridge.unmountFS(nameToRemove)) {
	    // Removing the entry clears rootsList's selection, and selecting it in the other list then
	    // enables Remount and Delete.
	    roots.removeElement(nameToRemove);
	    unmountedRoots.addElement(nameToRemove);

	    unmountedList.setSelectedIndex(
		    unmountedRoots.indexOf(nameToRemove));
	} else {
	    JOptionPane.showMessageDialog(fileConnDialog,
		    ToolkitResources.format("FILE_CONN.CANNOT_UNMOUNT", nameToRemove));
	}
    }


    class RemountListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    remountFS();
	}
    }

    /**
     * Assumes a selection, which the enabled Remount button guarantees; the stored name already
     * ends with "/", so it is passed to the bridge unchanged.
     */
    private void remountFS() {
	int index = unmountedList.getSelectedIndex();
	String rootNameToRemount = (String) unmountedRoots.elementAt(index);

	// catch problems with remounting
	if (bridge.mountFS(rootNameToRemount)) {
	    unmountedRoots.removeElement(rootNameToRemount);
	    roots.addElement(rootNameToRemount);

	    rootsList.setSelectedIndex(
		    roots.indexOf(rootNameToRemount));
	} else {
	    JOptionPane.showMessageDialog(fileConnDialog,
		    ToolkitResources.format("FILE_CONN.CANNOT_MOUNT", rootNameToRemount));
	}
    }


    class DeleteListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    deleteFS();
	}
    }

    /**
     * Only one trailing slash is stripped for the prompt, so "docs/" is shown as "docs". The
     * directory is removed from the unmounted root directory; the bridge and the list are updated
     * only on SUCCESS, so after any other result the entry stays and can be retried.
     */
    private void deleteFS() {
	int index = unmountedList.getSelectedIndex();
	String rootNameToRemove = (String) unmountedRoots.elementAt(index);

	String message = (rootNameToRemove.endsWith("/")
		? rootNameToRemove.substring(0, rootNameToRemove.length() - 1)
		: rootNameToRemove);

	int confirmation = JOptionPane.showConfirmDialog(fileConnDialog,
		ToolkitResources.getString("FILE_CONN.CONFIRM_DELETE") + " " + message,
		ToolkitResources.getString("FILE_CONN.DELETE_ROOT"),
		JOptionPane.OK_CANCEL_OPTION);

	if (confirmation != JOptionPane.OK_OPTION) {
	    return;
	}

	DirectoryOperation op = new DirectoryOperation(fileConnDialog);
	op.hidePathPrefix(new File(bridge
		.getUnmountedRootDir())
		.getAbsolutePath());
	DirectoryOperation.Result opCode = op.deleteDir(
		new File(bridge.getUnmountedRootDir(), rootNameToRemove)
		.getAbsolutePath());

	if (opCode == DirectoryOperation.Result.SUCCESS) {
	    bridge.deleteUnmountedFS(rootNameToRemove);
	    unmountedRoots.removeElement(rootNameToRemove);
	} else {
	    JOptionPane.showMessageDialog(fileConnDialog,
		    ToolkitResources.getString("FILE_CONN.CANNOT_DELETE") + " " + rootNameToRemove);
	}
    }


    /**
     * Runs on every selection change, including those caused by setSelectedIndex and by removals
     * in the operation methods.
     */
    class RootSelectionListener implements ListSelectionListener {
	public void valueChanged(ListSelectionEvent e) {
	    enableButtons();
	}
    }

    class UnmountedSelectionListener implements ListSelectionListener {
	public void valueChanged(ListSelectionEvent e) {
	    enableUnmountedButtons();
	}
    }

    class UnmountDeleteListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    unmountDeleteFS();
	}
    }

    /**
     * Confirms before anything changes. The root is unmounted and moved to the unmounted list
     * first. If the delete then fails, it stays listed as unmounted and the plain Delete button
     * can retry.
     */
    private void unmountDeleteFS() {
	int index = rootsList.getSelectedIndex();
	nameToRemove = (String) roots.elementAt(index);
	String message = (nameToRemove.endsWith("/")
		? nameToRemove.substring(0, nameToRemove.length() - 1)
		: nameToRemove);

	int confirmation = JOptionPane.showConfirmDialog(fileConnDialog,
		ToolkitResources.getString("FILE_CONN.CONFIRM_DELETE") + " " + message,
		ToolkitResources.getString("FILE_CONN.DELETE_ROOT"),
		JOptionPane.OK_CANCEL_OPTION);

	if (confirmation != JOptionPane.OK_OPTION) {
	    return;
	}

	if (bridge.unmountFS(nameToRemove)) {
	    roots.removeElement(nameToRemove);
	    unmountedRoots.addElement(nameToRemove);

	    DirectoryOperation op = new DirectoryOperation(fileConnDialog);
	    op.hidePathPrefix(new File(bridge
		    .getUnmountedRootDir())
		    .getAbsolutePath());
	    DirectoryOperation.Result opCode = op.deleteDir(
		    new File(bridge.getUnmountedRootDir(), nameToRemove)
		    .getAbsolutePath());

	    if (opCode == DirectoryOperation.Result.SUCCESS) {
		bridge.deleteUnmountedFS(nameToRemove);
		unmountedRoots.removeElement(nameToRemove);
	    } else {
		JOptionPane.showMessageDialog(fileConnDialog,
			ToolkitResources.getString("FILE_CONN.CANNOT_DELETE") + " " + nameToRemove);
	    }
	} else {
	    JOptionPane.showMessageDialog(fileConnDialog,
		    ToolkitResources.format("FILE_CONN.CANNOT_UNMOUNT", nameToRemove));
	}
    }

    /**
     * Looks up both the label and the tooltip by resource key; the label goes through
     * setLocalizedText rather than setText.
     */
    private static JButton createButton(String key, String tooltipTextKey) {
	JButton albtn = new JButton();
	ToolkitResources.setLocalizedText(albtn, ToolkitResources.getString(key));
	albtn.setToolTipText(ToolkitResources.getString(tooltipTextKey));
	return albtn;
    }

    /**
     * The inherent root plus "/" can never be unmounted. For example, if getInherentRoot returns
     * "root1", selecting "root1/" disables both buttons even though index > -1.
     */
    private void enableButtons() {
	int index = rootsList.getSelectedIndex();
	String rootElem = index > -1 ? (String) roots.elementAt(index) : null;
	String currentDir = FileConnEventGenPanel.getInherentRoot() + "/";

	unmountBtn.setEnabled(index > -1 && !currentDir.equals(rootElem));
	unmountDeleteBtn.setEnabled(index > -1 && !currentDir.equals(rootElem));
    }

    /**
     * Remount and Delete both need exactly a selected unmounted entry.
     */
    private void enableUnmountedButtons() {
	int index = unmountedList.getSelectedIndex();

	remountBtn.setEnabled(index > -1);
	deleteBtn.setEnabled(index > -1);
    }

    /**
     * Adds the slash before the lookup, so "sd" and "sd/" both match a stored "sd/". It is public,
     * and this manager is passed to RootMountName.
     */
    public boolean isMountedRoot(String name) {
	if (!name.endsWith("/")) {
	    name += "/";
	}

	return roots.contains(name);
    }

    public boolean isUnmountedRoot(String name) {
	if (!name.endsWith("/")) {
	    name += "/";
	}

	return unmountedRoots.contains(name);
    }

}
