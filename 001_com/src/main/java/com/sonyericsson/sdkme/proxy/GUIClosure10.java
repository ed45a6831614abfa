package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GUIClosure10 implements Listener {
   private final GUI gui;

   GUIClosure10(GUI gui) {
      this.gui = gui;
   }

   public final void handleEvent(Event event) {
      GUI.openSettings(this.gui);
   }
}
