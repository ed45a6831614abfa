/*
 * Asks the phone for its heap figures and shows them in a message box under the memory command's
 * title.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.XmlElement;

/**
 * Device operation that shows the phone's free and total heap.
 */
public final class MemoryCommand extends DeviceCommand {

    public MemoryCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {
        XmlElement resp = send("memory", null);
        // Only a memory element is displayed; any other answer goes to report, which shows a
        // status or a faulty answer, and does nothing for null because send has already shown the
        // error.
        if (resp != null && resp.getName().equalsIgnoreCase("memory")) {
            SDKPlugin plugin = SDKPlugin.getInstance();
            plugin.showMessage(plugin.getResourceString("guitool.commandmenu.memory.name"),
                    plugin.getAssistant().formatResponse(resp));
        } else {
            report("memory", resp);
        }
    }
}
