package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.XmlElement;

import java.util.List;

/**
 * Device operation that queries the phone (SDKPlugin.REFRESH_FULL: its name and its MIDlets;
 * REFRESH_MIDLETS, REFRESH_TREE: its MIDlets; REFRESH_NONE: nothing) and shows the answer in the
 * explorer view, connected or not.
 */
public final class RefreshCommand extends DeviceCommand {

    private final int operation;

    public RefreshCommand() {
        this(SDKPlugin.REFRESH_FULL);
    }

    public RefreshCommand(int operation) {
        this.operation = operation;
    }

    protected final void execute() {
        SDKPlugin plugin = SDKPlugin.getInstance();
        if (operation == SDKPlugin.REFRESH_NONE) {
            return;
        }
        // The phone name is fetched again on a full refresh, or when none is known yet. Otherwise
        // REFRESH_MIDLETS and REFRESH_TREE reuse the known name.
        if (operation == SDKPlugin.REFRESH_FULL || plugin.deviceName == null) {
            plugin.deviceName = plugin.getPhoneName(monitor);
        }

        List suites = null;
        // With no phone name, the MIDlet query is skipped and the view is set to no device.
        if (plugin.deviceName != null) {
            XmlElement resp = plugin.queryMidletsInfo(monitor);
            if (resp != null && resp.getName().equalsIgnoreCase("midlets")) {
                suites = SdkUtil.parseMidlets(resp);
            } else {
                report("refresh", resp);
            }
        }

        // Connected means only that a MIDlet list was parsed. A known name alone does not count,
        // and this also overwrites whatever report set in failed.
        boolean connected = suites != null;
        setFailed(!connected);
        plugin.getDeviceExplorerView().setDevice(connected ? plugin.deviceName : null, suites);
        // the device output console is there once the workbench has started the plug-in
        if (plugin.startupFinished && connected != plugin.isDeviceConnected()) {
            plugin.setDeviceConnected(connected);
        }
        // Called on every outcome, so the view's actions follow the new device state.
        plugin.getDeviceExplorerView().enableActions();
    }
}
