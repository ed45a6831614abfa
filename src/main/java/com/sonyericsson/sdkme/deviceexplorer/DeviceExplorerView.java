/*
 * Shows the connected phone as the single tree root, its MIDlet suites beneath it and each suite's
 * entry points beneath those, and offers the device commands in a context menu and a toolbar.
 * Device commands feed it through setDevice, setRunningMidlet and setMidletState, which store the
 * new state and queue a tree refresh on the display thread. The selection getters read the tree on
 * that thread and wait for the result. Every action hands its work to SDKPlugin, and enableActions
 * keeps all but the refresh action disabled while no phone name is known. createPartControl must
 * run first, since every other method uses the viewer it creates.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.tools.MidletEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

/**
 * The plug-in's Device Explorer view: the phone and its MIDlet suites with their entry points
 * (common.MidletEntry), and the device commands on the selection. RefreshCommand fills it.
 */
public class DeviceExplorerView extends ViewPart {

    /** MIDlet states (setMidletState): none running, paused, running. */
    public static final int STATE_NONE = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_RUNNING = 2;

    /**
     * Single-selection tree, so the first element that firstSelected reads is the whole selection.
     */
    private TreeViewer viewer;

    /** The tree's root: the phone. */
    private final Object phone = new Object();

    /** The phone's name, null while not connected. */
    private String deviceName = null;

    /** The suites on the phone (tools.MidletEntry). */
    private List midlets = new ArrayList();

    /**
     * The entry point drawn with the pause or active icon, or null when nothing runs; getImage
     * compares it by identity, so only the very object shown in the tree is marked.
     */
    private com.sonyericsson.sdkme.common.MidletEntry runningMidlet = null;

    /**
     * Only STATE_PAUSED gives the running entry the pause icon; any other value shows it as
     * active.
     */
    private int midletState = STATE_NONE;

    /**
     * Filled by makeActions in menu order; enableActions relies on the refresh action being at
     * index 0.
     */
    private final List actions = new ArrayList();

    public void createPartControl(Composite parent) {
        final SDKPlugin plugin = SDKPlugin.getInstance();
        viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        // The view's input is ignored: the phone object is the only root, suites come from the
        // midlets list and entry points from each suite's iterator, and anything else is a leaf.
        viewer.setContentProvider(new ITreeContentProvider() {
            public Object[] getElements(Object input) {
                return new Object[] {phone};
            }

            public Object[] getChildren(Object element) {
                if (element == phone) {
                    return midlets.toArray();
                }
                if (element instanceof MidletEntry) {
                    List entries = new ArrayList();
                    for (Iterator i = ((MidletEntry) element).entryIterator(); i.hasNext();) {
                        entries.add(i.next());
                    }
                    return entries.toArray();
                }
                return new Object[0];
            }

            public Object getParent(Object element) {
                return null;
            }

            // Builds the child array just to count it, so a suite with no entry points shows no
            // expander.
            public boolean hasChildren(Object element) {
                return getChildren(element).length > 0;
            }

            public void inputChanged(Viewer v, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                if (element == phone) {
                    // Falls back to the localized not-connected text while no device name is set.
                    return deviceName != null ? deviceName
                            : getResourceStrings().getString("guitool.tree.notconnected");
                }
                if (element instanceof MidletEntry) {
                    return ((MidletEntry) element).getName();
                }
                if (element instanceof com.sonyericsson.sdkme.common.MidletEntry) {
                    return ((com.sonyericsson.sdkme.common.MidletEntry) element).getName();
                }
                return String.valueOf(element);
            }

            public Image getImage(Object element) {
                // Suites are tested first, then the running entry, so the running entry point gets
                // the pause or active icon instead of the plain entry-point icon; the phone and
                // anything unmatched keep the phone icon.
                String key = "phone";
                if (element instanceof MidletEntry) {
                    key = "midlet";
                } else if (element == runningMidlet) {
                    key = midletState == STATE_PAUSED ? "midlet.pause" : "midlet.active";
                } else if (element instanceof com.sonyericsson.sdkme.common.MidletEntry) {
                    key = "midlet.entrypoint";
                }
                return plugin.getImageRegistry().get(key);
            }
        });
        // Any non-null input starts the first fill; the content provider never reads it.
        viewer.setInput(this);
        makeActions(plugin);
        MenuManager menu = new MenuManager();
        for (Iterator i = actions.iterator(); i.hasNext();) {
            menu.add((Action) i.next());
        }
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
        if (getViewSite() != null) {
            IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
            for (Iterator i = actions.iterator(); i.hasNext();) {
                toolbar.add((Action) i.next());
            }
        }
        // Registered only once the viewer and actions exist; with no device name yet,
        // enableActions leaves only refresh enabled.
        plugin.setDeviceExploreView(this);
        enableActions();
    }

    private void makeActions(final SDKPlugin plugin) {
        // Refresh is added first so that it sits at index 0, the action enableActions keeps
        // enabled.
        actions.add(new Action(getResourceStrings().getString("guitool.command.refresh.name")) {
            public void run() {
                plugin.refreshDevice();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.command.start.name")) {
            public void run() {
                plugin.execRun();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.command.pause.name")) {
            public void run() {
                plugin.execPause();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.command.resume.name")) {
            public void run() {
                plugin.execResume();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.command.stop.name")) {
            public void run() {
                plugin.execStop();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.command.remove.name")) {
            public void run() {
                plugin.execDelete();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.command.rmsdelete.name")) {
            public void run() {
                plugin.execRmsDelete();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.command.properties.name")) {
            public void run() {
                plugin.execProperties();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.commandmenu.memory.name")) {
            public void run() {
                plugin.execMemory();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.commandmenu.storage.name")) {
            public void run() {
                plugin.execStorage();
            }
        });
        actions.add(new Action(getResourceStrings().getString("guitool.commandmenu.gc.name")) {
            public void run() {
                plugin.execGc();
            }
        });
    }

    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /** The texts of the views (SDKPlugin's interface strings). */
    public ResourceBundle getResourceStrings() {
        return SDKPlugin.getInstance().getStrings();
    }

    /**
     * Shows the phone and its suites; a null name shows the view as not connected. May be called
     * from any thread.
     */
    public void setDevice(final String name, final List suites) {
        // A null name makes the phone label show not connected, and the next enableActions reads
        // it as disconnected.
        deviceName = name;
        // Copies the suites so that later changes to the caller's list do not reach the tree; null
        // gives an empty tree under the phone.
        midlets = suites != null ? new ArrayList(suites) : new ArrayList();
        update();
    }

    /** The selected suite, or the suite of the selected entry point; null for none. */
    public MidletEntry getSelectedMidlet() {
        // An entry point yields its owning suite, so suite commands work when either level is
        // selected; the phone or an empty selection gives null.
        Object selected = firstSelected();
        if (selected instanceof com.sonyericsson.sdkme.common.MidletEntry) {
            return ((com.sonyericsson.sdkme.common.MidletEntry) selected).getSuite();
        }
        return selected instanceof MidletEntry ? (MidletEntry) selected : null;
    }

    /**
     * The selected entry point, or the only entry point of the selected suite; null for none.
     */
    public com.sonyericsson.sdkme.common.MidletEntry getSelectedEntry() {
        Object selected = firstSelected();
        // A selected suite counts only when it has exactly one entry point, which is then
        // returned; with two or more the choice is ambiguous and null results.
        if (selected instanceof MidletEntry && ((MidletEntry) selected).getEntryCount() == 1) {
            return (com.sonyericsson.sdkme.common.MidletEntry) ((MidletEntry) selected).entryIterator().next();
        }
        return selected instanceof com.sonyericsson.sdkme.common.MidletEntry
                ? (com.sonyericsson.sdkme.common.MidletEntry) selected : null;
    }

    /** The first selected element of the tree, read on the UI thread. */
    private Object firstSelected() {
        // A one-element array carries the result out of the Runnable, which can only capture final
        // locals.
        final Object[] selected = new Object[1];
        syncExec(new Runnable() {
            public void run() {
                // Viewer state is read on the display thread because callers may be on other
                // threads.
                selected[0] = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
            }
        });
        return selected[0];
    }

    public void setRunningMidlet(com.sonyericsson.sdkme.common.MidletEntry entry) {
        runningMidlet = entry;
        update();
    }

    public void setMidletState(int state) {
        midletState = state;
        update();
    }

    /** Enables the commands while a phone is connected. */
    public void enableActions() {
        // Read on the calling thread before queuing, so the UI update uses the state at the time
        // of the call.
        final boolean connected = deviceName != null;
        asyncExec(new Runnable() {
            public void run() {
                // Every command follows the connection state; refresh is then re-enabled so that a
                // disconnected phone can still be queried.
                for (Iterator i = actions.iterator(); i.hasNext();) {
                    ((Action) i.next()).setEnabled(connected);
                }
                ((Action) actions.get(0)).setEnabled(true);
            }
        });
    }

    private void update() {
        asyncExec(new Runnable() {
            public void run() {
                // The view may be closed before the queued runnable runs, so a disposed tree is
                // skipped.
                if (!viewer.getControl().isDisposed()) {
                    viewer.refresh();
                    // Expanding everything keeps each suite's entry points visible after every
                    // reload.
                    viewer.expandAll();
                }
            }
        });
    }

    private void asyncExec(Runnable r) {
        viewer.getControl().getDisplay().asyncExec(r);
    }

    private void syncExec(Runnable r) {
        Display display = viewer.getControl().getDisplay();
        // Runs inline when already on the display thread; otherwise blocks until the display
        // thread has run it.
        if (display.getThread() == Thread.currentThread()) {
            r.run();
        } else {
            display.syncExec(r);
        }
    }
}
