package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GUIClosure12 implements Listener {
   private final GUI gui;

   GUIClosure12(GUI gui) {
      this.gui = gui;
   }

   public final void handleEvent(Event event) {
      GUI.showLog(this.gui);
   }
}
