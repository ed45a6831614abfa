package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GUIClosure9 implements Listener {
   private final GUI gui;

   GUIClosure9(GUI gui) {
      this.gui = gui;
   }

   public final void handleEvent(Event event) {
      GUI.showHelp(this.gui);
   }
}
