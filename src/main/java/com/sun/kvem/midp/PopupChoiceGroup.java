package com.sun.kvem.midp;

import com.sun.kvem.KeyEventHandler;

import java.util.List;

/**
 * A popup that shows choice group items and handles key events while open.
 */
public interface PopupChoiceGroup extends KeyEventHandler {

    /**
     * stringElements and imageIDs are index-aligned; the manager passes one ImageInfo, or null for
     * no image, per string.
     */
    public void showPopupChoiceGroup(java.util.List stringElements, java.util.List imageIDs, 
    int x, int y, int w, int h, int rows, int cols, boolean allowMultiple, boolean jumpRow);

    public int getPopupSelectionIndex();

    /**
     * Used for capturing details of images associated with items on a
     * <code>com.sun.kvem.midp.ChoiceGroup</code>.
     */
    public class ImageInfo {
	public int imageID;
	public int width;
	public int height;
	public ImageInfo(int ID, int w, int h) {
	    this.imageID = ID;
	    this.width = w;
	    this.height = h;
	}
    }

}
