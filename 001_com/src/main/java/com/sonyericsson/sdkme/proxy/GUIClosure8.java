package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GUIClosure8 implements Listener {
   private final GUI gui;

   /**
    * Starting the same thread twice throws IllegalThreadStateException.
    */
   GUIClosure8(GUI gui) {
      this.gui = gui;
   }

   public final void handleEvent(Event event) {
      GUI.showAbout(this.gui);
   }
}
