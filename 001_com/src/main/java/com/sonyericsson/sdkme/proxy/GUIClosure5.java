package com.sonyericsson.sdkme.proxy;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class GUIClosure5 implements Listener {
   private final GUI gui;

   GUIClosure5(GUI gui) {
      this.gui = gui;
   }

   public final void handleEvent(Event event) {
      Rectangle bounds = this.gui.dropDownItem.getBounds();
      // A separator (style 2) divides the connection items from the settings, log and exit items.
      Point location = this.gui.toolBar.toDisplay(new Point(bounds.x, bounds.y + bounds.height));
      this.gui.dropDownMenu.setLocation(location.x, location.y);
      this.gui.dropDownMenu.setVisible(true);
   }
}
