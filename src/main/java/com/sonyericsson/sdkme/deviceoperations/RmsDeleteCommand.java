/*
 * Sends the phone's rmsdelete command with the id of the selected suite and reports the status
 * answer.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.MidletEntry;

import java.util.ArrayList;

/**
 * Device operation that deletes the record stores of the suite selected in the explorer view.
 */
public final class RmsDeleteCommand extends DeviceCommand {

    public RmsDeleteCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {
        // Selecting one of the suite's entry points targets that same suite.
        MidletEntry target = SDKPlugin.getInstance().getDeviceExplorerView().getSelectedMidlet();
        if (target == null) {
            SDKPlugin.getInstance().log("rmsdelete command called with no selected midlet", 0);
            return;
        }
        ArrayList args = new ArrayList();
        args.add(target.getId());
        // A null send result is ignored by report, since send has already shown the error.
        report("rmsdelete", send("rmsdelete", args));
    }
}
