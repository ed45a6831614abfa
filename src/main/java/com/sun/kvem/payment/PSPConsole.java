package com.sun.kvem.payment;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.environment.ToolkitFiles;
import com.sun.kvem.ktools.OTAServer;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/** 
 * This class is an implementation of a payment service provider
 * emulator console. It is a GUI based application that displays the
 * received payment requests and incoming SMS messages.
 */

public class PSPConsole extends JFrame implements Runnable {
	
	/**
	 * Shared by every console; also used by the static main.
	 */
	private static Debug debug = Debug.create(PSPConsole.class);
	
	private static final int CONSOLE_WIDTH_IN_CHARS = 60;
	
	private JButton closeButton;
	
	private JScrollPane textScrollPane;
	
	private JTextArea textArea;
	
	private PrintStream textOut;
	
	private JButton clearButton;
	
	private JPanel consolePane;
	
	private WindowListener windowListener;
	
	private String phoneNumber;
	
	//PSP
	private PaymentClient paymentClient;
	
	private static PSPConsole instance;
	
	private boolean running;
	
	/**
	 * Read once per run(); when it cannot be loaded, run() falls back to the system properties.
	 */
	private static File emulatorPropertiesLocation = 
		new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH);
		
	/**
	 * Private inner class to create a ConsoleStream to display the 
	 * SMS payment transaction events.
	 */
	private static class ConsoleStream extends OutputStream {
		private JTextArea jTextArea;
		
		private JScrollPane jScrollPane;
		
		private int length = 0;
		private int unflushedBytes = 0;
		
		public ConsoleStream(JTextArea ta, JScrollPane sp) {
			this.jTextArea = ta;
			this.jScrollPane = sp;

		}
		
		public void write(int b) {
			// One byte becomes one char here. The array form below decodes with the platform
			// default charset instead.
			jTextArea.append(String.valueOf((char)b));
			// Moves the scroll bar to the bottom, so the last line written stays visible.
			jScrollPane.getVerticalScrollBar().setValue(jTextArea.getHeight() -
					jTextArea.getVisibleRect().height);
			length++;
			unflushedBytes++;
		}
		
		public void write(byte[] buf, int off, int len) {
			String s = new String(buf, off, len);
			jTextArea.append(s);
			jScrollPane.getVerticalScrollBar().setValue(jTextArea.getHeight() -
					jTextArea.getVisibleRect().height);
			length += len;
			unflushedBytes++;
		}
		
        /**
         * Flush the stream.
         */
		
        public void flush() {
            // Only scrolls when something was written since the last flush.
            if (unflushedBytes != 0) {
                unflushedBytes = 0;
                jScrollPane.getVerticalScrollBar().setValue(jTextArea.getHeight() -
    					jTextArea.getVisibleRect().height);
            }

        }

	}
	
    /**
     * Accepts only numbers in the text box.
     */
    public static class PositiveIntField extends JTextField {
  	  public PositiveIntField(int columns) {
  	     super(columns);
  	   }

  	   protected Document createDefaultModel() {
  	     return new PositiveIntDocument();
  	   }

  	   static class PositiveIntDocument extends PlainDocument {
  	      
  		  /**
  		   * Only accept digits for text box
  		   * @param offset - Insertion position  
  		   * @param string - Text string
  		   * @param attributes - Text attribute set
  		   * @throws BadLocationException
  		   */
  		  public void insertString(int offset, String string,
  	             AttributeSet attributes) throws BadLocationException {

  	       // A null or empty insert is ignored.
  	       if (string == null || string.length() == 0) {
  	         return;
  	       }
  	       char[] source = string.toCharArray();
  	       for (int i = 0; i < source.length; i++) {
  	    	 // Rejects the whole insert if any char is not a digit, so pasting "12a" inserts
  	    	 // nothing at all.
  	    	 if (! Character.isDigit(source[i])) {
  	    		return;
  	    	 }
  	       }
  	       super.insertString(offset, string, attributes);

  	     }
  	   }

  	 }
	
	
	/**
     * Using a dynamic model, get class objects for testing
     * and invoking methods.
     */
    static class SMSClient { 
        static Object obj;
        static Class cls;

        /**
         * True only when both are null; setNull clears both together after a failed connect.
         */
        static boolean isNull() {
            return (obj==null && cls==null);
        }

        static void setNull() {
            obj=null;
            cls=null;
        }
    }
    
    /**
     * Construct the PSP console
     */
    private PSPConsole() {
		//Start OTA server if needed
		int otaServerPort = OTAServer.getHttpsServerPort();
		// -1 is taken to mean the OTA server is not up. The sleep gives it time to start before
		// its port is read below. A failure is only printed, and https.url is still set.
		if (otaServerPort == -1) {
			try {
			        OTAServer.start(new String[0]);
				Thread.sleep(2000); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		// run() reads this back to print the server address.
		System.setProperty("https.url", "https://"+OTAServer.getHostName()+
				":"+OTAServer.getHttpsServerPort());
		
		paymentClient = null;
		running = false;
    }
    
    /**
     * Start the console if it is not already active.
     */
    public static void startConsole() {
    	
    	// Only one console at a time. notifyClosed clears instance, so a later call opens a new
    	// one. run() executes on the calling thread; no thread is started.
    	if (instance == null) {
    		//Start payment console
    		instance = new PSPConsole();
    		instance.run();
    		
    	}
    }
    
	/**
	 * @return the running
	 */
	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * @param running the running to set
	 */
	public synchronized void setRunning(boolean running) {
		this.running = running;
	}
    
	/**
	 * Notify listener that the PaymentConsole has closed.
	 */
    public void notifyClosed() {
    	//Close the current instance of the payment console
    	removeWindowListener(windowListener);
    	
    	// The window listener is removed first, so the dispose() below does not fire windowClosed
    	// and re-enter this method.
    	setRunning(false);
    	if (paymentClient != null) {
    		// Closing the server socket ends the accept loop in PaymentClient.run.
    		paymentClient.stopClient();
    		paymentClient.setRequestListener(null);
    	}
        if (!SMSClient.isNull()) {
            try {
                //Close the SMS receiver
            	SMSClient.cls.getMethod("close", null).invoke(SMSClient.obj, null);
            } catch (Throwable t) {

            }
        }

        dispose();  // Close console window
        
    	//Unassign the console object
    	instance = null;
    	
    }
    
    /**
     * Configure the emulator and paint the UI.
     */
    public void run() {
    	Properties props = null;
		
    	try {
    		//properties are found under emulator.properties
    		props = new PropertiesFile(emulatorPropertiesLocation).getPropertiesList();
    	} catch (IOException ioe) {
			Debug.warning("Unable to load emulator.properties");
			// Without emulator.properties, payment.console.number is looked up in the JVM system
			// properties.
			props = System.getProperties();

		}
		
		/*
		 * First: create the GUI. It's only hidden.
		 */
		createUI();
		
		//Set the state of PSP to running
		setRunning(true);
		/*
		 * Second: connect to a switch. If none is specified - turn SMS off.
		 */
		connectToSwitch(props);
		
		/*
		 * Third: connect to an HTTP server.
		 */
		connectToHttpServer();
		// Must follow connectToSwitch, which sets phoneNumber; before that it is null.
		setTitle();
		setVisible(true);
		
		if (SMSClient.isNull()) {
			textOut.println(ToolkitResources.getString("PAYMENT_CONSOLE.WARNING"));
		} else {
            textOut.println(ToolkitResources.format("PAYMENT_CONSOLE.CONSOLE_RUNNING", 
                    phoneNumber));
		}
		
        if (paymentClient != null) {
        	String url = System.getProperty("https.url");
            textOut.println(ToolkitResources.format("PAYMENT_CONSOLE.SERVER_RUNNING", url));
        } else 
        	//if payment server is not running then don't show console
        {
        	// Without a payment server the console is hidden and torn down, and instance is
        	// cleared, so startConsole can try again.
        	setVisible(false);
        	notifyClosed();
        }
    }
    
    /**
     * Generate a string of the specified length.
     * The string is made up of 'm' characters.
     * @param length number of characters
     * @return the generated string
     */
    private static String getMaxWidthString(int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// 'm' is a wide glyph, so its width bounds the console. For example, at 9 pixels per
			// 'm', 60 chars give a 540 x 180 pane.
			sb.append('m');
		}
		return sb.toString();
    }
    
    /**
     * Create the GUI
     */
    private void createUI() {
    	//Create CLose button
        closeButton = new JButton(ToolkitResources.getString("EXIT"));
        // charAt(0) throws if the resource string is empty.
        closeButton.setMnemonic(ToolkitResources.getString("EXIT_SHORTCUT").charAt(0));
        
        //Create a text window
        textArea = new JTextArea();
        textArea.setEditable(false);
        textScrollPane = new JScrollPane(textArea);
        textOut = new PrintStream(new ConsoleStream(textArea, textScrollPane));
        
        //Create Cleear button
        clearButton = new JButton(ToolkitResources.getString("PAYMENT_CONSOLE.DIALOG.CLEAR"));
        clearButton.setMnemonic(ToolkitResources.getString("PAYMENT_CONSOLE.DIALOG.CLEAR_SHORTCUT").charAt(0));
        
        // Reset so connectToSwitch falls back to the NO_NUMBER text when no number is obtained.
        phoneNumber = null;
        
        //Define window listener routines
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // With DISPOSE_ON_CLOSE, closing the frame disposes it and then fires windowClosed, which
        // runs the same teardown as the exit button.
        windowListener = new WindowAdapter() {
            public void windowClosed(WindowEvent e) { 
                notifyClosed();
            }
        };
        addWindowListener(windowListener);
        
        //Define Action listener routines
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ignored) {
                notifyClosed();
            }
        });
        
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ignored) {
            	textArea.setText("");
            }
        });
        
        //Add components to main panel
        JPanel main = new JPanel();
        main.setLayout(new BorderLayout());
        main.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        getContentPane().add(main);
        
        consolePane = new JPanel();
        consolePane.setLayout(new BoxLayout(consolePane, BoxLayout.Y_AXIS));
        consolePane.setAlignmentX(Component.CENTER_ALIGNMENT);
        consolePane.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                ToolkitResources.getString("PAYMENT_CONSOLE.CONSOLE")));

        // Calculate a minumum width for the scrollpane
        String tmpString = getMaxWidthString(CONSOLE_WIDTH_IN_CHARS);
        int stringWidth = textArea.getFontMetrics(textArea.getFont()).stringWidth(tmpString);
            
        // Set the preferred size
        textScrollPane.setPreferredSize(new Dimension(stringWidth, 180));
        
        consolePane.add(textScrollPane);
        main.add(consolePane, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel();

        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonPanel.add(clearButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(closeButton);
        buttonPanel.add(Box.createHorizontalGlue());
       
        main.add(buttonPanel, BorderLayout.SOUTH);
        
        setIconImage(
                new ImageIcon(
                        ToolkitDirs.LIB + "/images/OpenPaymentConsoleIcon.png").getImage());

        pack();
        WindowUtils.center(this, null);
    }
    
    /**
     * Set the window title
     */
    private void setTitle() {
        setTitle(phoneNumber + " - " + ToolkitResources.getString("PAYMENT_CONSOLE.TITLE"));
    }
    
    /**
     * Connect to the Payment server
     */
    private void connectToHttpServer() {
		try {
			paymentClient = new PaymentClient();
			paymentClient.startClient();
		} catch (Exception e) {
			debug.exception(1, e);
			paymentClient = null;
			return;
		}

		paymentClient.setRequestListener(new PaymentClient.RequestListenerAdapter() {
        	// Each line arrives with its '\n' already appended by PaymentClient.
        	public void notifyIncomingRequest(String foo) {
        		// display the incoming request in the UI
            	textOut.print(foo);
            }
        });
	}
	
    /**
     * Connect to the SMS Server.
     * @param props - Properties
     */
    private void connectToSwitch(Properties props) {

        /*
         * Get properties
         */
    	
        String switchHost = props.getProperty("payment.console.number");

        /*
         * Connect to the switch
         */
        try {
            // Any Throwable, including a missing class, clears SMSClient, so run() prints the SMS
            // warning. connect() signals failure by returning null, not by throwing; then
            // SMSClient stays set and only phoneNumber falls back below.
            SMSClient.cls = Class.forName("com.sun.kvem.payment.PSPSMSReceiver");
            SMSClient.obj = SMSClient.cls.getConstructor(new Class[]{String.class, 
            		PrintStream.class}).newInstance(new Object[] {switchHost , textOut});
            phoneNumber = (String)SMSClient.cls.getMethod("connect", null).invoke(SMSClient.obj, null);
        } catch (Throwable t) {
            SMSClient.setNull();
        }

        if (phoneNumber == null || phoneNumber.length() <= 0) {
            phoneNumber = ToolkitResources.getString("PAYMENT_CONSOLE.NO_NUMBER");
        }
    }
    
    public Dimension getTextAreaPreferredSize() {
    	return textArea.getPreferredSize();
    }

	/*
	 * This allows the user to create the console directly.
	 */
    
	public static void main(String[] args) {
		
	    try {
			//Create the PaymentConsole
			PSPConsole psp = new PSPConsole();
			// Built directly rather than through startConsole, so instance stays null.
			psp.run();
		} catch (Exception ioe) {
			debug.exception(1, ioe);
		}
	}

	
}
