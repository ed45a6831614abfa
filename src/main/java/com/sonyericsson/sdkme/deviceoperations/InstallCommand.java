/*
 * Installs each row of jad/jar paths in turn through the command interpreter, waiting for each
 * row's transfer outcome before starting the next. A failed row is logged, shown and marks the
 * command failed, and the loop moves on to the next row. Each successful install records the first
 * file's folder as the last install directory.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.TransferStatus;
import com.sonyericsson.sdkme.tools.XmlElement;
import com.sonyericsson.sdkme.tools.exception.CommandFormatException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Device operation that installs MIDlet suites: each row of the files is {jad path, jar path},
 * either of them null.
 */
public final class InstallCommand extends DeviceCommand {

    private final String[][] files;

    public InstallCommand(String[][] files) {
        this.files = files;
    }

    protected final void execute() {
        SDKPlugin plugin = SDKPlugin.getInstance();
        for (int i = 0; i < files.length; i++) {
            List args = new ArrayList();
            // Null paths are dropped, keeping jad before jar: {null, "a.jar"} gives ["a.jar"].
            for (int j = 0; j < 2; j++) {
                if (files[i][j] != null) {
                    args.add(files[i][j]);
                }
            }
            // A row with both paths null is skipped silently.
            if (args.isEmpty()) {
                continue;
            }
            monitor.subTask("Installing " + args.get(0));

            TransferStatus status = new TransferStatus();
            try {
                plugin.getCommandInterpreter().sendCommandWithListener(args, status);
            } catch (CommandFormatException e) {
                fail(plugin, "command exception formatting install command", e);
                continue;
            } catch (InstallException e) {
                fail(plugin, "error during installation", e);
                continue;
            } catch (CommunicationException e) {
                fail(plugin, "communication exception for install command", e);
                continue;
            }

            // Blocks on the transfer status until the phone reports the outcome; null means no
            // result came.
            XmlElement result = plugin.getAssistant().waitForInstall(status, false);
            if (result == null) {
                plugin.showError(plugin.getResponseString("Sorry."));
                setFailed(true);
            } else if ("0".equals(report("install", result))) {
                // Records the folder of the first path, the jad when one was given.
                plugin.setLastInstallDir(new File((String) args.get(0)).getAbsoluteFile().getParent());
            }
        }
    }

    private void fail(SDKPlugin plugin, String message, Exception e) {
        plugin.log(message, 3);
        plugin.log(e.toString(), 3);
        plugin.showError(e.getMessage());
        setFailed(true);
    }
}
