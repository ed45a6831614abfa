/*
 * Fetches the details of the midlet selected in the device explorer and turns them into a short
 * text report. execute() reads the selection, sends a "details" command with the midlet id through
 * the plugin's command interpreter, parses the XML reply with SdkUtil.parseMidlet and stores the
 * report in propertiesText, which getPropertiesText() returns. Any step that yields null ends
 * execute() early, so propertiesText stays null or keeps the text of an earlier run.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.MidletEntry;
import com.sonyericsson.sdkme.tools.XmlElement;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;

public final class DetailsCommand extends DeviceCommand {

    private String propertiesText = null;

    public DetailsCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {

        // get midlet to fetch properties
        DeviceExplorerView deview = SDKPlugin.getInstance().getDeviceExplorerView();
        MidletEntry target = deview.getSelectedMidlet();
        if (target == null) {
            SDKPlugin.getInstance().log("properties command called with no selected midlet", 0);
            return;
        }

        // fetch midlet details from device
        XmlElement details = fetchDetails(target.getId());
        // When either exception was caught, fetchDetails has already logged it and shown an error,
        // so this path only returns.
        if (details == null) {
            return;
        }

        // parse details into midlet entry
        MidletEntry entry = SdkUtil.parseMidlet(details);
        // A reply that parses to no entry is shown raw as a faulty response instead of producing a
        // report.
        if (entry == null) {
            SDKPlugin.getInstance().showFaultyResponse(details);
            return;
        }

        // build text report
        StringBuffer sb = new StringBuffer();
        // Each line is "<resource label>: <value>"; the vendor line takes getLabel(), the version
        // line getLocation(), and the RMS line getStatus() followed by the "bytes" label, giving
        // for example "<rms label>: 2048 <bytes label>".
        sb.append(deview.getResourceStrings().getString("common.midlet.name")).append(": ").append(
                entry.getName()).append("\n");
        sb.append(deview.getResourceStrings().getString("common.midlet.vendor")).append(": ")
                .append(entry.getLabel()).append("\n");
        sb.append(deview.getResourceStrings().getString("common.midlet.version")).append(": ")
                .append(entry.getLocation()).append("\n");
        sb.append(deview.getResourceStrings().getString("guitool.properties.rms")).append(": ")
                .append(entry.getStatus()).append(" ").append(
                        deview.getResourceStrings().getString("guitool.properties.bytes"))
                .append("\n");

        propertiesText = sb.toString();
    }

    /**
     * Null until an execute() run has reached the end of the report building.
     */
    public final String getPropertiesText() {
        return propertiesText;
    }

    /**
     * Sends the id as the only argument and returns the reply, or null after logging and showing
     * an error when either exception is caught.
     */
    private final XmlElement fetchDetails(String id) {

        XmlElement resp = null;
        ArrayList args = new ArrayList();
        args.add(id);
        try {
            resp = SDKPlugin.getInstance().getCommandInterpreter().runCommand("details", args);
        } catch (CommunicationException ce) {
            SDKPlugin.getInstance().log("communication exception for details command", 3);
            SDKPlugin.getInstance().log(ce.toString(), 3);
            SDKPlugin.getInstance().showError(SDKPlugin.getInstance().getAssistant().getMessage("guitool.error.see_log"));
        } catch (CommandFormatException cfe) {
            SDKPlugin.getInstance().log("command exception formatting details command", 3);
            SDKPlugin.getInstance().log(cfe.toString(), 3);
            SDKPlugin.getInstance().showError(SDKPlugin.getInstance().getAssistant().getMessage("guitool.error.see_log"));
        }
        return resp;
    }

}
