package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

/**
 * Device operation that stops the running midlet.
 */
public final class StopCommand extends DeviceCommand {

    public StopCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {
        String code = report("stop", send("stop", null));
        // code 0: midlet stopped; code 5: midlet is no longer running
        if ("0".equals(code) || "5".equals(code)) {
            SDKPlugin.getInstance().setRunningMidlet(null);
            SDKPlugin.getInstance().setMidletState(DeviceExplorerView.STATE_NONE);
        }
    }
}
