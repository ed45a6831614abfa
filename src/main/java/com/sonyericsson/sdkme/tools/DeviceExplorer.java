/*
 * Runs a Swing tool that sends commands to a connected device through a command service and shows
 * the results. main builds the single instance, creates every Swing Action and the main window,
 * then starts a background refresh. A refresh asks the device for its "about" data and then its
 * MIDlet list. It passes the parsed results to the tree and info panels and switches the action
 * set between connected and disconnected states. Each action sends one named command with a small
 * argument list, shows the reply's code as status text, and opens an error display for nonzero
 * codes. The selected, running and started MIDlet fields are shared state read by the actions and
 * changed through public setters and command replies.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.tree.ExpandVetoException;

/**
 * Class for the gui tool.
 */
public class DeviceExplorer {

    /** Instance holder. */
    private static DeviceExplorer instance = null;

    /** Set while a refresh is running. */
    private boolean refreshInProgress = false;

    /** toolAssistant. */
    ToolAssistant toolAssistant = null;

    /** DeviceService. */
    private DeviceService commandRunner = null;

    /** ResourceBundle. */
    ResourceBundle messages = null;

    /** ResourceBundle. */
    ResourceBundle descriptions = null;

    /** GuiToolWindow. */
    GuiToolWindow mainFrame = null;

    /** DeviceTreePanel. */
    DeviceTreePanel midletListPanel = null;

    /** DeviceInfoPanel. */
    DeviceInfoPanel detailsPanel = null;

    /** OutputPanel. */
    OutputPanel outputPanel = null;

    /** JLabel. */
    JLabel statusLabel = null;

    /** InstallDialog. */
    InstallDialog installDialog = null;

    /** Start action. */
    Action startAction = null;

    /** Trace flag. */
    boolean traceEnabled = false;

    /** Serial network flag. */
    boolean serialNetworkEnabled = false;

    /**
     * Every action field from here down is built in createActions. setConnectedState and
     * setDisconnectedState toggle them as a group, and the getters below expose them to the window
     * and panels.
     */
    Action stopAction = null;

    Action pauseAction = null;

    Action resumeAction = null;

    Action removeAction = null;

    /**
     * Sends "rmsdelete" with the selected MIDlet's id, then starts a refresh.
     */
    Action rmsDeleteAction = null;

    Action gcAction = null;

    Action propertiesAction = null;

    Action installAction = null;

    Action exitAction = null;

    Action clearAction = null;

    Action refreshAction = null;

    /**
     * The memory and storage actions write the formatted reply into the output panel, not into the
     * status bar.
     */
    Action memoryAction = null;

    Action storageAction = null;

    /** MidletInfo. */
    com.sonyericsson.sdkme.common.MidletEntry runningMidlet = null;

    /** MidletEntry. */
    MidletEntry selectedMidlet = null;

    /** MidletInfo. */
    com.sonyericsson.sdkme.common.MidletEntry startedMidlet = null;

    /** File. */
    File startDir = null;

    /**
     * Main method.
     * @param args Cmd args
     * @throws ExpandVetoException 
     */
    public static void main(final String[] args) throws ExpandVetoException {
        // The static instance is assigned before createActions because the action bodies and
        // runRefresh reach the output panel through instance.flushOutput().
        instance = new DeviceExplorer();
        instance.createActions();

        // refresh has to follow createActions: runRefresh writes to statusLabel, outputPanel and
        // both panels, and all of these are created there. The refresh runs on a daemon thread, so
        // main returns at once and that thread does not hold the JVM open by itself.
        instance.refresh();
    }

    /**
     * Create the DeviceExplorer.
     */
    private DeviceExplorer() {
        new Vector();

        // load default settings
        initToolAssistant();
        // The service is given the same ToolAssistant, so initToolAssistant must run first or the
        // service would get null.
        commandRunner = new DeviceService(toolAssistant);

        // set start dir for dialogs
        String startdir = SdkUtil.getSetting("setting.guitool.startdir");
        // startDir is set only when the setting exists. Otherwise it stays null for the dialogs
        // that read getStartDir.
        if (startdir != null) {
            setStartDir(new File(startdir));
        }

        // parse default timeout
        try {
            // The timeout is only checked here; the parsed number is not kept. A non-numeric value
            // is logged at level 2 together with the raw text, and construction goes on.
            // Long.parseLong(null) also throws NumberFormatException, so a missing property is
            // logged the same way.
            Long.parseLong(toolAssistant.getProperty("timeout.tool"));
        } catch (NumberFormatException e) {
            toolAssistant.log("invalid timeout: "
                    + toolAssistant.getProperty("timeout.tool"), 2);
        }

        // get trace and serial settings
        traceEnabled = SdkUtil.getBooleanSetting("setting.kvm.trace", false);
        // Both flags default to false when the setting is absent. They later become the letters
        // "t" and "s" in the start command's flags argument.
        serialNetworkEnabled = SdkUtil.getBooleanSetting("setting.kvm.serialntwk", false);
    }

    /**
     * Creates the tool assistant with the configured log level.
     */
    private final void initToolAssistant() {
        // The level starts at 0. parseLevel is also given 0 as its fallback, and a
        // NumberFormatException leaves the 0 in place, so a bad or missing "guitool.loglevel"
        // always yields level 0.
        int level = 0;
        try {
            final String levelString = SdkUtil.loadConfig().getProperty("guitool.loglevel");
            level = SdkLogger.parseLevel(levelString, 0);
        } catch (NumberFormatException e) {
            // use default
        }

        // The configuration is loaded a second time to read the log file path. The ToolAssistant
        // created here is shared by logging, message translation and the command service.
        toolAssistant = new ToolAssistant(SdkUtil.loadConfig().getProperty("logfile.guitool"),
                level);
    }

    /**
     * Refetch phone info.
     */
    public final void refresh() {
        // The test and the set happen together under the instance lock, so two near-simultaneous
        // calls start only one refresh. The second call logs at level 3 and returns. runRefresh
        // clears the flag when it finishes.
        synchronized (this) {
            if (refreshInProgress) {
                log("Refresh() not started (already in progress).", 3);
                return;
            }
            refreshInProgress = true;
        }

        log("Refresh() started.", 3);
        final Runnable refreshTask = new Runnable() {
            public void run() {
                runRefresh();
            }
        };
        // The refresh runs off the caller's thread, so an action handler that calls refresh()
        // returns while the device is still being queried.
        final Thread thread = new Thread(refreshTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queries phone and MIDlet info and updates the views.
     */
    private final void runRefresh() {
        // Selection and running MIDlet are cleared before the query. When updateActionStates runs
        // after a successful refresh, start, remove, rmsdelete and properties therefore stay
        // disabled until a new selection is set and updateActionStates is called again.
        setSelectedMidlet(null);
        setRunningMidlet(null);

        // flush output
        log("Refresh - opening handset System.out ...", 0);
        // flushOutput restarts the output panel's reader, followed by a 300 ms pause before the
        // first command. An interrupt only ends the pause early.
        instance.flushOutput();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Ignore the InterruptedException
        }

        // about
        XmlElement response;
        log("Refresh - querying phone info ...", 0);
        response = queryPhoneInfo();
        // The reply must be an element named "about", compared case-insensitively. A null reply
        // (the query hit an exception) or any other element takes the else branch, and the MIDlet
        // list is then never requested.
        if (response != null && response.getName().equalsIgnoreCase("about")) {
            final AboutInfo info = SdkUtil.parseAboutInfo(response);
            updateViews(info);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Ignore the InterruptedException
            }

            // midlets
            log("Refresh - querying MIDlet info ...", 0);
            // The MIDlet list is requested only after the about reply was accepted. The same name
            // check applies, this time for "midlets".
            response = queryMidlets();
            if (response != null && response.getName().equalsIgnoreCase("midlets")) {
                final List midlets = SdkUtil.parseMidlets(response);
                updateMidletList(midlets);
                // The connected state is applied first and then refined by updateActionStates,
                // which re-enables only the selection-dependent actions whose MIDlet field is set.
                instance.setConnectedState();
                instance.updateActionStates();
            } else {
                // A "status" reply is turned into a message key built from its code attribute; for
                // example, code "3" gives "common.status.3". Any other reply uses the general
                // default key. Both cases end in the disconnected state.
                if (response != null && response.getName().equalsIgnoreCase("status")) {
                    showStatusMessage("common.status." + response.getAttribute("code"));
                } else {
                    showStatusMessage("common.error.general.default");
                }
                setDisconnectedState();
            }
        } else {
            // Same failure handling as for the MIDlet query, used when the about query fails.
            if (response != null && response.getName().equalsIgnoreCase("status")) {
                showStatusMessage("common.status." + response.getAttribute("code"));
            } else {
                showStatusMessage("common.error.general.default");
            }
            setDisconnectedState();
        }

        // done!
        log("Refresh - done.", 0);
        // Both the success path and the failure paths reach this line, so the next refresh() call
        // can start.
        refreshInProgress = false;
    }

    /**
     * @return XmlElement
     */
    private final XmlElement queryPhoneInfo() {
        // While the command runs, the status label shows the translated "querying" text. It is
        // reset to a single space only on success. On either exception the method returns null and
        // leaves that text in place.
        setStatusText(translateResponse("guitool.status.message.queryingphone"));

        XmlElement response = null;
        try {
            // The about command takes no arguments, so null is passed.
            response = commandRunner.runCommand("about", null);
        } catch (CommandFormatException e) {
            log("command exception formatting about command", 3);
            log(e.toString(), 3);
            return response;
        } catch (CommunicationException e) {
            log("communication exception for about command", 3);
            log(e.toString(), 3);
            return response;
        }

        setStatusText(" ");
        return response;
    }

    /**
     * @return XmlElement
     */
    private final XmlElement queryMidlets() {
        // Same pattern as queryPhoneInfo for the "midlets" command: on failure it returns null and
        // the status text stays as it was.
        setStatusText(translateResponse("guitool.status.message.queryingmidlets"));

        XmlElement response = null;
        try {
            response = commandRunner.runCommand("midlets", null);
        } catch (CommandFormatException e) {
            log("command exception formatting midlets command", 3);
            log(e.toString(), 3);
            return response;
        } catch (CommunicationException e) {
            log("communication exception for midlets command", 3);
            log(e.toString(), 3);
            return response;
        }

        setStatusText(" ");
        return response;
    }

    /**
     * @param id String
     * @return XmlElement
     */
    private final XmlElement queryMidletDetails(final String id) {
        setStatusText(translateResponse("guitool.status.message.queryingmidlets"));

        // The argument list holds one element, the id passed by the properties action.
        final List args = new ArrayList();
        args.add(id);

        XmlElement response = null;
        try {
            // Returns null on either exception. The caller hands the result straight to
            // SdkUtil.parseMidlet.
            response = commandRunner.runCommand("details", args);
        } catch (CommandFormatException e) {
            log("command exception formatting details command", 3);
            log(e.toString(), 3);
            return response;
        } catch (CommunicationException e) {
            log("communication exception for details command", 3);
            log(e.toString(), 3);
            return response;
        }

        setStatusText(" ");
        return response;
    }

    /**
     * Creates the actions and the main window.
     */
    private final void createActions() throws ExpandVetoException {
        // Both bundles must be loaded before any action is built, because every action's name and
        // mnemonic come from localize.
        messages = SdkUtil.getInterfaceStrings();
        descriptions = SdkUtil.getImageNames();

        // create actions
        startAction = new AbstractAction(localize("guitool.command.start.name")) {
            {
                // The mnemonic is the first character of the localized value. An empty value would
                // make charAt(0) throw StringIndexOutOfBoundsException while the actions are being
                // built.
                final char mnemonic = localize("guitool.command.start.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }

            public void actionPerformed(final ActionEvent ev) {
                // Output capture is restarted before the start command is sent.
                instance.flushOutput();

                // locate midlet id
                final com.sonyericsson.sdkme.common.MidletEntry midlet = getRunningMidlet();
                // Start uses the running MIDlet, not the selected one. With none set, the action
                // returns without logging or showing anything.
                if (midlet == null) {
                    return;
                }

                // build flags
                String flags = "";
                // Flags are built in a fixed order: neither setting gives "", trace only gives
                // "t", serial only gives "s", and both give "ts".
                if (isTraceEnabled()) {
                    flags += "t";
                }
                if (isSerialNetworkEnabled()) {
                    flags += "s";
                }

                // start given midlet
                final List args = new ArrayList();
                // The arguments must be in this order: suite id, class name, flags.
                args.add(midlet.getSuite().getId());
                args.add(midlet.getClassName());
                args.add(flags);

                XmlElement response = null;
                try {
                    response = commandRunner.runCommand("start", args);
                } catch (CommandFormatException e) {
                    log("command exception formatting start command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for start command", 3);
                    log(e.toString(), 3);
                    return;
                }

                final String code = response.getAttribute("code");
                final String info = response.getAttribute("info");
                translateResponse("status." + code);
                reportCommandStatus("start", code, info);

                // Only code "0" records the MIDlet as started, which is the value getStartedMidlet
                // returns afterwards.
                if (code.equalsIgnoreCase("0")) {
                    startedMidlet = midlet;
                }
            }
        };

        stopAction = new AbstractAction(localize("guitool.command.stop.name")) {
            {
                final char mnemonic = localize("guitool.command.stop.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {

                XmlElement response = null;
                try {
                    // Stop, pause and resume send their command with no arguments, so no MIDlet
                    // needs to be selected.
                    response = commandRunner.runCommand("stop", null);
                } catch (CommandFormatException e) {
                    log("command exception formatting stop command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for stop command", 3);
                    log(e.toString(), 3);
                    return;
                }

                final String code = response.getAttribute("code");
                final String info = response.getAttribute("info");
                reportCommandStatus("stop", code, info);

                // Codes "0" and "5" both clear startedMidlet. Any other code leaves it unchanged,
                // and reportCommandStatus shows the error.
                if (code.equalsIgnoreCase("0")) {
                    startedMidlet = null;
                } else if (code.equalsIgnoreCase("5")) {
                    startedMidlet = null;
                }
            }
        };

        pauseAction = new AbstractAction(localize("guitool.command.pause.name")) {
            {
                final char mnemonic = localize("guitool.command.pause.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {

                XmlElement response = null;
                try {
                    // Like stop, the reply's code and info go through reportCommandStatus.
                    response = commandRunner.runCommand("pause", null);
                } catch (CommandFormatException e) {
                    log("command exception formatting pause command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for pause command", 3);
                    log(e.toString(), 3);
                    return;
                }

                final String code = response.getAttribute("code");
                final String info = response.getAttribute("info");
                reportCommandStatus("pause", code, info);

                if (code.equalsIgnoreCase("0")) {
                    startedMidlet = null;
                } else if (code.equalsIgnoreCase("5")) {
                    startedMidlet = null;
                }
            }
        };

        resumeAction = new AbstractAction(localize("guitool.command.resume.name")) {
            {
                final char mnemonic = localize("guitool.command.resume.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {

                XmlElement response = null;
                try {
                    // The resume command's reply is handled the same way as the pause reply.
                    response = commandRunner.runCommand("resume", null);
                } catch (CommandFormatException e) {
                    log("command exception formatting resume command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for resume command", 3);
                    log(e.toString(), 3);
                    return;
                }

                final String code = response.getAttribute("code");
                final String info = response.getAttribute("info");
                reportCommandStatus("resume", code, info);

                if (code.equalsIgnoreCase("0")) {
                    startedMidlet = null;
                } else if (code.equalsIgnoreCase("5")) {
                    startedMidlet = null;
                }
            }
        };

        removeAction = new AbstractAction(localize("guitool.command.remove.name")) {
            {
                final char mnemonic = localize("guitool.command.remove.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {

                // locate midlet id
                final MidletEntry midlet = getSelectedMidlet();
                // Remove needs a selected MIDlet. Without one it logs at level 0 and returns. It
                // sends the entry's own id.
                if (midlet == null) {
                    log("remove command called with no selected midlet", 0);
                    return;
                }

                // remove command args
                final List args = new ArrayList();
                args.add(midlet.getId());

                XmlElement response = null;
                try {
                    response = commandRunner.runCommand("remove", args);
                } catch (CommandFormatException e) {
                    log("command exception formatting remove command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for remove command", 3);
                    log(e.toString(), 3);
                    return;
                }

                final String code = response.getAttribute("code");
                final String info = response.getAttribute("info");
                // refresh() returns at once and re-queries on its own thread, so the status report
                // below is shown while the list is being reloaded.
                refresh();
                reportCommandStatus("remove", code, info);
            }
        };

        rmsDeleteAction = new AbstractAction(localize("guitool.command.rmsdelete.name")) {
            {
                final char mnemonic = localize("guitool.command.rmsdelete.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {

                // locate midlet id
                final MidletEntry midlet = getSelectedMidlet();
                // Same selection check as remove. Without a selection, nothing is sent to the
                // device.
                if (midlet == null) {
                    log("rmsdelete command called with no selected midlet", 0);
                    return;
                }

                // rmsdelete command args
                final List args = new ArrayList();
                args.add(midlet.getId());

                XmlElement response = null;
                try {
                    response = commandRunner.runCommand("rmsdelete", args);
                } catch (CommandFormatException e) {
                    log("command exception formatting rmsdelete command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for rmsdelete command", 3);
                    log(e.toString(), 3);
                    return;
                }

                final String code = response.getAttribute("code");
                final String info = response.getAttribute("info");
                // Refreshes the list and then reports, in the same order as remove.
                refresh();
                reportCommandStatus("rmsdelete", code, info);
            }
        };

        propertiesAction = new AbstractAction(localize("guitool.command.properties.name")) {
            {
                final char mnemonic = localize("guitool.command.properties.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {
                // The action is enabled only while updateActionStates sees a selected MIDlet. It
                // then asks the device for details about that id.
                final MidletEntry midlet = getSelectedMidlet();
                final XmlElement response = queryMidletDetails(midlet.getId());
                final MidletEntry details = SdkUtil.parseMidlet(response);
                if (details != null) {
                    // When the details parse, a message of four "label: value" lines is built from
                    // localized labels. The last line ends with the localized bytes unit. It is
                    // shown in an information dialog owned by the main frame.
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append(localize("common.midlet.name"));
                    buffer.append(": ");
                    buffer.append(details.getName());
                    buffer.append("\n");
                    buffer.append(localize("common.midlet.vendor"));
                    buffer.append(": ");
                    buffer.append(details.getLabel());
                    buffer.append("\n");
                    buffer.append(localize("common.midlet.version"));
                    buffer.append(": ");
                    buffer.append(details.getLocation());
                    buffer.append("\n");
                    buffer.append(localize("guitool.properties.rms"));
                    buffer.append(": ");
                    buffer.append(details.getStatus());
                    buffer.append(" ");
                    buffer.append(localize("guitool.properties.bytes"));
                    buffer.append("\n");

                    JOptionPane.showMessageDialog(mainFrame, buffer.toString(),
                    localize("guitool.properties.windowname"), JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };

        installAction = new AbstractAction(localize("guitool.command.install.name")) {
            {
                final char mnemonic = localize("guitool.command.install.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {
                // A new dialog is created on every use and kept in installDialog. This lets
                // installMidlet send progress and errors to the dialog that is open.
                installDialog = new InstallDialog(mainFrame, DeviceExplorer.this);
                installDialog.pack();

                // center it
                final Point location = new Point(mainFrame.getLocationOnScreen());
                // Centres the dialog over the main frame. For example, a frame at (100, 50) sized
                // 800x600 and a dialog of 400x200 give x = 100 + (800-400)/2 = 300 and y = 50 +
                // (600-200)/2 = 250.
                location.x += (mainFrame.getWidth() - installDialog.getWidth()) / 2;
                location.y += (mainFrame.getHeight() - installDialog.getHeight()) / 2;
                installDialog.setLocation(location);

                installDialog.show();
            }
        };
        log("created install action", 0);

        exitAction = new AbstractAction(localize("guitool.command.exit.name")) {
            {
                final char mnemonic = localize("guitool.command.exit.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {
                // Goes through exit(), which saves the window geometry before the process ends.
                exit();
            }
        };

        clearAction = new AbstractAction(localize("guitool.viewmenu.clear.name")) {
            {
                final char mnemonic = localize("guitool.viewmenu.clear.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {
                // Empties the output panel only; nothing is sent to the device.
                outputPanel.clearText();
            }
        };

        refreshAction = new AbstractAction(localize("guitool.viewmenu.refresh.name")) {
            {
                final char mnemonic = localize("guitool.viewmenu.refresh.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {
                // Goes through the same guarded refresh as startup, so pressing it during a
                // refresh only logs.
                refresh();
            }
        };

        memoryAction = new AbstractAction(localize("guitool.commandmenu.memory.name")) {
            {
                final char mnemonic = localize("guitool.commandmenu.memory.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {
                XmlElement response = null;
                try {
                    response = commandRunner.runCommand("memory", null);
                } catch (CommandFormatException e) {
                    log("command exception formatting memory command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for memory command", 3);
                    log(e.toString(), 3);
                    return;
                }

                // A heading line, a newline, and then the reply as formatted by ToolAssistant are
                // appended; no status code is checked.
                outputPanel.appendText(localize("common.memory.name"));
                outputPanel.appendText("\n");
                outputPanel.appendText(toolAssistant.formatResponse(response));
            }
        };

        storageAction = new AbstractAction(localize("guitool.commandmenu.storage.name")) {
            {
                final char mnemonic = localize("guitool.commandmenu.storage.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {
                XmlElement response = null;
                try {
                    response = commandRunner.runCommand("storage", null);
                } catch (CommandFormatException e) {
                    log("command exception formatting storage command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for storage command", 3);
                    log(e.toString(), 3);
                    return;
                }

                // Same output as memory, with the storage heading.
                outputPanel.appendText(localize("common.storage.name"));
                outputPanel.appendText("\n");
                outputPanel.appendText(toolAssistant.formatResponse(response));
            }
        };

        gcAction = new AbstractAction(localize("guitool.commandmenu.gc.name")) {
            {
                final char mnemonic = localize("guitool.commandmenu.gc.mnemonic").charAt(0);
                putValue(MNEMONIC_KEY, new Integer(mnemonic));
            }
            public void actionPerformed(final ActionEvent ev) {
                XmlElement response = null;
                try {
                    response = commandRunner.runCommand("gc", null);
                } catch (CommandFormatException e) {
                    log("command exception formatting gc command", 3);
                    log(e.toString(), 3);
                    return;
                } catch (CommunicationException e) {
                    log("communication exception for gc command", 3);
                    log(e.toString(), 3);
                    return;
                }

                // Garbage collection reports its code like the lifecycle commands but changes no
                // MIDlet state.
                final String code = response.getAttribute("code");
                final String info = response.getAttribute("info");
                reportCommandStatus("gc", code, info);
            }
        };

        // create gui
        mainFrame = new GuiToolWindow(this);
        // Each panel gets this instance for callbacks. They must exist before
        // setDisconnectedState, which disables the tree.
        midletListPanel = new DeviceTreePanel(this);
        detailsPanel = new DeviceInfoPanel(this);
        outputPanel = new OutputPanel(this, toolAssistant);
        statusLabel = new JLabel(" ");
        final JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        statusPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        final JPanel leftpanel = new JPanel();
        leftpanel.setLayout(new BoxLayout(leftpanel, BoxLayout.Y_AXIS));
        leftpanel.add(midletListPanel);
        leftpanel.add(detailsPanel);
        // The left side stacks the MIDlet tree above the device info, and the output panel fills
        // the right side.
        final JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftpanel, outputPanel);
        sp.setDividerLocation(0.33);
        mainFrame.getContentPane().add(sp, BorderLayout.CENTER);
        mainFrame.getContentPane().add(statusPanel, BorderLayout.SOUTH);

        // enable initial state
        setDisconnectedState();

        // update view and visible
        mainFrame.setLocation(SdkUtil.getSettingPoint("setting.guitool.location"));
        // A saved size is used only when both sides are over 200. For example, a saved 150x600
        // falls back to pack().
        final Dimension dim = SdkUtil.getSettingDimension("setting.guitool.size");
        if ((dim != null) && (dim.getWidth() > 200) && (dim.getHeight()) > 200) {
            mainFrame.setSize(dim);
        } else {
            mainFrame.pack();
        }
        mainFrame.setVisible(true);
    }

    /** 
     * @param info AboutInfo
     */
    protected final void updateViews(final AboutInfo info) {
        // Both panels receive the same parsed AboutInfo: the info panel shows it and the tree uses
        // it as root data.
        detailsPanel.setDeviceInfo(info);
        midletListPanel.setRootData(info);
    }

    /** 
     * @param nodes List
     */
    protected final void updateMidletList(final List nodes) {
        midletListPanel.setNodes(nodes);
    }

    public final void flushOutput() {
        // Restarts the output panel. refresh and the start action call it before talking to the
        // device.
        outputPanel.start();
    }

    /**
     * Exits the tool.
     */
    protected final void exit() {
        final String message = "exiting";
        toolAssistant.log(message, 3);

        // The location and size saved here are the settings read back by createActions on the next
        // launch.
        SdkUtil.setSettingPoint("setting.guitool.location", mainFrame.getLocationOnScreen());
        SdkUtil.setSettingDimension("setting.guitool.size", mainFrame.getSize());

        // The output panel is stopped before System.exit(0) ends the process.
        outputPanel.stop();
        System.exit(0);
    }

    /** Update all enabled/disabled toolbar/menu options. */
    protected final void updateActionStates() {
        // Remove, rmsdelete and properties follow the selected MIDlet, while start follows the
        // running MIDlet. Each group is enabled exactly when its field is non-null.
        final MidletEntry midlet = getSelectedMidlet();
        if (midlet != null) {
            // enable actions that depend on selected item
            removeAction.setEnabled(true);
            rmsDeleteAction.setEnabled(true);
            propertiesAction.setEnabled(true);
        } else {
            // disable actions that depend on selected item
            removeAction.setEnabled(false);
            rmsDeleteAction.setEnabled(false);
            propertiesAction.setEnabled(false);
        }
        if (getRunningMidlet() != null) {
            startAction.setEnabled(true);
        } else {
            // disable actions that depend on items in the start menu
            startAction.setEnabled(false);
        }
    }

    /** Disables various toolbar/menu items. */
    private final void setDisconnectedState() {
        // Returns early when the actions do not exist yet. In createActions it is called only
        // after every action and the tree panel have been created.
        if (startAction == null) {
            // shortcut if actions have not yet been created
            return;
        }

        startAction.setEnabled(false);
        stopAction.setEnabled(false);
        pauseAction.setEnabled(false);
        resumeAction.setEnabled(false);
        removeAction.setEnabled(false);
        rmsDeleteAction.setEnabled(false);
        gcAction.setEnabled(false);
        propertiesAction.setEnabled(false);
        installAction.setEnabled(false);
        // Only exit, refresh and clear stay enabled, so the user can retry the connection or quit.
        exitAction.setEnabled(true);
        refreshAction.setEnabled(true);
        clearAction.setEnabled(true);
        memoryAction.setEnabled(false);
        storageAction.setEnabled(false);
        midletListPanel.setTreeEnabled(false);
    }

    /** Enables various toolbar/menu items. */
    private final void setConnectedState() {
        if (startAction == null) {
            // shortcut if actions have not yet been created
            return;
        }

        // Start and the selection-dependent actions start out disabled. updateActionStates turns
        // them on only for a set selection or running MIDlet.
        startAction.setEnabled(false);
        stopAction.setEnabled(true);
        pauseAction.setEnabled(true);
        resumeAction.setEnabled(true);
        removeAction.setEnabled(false);
        rmsDeleteAction.setEnabled(false);
        gcAction.setEnabled(true);
        propertiesAction.setEnabled(false);
        installAction.setEnabled(true);

        exitAction.setEnabled(true);
        refreshAction.setEnabled(true);
        clearAction.setEnabled(true);
        memoryAction.setEnabled(true);
        storageAction.setEnabled(true);

        // The tree is usable only while connected; setDisconnectedState disables it again.
        midletListPanel.setTreeEnabled(true);
    }

    /**
     * @param message String
     */
    public final void setStatusText(final String message) {
        statusLabel.setText(message);
    }

    /**
     * @param code String
     */
    public final void showStatusMessage(final String code) {
        // The key is passed as the message with a null code, so mainFrame.showError receives, for
        // example, "common.status.3" and null.
        appendMessage(code, (String) null);
    }

    /**
     * @param message String
     * @param code String
     */
    public final void appendMessage(final String message, final String code) {
        mainFrame.showError(message, code);
    }

    /**
     * @param command String
     * @param code String
     * @param info String
     */
    public final void reportCommandStatus(final String command,
                                          final String code,
                                          final String info) {
        // Without a command name there is no prefix. Otherwise the localized command name and ": "
        // are placed before the translated status. For example, "stop" with code "0" sets the
        // status to the localized stop name plus the common.status.0 text and opens no error.
        String cmdMessage = "";
        if (command != null) {
            final String commandName = localize("guitool.command." + command + ".name");
            cmdMessage = commandName + ": ";
        }

        // code must not be null: it is concatenated into the key and then used for code.equals.
        final String message = translateResponse("common.status." + code);
        log(message, 3);
        setStatusText(cmdMessage + message);
        // Any code other than exactly "0" also sends the status key and the reply's info text to
        // the main frame's error display.
        if (!code.equals("0")) {
            appendMessage("common.status." + code, info);
        }
    }

    /**
     * @param key String
     * @return String
     */
    public final String localize(final String key) {
        // ResourceBundle.getString throws MissingResourceException for a key that is not in the
        // bundle.
        return messages.getString(key);
    }

    /**
     * @param code String
     * @return String
     */
    public final String translateResponse(final String code) {
        // Server status codes are translated by the ToolAssistant, not by the interface bundle.
        return toolAssistant.getMessage(code);
    }

    /**
     * @param iconKey String
     * @return String
     */
    public final String getDescription(final String iconKey) {
        // Looks the key up in the image names bundle loaded in createActions.
        return descriptions.getString(iconKey);
    }

    public final com.sonyericsson.sdkme.common.MidletEntry getStartedMidlet() {
        return startedMidlet;
    }

    public final void log(final String message, final int level) {
        toolAssistant.log(message, level);
    }

    public final SdkLogger getLogger() {
        return toolAssistant.getLogger();
    }

    public final boolean isTraceEnabled() {
        return traceEnabled;
    }

    public final void setTraceEnabled(final boolean b) {
        // The new value is written to settings at once, and the constructor reads it back on the
        // next launch.
        this.traceEnabled = b;
        SdkUtil.setBooleanSetting("setting.kvm.trace", b);
    }

    public final boolean isSerialNetworkEnabled() {
        return serialNetworkEnabled;
    }

    public final void setSerialNetworkEnabled(final boolean b) {
        // Persisted the same way as the trace flag, and used as the "s" start flag.
        this.serialNetworkEnabled = b;
        SdkUtil.setBooleanSetting("setting.kvm.serialntwk", b);
    }

    public final MidletEntry getSelectedMidlet() {
        return selectedMidlet;
    }

    public final void setSelectedMidlet(final MidletEntry midlet) {
        // Setting the selection does not update the actions by itself; updateActionStates has to
        // be called afterwards.
        this.selectedMidlet = midlet;
    }

    public final com.sonyericsson.sdkme.common.MidletEntry getRunningMidlet() {
        return runningMidlet;
    }

    public final void setRunningMidlet(final com.sonyericsson.sdkme.common.MidletEntry midlet) {
        // The start action reads this field, and runRefresh clears it.
        this.runningMidlet = midlet;
    }

    public final File getStartDir() {
        return startDir;
    }

    public final void setStartDir(final File dir) {
        this.startDir = dir;
    }

    public final Action getStartAction() {
        return startAction;
    }

    public final Action getStopAction() {
        return stopAction;
    }

    public final Action getPauseAction() {
        return pauseAction;
    }

    public final Action getResumeAction() {
        return resumeAction;
    }

    public final Action getPropertiesAction() {
        return propertiesAction;
    }

    public final Action getRemoveAction() {
        return removeAction;
    }

    public final Action getRmsDeleteAction() {
        return rmsDeleteAction;
    }

    public final Action getGcAction() {
        return gcAction;
    }

    public final Action getInstallAction() {
        return installAction;
    }

    public final Action getExitAction() {
        return exitAction;
    }

    public final Action getClearAction() {
        return clearAction;
    }

    public final Action getRefreshAction() {
        return refreshAction;
    }

    public final Action getMemoryAction() {
        return memoryAction;
    }

    public final Action getStorageAction() {
        return storageAction;
    }

    /**
     * @param jad File
     * @param jar File
     */
    public final void installMidlet(final File jad, final File jar) {
        // Only non-null files are added, jad path first: both files give two arguments, a jar
        // alone gives one.
        final String command = "install";
        final Vector args = new Vector();
        if (jad != null) {
            args.add(jad.getAbsolutePath());
        }
        if (jar != null) {
            args.add(jar.getAbsolutePath());
        }

        // The command first goes through the ToolAssistant and then to the command service with
        // the open dialog as listener.
        sendCommand(command, args);
        String result = null;
        try {
            // Each of the three exceptions is logged at level 3 and its stack trace printed. If a
            // dialog exists it shows the message, and the method returns without progress text.
            result = commandRunner.sendCommandWithListener(args, installDialog);
        } catch (CommandFormatException e) {
            log("error formatting install command", 3);
            log(e.toString(), 3);
            e.printStackTrace();

            if (installDialog != null) {
                installDialog.showError(e.getMessage());
            }
            return;
        } catch (InstallException e) {
            log("error during installation", 3);
            log(e.toString(), 3);
            e.printStackTrace();

            if (installDialog != null) {
                installDialog.showError(e.getMessage());
            }
            return;
        } catch (CommunicationException e) {
            log("error formatting install command", 3);
            log(e.toString(), 3);
            e.printStackTrace();

            if (installDialog != null) {
                installDialog.showError(e.getMessage());
            }
            return;
        }

        // A non-null result from the service is shown as progress text in the dialog.
        if (result != null) {
            installDialog.setProgressText(result);
        }
    }

    /**
     * @param response XmlElement
     */
    public final void onInstallResult(final XmlElement response) {
        // A reply without a code attribute counts as "0", which keeps reportCommandStatus off the
        // null path and skips the error display. The MIDlet list is then refreshed.
        String code = response.getAttribute("code");
        final String info = response.getAttribute("info");
        if (code == null) {
            code = "0";
        }
        reportCommandStatus("install", code, info);
        refresh();
    }

    /**
     * @param command String
     * @param args List
     */
    private final void sendCommand(final String command, final List args) {
        // Only CommandFormatException is handled: it is logged, printed, and shown in the install
        // dialog when one exists.
        try {
            toolAssistant.execute(command, args);
        } catch (CommandFormatException e) {
            log("error formatting install command", 3);
            log(e.toString(), 3);
            e.printStackTrace();

            if (installDialog != null) {
                installDialog.showError(e.getMessage());
            }
            return;
        }
    }
}
