package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.InputEvent;
import java.util.List;

public class DefaultPopupChoiceGroup implements PopupChoiceGroup {
    private static final Debug debug =
        Debug.create(DefaultPopupChoiceGroup.class);

    private static final String POPUP_CANCEL_DEFAULT = "Cancel";
    private static final String CANCEL_LABEL =
        Device.getProperty("popup.text.cancel", POPUP_CANCEL_DEFAULT);

    private boolean inPopup = false;
 
    private List strings;
    private List images;

    // Number of popup choices
    private int popupLength;

    private int currentSelection;
    private int origSelection;

    // Dimensions of the 'worker' frame
    private int screenHeight;
    private int screenWidth;
    private int menuWidth;
    private int menuHeight;

    // Position of the popup menu
    private int xPos;
    private int yPos;

    // Scroll Y position
    private int scrollPosition;
    private int scrollY;

    // Total length (working area) of the popup items
    private int itemSpace;

    // Dimensions of the popup area to display
    private int visibleHeight;
    private int visibleCount;

    // Top and bottom offsets to consider when displaying the popup
    private int topYOffset;
    private int bottomYOffset;

    // Scroll bar variables
    private boolean SCROLL_ENABLED = false;
    private boolean SCROLL_UP = false;
    private boolean SCROLL_DOWN = false;

    private static int blackPixel = 0x00000000;
    private static int whitePixel = 0x00ffffff;

    private static int IMG_MAX_W = 12;
    private static int IMG_MAX_H = 12;

    private static int MENU_PAD = 2;
    private static int ARROW_WIDTH = 11;

    private static int itemHeight;

    private static char[] ellipsisSymbol;
    private static int ellipsisSymbolWidth;

    private static MenuKeys menuKeys;
    private static int midpSelectCode;

    static {
        int[] fontInfo;
        fontInfo = GraphicsBridge.getFontInfo(GraphicsBridge._FACE_SYSTEM, GraphicsBridge._STYLE_PLAIN, GraphicsBridge._SIZE_MEDIUM);
        // Row height is the sum of the three font metrics, but never below 14 (12 image pixels
        // plus 2 padding).
        itemHeight = fontInfo[0] +fontInfo[1] + fontInfo[2];
        itemHeight = itemHeight > IMG_MAX_H + MENU_PAD ?
            itemHeight : IMG_MAX_H + MENU_PAD;

        ellipsisSymbol =
            ToolkitResources.getString("MIDLET.ELLIPSIS_SYMBOL").toCharArray();

        ellipsisSymbolWidth = GraphicsBridge.getCharsWidth(
            GraphicsBridge._FACE_SYSTEM,
            GraphicsBridge._STYLE_PLAIN,
            GraphicsBridge._SIZE_MEDIUM,
            ellipsisSymbol);

        menuKeys = new MenuKeys();
        // Cached MIDP code for the select key; the cancel path injects it as a type 0 event to
        // close the popup on the MIDP side.
        midpSelectCode =
            ((MIDPKeyboardHandler)KeyboardManager.getInstance().getKeyboardHandler())
            .getMIDPCodeForHandlerCode(menuKeys.select);

    }

    public void showPopupChoiceGroup(List popupStrings, List popupImageInfo,
                                     int selection, int x, int y, 
                                     int screenWidth, int screenHeight,
                                     int maxItemWidth, boolean title,
                                     boolean ticker) {

        debug.println(3, "The maxItemWidth is: {0}", maxItemWidth);

        int maxMenuWidth = 0;

        // Initialise all fields
        strings = popupStrings;
        images = popupImageInfo;
        xPos = x;
        yPos = y;
        currentSelection = selection;
        origSelection = selection;  // Used when pressing 'cancel'
        // Must be set before itemSpace, which multiplies it by itemHeight.
        popupLength = popupStrings.size();

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Get the upper max width. This is 80%
        maxMenuWidth = this.screenWidth * 4 / 5;

        // The menu width is the widest choice plus padding and the arrow width
        menuWidth = maxItemWidth + (2 * MENU_PAD) + ARROW_WIDTH;
        // Capped at 80% of the screen; for a width of 176 the cap is 140.
        menuWidth = menuWidth <= maxMenuWidth ? menuWidth : maxMenuWidth;

        GraphicsBridge.grabFullScreen(false);

        // If the length of the content can be displayed..then display it..
        inPopup = true;
        itemSpace = (popupLength * itemHeight);
        menuHeight = this.screenHeight - (3 * MENU_PAD);

        // The whole list fits, so no scrolling is set up and the scroll state is cleared;
        // visibleCount keeps whatever the previous popup left in it.
        if (itemSpace < menuHeight) {
            menuHeight = itemSpace;
            visibleHeight = itemSpace;
            scrollPosition = 0;
            scrollY = 0;
            SCROLL_ENABLED = false;
            GraphicsBridge.setVerticalScroll(0,100);
        } else {
            // Check whether the full list will be displayed or not..
            visibleCount = (menuHeight / itemHeight) - 1;
            // Room is kept for one item fewer than fits, for example 160 pixels at 14 per item
            // gives 11 rows, 10 visible items and visibleHeight 140.
            menuHeight = (visibleCount + 1) * itemHeight;
            visibleHeight = menuHeight - itemHeight;

            // If needed, position the scrollpane..
            scrollPosition = (currentSelection + 1 - visibleCount);

            // Scroll so the selected item is the last visible row; with selection 14 and 10
            // visible rows scrollPosition is 5.
            if (scrollPosition > 0) {
                // Need to scroll accordingly
                scrollY = (scrollPosition * itemHeight);
            } else {
                // Place the scroll at 0
                scrollY = 0;
                scrollPosition = 0;
            }
        }

        // Adjust to both frame's and display top offset
        if ((title && !ticker) || (!title && ticker)) {
            // either a title or a ticker is shown
            topYOffset = 17;
        } else if (title && ticker) {
            // Both the title and the ticker are shown.
            topYOffset = 34;
        } else {
            // None of the two are shown.  Default
            topYOffset = 0;
        }					 

        // bottomYOffset is topYOffset plus screenHeight; a popup reaching it is moved up by the
        // overflow plus padding.
        bottomYOffset = topYOffset + this.screenHeight;

        // Position popupWindow
        if (this.yPos + (2 * MENU_PAD) + menuHeight >= bottomYOffset) {
            // Pop up in the reverse direction
            this.yPos = this.yPos - ((this.yPos + menuHeight + (3 * MENU_PAD))
                - bottomYOffset);
        }
        
        // Check width on the screen
        if ((this.xPos + (2 * MENU_PAD) + menuWidth) > this.screenWidth) {
            // Shift left by the amount the menu and its padding would pass the right edge.
            this.xPos = this.xPos - ((this.xPos + menuWidth + (3 * MENU_PAD))
                - this.screenWidth);
        }


        // Soft button 0 shows the cancel text and button 1 is cleared while the popup is open.
        GraphicsBridge.setSoftButtonLabel(0,CANCEL_LABEL);
        GraphicsBridge.setSoftButtonLabel(1,null);
        paintPopupMenu();
    }

    public int getPopupSelectionIndex() {
        // Return the currently selected popup item
        return currentSelection;
    }

    public boolean keyPressed(int keyCode,InputEvent ie) {
        if (inPopup == false)
            return false;           

        // Handle the key actions
        if (keyCode == menuKeys.select) {
            // Returns false so the select key still reaches the normal handler and closes the
            // popup there.
            hidePopup();
            return false;

        } else if (keyCode == menuKeys.up) {
            // Repaint only if the previous selection was >= 0

            if ((currentSelection > 0) || (scrollY > 0)) {
                // At this point, check whether a scroll is needed or not...
                if (currentSelection > 0) {
                    currentSelection--;

                    // Scrolls up one row only when the new selection is above the first visible
                    // row.
                    if (currentSelection >= scrollPosition) {
                        paintPopupMenu();
                    } else {
                        scrollPosition--;
                        scrollY -= itemHeight;
                        paintPopupMenu();
                    }
                } else { 
                    scrollY = 0; 
                    paintPopupMenu();
                }
            }

        } else if (keyCode == menuKeys.down) {
            // Repaint only if not already at the last position
            // or if scrolling down is still needed

            if ((currentSelection < popupLength - 1) ||
                ((scrollY + yPos) < itemSpace)) {
                // OK, not in last element..
                if (currentSelection < popupLength - 1) {
                    currentSelection++;

                    // Check whether scrolling will be needed or not..
                    int lastItem = ( ( currentSelection - scrollPosition + 1) *
                        itemHeight);

                    // lastItem is the bottom edge of the selection relative to the first visible
                    // row; going past visibleHeight scrolls down one row.
                    if (lastItem <= visibleHeight) {
                        paintPopupMenu();
                    } else {
                        scrollPosition++;
                        scrollY += itemHeight;
                        paintPopupMenu();
                    }
                } else {
                    // Repaint only..
                    paintPopupMenu();
                }
            }
        } else if ((keyCode == menuKeys.right) ||
                   (keyCode == menuKeys.left) ||
                   (MenuKeys.isSoftButton(keyCode))){
            // Cancel the selection
            currentSelection = origSelection;
            hidePopup();
            // The select code is injected so the MIDP side closes the popup after the selection
            // has been set back.
            EventBridge.injectEvent(0, midpSelectCode, 0, 0);
            return true;
        } else {
            return false;
        }

        return true;
    }

    public boolean keyReleased(int keyCode,InputEvent ie) {
        // END on release restores the original selection; unlike the cancel keys it injects no
        // select event.
        if (keyCode == menuKeys.end) {
            currentSelection = origSelection;
            hidePopup();
        } 

        return false;
    }

    public boolean keyRepeated(int keyCode,InputEvent ie) {
        return false;
    }

    public boolean keyTyped(char keyChar,InputEvent ie) {
        return false;
    }


    private void paintPopupMenu() {
        
        // Local copies are moved while drawing; the fields keep the popup's outer corner for the
        // border and the final refresh.
        int xPos = this.xPos;
        int yPos = this.yPos;
        short[] dirtyRect = new short[4];
        boolean drawImage = false;

        // Draw the border
	dirtyRect[0] = (short)this.xPos;
        dirtyRect[1] = (short)this.yPos;
        // The dirty rectangle is cast to short, so sizes over 32767 would wrap.
        dirtyRect[2] = (short)(menuWidth + 2*MENU_PAD);
        dirtyRect[3] = (short)(menuHeight + 2*MENU_PAD);

        // clear border with white color
        GraphicsBridge.drawRect(whitePixel, 0, dirtyRect, 0, this.xPos, this.yPos,
                     menuWidth + 2*MENU_PAD, menuHeight + 2*MENU_PAD, true, 0, 0);

	// set the line color to paint the border
        GraphicsBridge.drawLine(blackPixel, 0, dirtyRect, 0, this.xPos, this.yPos,
                   this.xPos + menuWidth + 2*MENU_PAD, this.yPos);

        GraphicsBridge.drawLine(blackPixel, 0, dirtyRect, 0, this.xPos, this.yPos +
                   menuHeight + 2*MENU_PAD - 1, this.xPos + menuWidth + 2*MENU_PAD, 
		   this.yPos + menuHeight + 2*MENU_PAD - 1);

        GraphicsBridge.drawLine(blackPixel, 0, dirtyRect, 0, this.xPos, this.yPos, this.xPos, 
		   this.yPos + menuHeight + 2*MENU_PAD);

        GraphicsBridge.drawLine(blackPixel, 0, dirtyRect, 0, this.xPos + menuWidth + 2*MENU_PAD - 1,
		   this.yPos, this.xPos + menuWidth + 2*MENU_PAD - 1,
		   this.yPos + menuHeight + 2*MENU_PAD);

	// Set the top left starting positions to be used
	yPos += MENU_PAD;
        xPos += MENU_PAD;

        // Set the clipping range to be used
        dirtyRect[0] = (short)xPos;
        dirtyRect[1] = (short)yPos;
        dirtyRect[2] = (short)menuWidth;
        dirtyRect[3] = (short)menuHeight;

        // The scroll state is updated only when the list is longer than the view; otherwise the
        // SCROLL_ flags keep their last values.
        if (itemSpace > visibleHeight) {
            setVerticalScroll((scrollY * 100)/(itemSpace - visibleHeight), 
                              (visibleHeight * 100)/itemSpace);
        }

        // At this point, paint the contents
        if (SCROLL_ENABLED) {
            // Indicate the scroll arrow
            int arrowX = xPos + (menuWidth - 10);
            drawUpArrow(arrowX, yPos, SCROLL_UP);

            // Move to next position
            yPos += (itemHeight / 2);
            xPos = arrowX - (menuWidth - 10);
        }

        // Paint each of the elements..
        for (int count = scrollPosition ;
            (( yPos - this.yPos) < visibleHeight) && (count < popupLength);
            count++) {

            // The images list must be at least as long as strings; a null entry means the item has
            // no image.
            ImageInfo imageInfo = (ImageInfo)images.get(count);

	    if (imageInfo != null) {
		ImageInfo graphic = imageInfo;
		
                int imgW, imgH;
		imgW = graphic.width;
		imgH = graphic.height;
		
		// Set the width and height to be of max sizes possibly writable
		imgW = imgW <= IMG_MAX_W ? imgW : IMG_MAX_W;
		imgH = imgH <= IMG_MAX_H ? imgH : IMG_MAX_H;

                GraphicsBridge.drawRegion(0, 0, dirtyRect, 0,
                    graphic.imageID, 0, 0, imgW, imgH, 0, xPos, yPos, 0);

		// The text always moves by the full 12-pixel image slot, whatever the real image width.
		xPos += IMG_MAX_W;
                drawImage = true;
	    }

	    // Set the text color
            int textColor = blackPixel;
            
	    // Get the displayable item
	    String item = (String)strings.get(count);

            // Get text extent..
            char[] tmpS = item.toCharArray();

            // Get the required length for the text
            int textLen = 
                GraphicsBridge.getCharsWidth(GraphicsBridge._FACE_SYSTEM,
                                             GraphicsBridge._STYLE_PLAIN,
                                             GraphicsBridge._SIZE_MEDIUM,
                                             tmpS);

            // Text is displayable, just show the content string...
            // Text is not displayable, set clip limit and add ...

            int inAreaLength = menuWidth - (2 * MENU_PAD);

	    if (count == currentSelection) {
                // Set the colors appropriately
                GraphicsBridge.drawRect(textColor, 0, dirtyRect, 0, xPos, yPos,
                             menuWidth, itemHeight, true, 0, 0);

		textColor = whitePixel;
	    }

            if (textLen > inAreaLength) {
                // Narrows the clip so the long text stops before the ellipsis area.
                dirtyRect[2] = (short) (menuWidth - MENU_PAD - ellipsisSymbolWidth);
            }

	    xPos += 2; 
            GraphicsBridge.drawChars(textColor, 0, dirtyRect, 0,
                      GraphicsBridge._FACE_SYSTEM, 
                      GraphicsBridge._STYLE_PLAIN, 
                      GraphicsBridge._SIZE_MEDIUM,
                      xPos, yPos,
                      20, tmpS);

            if (textLen > inAreaLength) {
                // Clip width set back to menuWidth before drawing the ellipsis and the following
                // rows.
                dirtyRect[2] = (short) menuWidth;
                GraphicsBridge.drawChars(textColor, 0, dirtyRect, 0,
                          GraphicsBridge._FACE_SYSTEM,
                          GraphicsBridge._STYLE_PLAIN,
                          GraphicsBridge._SIZE_MEDIUM,
                          xPos + inAreaLength - ellipsisSymbolWidth, yPos,
                          20,
                          ellipsisSymbol);
            }            
	    xPos -= 2;
	    yPos += itemHeight;
            // Undo the image shift so the next row starts at the left edge again.
            if (drawImage) {
                drawImage = false;
	        xPos -= IMG_MAX_W;
            }
        }
	
        if (SCROLL_ENABLED) {
            int arrowX = xPos + (menuWidth - 10);
            drawDownArrow(arrowX, yPos, SCROLL_DOWN);

            // Fix the y position
            yPos += (itemHeight / 2);
            xPos = arrowX - (menuWidth - 10);
        }

        GraphicsBridge.refresh(this.xPos, this.yPos,
                               this.xPos + menuWidth + 2*MENU_PAD, 
		               this.yPos + menuHeight + 2*MENU_PAD);
    }

    private void hidePopup() {
        inPopup = false;
    }

    private void setVerticalScroll(int yCurrent, int sliderSize) {
        debug.println(3,
            "Set scroll: y={0}, {1}%", yCurrent, sliderSize);

	// Check to see if more components of the list need to be added
	SCROLL_ENABLED = true;

	// A slider size of 0 or at least 100 percent means there is nothing to scroll, so no arrows
	// are drawn.
	if (sliderSize >= 100 || sliderSize == 0) {
	    SCROLL_ENABLED = false;
	} else {
	    // Both arrows in mid-range, only down at the top, and only up at 100 or more.
	    if (yCurrent > 0 && yCurrent < 100) {
		SCROLL_UP = true;
		SCROLL_DOWN = true;
	    } else if (yCurrent == 0) {
		SCROLL_UP = false;
		SCROLL_DOWN = true;
	    } else {
		SCROLL_UP = true;
		SCROLL_DOWN = false;
	    }
	}
    }


    //-----------------------------------------------------------------------
    //
    //  Arrow Utility methods
    //
    //-----------------------------------------------------------------------

    /**
     * Draw down Arrow at given position.
     * @param x int x position for arrow
     * @param y int y position for arrow
     * @param active if true draw the arrow, otherwise only clear its area
     */
    public void drawDownArrow(int x, int y, boolean active) {
        short[] clipRect = new short[4];
        clipRect[0] = (short)x;
        clipRect[1] = (short)y;
        clipRect[2] = 8;
        clipRect[3] = 8;

        // clear
	GraphicsBridge.drawRect(whitePixel, 0, clipRect, 0, x, y, 8, 8, true, 0, 0);
        if (active) {
            GraphicsBridge.drawRect(blackPixel, 0, clipRect, 0, x + 2, y + 1, 3, 2, true, 0, 0);
            GraphicsBridge.fillTriangle(blackPixel, 0, clipRect, 0, x, y + 3, x + 3, y + 7, x + 7, y + 3);
        }
    }

    /**
     * Draw up Arrow at given position.
     * @param x int x position for arrow
     * @param y int y position for arrow
     * @param active if true draw the arrow, otherwise only clear its area
     */
    public void drawUpArrow(int x, int y, boolean active) {
        short[] clipRect = new short[4];
        clipRect[0] = (short)x;
        clipRect[1] = (short)y;
        clipRect[2] = 8;
        clipRect[3] = 8;

        // clear
        GraphicsBridge.drawRect(whitePixel, 0, clipRect, 0, x, y, 8, 8, true, 0, 0);
        if (active) {
            GraphicsBridge.fillTriangle(blackPixel, 0, clipRect, 0,
                              x - 1, y + 4, x + 3, y - 1, x + 7, y + 4);
            GraphicsBridge.drawRect(blackPixel, 0, clipRect, 0, x + 2, y + 4, 3, 2, true, 0, 0);
        }
   }
}
