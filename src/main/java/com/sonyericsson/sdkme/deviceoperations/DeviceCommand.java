package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.XmlElement;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A command of the plug-in on the phone, run by the workbench's progress service
 * (SDKPlugin.runDeviceTask): run calls the command's execute, which talks to the phone through
 * SDKPlugin's command interpreter and reports through SDKPlugin.
 */
public abstract class DeviceCommand implements IRunnableWithProgress {

    /** The device state the command needs: 3 for the commands on a connected phone's MIDlets. */
    protected int requiredStatus = 0;

    /** Set by a command whose phone call or answer failed. */
    private boolean failed = false;

    /** The progress monitor of the current run. */
    protected IProgressMonitor monitor;

    protected abstract void execute();

    public final void run(IProgressMonitor monitor) {
        this.monitor = monitor;
        // The task is named after the simple class name from toString, with no known amount of
        // work.
        monitor.beginTask(toString(), IProgressMonitor.UNKNOWN);
        try {
            execute();
        } finally {
            // done runs in finally, so the progress task ends even when execute throws.
            monitor.done();
        }
    }

    public final boolean hasFailed() {
        return failed;
    }

    /**
     * Lets commands that talk to the phone without send or report, such as InstallCommand, mark a
     * failure.
     */
    protected final void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * Sends a command to the phone; on a failure logs it, shows an error and returns null.
     */
    protected final XmlElement send(String command, List args) {
        SDKPlugin plugin = SDKPlugin.getInstance();
        try {
            // A reply is returned as it is, without touching failed. A reply that is not a status
            // is only caught later by report.
            return plugin.getCommandInterpreter().runCommand(command, args);
        } catch (CommunicationException ce) {
            plugin.log("communication exception for " + command + " command", 3);
            plugin.log(ce.toString(), 3);
        } catch (CommandFormatException cfe) {
            plugin.log("command exception formatting " + command + " command", 3);
            plugin.log(cfe.toString(), 3);
        }
        // Both exceptions end here, show the same "see log" message and mark the command failed.
        plugin.showError(plugin.getAssistant().getMessage("guitool.error.see_log"));
        failed = true;
        return null;
    }

    /**
     * Shows the status answer of a command (its name in the status line is "guitool.command.
     * &lt;name&gt;.name"); other answers are shown as faulty.
     *
     * @return the status code, or null when the answer was no status
     */
    protected final String report(String name, XmlElement resp) {
        // A null reply is passed on without a second message, because send already showed the
        // error and set failed.
        if (resp == null) {
            return null;
        }
        if (!resp.getName().equalsIgnoreCase("status") || resp.getAttribute("code") == null) {
            SDKPlugin.getInstance().showFaultyResponse(resp);
            failed = true;
            return null;
        }
        String code = resp.getAttribute("code");
        SDKPlugin.getInstance().setStatusFromCode(name, code, resp.getAttribute("info"));
        // Any code other than "0" marks the command failed. The code is still returned, so callers
        // can act on values such as "5".
        if (!code.equals("0")) {
            failed = true;
        }
        return code;
    }

    public String toString() {
        // Example: com.sonyericsson.sdkme.deviceoperations.RefreshCommand gives "RefreshCommand".
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
