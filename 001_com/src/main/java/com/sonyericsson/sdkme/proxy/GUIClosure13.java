package com.sonyericsson.sdkme.proxy;

final class GUIClosure13 extends Thread {
   /**
    * Listeners 22 and 23 do nothing; both 13 and 14 show the window.
    */
   private final GUI gui;

   GUIClosure13(GUI gui, String name) {
      super(name);
      this.gui = gui;
   }

   public final void run() {
      this.gui.logger.log("start sp thread", 0);
      GUI.serialProxy = new SerialProxy(GUI.portName, GUI.portSettings, this.gui.display, GUI.getSettings(this.gui).getProxyPort());
   }
}
