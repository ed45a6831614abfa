package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

/**
 * Device operation that resumes the paused midlet.
 */
public final class ResumeCommand extends DeviceCommand {

    public ResumeCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {
        // report returns null after a failed send or a reply that is not a status, so neither
        // branch runs then.
        String code = report("resume", send("resume", null));
        // code 0: midlet running again; code 5: midlet is no longer running
        if ("0".equals(code)) {
            SDKPlugin.getInstance().setMidletState(DeviceExplorerView.STATE_RUNNING);
        } else if ("5".equals(code)) {
            // Code 5 clears the running midlet without changing the midlet state.
            SDKPlugin.getInstance().setRunningMidlet(null);
        }
    }
}
