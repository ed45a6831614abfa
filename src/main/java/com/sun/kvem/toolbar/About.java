package com.sun.kvem.toolbar;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ClipboardUtils;
import com.sun.kvem.util.ResourceButton;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * The About dialog to share product information.
 */
public class About {
       /**
        * Returns the modification time of this class's own entry in ktools.zip under
        * ToolkitDirs.LIB; for com.sun.kvem.toolbar.About the entry looked up is
        * com/sun/kvem/toolbar/About.class.
        */
       private Date getClassDate()
       throws IOException {
           // The build date is taken from this class's entry
           // in ktools.zip.
           String CLASS_NAME = this.getClass().getName();
           String CLASS_PATH = CLASS_NAME.replace('.', '/') + ".class";
           String ZIP = ToolkitDirs.LIB + "ktools.zip";

           ZipFile ktoolsZip = new ZipFile (ZIP);
           ZipEntry me = ktoolsZip.getEntry(CLASS_PATH);

           long time = me.getTime();
           Date date = new Date(time);

           return date;
       }


    /**
     * Returns the TITLE_VERSIONED text, followed by the build date in parentheses when it can be
     * read, using a medium date and short time for the default locale.
     */
    private String getVersionString() {

        String VERSION_PREFIX = "TITLE_VERSIONED" ;
	String retValue =  ToolkitResources.getString(VERSION_PREFIX);


	// Any exception while reading the zip or formatting, including when no entry is found, leaves
	// retValue as the bare title.
	try {
	    Date buildDate = getClassDate();
	    DateFormat df = DateFormat.getDateTimeInstance(
		DateFormat.MEDIUM, 
		DateFormat.SHORT);
	    String dateString = df.format(buildDate);
	    retValue = retValue + " (" + dateString + ")";
	} catch (Exception e) {
	    // fail silently
	}
	return retValue;
    }
    
    
    private Component getCopyrightComponent() {
	JTextArea copyrightArea = new JTextArea();
	copyrightArea.setEditable(false);
	copyrightArea.setLineWrap(true);
	copyrightArea.setWrapStyleWord(true);
	final String COPYRIGHT_STRING = "COPYRIGHT";
	try {
	    copyrightArea.append(ToolkitResources.getString(COPYRIGHT_STRING));
	} catch (MissingResourceException e0) {
	    try {
		int i = 1;
		while (true) {
		    String key = COPYRIGHT_STRING + "_" + i++;
		    copyrightArea.append(ToolkitResources.getString(key));
		}
	    } catch (MissingResourceException e1) {
		// no more parts of the String
	    }
	}	    
	// Puts the caret at the start so the scroll pane opens at the first line instead of the end of
	// the appended text.
	copyrightArea.setCaretPosition(0);
	Box copyPanel = Box.createVerticalBox();
	copyPanel.add(Box.createVerticalStrut(10));
	copyPanel.add(new JLabel(getVersionString()));
	copyPanel.add(new ResourceLabel("COPYRIGHT_TITLE"));
	copyPanel.add(Box.createVerticalStrut(10));

	Box p2 = Box.createHorizontalBox();
	p2.add(Box.createHorizontalStrut(20));
	p2.add(new JScrollPane(copyrightArea));
	p2.add(Box.createHorizontalStrut(20));

	copyPanel.add(p2);

	return copyPanel;
    }
    
    /**
     * frame owns both dialogs; dialog is the window that ok hides and that the configuration
     * dialog is centered on.
     */
    private final JFrame frame;
    private final JDialog dialog;

    public About(final JFrame frame) {
	this.frame = frame;

	// Modal, so setVisible(true) at the end blocks until the dialog is hidden.
	dialog = new JDialog(frame, true);
	dialog.setTitle(ToolkitResources.getString("EMULATOR_ABOUT"));
	AccessibleContext ac = dialog.getAccessibleContext();
	ac.setAccessibleName("About dialog");
	ac.setAccessibleDescription("A dialog with information about the Wireless Toolkit");

	ResourceButton okButton = new ResourceButton("OK", "ok");
	okButton.setToolTipText(ToolkitResources.getString("OK_HELP"));
	okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));


	ResourceButton showButton = new 
	    ResourceButton("MORE_INFORMATION", "showConfiguration");
	showButton.setToolTipText(
	    ToolkitResources.getString("MORE_INFORMATION_HELP"));
	showButton.setMnemonic(
	    ToolkitResources.getString("MORE_INFORMATION_SHORTCUT").
	    charAt(0));
	
	JPanel buttonPanel = new JPanel();
	buttonPanel.add(okButton);
	buttonPanel.add(showButton);

	okButton.setNextFocusableComponent(showButton);
	showButton.setNextFocusableComponent(okButton);

	dialog.getContentPane().add("South", buttonPanel);
	dialog.getContentPane().add("Center", getCopyrightComponent());
	
	// The second ResourceButton arguments, "ok" and "showConfiguration", match the names of this
	// object's public methods passed to ActionReflector.
	ActionListener listener = new ActionReflector(this);
	okButton.addActionListener(listener);
	showButton.addActionListener(listener);

	dialog.setSize(480, 300);
	dialog.setResizable(false);
	WindowUtils.center(dialog, frame);
	dialog.setVisible(true);
	okButton.requestFocus();
    }

    public void ok() {
	dialog.setVisible(false);
    }

    private String configString() {
	// Pairs of property name and label resource key; the length must stay even because each pass
	// reads two entries.
	String[] s = {
	    "java.vendor", "JAVA_VENDOR",
	    "java.version", "JAVA_VERSION",
	    "os.name", "OS_NAME",
	    "os.version", "OS_VERSION", 
	    "os.arch",  "OS_ARCH",
	    "user.region", "REGION",
	    "user.language", "LANGUAGE",
	    "kvem.home", "INSTALL_DIR"
	};
	StringBuffer retValue = new StringBuffer(getVersionString());
	Object[] messageArgs = new Object[2];
	// i advances once in the body and once in the header, so the first pass reads property s[0],
	// java.vendor, with label key s[1], JAVA_VENDOR, and the next pass starts at 2; eight pairs
	// give eight lines after the version line.
	for (int i=0;i<s.length;i++) {
	    retValue.append("\n");
	    String value = System.getProperty(s[i++]);
	    messageArgs[0] = ToolkitResources.getString(s[i]);
	    messageArgs[1] = value;
	    retValue.append(ToolkitResources.format("PROPERTY_FORMAT", 
				messageArgs));
	}
	return retValue.toString();
    }

    /**
     * Opens a modal dialog owned by the frame and centered on the About dialog, showing
     * configString in a read-only 9-row by 50-column area that scrolls only vertically.
     */
    public void showConfiguration() {
	final JDialog sysConfigDialog = new JDialog(frame, true);
	sysConfigDialog.setTitle(ToolkitResources.getString("CONFIG_DIALOG_TITLE"));
	AccessibleContext ac = sysConfigDialog.getAccessibleContext();
	ac.setAccessibleName("About dialog");
	ac.setAccessibleDescription("A dialog with information about the Wireless Toolkit");

	JTextComponent textArea = new JTextArea(9, 50);

	textArea.setText(configString());
	textArea.setEditable(false);
	JScrollPane scrollPane = new JScrollPane(
	    textArea, 
	    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
	    );
	    
	ResourceButton copyButton = new ResourceButton("COPY_TO_CLIPBOARD", "copy");
	copyButton.setToolTipText(ToolkitResources.getString("COPY_TO_CLIPBOARD_HELP"));
	copyButton.setMnemonic(ToolkitResources.getString("COPY_TO_CLIPBOARD_SHORTCUT").charAt(0));
	ResourceButton okButton = new ResourceButton("OK", "ok");
	okButton.setToolTipText(ToolkitResources.getString("OK_HELP"));
	okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));

	JPanel buttonPanel = new JPanel();
	buttonPanel.add(okButton);
	buttonPanel.add(copyButton);

	okButton.setNextFocusableComponent(copyButton);
	copyButton.setNextFocusableComponent(okButton);

	// Handles this dialog's buttons by action command instead of through ActionReflector, because
	// "ok" here must hide sysConfigDialog and leave the About dialog open.
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    if (ae.getActionCommand().equals("ok"))
			sysConfigDialog.setVisible(false);
		    else if (ae.getActionCommand().equals("copy")) {
			// Rebuilds the text rather than reading it from the text area.
			ClipboardUtils.copy(configString());
		    }
		}
	    };
	okButton.addActionListener(listener);
	copyButton.addActionListener(listener);


	sysConfigDialog.getContentPane().add("South", buttonPanel);
	// Added without a constraint, so BorderLayout places the scroll pane in the center.
	sysConfigDialog.getContentPane().add(scrollPane);
	sysConfigDialog.pack();
        WindowUtils.center(sysConfigDialog, dialog);
	sysConfigDialog.setVisible(true);
	okButton.requestFocus();
    }
}
