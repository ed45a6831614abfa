/*
 * Asks the phone for its storage figures and shows them in a message box under the storage
 * command's title.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.XmlElement;

/**
 * Device operation that shows the phone's free and total storage.
 */
public final class StorageCommand extends DeviceCommand {

    public StorageCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {
        XmlElement resp = send("storage", null);
        // Only a storage element is displayed; any other answer goes to report, which shows a
        // status or a faulty answer, and does nothing for null because send has already shown the
        // error.
        if (resp != null && resp.getName().equalsIgnoreCase("storage")) {
            SDKPlugin plugin = SDKPlugin.getInstance();
            plugin.showMessage(plugin.getResourceString("guitool.commandmenu.storage.name"),
                    plugin.getAssistant().formatResponse(resp));
        } else {
            report("storage", resp);
        }
    }
}
