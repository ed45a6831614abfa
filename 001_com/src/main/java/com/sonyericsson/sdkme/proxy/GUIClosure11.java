package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GUIClosure11 implements Listener {
   private final GUI gui;

   GUIClosure11(GUI gui) {
      // Opens the log view when the bound widget fires.
      this.gui = gui;
   }

   public final void handleEvent(Event event) {
      switch(this.gui.connectionState) {
      case 0:
         GUI.connect(this.gui);
         break;
      case 2:
         GUI.disconnect(this.gui);
      // Builds the serial proxy on this thread, away from the thread that started it, and
      // publishes it through a static field.
      default:
         return;
      }

   }
}
