// Stand-in for the Eclipse workbench that hosts the phone tools' plug-in (plugin.SDKPlugin,
// plugin.xml): it plays the host's part with the served Eclipse jars and no workbench. It starts
// the console plug-in and SDKPlugin with a bundle context of its own, runs the plug-in's early
// startup with a workbench window of its own (no status line), opens the Device Explorer view in
// a shell, and runs the view's commands as the progress service would: Refresh, Details of the
// first suite, Install of the given jad/jar, Refresh. It prints what each command leaves in the
// view, and the plug-in's error messages. The phone is reached through the running connection
// proxy.
package eclipsehost;

import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.deviceoperations.DetailsCommand;
import com.sonyericsson.sdkme.deviceoperations.DeviceCommand;
import com.sonyericsson.sdkme.deviceoperations.InstallCommand;
import com.sonyericsson.sdkme.deviceoperations.RefreshCommand;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public final class PluginHost {

    /** An implementation of the interface answering the named methods, default values otherwise. */
    static Object stand(Class type, final Map answers) {
        // Unlike the Eclipse objects it imitates, the proxy does no work: a method not named in
        // answers returns false, 0 or null, and toString a name.
        return Proxy.newProxyInstance(PluginHost.class.getClassLoader(), new Class[] {type},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (answers.containsKey(m.getName())) {
                            return answers.get(m.getName());
                        }
                        Class r = m.getReturnType();
                        if (r == boolean.class) {
                            return Boolean.FALSE;
                        }
                        if (r == int.class || r == long.class) {
                            return r == int.class ? (Object) Integer.valueOf(0) : (Object) Long.valueOf(0);
                        }
                        return m.getName().equals("toString") ? "host " + type.getName() : null;
                    }
                });
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: PluginHost <jad> [<jar>]   (installs them on the phone)");
            return;
        }
        final String jad = new File(args[0]).getAbsolutePath();
        final String jar = args.length > 1 ? new File(args[1]).getAbsolutePath() : null;
        final Display display = new Display();
        final Shell shell = new Shell(display);
        shell.setText("Device Explorer (plug-in host)");
        shell.setLayout(new FillLayout());

        Map window = new HashMap();
        window.put("getShell", shell);
        final Map workbench = new HashMap();
        workbench.put("getActiveWorkbenchWindow", stand(IWorkbenchWindow.class, window));
        workbench.put("getDisplay", display);

        // the platform: bundle context, console plug-in, the plug-in's activator and startup
        Map bundle = new HashMap();
        bundle.put("getEntry", SDKPlugin.class.getProtectionDomain().getCodeSource().getLocation());
        bundle.put("getSymbolicName", "com.sonyericsson.sdkme.plugin");
        Map context = new HashMap();
        context.put("getBundle", stand(Bundle.class, bundle));
        context.put("getBundles", new Bundle[0]);
        new ConsolePlugin() {
            // the host has no console view: its console manager keeps the consoles added
            private final Object manager = stand(IConsoleManager.class, new HashMap());

            public IConsoleManager getConsoleManager() {
                return (IConsoleManager) manager;
            }
        };
        final SDKPlugin plugin = new SDKPlugin() {
            // Each call makes a new proxy, where Eclipse hands back the one running workbench, so
            // two results are never the same object.
            public IWorkbench getWorkbench() {
                return (IWorkbench) stand(IWorkbench.class, workbench);
            }

            // the workbench's error dialog: the host prints the message
            public void showError(String theMessage, String errorDetails) {
                System.out.println(getResourceString("guitool.error.name") + ": " + theMessage
                        + (errorDetails == null ? "" : "\n" + errorDetails));
            }
        };
        plugin.start((BundleContext) stand(BundleContext.class, context));
        plugin.earlyStartup();
        while (!plugin.startupFinished) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        final DeviceExplorerView view = new DeviceExplorerView();
        view.createPartControl(shell);
        shell.setSize(420, 360);
        shell.open();

        final boolean[] done = new boolean[1];
        Thread commands = new Thread(new Runnable() {
            public void run() {
                perform(plugin, new RefreshCommand());
                System.out.println("Refresh: phone " + plugin.deviceName + ", connected "
                        + plugin.isDeviceConnected());
                display.syncExec(new Runnable() {
                    public void run() {
                        Tree tree = (Tree) shell.getChildren()[0];
                        TreeItem phone = tree.getItem(0);
                        for (int i = 0; i < phone.getItemCount(); i++) {
                            System.out.println("  suite: " + phone.getItem(i).getText());
                        }
                        if (phone.getItemCount() > 0) {
                            tree.setSelection(phone.getItem(0));
                        }
                    }
                });
                DetailsCommand details = new DetailsCommand();
                perform(plugin, details);
                System.out.println("Details:\n" + details.getPropertiesText());
                InstallCommand install = new InstallCommand(new String[][] {{jad, jar}});
                perform(plugin, install);
                System.out.println("Install: " + (install.hasFailed() ? "failed" : "done"));
                perform(plugin, new RefreshCommand(SDKPlugin.REFRESH_TREE));
                display.syncExec(new Runnable() {
                    public void run() {
                        TreeItem phone = ((Tree) shell.getChildren()[0]).getItem(0);
                        System.out.println("Refresh: " + phone.getText() + ", " + phone.getItemCount() + " suites");
                        for (int i = 0; i < phone.getItemCount(); i++) {
                            System.out.println("  suite: " + phone.getItem(i).getText());
                        }
                    }
                });
                display.asyncExec(new Runnable() {
                    public void run() {
                        done[0] = true;
                    }
                });
            }
        }, "progress service");
        commands.start();
        while (!done[0]) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        plugin.getPhoneOutputConsole().stopWatchingSystemOut();
        display.dispose();
    }

    /** Runs a command as the workbench's progress service does. */
    static void perform(SDKPlugin plugin, DeviceCommand command) {
        // The command runs on the calling thread and reports to a NullProgressMonitor, which shows
        // nothing, where the progress service can show a dialog.
        plugin.log("Performing task: " + command, 3);
        command.run(new NullProgressMonitor());
    }
}
