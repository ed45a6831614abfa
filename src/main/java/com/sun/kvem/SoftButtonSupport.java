/*
 * Sets and reads soft button labels by index, optionally with an image, and gives the button
 * count.
 */
package com.sun.kvem;

public interface SoftButtonSupport {

   public void setSoftButtonLabel(int buttonIndex, String label);
   public void setSoftButtonLabel(int buttonIndex, String label, String imageUrl);
   public String getSoftButtonLabel(int buttonIndex);
   public int getSoftButtonCount();
}
