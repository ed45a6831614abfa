/*
 * Sends a "pause" command to the device and updates the plugin state from the reply. The reply's
 * "code" and "info" attributes go to setStatusFromCode. Code "0" then sets the midlet state to 1,
 * and code "5" clears the running midlet. Either exception is logged and shown, and the method
 * returns before the reply is read.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.XmlElement;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

public final class PauseCommand extends DeviceCommand {

    public PauseCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {

        // pause running midlet
        XmlElement resp = null;

        try {
            // The argument list is passed as null.
            resp = SDKPlugin.getInstance().getCommandInterpreter().runCommand("pause", null);
        } catch (CommunicationException ce) {
            SDKPlugin.getInstance().log("communication exception formatting pause command", 3);
            SDKPlugin.getInstance().log(ce.toString(), 3);
            SDKPlugin.getInstance().showError(SDKPlugin.getInstance().getAssistant().getMessage("guitool.error.see_log"));
            return;
        } catch (CommandFormatException cfe) {
            SDKPlugin.getInstance().log("command exception formatting pause command", 3);
            SDKPlugin.getInstance().log(cfe.toString(), 3);
            SDKPlugin.getInstance().showError(SDKPlugin.getInstance().getAssistant().getMessage("guitool.error.see_log"));
            return;
        }

        // get response result & set status accordingly
        String result = resp.getAttribute("code");
        String msg = resp.getAttribute("info");
        SDKPlugin.getInstance().setStatusFromCode("pause", result, msg);

        // code 0: midlet paused; code 5: midlet is no longer running
        if (result.equalsIgnoreCase("0")) {
            SDKPlugin.getInstance().setMidletState(1);
        } else {
            if (result.equalsIgnoreCase("5")) {
                SDKPlugin.getInstance().setRunningMidlet(null);
            }
        }
    }
}
