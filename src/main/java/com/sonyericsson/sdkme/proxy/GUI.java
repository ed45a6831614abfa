/*
 * Builds the proxy's SWT window, toolbar and tray menu, then starts the SerialProxy on a separate
 * thread and runs the event loop, so the constructor does not return until the shell is disposed.
 * The proxy's progress is shown through showConnectionState, setPhoneInfo, the byte counters and
 * showMessage; the counters and messages go to the UI thread through onUi, while
 * showConnectionState and setPhoneInfo change widgets directly. User actions reach the static
 * connect, disconnect, exit and dialog helpers through small Listener classes that share the
 * static shell and serialProxy. Until the starter thread sets serialProxy, connect, disconnect and
 * exit leave the proxy alone.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.LogViewer2;
import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.common.SwtAboutDialog;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * The connection proxy's window and tray icon: shows the connection state, the phone and the
 * bytes sent and received, and offers connect/disconnect, settings, log, about, help and exit.
 * It starts the SerialProxy on its own thread (SerialProxyStarter) and runs the SWT event loop.
 */
public final class GUI {

  /** The main window. */
  static Shell shell;

  /** The running proxy, set by the thread that creates it. */
  static SerialProxy serialProxy;

  /** The command line flags handed to the proxy. */
  static String[] flags;

  Display display;
  ResourceBundle resources;
  SdkLogger logger;

  ToolBar toolBar;
  ToolItem connectToolItem;
  ToolItem dropDownItem;
  Menu dropDownMenu;
  Menu trayMenu;
  MenuItem disconnectItem;
  MenuItem connectItem;
  MenuItem settingsItem;
  MenuItem logItem;
  MenuItem exitItem;

  Image connectImage;
  Image disconnectImage;
  Image settingsImage;
  Image exitImage;
  Image connectedIcon;
  Image disconnectedIcon;
  Image connectingIcon;
  Image disconnectingIcon;
  Image errorIcon;

  /** True while the proxy is connected (or sending/receiving). */
  boolean connected = false;

  /** The proxy's connection state, as SerialProxy numbers it. */
  int connectionState = 0;

  /**
   * Last counts handed in by the proxy; refresh copies them into the labels.
   */
  private int sentBytes = 0;
  private int receivedBytes = 0;

  private Label stateLabel;
  private Label phoneLabel;
  private Label sentLabel;
  private Label receivedLabel;

  private TrayIcon tray;
  private LogViewer2 logViewer;

  GUI(String[] args) {
    flags = args;
    display = new Display();
    resources = SdkUtil.getInterfaceStrings();
    logger = SdkLogger.getInstance();

    connectImage = image("connect.icon");
    disconnectImage = image("disconnect.icon");
    settingsImage = image("settings.icon");
    exitImage = image("exit.icon");
    connectedIcon = image("connected.icon");
    disconnectedIcon = image("disconnected.icon");
    connectingIcon = image("connecting.icon");
    disconnectingIcon = image("disconnecting.icon");
    errorIcon = image("error.icon");

    shell = new Shell(display);
    shell.setText(resources.getString("proxy.window.name"));
    shell.setImage(disconnectedIcon);
    shell.setLayout(new GridLayout(2, false));
    // Closing the window is vetoed and turned into exit, which disconnects if needed and ends the
    // process from another thread.
    shell.addListener(SWT.Close, new Listener() {
      public final void handleEvent(Event event) {
        event.doit = false;
        GUI.exit(GUI.this);
      }
    });

    toolBar = new ToolBar(shell, SWT.FLAT);
    toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
    // Kept so showConnectionState can switch its text, image and enabled state between connect and
    // disconnect.
    connectToolItem = toolItem(SWT.PUSH, "proxy.filemenu.connect.name", connectImage, new ConnectListener(this));
    toolItem(SWT.PUSH, "proxy.filemenu.settings.name", settingsImage, new SettingsListener(this));
    toolItem(SWT.PUSH, "proxy.viewmenu.log.name", image("log.icon"), new LogListener(this));
    toolItem(SWT.PUSH, "proxy.helpmenu.about.name", image("about.icon"), new AboutListener(this));
    toolItem(SWT.PUSH, "proxy.helpmenu.help.name", image("help.icon"), new HelpListener(this));

    // Must come before the drop-down item and the first showConnectionState, because the TrayIcon
    // constructor creates trayMenu, connectItem and disconnectItem.
    tray = new TrayIcon(this);
    // The toolbar drop-down reuses the tray's pop-up menu, so both offer the same items.
    dropDownMenu = trayMenu;
    dropDownItem = toolItem(SWT.DROP_DOWN, "proxy.filemenu.name", null, new DropDownListener(this));

    stateLabel = row("proxy.label.state");
    phoneLabel = row("proxy.label.phone");
    sentLabel = row("proxy.label.sent");
    receivedLabel = row("proxy.label.received");

    // State 0 sets the first texts, icons and enabled items; a null phone shows as "-".
    showConnectionState(0);
    setPhoneInfo(null);
    refresh();
    shell.pack();
    // Widens the packed window to at least 360 pixels and keeps its packed height.
    shell.setSize(Math.max(shell.getSize().x, 360), shell.getSize().y);
    shell.open();

    // Started only after the window is open; until its run sets serialProxy, the connect,
    // disconnect and exit helpers skip the proxy.
    new SerialProxyStarter(this, "SerialProxy").start();

    // Blocks this thread dispatching events until the shell is disposed, then frees the display.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
  }

  /**
   * Each call loads a new Image from the SDK image stream for the key.
   */
  private final Image image(String key) {
    return new Image(display, SdkUtil.getImageStream(key));
  }

  /**
   * Adds a toolbar item labelled from the resource bundle; a null icon leaves it text-only, as for
   * the drop-down.
   */
  private final ToolItem toolItem(int style, String key, Image icon, Listener listener) {
    ToolItem item = new ToolItem(toolBar, style);
    item.setText(resources.getString(key));
    if (icon != null) {
      item.setImage(icon);
    }
    item.addListener(SWT.Selection, listener);
    return item;
  }

  /**
   * Adds one row to the two-column grid: a caption and a value label that fills the rest of the
   * row; the value label is returned for later updates.
   */
  private final Label row(String key) {
    new Label(shell, SWT.NONE).setText(resources.getString(key));
    Label value = new Label(shell, SWT.NONE);
    value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    return value;
  }

  /** Runs the update on the UI thread, now if this is the UI thread. */
  private final void onUi(Runnable update) {
    // Once the display is disposed no update can run, so the update is dropped.
    if (display.isDisposed()) {
      return;
    }
    // On the UI thread the update runs at once; from any other thread it is queued with asyncExec
    // and the caller does not wait for it.
    if (Display.getCurrent() == display) {
      update.run();
    } else {
      display.asyncExec(update);
    }
  }

  /** Shows the connection state (SerialProxy's numbering) in the window, the menus and the tray. */
  final void showConnectionState(int state) {
    // Widgets are changed directly here, not through onUi, so callers must already be on the UI
    // thread.
    connectionState = state;
    // States 2, 4 and 5 count as connected, so state 4 shows the disconnect text and the connected
    // icons just as state 2 does.
    connected = state == 2 || state == 4 || state == 5;
    stateLabel.setText(SerialProxy.stateName(state));
    connectToolItem.setText(resources.getString(connected
        ? "proxy.filemenu.disconnect.name" : "proxy.filemenu.connect.name"));
    connectToolItem.setImage(connected ? disconnectImage : connectImage);
    // The toolbar button works only in state 0 (connect) or 2 (disconnect), matching
    // ConnectListener; the tray items split the same two states.
    connectToolItem.setEnabled(state == 0 || state == 2);
    connectItem.setEnabled(state == 0);
    disconnectItem.setEnabled(state == 2);
    // Maps the proxy state to TrayIcon's numbering: 1 gives 2 (connecting), 3 gives 3
    // (disconnecting), anything else 0, which takes the connected or disconnected icon from the
    // flag set above, so connected must be updated first. Example: state 5 gives 0 and, with
    // connected true, the connected icon.
    int icon = state == 1 ? 2 : state == 3 ? 3 : 0;
    TrayIcon.setIconState(tray, icon);
    shell.setImage(state == 1 ? connectingIcon : state == 3 ? disconnectingIcon
        : connected ? connectedIcon : disconnectedIcon);
    shell.layout();
  }

  final void setPhoneInfo(String phone) {
    // A null or empty phone text shows as "-" in both the label and the tray tooltip.
    String text = phone == null || phone.length() == 0 ? "-" : phone;
    phoneLabel.setText(text);
    tray.setTooltip(resources.getString("proxy.window.name") + " - " + text);
    shell.layout();
  }

  final void setSentBytes(int count) {
    // Stores the count and redraws through onUi, so this may be called from any thread.
    sentBytes = count;
    refresh();
  }

  final void setReceivedBytes(int count) {
    receivedBytes = count;
    refresh();
  }

  /** Redraws the byte counts. */
  final void refresh() {
    onUi(new Runnable() {
      public final void run() {
        // The queued update may run after the shell's widgets are gone; the check keeps it from
        // touching disposed labels, and sentLabel stands for both since they share the shell.
        if (!sentLabel.isDisposed()) {
          sentLabel.setText(Integer.toString(sentBytes));
          receivedLabel.setText(Integer.toString(receivedBytes));
        }
      }
    });
  }

  /** Redraws the state monitor. */
  final void reset() {
    refresh();
  }

  /** Shows the message of the given InterfaceStrings key, with the detail if there is one. */
  final void showMessage(final String key, final String detail) {
    onUi(new Runnable() {
      public final void run() {
        // 4 selects the tray's error icon, which stays until the next showConnectionState sets
        // another.
        TrayIcon.setIconState(tray, 4);
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setText(resources.getString("proxy.window.name"));
        // A null detail adds nothing; otherwise it goes on its own line under the message.
        box.setMessage(resources.getString(key) + (detail == null ? "" : "\n" + detail));
        box.open();
      }
    });
  }

  static final void connect(GUI gui) {
    if (serialProxy != null) {
      // Runs on the calling thread, which is the UI thread when a listener calls it.
      serialProxy.connect(true);
    }
  }

  static final void disconnect(GUI gui) {
    if (serialProxy != null) {
      // The proxy's disconnect runs on its own thread, so the UI thread goes straight back to the
      // event loop.
      new Thread("disconnect") {
        public final void run() {
          serialProxy.disconnect(false);
        }
      }.start();
    }
  }

  static final void exit(final GUI gui) {
    new Thread("exit") {
      public final void run() {
        // Only a proxy in state 2 is disconnected first; in any other state the log is closed and
        // System.exit(0) runs at once.
        if (serialProxy != null && serialProxy.getConnectionState() == 2) {
          serialProxy.disconnect(true);
        }
        gui.logger.log("serial proxy exit", 3);
        gui.logger.close();
        System.exit(0);
      }
    }.start();
  }

  static final void openSettings(GUI gui) {
    // The settings dialog starts from the main window's current bounds.
    SettingsDialog dialog = new SettingsDialog(shell);
    dialog.setInitialBounds(shell.getBounds());
    dialog.open();
  }

  static final void showLog(GUI gui) {
    try {
      // The log viewer window is created once and reused; later calls only show it again.
      if (gui.logViewer == null) {
        gui.logViewer = new LogViewer2(shell);
        gui.logViewer.createWindow(gui.logger);
      } else {
        gui.logViewer.show();
      }
    } catch (java.io.FileNotFoundException e) {
      gui.logger.log("no log file to show: " + e, 3);
    }
  }

  static final void showWindow(GUI gui) {
    // Brings the main window back from hidden or minimized and to the front; tray clicks use it.
    shell.setVisible(true);
    shell.setMinimized(false);
    shell.forceActive();
  }

  static final void showAbout(GUI gui) {
    SwtAboutDialog about = new SwtAboutDialog(shell);
    about.setBounds(shell.getBounds());
    about.open();
  }

  static final void showHelp(GUI gui) {
    // Opens the SDK's docs index page in the browser.
    SdkUtil.openInBrowser(SdkUtil.getSdkHome() + "/docs/index.html");
  }


  /**
   * Opens the shared tray menu as the toolbar's drop-down.
   */
  static final class DropDownListener implements Listener {
     private final GUI gui;

     DropDownListener(GUI gui) {
        this.gui = gui;
     }

     public final void handleEvent(Event event) {
        Rectangle bounds = this.gui.dropDownItem.getBounds();
        // Converts the item's bottom-left corner from toolbar to screen coordinates; e.g. bounds x
        // 200, y 0, height 24 give toolbar point (200, 24) before conversion.
        Point location = this.gui.toolBar.toDisplay(new Point(bounds.x, bounds.y + bounds.height));
        this.gui.dropDownMenu.setLocation(location.x, location.y);
        this.gui.dropDownMenu.setVisible(true);
     }
  }

  /**
   * Owns the system-tray item and, while it is built, creates the pop-up menu whose items the
   * GUI's fields then point to.
   */
  static final class TrayIcon {
     TrayItem trayItem;
     private final GUI gui;

     public TrayIcon(final GUI gui) {
        this.gui = gui;
        Tray systemTray = gui.display.getSystemTray();
        this.trayItem = new TrayItem(systemTray, 0);
        this.trayItem.setToolTipText(gui.resources.getString("proxy.window.name"));
        this.trayItem.addListener(22, new Listener() {
           public final void handleEvent(Event event) {
           }
        });
        this.trayItem.addListener(23, new Listener() {
           public final void handleEvent(Event event) {
           }
        });
        // 13 is SWT.Selection and 14 SWT.DefaultSelection: clicking the tray icon either way shows
        // the main window.
        this.trayItem.addListener(13, new Listener() {
           public final void handleEvent(Event event) {
              GUI.showWindow(TrayIcon.this.gui);
           }
        });
        this.trayItem.addListener(14, new Listener() {
           public final void handleEvent(Event event) {
              GUI.showWindow(TrayIcon.this.gui);
           }
        });
        // The menu and its items are stored in GUI fields, which the GUI constructor and
        // showConnectionState use afterwards.
        gui.trayMenu = new Menu(GUI.shell, 8);
        gui.disconnectItem = new MenuItem(gui.trayMenu, 8);
        gui.disconnectItem.setText(gui.resources.getString("proxy.filemenu.disconnect.name"));
        gui.disconnectItem.setImage(gui.disconnectImage);
        gui.disconnectItem.addListener(13, new Listener() {
           public final void handleEvent(Event event) {
           }
        });
        gui.disconnectItem.addListener(13, new Listener() {
           public final void handleEvent(Event event) {
              GUI.disconnect(TrayIcon.this.gui);
           }
        });
        gui.connectItem = new MenuItem(gui.trayMenu, 8);
        gui.connectItem.setText(gui.resources.getString("proxy.filemenu.connect.name"));
        gui.connectItem.setImage(gui.connectImage);
        gui.connectItem.addListener(13, new Listener() {
           public final void handleEvent(Event event) {
              GUI.connect(TrayIcon.this.gui);
           }
        });
        // Style 2 is SWT.SEPARATOR, a line between the connection items and the rest.
        new MenuItem(gui.trayMenu, 2);
        Object unusedItem = null;
        gui.settingsItem = new MenuItem(gui.trayMenu, 8);
        gui.settingsItem.setText(gui.resources.getString("proxy.filemenu.settings.name"));
        gui.settingsItem.setImage(gui.settingsImage);
        gui.settingsItem.addListener(13, new Listener() {
           public final void handleEvent(Event event) {
              GUI.openSettings(TrayIcon.this.gui);
           }
        });
        Image logImage = new Image(gui.display, SdkUtil.getImageStream("log.icon"));
        gui.logItem = new MenuItem(gui.trayMenu, 8);
        gui.logItem.setText(gui.resources.getString("proxy.viewmenu.log.name"));
        gui.logItem.setImage(logImage);
        gui.logItem.addListener(13, new Listener() {
           public final void handleEvent(Event event) {
              GUI.showLog(TrayIcon.this.gui);
           }
        });
        gui.exitItem = new MenuItem(gui.trayMenu, 8);
        gui.exitItem.setText(gui.resources.getString("proxy.filemenu.exit.name"));
        gui.exitItem.setImage(gui.exitImage);
        gui.exitItem.addListener(13, new Listener() {
           public final void handleEvent(Event event) {
              GUI.exit(TrayIcon.this.gui);
           }
        });
        // 35 is SWT.MenuDetect: the platform's menu gesture on the tray icon pops up the menu.
        this.trayItem.addListener(35, new Listener() {
           public final void handleEvent(Event event) {
              TrayIcon.this.gui.trayMenu.setVisible(true);
           }
        });
        // Starts with state 0, which gives the disconnected icon while connected is still false.
        this.updateIcon(0);
     }

     public final void setTooltip(String text) {
        this.trayItem.setToolTipText(text);
     }

     /**
      * Maps TrayIcon's own numbering to an image: 0 follows gui.connected, 1 connected, 2
      * connecting, 3 disconnecting, 4 error; any other value leaves the image unchanged.
      */
     private final void updateIcon(int state) {
        Image icon;
        switch(state) {
        case 0:
           if(this.gui.connected) {
              icon = this.gui.connectedIcon;
           } else {
              icon = this.gui.disconnectedIcon;
           }
           break;
        case 1:
           icon = this.gui.connectedIcon;
           break;
        case 2:
           icon = this.gui.connectingIcon;
           break;
        case 3:
           icon = this.gui.disconnectingIcon;
           break;
        case 4:
           icon = this.gui.errorIcon;
           break;
        default:
           return;
        }

        this.trayItem.setImage(icon);
     }

     static final void setIconState(TrayIcon tray, int state) {
        tray.updateIcon(state);
     }

     static final GUI getGui(TrayIcon tray) {
        return tray.gui;
     }
  }

  static final class AboutListener implements Listener {
     private final GUI gui;

     AboutListener(GUI gui) {
        this.gui = gui;
     }

     public final void handleEvent(Event event) {
        GUI.showAbout(this.gui);
     }
  }

  static final class HelpListener implements Listener {
     private final GUI gui;

     HelpListener(GUI gui) {
        this.gui = gui;
     }

     public final void handleEvent(Event event) {
        GUI.showHelp(this.gui);
     }
  }

  static final class SettingsListener implements Listener {
     private final GUI gui;

     SettingsListener(GUI gui) {
        this.gui = gui;
     }

     public final void handleEvent(Event event) {
        GUI.openSettings(this.gui);
     }
  }

  static final class ConnectListener implements Listener {
     private final GUI gui;

     ConnectListener(GUI gui) {
        this.gui = gui;
     }

     public final void handleEvent(Event event) {
        // Only states 0 and 2 act, matching when showConnectionState enables this button; clicks
        // in other states are ignored, and case 2 falls through to the return.
        switch(this.gui.connectionState) {
        case 0:
           GUI.connect(this.gui);
           break;
        case 2:
           GUI.disconnect(this.gui);
        default:
           return;
        }

     }
  }

  static final class LogListener implements Listener {
     private final GUI gui;

     LogListener(GUI gui) {
        this.gui = gui;
     }

     public final void handleEvent(Event event) {
        GUI.showLog(this.gui);
     }
  }

  static final class SerialProxyStarter extends Thread {
     private final GUI gui;

     SerialProxyStarter(GUI gui, String name) {
        super(name);
        this.gui = gui;
     }

     /**
      * Runs off the UI thread; GUI.serialProxy is set only once the SerialProxy constructor
      * returns, and the proxy is handed this GUI, the display and the logger.
      */
     public final void run() {
        this.gui.logger.log("start sp thread", 0);
        GUI.serialProxy = new SerialProxy(GUI.flags, this.gui, this.gui.display, this.gui.logger);
     }
  }
}
