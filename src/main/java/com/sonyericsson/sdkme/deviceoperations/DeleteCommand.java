/*
 * Sends the phone's remove command with the selected suite's id and, when the phone answers status
 * 0, reloads the suite tree.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.MidletEntry;

import java.util.ArrayList;

/**
 * Device operation that removes the suite selected in the explorer view and reloads the MIDlet
 * tree.
 */
public final class DeleteCommand extends DeviceCommand {

    public DeleteCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {
        // Selecting an entry point also works, since its owning suite is returned.
        MidletEntry target = SDKPlugin.getInstance().getDeviceExplorerView().getSelectedMidlet();
        if (target == null) {
            SDKPlugin.getInstance().log("remove command called with no selected midlet", 0);
            return;
        }
        ArrayList args = new ArrayList();
        args.add(target.getId());
        // report gives null when sending failed or the answer was not a status, so only an
        // explicit code 0 reloads.
        if ("0".equals(report("remove", send("remove", args)))) {
            RefreshCommand refresh = new RefreshCommand(SDKPlugin.REFRESH_TREE);
            // execute is called directly, not through run, so the monitor is passed on by hand
            // because the refresh queries the phone with it.
            refresh.monitor = monitor;
            refresh.execute();
        }
    }
}
