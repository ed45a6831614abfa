/*
 * Builds the SIP server window: a toolbar bound to the server's start, stop and options actions, a
 * list of registrations beside a details pane, and a message log below. The constructor must
 * create the actions first, because the menus bind to them, then lay out the components, then add
 * named text styles that the write methods later look up. Callers push traffic in through
 * writeStyledRequest and writeStyledResponse, which append colored text at a running offset.
 * Selecting a registration, or calling updateDetailsWindow, rewrites the details pane from that
 * Registration. Popup menus on the list and the log offer unregister and clear-log, backed by the
 * same Action objects.
 */
package com.sun.kvem.sip.ui;

import com.sun.kvem.util.ToolkitResources;

import gov.nist.sip.proxy.registrar.Registration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.sip.header.ContactHeader;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Panel showing the registered users, their details and the SIP message log.
 */
public class SIPServerPanel extends JPanel {
	
	/**
	 * Type codes for writeStyledLog: REQUEST selects the "request" style, and any other value
	 * selects the "response" style.
	 */
	private static final int REQUEST = 0;
	private static final int RESPONSE = 1;
	
	private JPopupMenu ppMnuLogWindow;
    private JPopupMenu ppMnuReistrations;
    private JMenuItem pmnuClear;
    private JMenuItem pmnuUnregister;

    private JToolBar jToolBar1;
    private	JLabel jLabel2;
    private	JScrollPane jScrollPane1;
    private	JScrollPane jScrollPane2;
    private	JScrollPane jScrollPane3;
	public JTextPane txtDetails;
	private JTextPane txtLog;
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;
	
	private JSplitPane jSplitPane1;
	private JSplitPane jSplitPane2;

	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private	JSeparator jSeparator1;
	
	/**
	 * Built over a DefaultListModel; the renderer, the details code and the unregister action all
	 * cast its elements to Registration.
	 */
	public	JList	lstRegistered;

    public Action clearLogAction;
    public Action unregisterUserAction;
	
	/**
	 * Character offset where the next log message is inserted; it counts only text added by
	 * writeStyledLog and goes back to 0 when the log is cleared.
	 */
	private int logOffset = 0;
    /**
     * Running insertion point while the details pane is rebuilt; it is reset to 0 each time that
     * pane is cleared.
     */
    private int detailsOffset = 0;

	public SIPServerPanel()	{
		
        // Order matters: initComponents binds menu items to these actions, and initTextStyles
        // needs the text panes that initComponents creates.
        createGUIActions();
		initComponents();
		initTextStyles();

        lstRegistered.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Enables the unregister action when a selection event reports a non-negative
                // first changed index.
                unregisterUserAction.setEnabled(e.getFirstIndex() >= 0);
            }
        });
	}

    private void createGUIActions() {
        // Clear-log starts enabled with Alt+C; its mnemonic is the first character of a resource
        // string, so that string must be non-empty or charAt(0) throws.
        clearLogAction = new UIAction(
                ToolkitResources.getString("SIP.CLEAR_LOG"),
                null, 
                ToolkitResources.getString("SIP.CLEAR_LOG_TOOLTIP"), 
                ToolkitResources.getString("SIP.CLEAR_LOG_SHORTCUT").charAt(0), 
                KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK),
                true) {
            public void actionPerformed(ActionEvent evt) {
                performClearLogAction();
            }
        };

        // Unregister starts disabled and is bound to the Delete key with no modifier; the list
        // selection listener turns it on.
        unregisterUserAction = new UIAction(
                ToolkitResources.getString("SIP.UNREGISTER"),
                null,
                ToolkitResources.getString("SIP.UNREGISTER_TOOLTIP"),
                ToolkitResources.getString("SIP.UNREGISTER_SHORTCUT").charAt(0),
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                false) {
            public void actionPerformed(ActionEvent evt) {
                performUnregisterUserAction();
            }
        };
    }

    void performClearLogAction()  {
        // Resetting logOffset makes the next insert start at position 0 of the now empty document,
        // since writeStyledLog never reads the document length.
        clear(txtLog);
        logOffset = 0;
    }

    void performUnregisterUserAction() {
        // With nothing selected the list returns null and the action does nothing; otherwise the
        // removal is handed to the proxy wrapper.
        Registration aRegistration = (Registration)lstRegistered.getSelectedValue();
        if (aRegistration != null) {
            SIPServer.getProxyWrapper().unregisterUser(aRegistration);
        }
    }

    private void initComponents()	{
		ppMnuLogWindow = new JPopupMenu();
		pmnuClear = new JMenuItem();
		ppMnuReistrations = new JPopupMenu();
		pmnuUnregister = new JMenuItem();
		jSplitPane1 = new JSplitPane();
		jPanel1 = new JPanel();
		jLabel2 = new JLabel();
		jSplitPane2 = new JSplitPane();
		jScrollPane2 = new JScrollPane();
		// A ToolTipedList, so each row can show its own tooltip taken from the renderer.
		lstRegistered = new ToolTipedList(new DefaultListModel());
		jScrollPane3 = new JScrollPane();
		txtDetails = new NonWrappingTextPane();
		jPanel2 = new JPanel();
		jScrollPane1 = new JScrollPane();
		txtLog = new NonWrappingTextPane();
		jPanel5 = new JPanel();
		jToolBar1 = new JToolBar();
		jButton1 = new JButton();
		jButton2 = new JButton();
		jButton3 = new JButton();
		jPanel4 = new JPanel();
		jSeparator1 = new JSeparator();
		
		// The menu items take text, mnemonic, accelerator and enabled state from the shared
		// actions; the unregister item then overrides its text.
		pmnuClear.setAction(clearLogAction);
		ppMnuLogWindow.add(pmnuClear);
		
        pmnuUnregister.setAction(unregisterUserAction);
        pmnuUnregister.setText("unregister user");
		ppMnuReistrations.add(pmnuUnregister);
		
		setLayout(new BorderLayout());
		
		setPreferredSize(new Dimension(560, 500));
		
		jSplitPane1.setBorder(new EmptyBorder(new Insets(1, 4, 4, 4)));
		jSplitPane1.setDividerSize(6);
		// SwingConstants.HORIZONTAL has the same value as JSplitPane.VERTICAL_SPLIT, so the
		// registrations panel is stacked above the log.
		jSplitPane1.setOrientation(SwingConstants.HORIZONTAL);
		jSplitPane1.setOneTouchExpandable(true);
		jSplitPane1.setPreferredSize(new Dimension(460, 260));
		jPanel1.setLayout(new BorderLayout(0, 4));
		
		jPanel1.setBorder(new EmptyBorder(new Insets(4, 0, 8, 0)));
		jLabel2.setText(ToolkitResources.getString("SIP.SERVER_REGISTERED")+":");
		jPanel1.add(jLabel2, BorderLayout.NORTH);
		
		
		jScrollPane2.setBackground(UIManager.getDefaults().getColor("EditorPane.background"));
		
		lstRegistered.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
		
		lstRegistered.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstRegistered.setToolTipText(ToolkitResources.getString("SIP.SERVER_REGISTERED_TOOLTIP"));
		// The renderer picks each row's label and tooltip from its Registration.
		lstRegistered.setCellRenderer(new ToolTipCellRenderer());
		lstRegistered.addMouseMotionListener(new MouseMotionAdapter()	{
			public void mouseMoved(MouseEvent evt)	{
				lstRegisteredMouseMoved(evt);
			}
		});
		
		// The popup trigger is tested on both press and release because platforms differ on which
		// event carries it; a press also refreshes the details pane from the current selection.
		lstRegistered.addMouseListener(new MouseAdapter()	{
			public void mousePressed(MouseEvent evt)	{
				checkTriggerOnRegisterWindow(evt);
				lstRegisteredMousePressed(evt);
			}
			public void mouseReleased(MouseEvent evt)	{
				checkTriggerOnRegisterWindow(evt);
			}
		});
		
		jScrollPane2.setViewportView(lstRegistered);
		
		jSplitPane2.setLeftComponent(jScrollPane2);
		jScrollPane3.setBackground(new Color(255, 255, 255));
		jScrollPane3.setPreferredSize(new Dimension(180, 23));
		txtDetails.setEditable(false);
		txtDetails.setMinimumSize(new Dimension(0, 0));
		txtDetails.setPreferredSize(new Dimension(250, 21));
		jScrollPane3.setViewportView(txtDetails);
		
		jSplitPane2.setRightComponent(jScrollPane3);
		jPanel1.add(jSplitPane2, BorderLayout.CENTER);
		
		jSplitPane1.setTopComponent(jPanel1);
		
		jPanel2.setLayout(new BorderLayout(0, 4));
		
		jPanel2.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		jScrollPane1.setBackground(new Color(255, 255, 255));
		jScrollPane1.setBorder(new EtchedBorder());
		jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		txtLog.setEditable(false);
		txtLog.setToolTipText(ToolkitResources.getString("SIP.SERVER_LOG_TOOLTIP"));
		txtLog.addMouseListener(new MouseAdapter()	{
			public void mouseReleased(MouseEvent evt)	{
				checkTriggerOnLogWindow(evt);
			}
			public void mousePressed(MouseEvent evt)	{
				checkTriggerOnLogWindow(evt);
			}
		});
		
		jScrollPane1.setViewportView(txtLog);
		
		jPanel2.add(jScrollPane1, BorderLayout.CENTER);
		
		jSplitPane1.setBottomComponent(jPanel2);
		
		add(jSplitPane1, BorderLayout.CENTER);
		
		jPanel5.setLayout(new BoxLayout(jPanel5, BoxLayout.Y_AXIS));
		
		jToolBar1.setRollover(true);
		jToolBar1.setMargin(new Insets(4, 4, 4, 4));
		// The toolbar buttons share SIPServer's static actions, so enabling or disabling those
		// actions anywhere is reflected in these buttons.
		jButton1.setAction(SIPServer.stopAction);
		
		
		jToolBar1.add(jButton1);
		
		jButton2.setAction(SIPServer.startAction);
		
		jToolBar1.add(jButton2);
		
		
		jButton3.setAction(SIPServer.openOptionsAction);
		
		jToolBar1.add(jButton3);
		
		// Right-aligned, padded panel added at the end of the toolbar with no children of its own.
		jPanel4.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 5));
		
		jPanel4.setBorder(new EmptyBorder(new Insets(1, 1, 1, 4)));
		jToolBar1.add(jPanel4);
		
		jPanel5.add(jToolBar1);
		
		jPanel5.add(jSeparator1);
		
		add(jPanel5, BorderLayout.NORTH);
	}
	
	private void checkTriggerOnRegisterWindow(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			// Shows the popup at the click point, in the list's coordinates.
			ppMnuReistrations.show(lstRegistered, evt.getX(), evt.getY());
		}
	}
	
	private void lstRegisteredMousePressed(MouseEvent evt) {
		// Redraws details from getSelectedValue; when nothing is selected the pane is only
		// cleared.
		writeStyledRegistrationDetails((Registration)lstRegistered.getSelectedValue());
	}
	
	private void checkTriggerOnLogWindow(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			ppMnuLogWindow.show(txtLog, evt.getX(), evt.getY());
		}
	}
	
	private void lstRegisteredMouseMoved(MouseEvent evt) {
	}
    
	public JTextPane getTextLogPane()	{
		return txtLog;
	}

    /**
     * Redraws details for the selected registration, or empties the pane and resets its offset
     * when nothing is selected.
     */
    void updateDetailsWindow() {
        Registration registration = (Registration)lstRegistered.getSelectedValue();
        if (registration != null) {
            writeStyledRegistrationDetails(registration);
        } else {
            clear(txtDetails);
            detailsOffset = 0;
        }
    }

    /**
     * Labels each Registration with its display name, else its user name, else its key with a
     * leading "sip:" removed, and sets the key as its tooltip; other values keep the default text.
     */
    class ToolTipCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JComponent c = (JComponent)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Registration) {

                String name;
                Registration reg = (Registration)value;
                setToolTipText(reg.getKey());

                name = reg.getDisplayName();
                if (name != null && name.length() > 0) {
                    setText(name);
                } else {
                    name = reg.getUserName();
                    if (name != null && name.length() > 0) {
                        setText(name);
                    } else {
                        name = reg.getKey();
                        if (name != null && name.length() > 0) {
                            // Example: a key of "sip:user@host" with an empty display name and
                            // user name is shown as "user@host".
                            if (name.startsWith("sip:")) {
                                name = name.substring(4);
                            }
                            setText(name);
                        }
                    }
                }
            }
            return c;
        }
    }

    /**
     * Text pane that does not wrap lines: because it does not track the viewport width, long SIP
     * messages scroll horizontally.
     */
    class NonWrappingTextPane extends JTextPane {
        public NonWrappingTextPane() {
        }

        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        /**
         * Widens to at least the parent's width so the pane fills the viewport when the text is
         * narrower; it needs a parent at the time it is sized.
         */
        public void setSize(Dimension d) {
            if (d.width < getParent().getSize().width) {
                d.width = getParent().getSize().width;
            }
            super.setSize(d);
        }
    }

    private void initTextStyles() {
        // The named styles derive from the default style, and the write methods look them up by
        // these names, so the styles must exist before any write.
        Style des = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        StyledDocument doc = (StyledDocument)txtLog.getDocument();
        Style s = doc.addStyle("request", des);
        StyleConstants.setForeground(s, Color.BLUE);
        s = doc.addStyle("response", des);
        // Responses use a fixed color parsed from a hex string by Color.decode.
        StyleConstants.setForeground(s, Color.decode("0x168e16"));

        doc = (StyledDocument)txtDetails.getDocument();
        s = doc.addStyle("title", des);
        StyleConstants.setBold(s, true);
    }

    public void writeStyledRequest(String request) {
        writeStyledLog(request, REQUEST);
    }

    public void writeStyledResponse(String response) {
        writeStyledLog(response, RESPONSE);
    }

    /**
     * Removes the whole document; the range 0 to length is valid, so the ignored exception is not
     * expected. Callers must reset their own offset.
     */
    public void clear(JTextPane tPane) {
        StyledDocument doc = (StyledDocument)tPane.getDocument();
        if (doc == null) return;
        try {
            doc.remove(0, doc.getLength());
        } catch (BadLocationException e) {}
    }

    private void writeStyledLog(String message, int type) {
        Style s;
        StyledDocument doc = (StyledDocument)txtLog.getDocument();
        if (type == REQUEST) {
            s = doc.getStyle("request");
        } else {
            s = doc.getStyle("response");
        }

        try {
            // Inserts at logOffset, then advances it by the message length; for example, a
            // 40-character request at offset 100 moves the offset to 140.
            doc.insertString(logOffset, message, s);
            logOffset += message.length();
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the pane as labeled lines, each a bold "Label: " followed by the plain value:
     * display name, user name, address (the key) and contacts. A null registration leaves the pane
     * empty.
     */
    void writeStyledRegistrationDetails(Registration registration) {
        clear(txtDetails);
        detailsOffset = 0;
        if (registration == null) {
            return;
        }
        StyledDocument doc = (StyledDocument)txtDetails.getDocument();
        Style title = doc.getStyle("title");
        Style kvp = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

        try {
            final String DISPLAY_NAME = "Display Name";
            doc.insertString(0, DISPLAY_NAME, title);
            // The offset is 12 after "Display Name" and 14 after ": ", so the value starts at 14.
            detailsOffset += DISPLAY_NAME.length();
            doc.insertString(detailsOffset, ": ", title);
            detailsOffset += 2;
            String value = registration.getDisplayName();
            // A null value leaves the label with nothing after it, but the newline is still
            // written.
            if (value != null) {
                doc.insertString(detailsOffset, value, kvp);
                detailsOffset += value.length();
            }
            doc.insertString(detailsOffset, "\n", title); detailsOffset++;

            String USER_NAME = "User Name";
            doc.insertString(detailsOffset, USER_NAME, title);
            detailsOffset += USER_NAME.length();
            doc.insertString(detailsOffset, ": ", title);
            detailsOffset += 2;
            value = registration.getUserName();
            if (value != null) {
                doc.insertString(detailsOffset, value, kvp);
                detailsOffset += value.length();
            }
            doc.insertString(detailsOffset, "\n", title); detailsOffset++;

            final String ADDRESS = "Address";
            doc.insertString(detailsOffset, ADDRESS, title);
            detailsOffset += ADDRESS.length();
            doc.insertString(detailsOffset, ": ", title);
            detailsOffset += 2;
            value = registration.getKey();
            if (value != null) {
                doc.insertString(detailsOffset, value, kvp);
                detailsOffset += value.length();
            }
            doc.insertString(detailsOffset, "\n", title); detailsOffset++;

            final String CONTACTS = "Contacts";
            doc.insertString(detailsOffset, CONTACTS, title);
            detailsOffset += CONTACTS.length();
            doc.insertString(detailsOffset, ": ", title);
            detailsOffset += 2;
            // All contact headers are joined onto one line with no trailing newline; each header's
            // text has "Contact:" removed and its newlines turned into spaces.
            java.util.Vector contacts = registration.getContactsList();
            if (contacts != null && contacts.size() > 0) {
                Iterator iter = contacts.iterator();
                ContactHeader header = null;
                String valueStr=null;
                Date d = null;
                int i = 0;
                StringBuffer sb=new StringBuffer();
                while (iter.hasNext()) {
                    header = (ContactHeader)iter.next();
                    sb.append(header.toString().replaceAll("Contact:","").replace('\n',' '));
                }
                valueStr=sb.toString();
                doc.insertString(detailsOffset,valueStr, kvp);
                detailsOffset += valueStr.length();
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
}
