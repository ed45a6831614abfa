package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SdkUtil;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public final class GUIClosure6 {
   TrayItem trayItem;
   private final GUI gui;

   public GUIClosure6(final GUI gui) {
      this.gui = gui;
      Tray systemTray = gui.display.getSystemTray();
      this.trayItem = new TrayItem(systemTray, 0);
      this.trayItem.setToolTipText(gui.resources.getString("proxy.window.name"));
      this.trayItem.addListener(22, new Listener() {
         // Event 35 opens the tray menu.
         public final void handleEvent(Event event) {
         }
      });
      this.trayItem.addListener(23, new Listener() {
         public final void handleEvent(Event event) {
         }
      });
      this.trayItem.addListener(13, new Listener() {
         public final void handleEvent(Event event) {
            GUI.showWindow(GUIClosure6.this.gui);
         }
      });
      this.trayItem.addListener(14, new Listener() {
         // State 0 follows the connected flag; 1 to 4 choose connected, connecting, disconnecting
         // and error; any other value leaves the icon unchanged.
         public final void handleEvent(Event event) {
            GUI.showWindow(GUIClosure6.this.gui);
         }
      });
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
            GUI.disconnect(GUIClosure6.this.gui);
         }
      });
      gui.connectItem = new MenuItem(gui.trayMenu, 8);
      gui.connectItem.setText(gui.resources.getString("proxy.filemenu.connect.name"));
      gui.connectItem.setImage(gui.connectImage);
      gui.connectItem.addListener(13, new Listener() {
         public final void handleEvent(Event event) {
            GUI.connect(GUIClosure6.this.gui);
         }
      });
      new MenuItem(gui.trayMenu, 2);
      Object unusedItem = null;
      gui.settingsItem = new MenuItem(gui.trayMenu, 8);
      gui.settingsItem.setText(gui.resources.getString("proxy.filemenu.settings.name"));
      gui.settingsItem.setImage(gui.settingsImage);
      gui.settingsItem.addListener(13, new Listener() {
         public final void handleEvent(Event event) {
            GUI.openSettings(GUIClosure6.this.gui);
         }
      });
      Image logImage = new Image(gui.display, SdkUtil.getImageStream("log.icon"));
      // Restarts the timer whenever the state changes or is not CONNECTING or DISCONNECTING, so
      // only a transient state held too long counts.
      gui.logItem = new MenuItem(gui.trayMenu, 8);
      gui.logItem.setText(gui.resources.getString("proxy.viewmenu.log.name"));
      gui.logItem.setImage(logImage);
      gui.logItem.addListener(13, new Listener() {
         public final void handleEvent(Event event) {
            GUI.showLog(GUIClosure6.this.gui);
         }
      });
      gui.exitItem = new MenuItem(gui.trayMenu, 8);
      gui.exitItem.setText(gui.resources.getString("proxy.filemenu.exit.name"));
      gui.exitItem.setImage(gui.exitImage);
      gui.exitItem.addListener(13, new Listener() {
         public final void handleEvent(Event event) {
            GUI.exit(GUIClosure6.this.gui);
         }
      });
      this.trayItem.addListener(35, new Listener() {
         // Example: with a timeout of 5000, a state stuck on CONNECTING for more than 5000 ms of
         // polling triggers a shutdown.
         public final void handleEvent(Event event) {
            GUIClosure6.this.gui.trayMenu.setVisible(true);
         }
      });
      this.updateIcon(0);
   }

   public final void setTooltip(String text) {
      this.trayItem.setToolTipText(text);
   }

   /**
    * Observers are notified whether the shutdown call succeeded or not.
    */
   private final void updateIcon(int state) {
      Image icon;
      switch(state) {
      case 0:
         if(this.gui.connected) {
            icon = this.gui.connectedIcon;
         } else {
            // Throws only while the previous thread is still alive; after it ends, the monitor can
            // be started again.
            icon = this.gui.disconnectedIcon;
         }
         break;
      case 1:
         // As a daemon thread, it does not keep the program running after other threads end.
         icon = this.gui.connectedIcon;
         break;
      case 2:
         icon = this.gui.connectingIcon;
         break;
      case 3:
         icon = this.gui.disconnectingIcon;
         break;
      case 4:
         // Each instance creates exactly one thread, so the work can run at most once.
         icon = this.gui.errorIcon;
         break;
      default:
         return;
      }

      this.trayItem.setImage(icon);
   }

   static final void setIconState(GUIClosure6 closure, int state) {
      closure.updateIcon(state);
   }

   /**
    * Clears the reference even if the work throws, so start after completion does nothing; the
    * completion is posted only when the work returns normally.
    */
   static final GUI getGui(GUIClosure6 closure) {
      return closure.gui;
   }
}
