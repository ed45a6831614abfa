/*
 * A Swing window that works as a terminal for a serial port: it builds a read-only log, an input
 * line, a menu and buttons, and wires actions that connect, disconnect, send, clear and save. One
 * SerialComm is created with a TerminalOutputStream, which appends each byte written to it onto
 * the log, and with a ComProperties object that the Preferences dialog edits. Connecting enables
 * Disconnect, Send and the input line and disables Connect and Preferences; disconnecting reverses
 * this. Closing the window closes the connection if it is still open.
 */
package com.sun.kvem.comm;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.toolbar.SamsungScheme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.theme.SubstanceTheme;

/**
 * Terminal application for COMM port.
 */
public class CommTerminal extends JFrame {
    /**
     * Created once in initComponents and reused across every connect and disconnect cycle.
     */
    private SerialComm comm;
    /**
     * Shared with PropertiesDialog, which can only be opened while disconnected because
     * Preferences is disabled on connect.
     */
    private ComProperties comProp;
    private JTextArea jtextArea;
    private JTextField jtextField;

    /**
     * Kept as fields because the connect and disconnect actions toggle each other's enabled state
     * and that of config and send.
     */
    private ConnectAction connect;
    private DisconnectAction disconnect;
    private SaveAction save;
    private ConfigurationsAction config;
    private SendAction send;

    /**
     * Used both as the preferred size and to centre the window on screen.
     */
    protected static final int DEFAULT_WIDTH = 800;
    protected static final int DEFAULT_HEIGHT = 600;

    /**
     * Read by TerminalOutputStream on every written byte to decide whether to scroll to the end.
     */
    private JCheckBox autoScrollCheckBox;

    /**
     * Installs the Substance look and feel with the SamsungScheme theme; if that fails the trace
     * is printed and the default look and feel stays. The frame is then built and shown on the
     * event dispatch thread.
     */
    public static void main(String[] args) {
        SubstanceLookAndFeel skin = new SubstanceLookAndFeel();
        SubstanceTheme theme = new SubstanceTheme(new SamsungScheme(), "Samsung Scheme", 
                                                  SubstanceTheme.ThemeKind.COLD);
        skin.setCurrentTheme(theme);

        try {
            UIManager.setLookAndFeel(skin);
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
    
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new CommTerminal();
                frame.setVisible(true);
            }
        });
    }

    public CommTerminal() {
        initComponents();
    }

    /**
     * Builds every action before any component, so the actions exist when the buttons and menu
     * items are bound to them.
     */
    private void initComponents() {
        ClearAction clear = new ClearAction();
        CloseAction close = new CloseAction();

        save = new SaveAction();
        config = new ConfigurationsAction();
            connect = new ConnectAction();
            disconnect = new DisconnectAction();

        send = new SendAction();
        // The icon is loaded from the images folder under ToolkitDirs.LIB.
        Image img = new ImageIcon(ToolkitDirs.LIB + "/images/" + "COMM2.png").getImage();
        setIconImage(img);
        comProp = new ComProperties();
        // comm must exist before any action can fire, since connect, send and window close all use
        // it.
        comm = new SerialComm(new TerminalOutputStream(), comProp);

        // Disposing rather than exiting produces the WINDOW_CLOSED event that processWindowEvent
        // relies on.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("COMM Terminal");

        JPanel panel = new JPanel(new BorderLayout());
            jtextArea = new JTextArea();
            jtextArea.setEditable(false);

            JScrollPane scrollPane = new JScrollPane(jtextArea);
            scrollPane.setBorder(BorderFactory.createTitledBorder("Terminal Log"));

        JMenuBar menuBar = new JMenuBar();
            JMenu menuFile = new JMenu("File");
            menuFile.setMnemonic(KeyEvent.VK_F);
            menuBar.add(menuFile);
                JMenuItem itemSave;
                itemSave = new JMenuItem(save);
                JMenuItem itemClose = new JMenuItem(close);
                menuFile.add(itemSave);
                menuFile.add(itemClose);
            JMenu menuEdit = new JMenu("Edit");
            menuEdit.setMnemonic(KeyEvent.VK_E);
            menuBar.add(menuEdit);
                JMenuItem itemConfig = new JMenuItem(config);
                JMenuItem itemClear = new JMenuItem(clear);
                menuEdit.add(itemConfig);
                menuEdit.add(itemClear);

        JPanel jpanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jpanel1.setBorder(BorderFactory.createTitledBorder(""));
        JButton jbutton1 = new JButton(connect);
        JButton jbutton2 = new JButton(disconnect);
        JButton jbutton3 = new JButton(save);
        JButton jbutton4 = new JButton(clear);
        // The window starts disconnected: Disconnect is disabled here, Send below, and the input
        // field is not editable.
        disconnect.setEnabled(false);
        jpanel1.add(jbutton1);
        jpanel1.add(jbutton2);
        jpanel1.add(jbutton3);
        jpanel1.add(jbutton4);

        JPanel statusBar = new JPanel();
        statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.Y_AXIS));
        jtextField = new JTextField();
        jtextField.setEditable(false);
        // Pressing Enter in the input field fires the same SendAction as the Send button.
        jtextField.addActionListener(send);
        JButton jbutton5 = new JButton(send);
        send.setEnabled(false);

        JLabel inputLabel = new JLabel("    Input");
        BorderLayout lm = new BorderLayout();
        lm.setHgap(2);
        JPanel panel6 = new JPanel(lm);

        panel6.add(inputLabel, BorderLayout.WEST);
        panel6.add(jtextField, BorderLayout.CENTER);
        panel6.add(jbutton5, BorderLayout.EAST);

        statusBar.add(panel6);
        statusBar.add(jpanel1);

        JPanel autoScrollPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        autoScrollCheckBox = new JCheckBox("Auto Scrolling");
        autoScrollCheckBox.setSelected(true);
        autoScrollPanel.add(autoScrollCheckBox);

        statusBar.add(autoScrollPanel);

        panel.add(menuBar, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(statusBar, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));

        getContentPane().add(panel);

        /* center the window on screen */
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        // For example, a 1920x1080 screen places the 800x600 window at (560, 240).
        setLocation((screenSize.width - DEFAULT_WIDTH) / 2,
                (screenSize.height - DEFAULT_HEIGHT) / 2);
    
        pack();
    }

    /**
     * WINDOW_CLOSED arrives after dispose, either from the close box or from CloseAction, and the
     * serial port is closed only if still connected. The super call keeps normal listener
     * dispatch.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSED) {
            if (comm.isConnected()) {
                comm.close();
            }
        }
        super.processWindowEvent(e);
    }

    private class ClearAction extends AbstractAction {
        public ClearAction() {
            putValue(NAME, "Clear Console");
            putValue(MNEMONIC_KEY, KeyEvent.VK_L);
        }

        public void actionPerformed(ActionEvent evt) {
            jtextArea.setText("");
        }
    }

    private class SaveAction extends AbstractAction {
        public SaveAction() {
            putValue(NAME, "Save Console");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
        }

        /**
         * Loops on the save dialog so that refusing to overwrite shows it again; the loop ends on
         * cancel or after one write attempt, whether or not the write succeeded.
         */
        public void actionPerformed(ActionEvent evt) {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Save Console ");
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY); 
            fc.addChoosableFileFilter(new TextFileFilter());
            fc.setAcceptAllFileFilterUsed(false);
            boolean done = false;
            boolean replace;
            while (!done) {
                replace = true;
                if(JFileChooser.APPROVE_OPTION == fc.showSaveDialog(CommTerminal.this)) {
                    File selectedFile = fc.getSelectedFile();

                    // A name without .txt gets it appended, so "log" becomes "log.txt", while
                    // "LOG.TXT" is kept as is because the check is lower-cased.
                    if (!selectedFile.getName().toLowerCase().endsWith(".txt"))                             {
                        selectedFile = new File(selectedFile.getAbsolutePath().concat(".txt"));
                    }
                    if (selectedFile.exists()) {
                        int n = JOptionPane
                                .showConfirmDialog(CommTerminal.this, selectedFile + " already exists."
                                                + "\n Do you want to replace it?", "Save As...",
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                        // Answering No or dismissing the confirmation leaves replace false, which
                        // sends the loop back to the dialog.
                        replace = n == JOptionPane.YES_OPTION;
                    }
                    if (replace) {
                        BufferedWriter out;
                        try {
                            out = new BufferedWriter(new FileWriter(selectedFile));
                            out.write(jtextArea.getText());
                            out.close();
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(CommTerminal.this,
                                    "Could not save " + selectedFile + ":\n" + e.getMessage(),
                                    "Save Console", JOptionPane.ERROR_MESSAGE);
                        }
                        // Set even after an IOException, so an error is reported once and the
                        // dialog is not reopened.
                        done = true;
                    }
                } else {
                    done = true;
                }
            }
        }
    }

    /**
     * Accepts directories so the user can navigate, plus files whose text after the last dot is
     * "txt" in any case. "notes.TXT" passes, while ".txt" (dot at index 0) and "a." (nothing after
     * the dot) are rejected.
     */
    public class TextFileFilter extends FileFilter {
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            String extension = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');
            if (i > 0 && i < s.length() - 1) {
                extension = s.substring(i + 1).toLowerCase();
            }
            if (extension != null) {
                if (extension.toLowerCase().equals("txt")) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        public String getDescription() {
            return "txt";
        }
    }
    
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            putValue(NAME, "Close");
            putValue(MNEMONIC_KEY, KeyEvent.VK_L);
        }

        public void actionPerformed(ActionEvent evt) {
            CommTerminal.this.dispose();
        }
    }

    private class ConfigurationsAction extends AbstractAction {
        public ConfigurationsAction() {
            putValue(NAME, "Preferences");
            putValue(MNEMONIC_KEY, KeyEvent.VK_P);
        }

        public void actionPerformed(ActionEvent evt) {
                // The dialog is modal, so this call blocks until it closes; any changes go into
                // the shared comProp.
                new PropertiesDialog(CommTerminal.this, "Preferences", true, comProp)
                        .setVisible(true);
        }
    }

    private class ConnectAction extends AbstractAction {
        public ConnectAction() {
            putValue(NAME, "Connect");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
        }

        public void actionPerformed(ActionEvent evt) {
            try {
                // Controls are switched only after connecting succeeds, so if connect throws the UI
                // stays disconnected.
                comm.connect();
                disconnect.setEnabled(true);
                connect.setEnabled(false);
                config.setEnabled(false);
                jtextField.setEditable(true);
                send.setEnabled(true);
            } catch (Exception e){
                e.printStackTrace();
                JOptionPane.showMessageDialog(CommTerminal.this,
                        "Could not connect:\n" + e.getMessage(),
                        "Connect", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     *  Action for disconnecting from device.
     */
    private class DisconnectAction extends AbstractAction {
        public DisconnectAction() {
            putValue(NAME, "Disconnect");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
        }

        /**
         * Controls are reset before close is called, so the UI returns to the disconnected state
         * even if closing throws; the exception is then only printed.
         */
        public void actionPerformed(ActionEvent evt) {
            try {
                disconnect.setEnabled(false);
                connect.setEnabled(true);
                config.setEnabled(true);
                jtextField.setText("");
                jtextField.setEditable(false);
                send.setEnabled(false);
                comm.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Action for sending data to device.
     */
    private class SendAction extends AbstractAction {
        public SendAction() {
            putValue(NAME, "Send");
            putValue(MNEMONIC_KEY, KeyEvent.VK_N);
        }

        /**
         * The field is cleared only when both sendToDevice calls return normally; if either
         * throws, the typed text remains.
         */
        public void actionPerformed(ActionEvent evt) {
            try {
                comm.sendToDevice(jtextField.getText());
                comm.sendToDevice("");
                jtextField.setText("");
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     *  Output stream as a wrapper for UI text component.
     */
    public class TerminalOutputStream extends OutputStream {
        /**
         * The previous byte written; it is compared with the current one so that a ')' right after
         * a zero byte is hidden.
         */
        private int prevByte; 
        TerminalOutputStream () { }
        public void write(int data) throws IOException {
            String  str = null;
            // Both '\n' and '\r' append "\r\n", so a device sending a "\r\n" pair produces the
            // break twice.
            if  ((char) data == '\n' || (char) data == '\r' ) {
                str = "\r\n";
            } else if (data != 0 && (prevByte != 0 || data != 41)) {
                /*
                 * Zero bytes, and a ')' that directly follows a zero byte,
                 * are not shown in the terminal.
                 */
                str = "" + (char) data;
            }

            // str stays null for a hidden byte.
            jtextArea.append(str);
            // Moving the caret to the end makes the scroll pane follow new output; unticking the
            // box leaves the view where the user put it.
            if(autoScrollCheckBox.isSelected() && str != null) {
                jtextArea.setCaretPosition(jtextArea.getText().length());	
            }
            // Updated for hidden bytes too: bytes 0 then ')' show nothing, while 'a' then ')' show
            // both characters.
            prevByte = data;
        }
    }
}
