/*
 * Shows a window where the user types or browses to an executable's path, then reports whether the
 * entry was accepted. Each public constructor builds the window shell first, then adds text
 * labels, a path field with a browse button, and OK and Cancel buttons. The buttons send their
 * action commands to this object. ok and cancel set the shared locationChanged flag that edit
 * returns after showing the window. When run through main, both buttons end the process instead.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.filechooser.FileFilter;

/**
 * Sets the location for the emulator to use.
 */
public class EmulatorLocationWindow {

     /**
      * Resolves this class once through classForName, caches it in emulatorLocationWindowClass,
      * and passes it to Debug.create to get a logger for this class.
      */
     private static final Debug debug = Debug.create(EmulatorLocationWindow.emulatorLocationWindowClass == null ? (emulatorLocationWindowClass = classForName("com.sun.kvem.util.EmulatorLocationWindow"))
: EmulatorLocationWindow.emulatorLocationWindowClass);



    /**
     * Holds either a modal JDialog or a JFrame. Both implement RootPaneContainer, which createUI
     * relies on when it casts to reach the content pane.
     */
    private final Window window;

    /**
     * Set to true only by ok and reset by edit and cancel, so edit reports false unless OK was
     * accepted.
     */
    private boolean locationChanged = false;

    private JTextField emulatorFilenameField;

    /**
     * Static, so setting it in main makes ok and cancel call System.exit for every instance.
     */
    private static boolean exitAtEnd = false;

    /**
     * Constructs a emulator location window. If the
     * parent parameter is null, the resulting window will be a
     * a frame; otherwise it will be a dialog.
     * @param parent The parent of this window.
     */
    protected EmulatorLocationWindow(JFrame parent, String title) {
        // A parent gives a modal dialog. Without one, a frame is used, and closing it through the
        // title bar runs cancel, exactly like the Cancel button.
        if (parent != null) {
            window = new JDialog(parent, true);
            ((JDialog) window).setTitle(title);
        } else {
            window = new JFrame(title);
            window.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    cancel();
                }
            });
        }
    }

    public EmulatorLocationWindow(JFrame parent,
            String title,
            String multiLineText) {
        this (parent, title);

        // StringTokenizer skips empty tokens, so blank lines vanish: "a\n\nb" becomes two labels,
        // and an empty string gives none.
        StringTokenizer st = new StringTokenizer(multiLineText, "\n");
        String[] lines = new String[st.countTokens()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = st.nextToken();
        }
        createUI(parent, lines);
    }

    public EmulatorLocationWindow(JFrame parent,
            String title, String[] lines) {
        this(parent, title);
        createUI(parent, lines);
    }



    /**
     * Runs the window standalone.
     */
    public static void main(String[] args) {
        // Must be set before either button can be pressed, because ok and cancel read it to decide
        // whether to exit.
        exitAtEnd = true;
        EmulatorLocationWindow window = new EmulatorLocationWindow(null,
                "POSE LOCATION",
                new String[] {"Enter the location of the Palm OS Emulator",
                              "If you do not have POSE installed on your computer",
                              "you can download it from http://palmos.com/"
                              });
        window.edit();
    }

    /**
     * The method that defines the "Browse..." button action.
     * A temporary frame is created as the parent of the JFileChooser
     * and disposed of when it's no longer required.
     */
    public void browse() {

        // The throwaway frame only parents the chooser and is disposed after the dialog closes,
        // whether or not a file was chosen.
        final Window w = new JFrame();

        JFileChooser askDirectory = new JFileChooser();
        // Without the accept-all filter, only directories and files accepted by ExeFileFilter are
        // listed.
        askDirectory.setAcceptAllFileFilterUsed(false);
        askDirectory.setFileFilter(new ExeFileFilter(this));
        askDirectory.setDialogTitle(ToolkitResources.
                getString("EMULATOR_LOCATION"));


        if (askDirectory.showOpenDialog(w) ==
                JFileChooser.APPROVE_OPTION) {
            File emulator = askDirectory.getSelectedFile();
            try {
                // getCanonicalPath can throw IOException. In that case the warning is logged and
                // the field keeps its previous text.
                String emulatorLocation = emulator.getCanonicalPath();
                debug.println(3, "Emulator located at -> " + emulatorLocation);
                emulatorFilenameField.setText(emulatorLocation);
             }catch (IOException e) {
                Debug.warning("Could not file path.");
            }
        }
        w.dispose();
    }

    /**
     * The method that defines the Cancel button's action. Hides this
     * window.
     */
    public void cancel() {
        // Clearing the flag makes a pending edit call report false even if OK was accepted
        // earlier.
        locationChanged = false;
        window.setVisible(false);
        if (exitAtEnd) {
            System.exit(0);
        }
    }

    /**
     * Creates the pane with the location-setting widgets.
     * @return A panel with these config widgets.
     */
    public JPanel createEmulatorLocationPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder(ToolkitResources.
                getString("DESTINATION_FOLDER")));
        Container box = Box.createHorizontalBox();
        // Assigned here rather than at construction, so getEmulatorFilename, ok and the
        // OK-enabling condition all need createEmulatorLocationPanel to have run first.
        emulatorFilenameField = new JTextField(20);
        box.add(emulatorFilenameField);
        box.add(Box.createHorizontalStrut(25));
        AbstractButton browse = new JButton( ToolkitResources.getString(
                "BROWSE") + "...");
        // The command string is the same as the name of the browse method.
        browse.setActionCommand("browse");
        browse.addActionListener(new ActionReflector(this));
        box.add(browse);
        panel.add(box);
        return panel;
    }


    private void createUI(JFrame parent, String[] lines) {

        Container top = Box.createVerticalBox();
        top.add(Box.createVerticalStrut(5));
        // Each line becomes its own JLabel stacked vertically, with 5 pixels of space above and 25
        // below.
        for (int i = 0; i < lines.length; i++) {
            JLabel label = new JLabel(lines[i]);
            top.add(label);
        }
        top.add(Box.createVerticalStrut(25));

        ((RootPaneContainer) window).getContentPane().add("North", top);
        ((RootPaneContainer) window).getContentPane().add("Center", createEmulatorLocationPanel());

        // Creates the lower pane with the OK and Cancel buttons.
        AbstractButton ok = new JButton( ToolkitResources.getString("OK"));
        AbstractButton cancel = new JButton( ToolkitResources.getString(
                "CANCEL"));
        ok.setActionCommand("ok");
        cancel.setActionCommand("cancel");

        // OK starts disabled. The condition below returns true only when the trimmed field text is
        // non-empty, so "   " leaves it false.
        ok.setEnabled(false);
        StateCondition ok_sc = new StateCondition() {
            public boolean enable(Component component, DocumentEvent evt) {

                return !(emulatorFilenameField.getText().trim().equals(""));
            }
        };
        emulatorFilenameField.getDocument().addDocumentListener(
            new StateController(ok,
            ok_sc));

        Container box = new JPanel();
        box.setLayout(new FlowLayout(FlowLayout.RIGHT));
        box.add(ok);
        box.add(cancel);
        ActionReflector reflector = new ActionReflector(this);
        ok.addActionListener(reflector);
        cancel.addActionListener(reflector);

        Container bottom = Box.createVerticalBox();
        bottom.add(Box.createVerticalStrut(17));
        bottom.add(new JSeparator());
        bottom.add(Box.createVerticalStrut(13));
        bottom.add(box);

        ((RootPaneContainer) window).getContentPane().add("South", bottom);
        // pack sizes the window from its contents, which WindowUtils.center then needs in order to
        // position it against the parent.
        window.pack();

        WindowUtils.center(window, parent);
    }

    /**
     * Shows the window for editing the location.
     * @return True if the location was accepted with OK, False otherwise.
     */
    public boolean edit() {
        locationChanged = false;
        // For the modal dialog, setVisible blocks until ok or cancel hides the window, so the flag
        // read afterwards is the user's answer.
        window.setVisible(true);
        return locationChanged;
    }

    /**
     * Gets the emulator's filename.
     * @return The filename for the emulator.
     */
    public String getEmulatorFilename() {
        // Trimming means surrounding spaces are never part of the returned path, and a blank field
        // yields "".
        return emulatorFilenameField.getText().trim();
    }

    /**
     * The method that defines the OK button's action. Hides this
     * window if a filename has been entered.
     */
    public void ok() {
        String filename = getEmulatorFilename();

        // ok is public and can run without the button. An empty trimmed name leaves the window
        // open and locationChanged false.
        if (filename.equals("")) {

           return;
        }

        locationChanged = true;
        window.setVisible(false);

        if (exitAtEnd) {
            System.exit(0);
        }
    }

    static Class emulatorLocationWindowClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
     * can appear in a static field initializer.
     */
    static Class classForName(String className) {
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clazz;
    }

    static class ExeFileFilter extends FileFilter {

        private final EmulatorLocationWindow owner;

        ExeFileFilter(EmulatorLocationWindow owner) {
            this.owner = owner;
        }

        /**
         * Accepts all directories and  exe files.
         */
        public boolean accept(File f) {
           // Directories are accepted so the user can navigate into them. Lowercasing the name
           // makes the suffix test case-insensitive, so "EMU.EXE" passes.
           return (f.isDirectory() ||
              (f.getName().toLowerCase().endsWith(".exe")));
        }

        public String getDescription() {
           // Label shown for this filter in the chooser's file type list, taken from
           // ToolkitResources.
           return ToolkitResources.getString("EXE_FILES");
        }
    }
}
