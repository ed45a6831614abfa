package com.sonyericsson.sdkme.deviceoperations;

/**
 * Device operation that runs the garbage collector on the phone.
 */
public final class GarbageCollectCommand extends DeviceCommand {

    public GarbageCollectCommand() {
        super.requiredStatus = 3;
    }

    protected final void execute() {
        // The gc command takes no arguments, and its outcome is only shown through report.
        report("gc", send("gc", null));
    }
}
