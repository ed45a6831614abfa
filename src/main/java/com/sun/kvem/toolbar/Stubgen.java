/*
 * Runs a modal Swing dialog that collects a WSDL location, output directory, Java package and CLDC
 * version, then generates client stubs by passing command-line style arguments to CompileTool172
 * on a background thread. The constructor builds the form and blocks while the dialog is shown.
 * Button presses reach the public ok, cancel and browse handlers. ok validates the input, writes a
 * temporary XML configuration, assembles the argument array and starts the worker thread. It then
 * blocks on a modal progress dialog until the worker finishes, and reads the result the worker
 * stored in a shared field.
 */
package com.sun.kvem.toolbar;

import com.sun.j2mews.sg.CompileTool172;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.ktools.ToolLoader;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ResourceButton;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Runs in one of two modes fixed at construction: project mode derives the src and tmpclasses
 * directories and the CLDC version from the project, while standalone mode lets the user edit the
 * output path and pick the version.
 */
public class Stubgen extends ToolLoader {

    private Frame frame;
    private JDialog dialog;
    private ActionReflector actionListener;
    private ButtonGroup cldcButtonGroup;

    private JTextField wsdlPath;
    private JTextField outputPackage;
    /**
     * Holds a JLabel in project mode and a JTextField otherwise, so every cast to JTextField below
     * sits on a path that is reached only in standalone mode.
     */
    private JComponent outputPath;

    private String cldc10;
    private String cldc11;

    /**
     * In project mode this is the project's src directory and is passed with -s; in standalone
     * mode ok() overwrites it with the text field's contents before use.
     */
    private String outputPathStr;
    /**
     * Stays null in standalone mode, which is how ok() decides whether to create a class output
     * directory.
     */
    private String outputClassPathStr;
    /**
     * Taken from the browse button's height so that the package row, which has no button, can
     * reserve the same height and line up with the WSDL row.
     */
    private int textFieldHeight;
    private boolean isFromProject;

    private static final Debug debug = Debug.create(Stubgen.class);
    public static final String STUBGEN_FILE_EXT = "wsdl"; //NOI18N
    /**
     * Written by the worker thread and read by ok() only after the modal progress dialog has been
     * disposed, which finish() does after run() has returned.
     */
    private boolean retValue = false;
    /**
     * Created in ok() before the worker starts, because the worker calls start() and finish() on
     * it.
     */
    private StubgenProgressIndicator progress;

    private static final String DEFAULT_PREFS_LOC =
        ToolkitDirs.LIB + File.separator + "emulator.properties"; //NOI18N

    /**
     * The dialog is modal, so setVisible(true) at the end of this constructor does not return
     * until ok() or cancel() disposes the dialog.
     */
    public Stubgen(Frame frame, String path, boolean isFromProject) {
        this.frame = frame;
        this.outputPathStr = canonical(path);
        this.isFromProject = isFromProject;

        dialog = new JDialog(frame, true); // modal
        dialog.setTitle(ToolkitResources.getString("STUBGEN_DIALOG")); //NOI18N

        // In project mode the canonical project root gains src for sources and tmpclasses for
        // compiled classes; for example /p/app gives /p/app/src and /p/app/tmpclasses.
        if (isFromProject) {
            this.outputPathStr = canonical(path) + File.separator + "src"; //NOI18N
            this.outputClassPathStr = canonical(path) + File.separator + "tmpclasses"; //NOI18N
        }

        AccessibleContext accessibleContext = dialog.getAccessibleContext();
        accessibleContext.setAccessibleName(
                ToolkitResources.getString("STUBGEN_ACCESSIBLE_NAME")); //NOI18N
        accessibleContext.setAccessibleDescription(
                ToolkitResources.getString("STUBGEN_ACCESSIBLE_DESCRIPTION")); //NOI18N

        // Every button gets this listener, and its lowercased resource name becomes the action
        // command, e.g. OK gives ok and STUBGEN_WSDL_BROWSE gives stubgen_wsdl_browse, which match
        // the public handler methods below.
        actionListener = new ActionReflector(this);

        JButton okButton = makeButton("OK");
        JButton cancelButton = makeButton("CANCEL");

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        // createWSDLComponent must run before createOutputPackageComponent, because it sets
        // textFieldHeight, which the package row reads.
        JComponent wsdlComp = createWSDLComponent();
        JComponent outputComp = createOutputPathComponent();
        JComponent packageComp = createOutputPackageComponent();
        JComponent cldcComp = createCldcVerComponent();

        Box dialogPanel = Box.createVerticalBox();
        dialogPanel.setBorder(margin());
        dialogPanel.add(wsdlComp);
        dialogPanel.add(outputComp);
        dialogPanel.add(packageComp);
        dialogPanel.add(cldcComp);

        dialog.getContentPane().add(BorderLayout.SOUTH, buttonPanel);
        dialog.getContentPane().add(BorderLayout.CENTER, dialogPanel);
        // Pads the preferred size by 30 pixels in each direction so the margins do not crowd the
        // fields.
        dialog.setSize(dialog.getPreferredSize().width + 30,
                dialog.getPreferredSize().height + 30);
        dialog.setResizable(true);
        WindowUtils.center(dialog, frame);
        dialog.setVisible(true);
        okButton.requestFocus();
    }

    /**
     * Builds the label and the text field plus browse button row, capping each row's height at its
     * preferred height so the vertical Box does not stretch it.
     */
    private JComponent createWSDLComponent() {
        JLabel wsdlLabel = new ResourceLabel("STUBGEN_WSDL_LABEL");
        wsdlLabel.setBorder(margin());
        wsdlLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                wsdlLabel.getPreferredSize().height));
        wsdlLabel.setAlignmentX(0.5f);

        wsdlPath = new JTextField(20);

        JButton pathButton = makeButton("STUBGEN_WSDL_BROWSE");

        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setBorder(margin());
        textPanel.add(wsdlPath, BorderLayout.CENTER);
        textPanel.add(pathButton, BorderLayout.EAST);

        textFieldHeight = pathButton.getPreferredSize().height;

        textPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                textPanel.getPreferredSize().height));

        Box comp = Box.createVerticalBox();
        comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        comp.setAlignmentX(0.5f);
        comp.add(wsdlLabel);
        comp.add(textPanel);
        return comp;
    }

    /**
     * Falls back to the given string when resolution throws; a null path makes the File
     * constructor throw, which is caught, so null comes back unchanged.
     */
    private String canonical(String path) {
        String cPath = path;
        try {
            cPath = new File(path).getCanonicalPath();
        } catch (Exception ex) {
            //NOOP
        }
        return cPath;
    }

    /**
     * Adds a rigid area of textFieldHeight on the right in place of a browse button, so this row
     * is as tall as the WSDL row.
     */
    private JComponent createOutputPackageComponent() {

        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setBorder(margin());
        outputPackage = new JTextField(20);
        textPanel.add(outputPackage, BorderLayout.CENTER);
        textPanel.add(Box.createRigidArea(new Dimension(0, textFieldHeight)),
                BorderLayout.EAST);
        textPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                textPanel.getPreferredSize().height));
        Box comp = Box.createVerticalBox();
        comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        comp.setAlignmentX(0.5f);
        JLabel label = new ResourceLabel("STUBGEN_PACKAGE_LABEL");
        label.setBorder(margin());
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                label.getPreferredSize().height));
        label.setAlignmentX(0.5f);
        comp.add(label);
        comp.add(textPanel);
        return comp;
    }

    private JComponent createOutputPathComponent() {
        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setBorder(margin());

        // In project mode the output path is fixed and only displayed; standalone mode gives an
        // editable field with a directory browser.
        if (isFromProject) {
            outputPath = new JLabel(outputPathStr);
            outputPath.setBorder(margin());
        } else {
            outputPath = new JTextField(20);
            ((JTextField) outputPath).setText(outputPathStr);
            JButton pathButton = makeButton("STUBGEN_OUTPUT_BROWSE");
            textPanel.add(pathButton, BorderLayout.EAST);
        }

        textPanel.add(outputPath, BorderLayout.CENTER);
        textPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, textPanel.getPreferredSize().height));
        Box comp = Box.createVerticalBox();
        comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        comp.setAlignmentX(0.5f);

        // In project mode the section title is a titled border, since the fixed path label needs
        // no separate caption.
        if (isFromProject) {
            comp.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("STUBGEN_OUTPUT_LABEL"))); //NOI18N
        } else {
            JLabel label = new ResourceLabel("STUBGEN_OUTPUT_LABEL");
            label.setBorder(margin());
            label.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                    label.getPreferredSize().height));
            label.setAlignmentX(0.5f);
            comp.add(label);
        }

        comp.add(textPanel);
        return comp;
    }

    /**
     * In project mode only a label showing the project's version appears, and cldcButtonGroup
     * stays null.
     */
    private JComponent createCldcVerComponent() {
        cldc10 = ToolkitResources.getString("CLDC10"); //NOI18N
        cldc11 = ToolkitResources.getString("CLDC11"); //NOI18N

        Box comp = Box.createVerticalBox();
        comp.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("CLDC_VERSION"))); //NOI18N
        comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        comp.setAlignmentX(0.5f);

        if (isFromProject) {
            JLabel jLabel = new JLabel(getProjectCldcVersion());
            jLabel.setBorder(margin());
            comp.add(jLabel);
        } else {
            JRadioButton jrb10 = new JRadioButton(cldc10);
            jrb10.setActionCommand(cldc10);

            JRadioButton jrb11 = new JRadioButton(cldc11);
            jrb11.setActionCommand(cldc11);

            cldcButtonGroup = new ButtonGroup();

            // getDefaultCldcVersion returns cldc11, so the 1.1 button starts selected, and 1.0 is
            // chosen only if the default differs from cldc11.
            if (!getDefaultCldcVersion().equals(cldc11)) {
                jrb10.setSelected(true);
            } else {
                jrb11.setSelected(true);
            }

            cldcButtonGroup.add(jrb10);
            cldcButtonGroup.add(jrb11);

            comp.add(jrb10);
            comp.add(jrb11);
        }
        return comp;
    }

    /**
     * Reads the tooltip from name_HELP and the mnemonic from the first character of name_SHORTCUT;
     * an empty shortcut string would make charAt(0) throw.
     */
    private JButton makeButton(String name) {
        JButton button = new ResourceButton(name, name.toLowerCase());
        button.setFocusable(true);
        button.setToolTipText(ToolkitResources.getString(name + "_HELP")); //NOI18N
        button.setMnemonic(ToolkitResources.getString(name + "_SHORTCUT").charAt(0)); //NOI18N
        button.addActionListener(actionListener);
        return button;
    }

    private Border margin() {
        return BorderFactory.createEmptyBorder(5, 5, 5, 5);
    }

    private String getDefaultCldcVersion() {
        return cldc11;
    }

    /**
     * Maps the project configuration string to the localized label; any value other than CLDC1.0
     * or CLDC1.1, including null, logs a warning and falls back to 1.1.
     */
    private String getProjectCldcVersion() {
        ProjectSettings ps = ProjectSettings.getInstance();
        String projectCldc = ps.getConfiguration();

        debug.println(1, "CLDC version is {0}", projectCldc); //NOI18N

        if ("CLDC1.1".equals(projectCldc)) { //NOI18N
            return cldc11;
        } else if ("CLDC1.0".equals(projectCldc)) { //NOI18N
            return cldc10;
        }
        Debug.warning("Could not determine project configuration"); //NOI18N
        return cldc11;
    }

    /**
     * Relies on cldcButtonGroup, which exists only in standalone mode, and on one button always
     * being selected, which the constructor ensures.
     */
    private String getChoosenCldcVersion() {
        return cldcButtonGroup.getSelection().getActionCommand();
    }

    // Escapes a value for use inside a double-quoted XML attribute
    private static String escapeXmlAttribute(String value) {
        // A null value passes through as null, so createTemporaryConfig would write the text null
        // into the attribute.
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;"); //NOI18N
                    break;
                case '<':
                    sb.append("&lt;"); //NOI18N
                    break;
                case '>':
                    sb.append("&gt;"); //NOI18N
                    break;
                case '"':
                    sb.append("&quot;"); //NOI18N
                    break;
                case '\'':
                    sb.append("&apos;"); //NOI18N
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when the path is null or when creating, writing or closing the file fails;
     * callers treat null as invalid WSDL input.
     */
    private static File createTemporaryConfig(String path, String clas) {
        if (path == null) {
            return null;
        }
        // Both values are escaped because they are placed inside double-quoted attributes; for
        // example a path containing & would otherwise produce malformed XML.
        String configString = //NOI18N
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + //NOI18N
                "<configuration\n" + //NOI18N
                "   xmlns=\"http://java.sun.com/xml/ns/jax-rpc/ri/config\">\n" + //NOI18N
                "   <wsdl location=\"" + escapeXmlAttribute(path) + "\"\n" + //NOI18N
                "      packageName=\"" + escapeXmlAttribute(clas) + "\">\n" + //NOI18N
                "   </wsdl>\n" + //NOI18N
                "</configuration>\n"; //NOI18N

        FileOutputStream out = null;
        try {
            File file = File.createTempFile("config_", ".xml"); //NOI18N
            // deleteOnExit is a backstop for ok(), which deletes the file itself on every path
            // after creating it.
            file.deleteOnExit();
            out = new FileOutputStream(file);
            out.write(configString.getBytes("UTF-8")); //NOI18N
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A return in finally replaces the earlier return of the file, so a failed
                    // close also reports failure.
                    return null;
                }
            }
        }
    }

    /**
     * Non-file URLs such as http ones are returned as is and never checked; a file URL such as
     * file:/tmp/a.wsdl becomes /tmp/a.wsdl; plain paths throw MalformedURLException and are kept.
     * The result must name a readable file, or null comes back.
     */
    private static String validWsdlURL(String path) {
        try {
            URL url = new URL(path);
            if (!"file".equals(url.getProtocol())) { //NOI18N
                return path;
            }
            path = url.getPath();
        } catch (MalformedURLException ex) {
            //NOOP
        }
        return (new File(path).canRead()) ? path : null;
    }

    /**
     * Validation failures show an error and return with the dialog still open; only after they
     * pass is the dialog disposed and generation started.
     */
    public void ok() {
        boolean isCldc11 = false;
        if (isFromProject) {
            isCldc11 = getProjectCldcVersion().equals(cldc11);
        } else {
            isCldc11 = getChoosenCldcVersion().equals(cldc11);
        }

        String wsdlPathName = validWsdlURL(wsdlPath.getText());
        String pkgName = outputPackage.getText();
        // Trimming means a package name made only of spaces counts as empty and fails the check
        // further down.
        if (pkgName == null) {
            pkgName = ""; //NOI18N
        } else {
            pkgName = pkgName.trim();
        }

        // A null WSDL path, from an unreadable file, gives a null configFile; that is reported
        // here before the dialog closes, so the user can correct the input.
        File configFile = createTemporaryConfig(wsdlPathName, pkgName);
        if (configFile == null) {
            JOptionPane.showMessageDialog(frame,
                    ToolkitResources.getString("STUBGEN_WSDL_MESSAGE"), //NOI18N
                    ToolkitResources.getString("STUBGEN_ERROR_TITLE"), //NOI18N
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The CLDC choice reaches the tool only as one of these two flags.
        String cldcParam = isCldc11 ? "-cldc1.1" : "-cldc1.0"; //NOI18N
        String httpProxy = null;
        String[] args;

        try {
            // Any failure reading the emulator properties is swallowed, leaving httpProxy null so
            // no proxy argument is passed.
            PropertiesFile pf = new PropertiesFile(new File(DEFAULT_PREFS_LOC));
            String proxyHost = pf.getProperty("http.proxyHost"); //NOI18N
            if (proxyHost != null && proxyHost.length() != 0) {
                String proxyPort = pf.getProperty("http.proxyPort"); //NOI18N
                if (proxyPort == null || proxyPort.length() == 0) {
                    // A host with no port gets port 8080, so host proxy with a blank port gives
                    // -httpproxy:proxy:8080.
                    proxyPort = "8080"; //NOI18N
                }
                httpProxy = "-httpproxy:" + proxyHost + ":" + proxyPort; //NOI18N
            }

        } catch (Exception ex) {
            ;
        }

        boolean hasProxy = (httpProxy != null);

        if (!isFromProject) {
            outputPathStr = ((JTextField) outputPath).getText();

            int index = 0;

            // Five fixed slots plus one for the proxy, e.g. -httpproxy:h:p -gen -d /out -cldc1.1
            // /tmp/config_1.xml.
            args = new String[5 + (hasProxy ? 1 : 0)];

            if (hasProxy) {
                args[index++] = httpProxy;
            }

            args[index++] = "-gen"; //NOI18N
            args[index++] = "-d"; //NOI18N
            args[index++] = outputPathStr;
            args[index++] = cldcParam;
            args[index++] = configFile.getAbsolutePath();

        } else {
            int index = 0;

            // Seven fixed slots plus one for the proxy: sources go to the -s directory and classes
            // to the -d directory.
            args = new String[7 + (hasProxy ? 1 : 0)];

            if (hasProxy) {
                args[index++] = httpProxy;
            }

            args[index++] = "-gen"; //NOI18N
            args[index++] = "-s"; //NOI18N
            args[index++] = outputPathStr;
            args[index++] = "-d"; //NOI18N
            args[index++] = outputClassPathStr;
            args[index++] = cldcParam;
            args[index++] = configFile.getAbsolutePath();
        }

        for (int i = 0; i < args.length; i++) {
            debug.println(1, "arg{0}: {1}", i, args[i]); //NOI18N
        }

        // Checked after the arguments are built, so the temporary config already exists and must
        // be deleted before returning with the dialog still open.
        if (pkgName.length() == 0 || !(new File(outputPathStr)).exists()) {

            JOptionPane.showMessageDialog(frame,
                    ToolkitResources.getString("STUBGEN_NEXISTS_MESSAGE"), //NOI18N
                    ToolkitResources.getString("STUBGEN_ERROR_TITLE"), //NOI18N
                    JOptionPane.ERROR_MESSAGE);
            configFile.delete();
            return;
        }

        // From here on the user can no longer correct input; any later failure is reported only
        // through retValue.
        dialog.setVisible(false);
        dialog.dispose();

        // mkdir creates only the last path element, so tmpclasses is made only if the project
        // directory already exists.
        if (outputClassPathStr != null) {
            (new File(outputClassPathStr)).mkdir();
        }

        // Create a thread to load and execute the CompileTool to produce stubs
        // for the web service.  
        Thread runner = new Thread() {

            @Override
            public void run() {

                // Blocks until the progress window has opened, so finish() cannot dispose it
                // before it is shown.
                progress.start();

                try {

                    // Create a new instance of CompileTool using our custom ClassLoader
                    CompileTool172 tool = new CompileTool172(System.out, "ktoolbar"); //NOI18N

                    // Run the CompileTool.
                    retValue = tool.run(args);
                } catch (Throwable t) {
                    debug.exception(1, t);
                    Debug.warning(t.toString());
                }
                // Close the progress dialog
                progress.finish();
            }
        };
        // The tool runs with the class loader inherited from ToolLoader as its context loader.
        runner.setContextClassLoader(toolLoader);

        debug.println(1,
                ToolkitResources.format("STUBGEN_GENERATING", wsdlPath.getText())); //NOI18N
        progress = new StubgenProgressIndicator(dialog);
        runner.start();
        // The progress dialog is modal, so this call returns only after finish() has disposed it,
        // which happens after tool.run has returned or thrown.
        progress.setVisible(true);

        // Report failure
        if (!retValue) {
            // retValue is still false if the tool threw, so exceptions are reported the same way
            // as a false result.
            JOptionPane.showMessageDialog(frame,
                    ToolkitResources.getString("STUBGEN_ERROR_MESSAGE"), //NOI18N
                    ToolkitResources.getString("STUBGEN_ERROR_TITLE"), //NOI18N
                    JOptionPane.ERROR_MESSAGE);
        } else {
            debug.println(1,
                    ToolkitResources.getString("STUBGEN_SUCCESS")); //NOI18N
        }
        configFile.delete();
    }

    public void cancel() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * With an empty WSDL field the chooser opens in the output directory, using the stored string
     * in project mode and the text field otherwise.
     */
    public void stubgen_wsdl_browse() {
        String startPath = wsdlPath.getText();
        if (startPath == null || startPath.trim().length() == 0) {
            if (isFromProject) {
                startPath = outputPathStr;
            } else {
                startPath = ((JTextField) outputPath).getText();
            }
        }
        SmartFileChooser chooser = new SmartFileChooser(startPath);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addExtFilter(STUBGEN_FILE_EXT,
                ToolkitResources.getString("STUBGEN_FILE_FILTER_DESC")); //NOI18N
        if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
            wsdlPath.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    public void stubgen_output_browse() {
        // Reached only from the output browse button, which exists only in standalone mode, so the
        // cast to JTextField holds.
        SmartFileChooser chooser = new SmartFileChooser(((JTextField) outputPath).getText());
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.askBeforeOverriteFile(false);
        if (chooser.showDialog(dialog,
                ToolkitResources.getString("STUBGEN_OUTPUT_DIALOG")) == JFileChooser.APPROVE_OPTION) { //NOI18N
            ((JTextField) outputPath).setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Modal progress window shared between the event thread and the worker: the worker waits in
     * start() until windowOpened signals that the window is showing, then finish() completes the
     * bar and disposes the window.
     */
    private static class StubgenProgressIndicator extends JDialog implements WindowListener {

        private JProgressBar progress = new JProgressBar(0, 100);
        private JLabel stage = new JLabel(ToolkitResources.getString("STUBGEN_RUNNING")); //NOI18N
        /**
         * Guarded by this object's monitor; it records an open that happened before start() began
         * waiting, so start() does not wait for a notify that has already been sent.
         */
        private boolean opened = false;

        public StubgenProgressIndicator(JDialog parent) {
            super(parent, true); // modal
            WindowUtils.center(this, parent);
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            setTitle(ToolkitResources.getString("STUBGEN_PROGRESS")); //NOI18N
            getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
            getContentPane().add(stage);
            getContentPane().add(progress);
            pack();
            addWindowListener(this);
        }

        public void start() {
            // wait for the window to open if necessary
            synchronized (this) {
                // A single wait with no loop; an interrupt or spurious wakeup just lets the worker
                // continue to set the bar.
                if (!opened) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
            progress.setValue(50);
        }

        public void finish() {
            progress.setValue(100);
            try {
                // Leaves the full bar visible for 300 ms before the window closes.
                Thread.sleep(300);
            } catch (InterruptedException ie) {
            }
            dispose();
        }

        public void windowActivated(WindowEvent evt) {
        }

        public void windowClosed(WindowEvent evt) {
        }

        public void windowClosing(WindowEvent evt) {
        }

        public void windowDeactivated(WindowEvent evt) {
        }

        public void windowDeiconified(WindowEvent evt) {
        }

        public void windowIconified(WindowEvent evt) {
        }

        /**
         * Sets the flag and wakes the worker waiting in start(); runs once, when the modal dialog
         * first appears.
         */
        public void windowOpened(WindowEvent evt) {
            synchronized (this) {
                opened = true;
                notify();
            }
        }
    }
}
