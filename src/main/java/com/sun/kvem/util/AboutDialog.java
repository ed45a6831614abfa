package com.sun.kvem.util;

import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;

import java.awt.Color;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * AboutDialog implements the About dialog box for the J2ME Wireless Toolkit.
 */
public class AboutDialog extends JDialog {

	// used to get the version string when running the Web Emulator
	private boolean isWebEmulator;
	
	/**
	 * <code>CenterPanel</code> is a simple <code>JPanel</code> subclass
	 * that contains an image.
	 */
	private static class CenterPanel extends JPanel implements HyperlinkListener {
			
	    /**
	     * Create the panel with the given version string.
	     *
	     * @param versionString the version string
	     */
	    CenterPanel(String versionString) {
		setBackground(Color.white);
		setBorder(BorderFactory.createCompoundBorder(
				    BorderFactory.createLineBorder(Color.black),
				    BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		        
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		        
        String iconFile = ToolkitDirs.LIB
				+ File.separator
				+ "images"
				+ File.separator
				+ "AboutDialogBox_TopGraphic.png";
		Image icon = Toolkit.getDefaultToolkit()
				.getImage(iconFile);
		
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(icon, 0);
        
        String iconFileFullPath = iconFile;
		try {
			iconFileFullPath = new File(iconFile).getCanonicalPath();
		} catch (IOException e) {
			System.err
					.println("Exception caught in canonicalizing icon filename");
		}           
        // Backslashes become forward slashes so the path forms a valid file URL in the img tag,
        // since Windows canonical paths use backslashes.
        iconFileFullPath = iconFileFullPath.replaceAll("\\\\", "/");            
        
        //test for icon
		File testFile = new File(iconFile);	
		// The existence test on the raw path decides both whether the img tag is emitted and how
		// the preferred size is computed below.
		boolean boolTest = testFile.exists();	
		
		// The version string may span multiple lines and use the
		// panel's background colour, so the text is rendered as HTML
		// with an optional graphic at the top.
		StringBuffer body = new StringBuffer();
		body.append("<html><body>");	

		// Put the image at the top, if there is one
		if (boolTest){
			// If canonicalizing failed, this still uses the uncanonicalized path, which may be
			// relative.
			body.append("<img src=\"file:///").append(iconFileFullPath).append("\" align=\"center\" border=\"0\">");
		}
				
		body.append("<table>");
	
		// Set the name of the product,
		// version, and build date
		body.append("<tr><td></td><td>");
		        
		body.append("<FONT SIZE=13pt> ");
		body.append(versionString);
		body.append("<br>");
				
		body.append(ToolkitResources.getString("EDITION_STRING"));

		body.append("<br>");
		body.append(ToolkitResources.getString("COPYRIGHT_HTML"));
		body.append("</FONT></td></tr>");
		body.append("</table></body></html>");
		
		// Make an editor pane for that
		JEditorPane editor = new JEditorPane("text/html", body.toString());
		editor.setEditable(false);
		editor.addHyperlinkListener(this);
	        
	        // Load the image for layout
	        // First we wait for the image to be loaded,
       		try {
       		    // Blocks until the image finishes loading, so that getWidth below returns the real
       		    // width and not -1; an interrupt simply proceeds without waiting.
       		    tracker.waitForID(0);
       		} catch (InterruptedException ie) {
       		}
	        
	        // Next, we figure out the width and height
		// The image, if any, will define the width.
		// The height comes from the resources.
			
		int width;
		int height;
		if (boolTest){
	            // The 6 extra pixels cover the 4-pixel empty border on each side plus the 1-pixel
	            // line border, so 4+4 does not fit; the sum leaves little room, so a wider inset
	            // needs this adjusted.
	            width = icon.getWidth(null) + 6; // Yes, the icon really does exist
		    // A non-numeric height property throws NumberFormatException out of the constructor,
		    // and the dialog is not built.
		    height = Integer.parseInt(Resources.getResources().getProperty("com.sun.kvem.toolbar.aboutDialog.height", "350"));
		}else{
	           width = 400;
		   height = Integer.parseInt(Resources.getResources().getProperty("com.sun.kvem.toolbar.aboutDialog.height", "166"));
	        }
	        // Wrap the panel in a scroll pane
		JScrollPane scrollPane = new JScrollPane(editor);
		// no border around the scroll pane
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setPreferredSize(new Dimension(width, height));
		
		// Add the scroll pane to the panel
		add(scrollPane);
	    }
	    
	/*
	 * If a link is clicked, takes you to that location
	 * TODO: set this up so it is OS independent 
	 */ 
	public void hyperlinkUpdate(HyperlinkEvent event) {
	    // Only activation (a click) is handled; entered and exited hover events are ignored.
	    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	    	
	    	// only Windows is supported for now
	    	String os = System.getProperty("os.name").toLowerCase(); 
	    	// On other operating systems a clicked link does nothing.
	    	if (os.startsWith("windows")){
		    	try {
		    		Runtime runtime = Runtime.getRuntime();
		    		// The URL is passed to the Windows shell handler, which opens it in the
		    		// default browser; a failure to start the process is silently ignored.
		    		runtime.exec("rundll32 url.dll,FileProtocolHandler " + 
		    				event.getURL());
		    	} catch (IOException e) {
	                // nothing sane to do
		    	}
	    	}
	    }
	}
    }

    /**
     * Return the date of the class file that defines AboutDialog.
     *
     * @return date of the class file
     */
    private Date getClassDate() throws IOException {
        long ms;
		// The class resource name mirrors the package path, for example
		// com/sun/kvem/util/AboutDialog.class.
		final String resourceName = getClass().getName().replace('.', '/')
				+ ".class";
        if (!isWebEmulator) {
            // No separator is inserted here, so this relies on LIB ending with one, unlike the
            // icon path, which adds File.separator.
            String zippath = ToolkitDirs.LIB + "kenv.zip";
            ZipFile zipfile = new ZipFile(zippath);
            // If the class is not in the zip, entry is null and the NullPointerException is caught
            // by getVersionString, which then omits the date; this zip file is never closed.
            ZipEntry entry = zipfile.getEntry(resourceName);
            ms = entry.getTime();
        } else {
        	// the web emulator uses the date of the first entry of its bundled zip
        	ZipInputStream zipInputStream = new ZipInputStream(getClass().getResourceAsStream("/com/sun/kvem/webstart/wtk.zip")); 
        
	        try {
	              // On an empty stream entry is null, and the NullPointerException propagates
	              // after the stream is closed.
	              ZipEntry entry = zipInputStream.getNextEntry();
	              ms = entry.getTime();           
        	} finally {
	            zipInputStream.close();
        	}
        }
        
        return new Date(ms);
    }

    /**
     * Return the version string with the date appended
     *
     * @return the version string
     */
    private String getVersionString() {
		String revision = ToolkitResources.getString("VERSION_STRING");

		try {
			// Any failure, IOException or runtime, just omits the date, so the dialog still opens.
			Date date = getClassDate();
			String dateString = DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM, DateFormat.SHORT).format(date);
		    revision = revision + " (" + dateString + ")";
		} catch (Exception e) {
		    // Couldn't get the date; leave it out
		}

		return revision;
    }

    /**
     * Create an AboutDialog box.
     *
     * @param parent the parent frame
     */
    public AboutDialog(JFrame parent) {
		this(parent, false);
    }

    /**
     * Create an AboutDialog box.
     *
     * @param parent the parent frame
     * @param isWebEmulator whether this is the web emulator
     */
    public AboutDialog(JFrame parent, boolean isWebEmulator) {
		super(parent, ToolkitResources.getString("ABOUT_HELP"), true);
		this.isWebEmulator = isWebEmulator;

		// An explicit default policy gives the dialog's buttons a predictable tab order.
		setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
		// The title passed to super is replaced here by one chosen for the product variant.
		if ( isWebEmulator ) {
			setTitle( ToolkitResources.getString("WEBEMUL_ABOUT") );
		} else {			
			setTitle( ToolkitResources.getString("EMULATOR_ABOUT_TITLE") );
		}
		AccessibleContext ac = getAccessibleContext();
		ac.setAccessibleName("About dialog");
	    	ac.setAccessibleDescription("A dialog with information about the Wireless Toolkit");
	
		getContentPane().add("Center",
				     createCenterPanel(getVersionString()));
		getContentPane().add("South", createButtonPanel());

		setResizable(false);
		// pack must come after both panels are added so the size reflects the scroll pane's
		// preferred size.
		pack();
    }

    /**
     * Show the dialog, at a reasonable location w.r.t. the owner window
     *
     * @param visible indicates the visibility
     */
    public void setVisible(boolean visible) {
		if (visible) {
		    // getOwner must be non-null; both constructors take a parent frame, and a null one
		    // fails here when the dialog is shown.
		    Rectangle r = getOwner().getBounds();
		    Point p = new Point(r.x + r.width/2, r.y + r.height/2);
		    Dimension d = this.getSize();
		    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
		    // The dialog is centered on the owner, then clamped so it does not run off the right
		    // or bottom edge; for example, with the owner centre at x=1900, width 400 and a screen
		    // 1920 wide, x = min(1700, 1520) = 1520.
		    int x = Math.min(p.x - d.width/2, s.width - d.width);
		    int y = Math.min(p.y - d.height/2, s.height - d.height);
		    // The clamp to zero keeps the top-left corner on screen when the dialog is larger than
		    // the space to the left of or above the owner.
		    setLocation(Math.max(0, x), Math.max(0, y));
		}

		super.setVisible(visible);
    }

    private JPanel createCenterPanel(String versionString) {
		return new CenterPanel(versionString);
    }

    /**
     * Create the button panel
     *
     * @return the panel
     */
	private JPanel createButtonPanel() {
		// The action command "ok" matches the string checked in the config dialog listener; here
		// the listener calls ok() directly.
		JButton okButton = new ResourceButton("OK", "ok");
		okButton.setFocusable(true);
		okButton.setToolTipText(ToolkitResources
				.getString("OK_HELP"));
		// The shortcut resource must be non-empty, or charAt(0) throws.
		okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));		
		
		ActionListener listener = new ActionListener() {
            		public void actionPerformed(ActionEvent evt) {
			    	ok();
            		}
        	};
        	
        	okButton.addActionListener(listener);

		JButton button = new ResourceButton("MORE_INFORMATION",
				"showConfiguration");

		button.setFocusable(true);
		button.setToolTipText(ToolkitResources
				.getString("MORE_INFORMATION_HELP"));
		button.setMnemonic(ToolkitResources.getString("MORE_INFORMATION_SHORTCUT").charAt(0));

		button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
				    showConfiguration();
				}
            		});
            	

		JPanel panel = new JPanel();
		panel.add(okButton);
		panel.add(button);
        
		return panel;
    }

    /**
     * Ok the dialog
     */
    public void ok() {
		setVisible(false);
    }

    private String configString() {

	// The array is laid out in pairs of (system property, resource key); the loop depends on
	// keeping this even-length pairing.
	String[] properties = { "java.vendor", "JAVA_VENDOR",
				"java.version", "JAVA_VERSION",
				"os.name", "OS_NAME",
				"os.version", "OS_VERSION",
				"os.arch", "OS_ARCH",
				"user.region", "REGION",
				"user.language", "LANGUAGE",
				"kvem.home", "INSTALL_DIR"
	};

	StringBuffer buf = new StringBuffer(getVersionString());
	Object[] arg = new Object[2];
	// the web emulator has no install directory
	int stopValue = (isWebEmulator?(properties.length-2):properties.length);
	
	// The loop advances one index per step, plus one more when a value is found, so a missing
	// property lands i on its own resource key. That key is then looked up as a system property;
	// the lookup normally returns null, which brings the loop back into step.
	for (int i = 0; i < stopValue; i++) {
	    String value = System.getProperty(properties[i]);

	    if (value != null) {
		i++;
		String name = ToolkitResources.getString(properties[i]);
		buf.append("\n");
		arg[0] = name;
		arg[1] = value;
		buf.append(ToolkitResources.format("PROPERTY_FORMAT", arg));
	    }
	}
        
	return buf.toString();
    }

    /**
     * Show the configuration info dialog
     */
    public void showConfiguration() {
		JDialog configDialog = new JDialog(this, true);
		configDialog.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
		configDialog.setTitle(ToolkitResources.getString("CONFIG_DIALOG_TITLE"));
	
		AccessibleContext ac = configDialog.getAccessibleContext();
		ac.setAccessibleName("About dialog");
	    	ac.setAccessibleDescription("A dialog with information about the Wireless Toolkit");

		JTextArea text = new JTextArea(9, 50);
		text.setText(configString());
		text.setCaretPosition(0);
		text.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(text,
						 JScrollPane.
						 VERTICAL_SCROLLBAR_AS_NEEDED, 
						 JScrollPane.
						 HORIZONTAL_SCROLLBAR_AS_NEEDED);
	
		JButton copyButton = new ResourceButton(
				"COPY_TO_CLIPBOARD", "copy");

		copyButton.setFocusable(true);
		copyButton.setToolTipText(ToolkitResources
				.getString("COPY_TO_CLIPBOARD_HELP"));
		copyButton.setMnemonic(
				ToolkitResources.getString("COPY_TO_CLIPBOARD_SHORTCUT").charAt(0));
		
		JButton okButton = new ResourceButton("OK", "ok");
		okButton.setFocusable(true);
		okButton.setToolTipText(ToolkitResources
				.getString("OK_HELP"));
		okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));		

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(copyButton);
		
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String command = evt.getActionCommand();
				if (command.equals("ok")) {
					configDialog.setVisible(false);
					configDialog.dispose();
				} else if (command.equals("copy")) {
					// The text is rebuilt rather than read from the area, so it matches what the
					// text area was filled with.
					ClipboardUtils.copy(configString());
				}

			}
		};
		okButton.addActionListener (listener);
	
		copyButton.addActionListener(listener);
		configDialog.getContentPane().add("South", buttonPanel);

		configDialog.getContentPane().add(scrollPane);
		configDialog.pack();
		WindowUtils.center(configDialog, this);		
		configDialog.setVisible(true);
		// Because the dialog is modal, setVisible blocks until it is closed, so this request runs
		// only afterwards.
		okButton.requestFocus();
    }
}
