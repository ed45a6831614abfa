/*
 * Starts the selected entry point on the phone and, on status 0, marks it as running in the
 * explorer view.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.MidletEntry;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.util.ArrayList;

/**
 * Device operation that starts the entry point selected in the explorer view, with the KVM trace
 * and serial network settings as start flags.
 */
public final class RunCommand extends DeviceCommand {

    public RunCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {
        SDKPlugin plugin = SDKPlugin.getInstance();
        // Also returns the entry point of a selected suite when that suite has exactly one.
        MidletEntry entry = plugin.getDeviceExplorerView().getSelectedEntry();
        if (entry == null) {
            plugin.log("run command called with no selected entry point", 0);
            return;
        }
        // Each enabled setting adds one letter: both on gives "ts", neither gives an empty string.
        String flags = "";
        if (SdkUtil.getBooleanSetting("setting.kvm.trace", false)) {
            flags += "t";
        }
        if (SdkUtil.getBooleanSetting("setting.kvm.serialntwk", false)) {
            flags += "s";
        }
        ArrayList args = new ArrayList();
        // Arguments go in the order suite id, entry class name, flags.
        args.add(entry.getSuite().getId());
        args.add(entry.getClassName());
        args.add(flags);
        if ("0".equals(report("start", send("start", args)))) {
            // The running entry is set before the state, so the tree shows it with the active
            // icon.
            plugin.setRunningMidlet(entry);
            plugin.setMidletState(DeviceExplorerView.STATE_RUNNING);
        }
    }
}
