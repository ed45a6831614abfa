/*
 * Shows the phone's output in a workbench console. startWatchingSystemOut opens a DeviceService
 * and copies its input stream into the console on a daemon thread, and stopWatchingSystemOut
 * closes that stream. Both methods are synchronized, and each start first calls stop, so an
 * earlier service is closed before a new one opens.
 */
package com.sonyericsson.sdkme.plugin;

import com.sonyericsson.sdkme.tools.DeviceService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The console of the phone's output (the open command's stream) in the workbench's console view,
 * watched while the phone is connected.
 */
public final class DeviceOutputConsole extends MessageConsole {

    private DeviceService service = null;

    private Thread watcher = null;

    public DeviceOutputConsole(String name, ImageDescriptor image) {
        super(name, image);
        // Registers itself with the console manager when built, so it shows in the console view
        // without further calls.
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] {this});
    }

    /** (Re)opens the phone's output and copies it into the console. */
    public final synchronized void startWatchingSystemOut() {
        stopWatchingSystemOut();
        service = new DeviceService(SDKPlugin.getInstance().getAssistant());
        final InputStream in = service.getInputStream();
        // With no stream, no thread starts, but service stays set, so the next stop still closes
        // it.
        if (in == null) {
            SDKPlugin.getInstance().log("DeviceOutputConsole: no device output", 3);
            return;
        }
        final MessageConsoleStream out = newMessageStream();
        watcher = new Thread(new Runnable() {
            public void run() {
                // Reads up to 256 chars at a time, decoded with the platform default charset,
                // until end of stream or an IOException.
                char[] buffer = new char[256];
                try {
                    InputStreamReader text = new InputStreamReader(in);
                    int n;
                    while ((n = text.read(buffer)) != -1) {
                        out.print(new String(buffer, 0, n));
                    }
                } catch (IOException e) {
                    SDKPlugin.getInstance().log("DeviceOutputConsole: device output closed: " + e, 0);
                }
            }
        }, "DeviceOutputConsole");
        watcher.setDaemon(true);
        watcher.start();
    }

    public final synchronized void stopWatchingSystemOut() {
        if (service != null) {
            service.closeInputStream();
            service = null;
            // The watcher is neither interrupted nor joined; it ends only when its read returns -1
            // or throws.
            watcher = null;
        }
    }
}
