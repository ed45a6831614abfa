package com.sun.kvem;

import com.sun.jme.emulator.generic.colorfiltering.Filter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * This interface is for internal usage. It provides clients (NanoViewPort,
 * Screen and ...) an opportunity to get all needed from implementation.
 * 
 */
public interface ScreenSpi {
	/**
	 * Used only by clients: Platform classes (NanoViewPort ...). Returns the underlying graphics object for the
	 * display. From this method clients can get a graphics object on which they can draw the image of specified part
	 * (area) of display.
	 */
	public Graphics2D getDisplayGraphics();

	/**
	 * Used only by clients: Platform classes (NanoViewPort, NanoPlatformScreenDisplay ...). Clients can get a graphics
	 * object on which they can draw the image of specified part (area) of face.
	 * 
	 * @return The underlying Graphics object for the face.
	 */
	public Graphics2D getFaceGraphics();

	/**
	 * Used only by clients: Platform classes (NanoViewPort ...).
	 * 
	 * @return The underlying Graphics object for the rectangle through which the face will be painted. Returned
	 *         rectangle can be smaller than rectangle used to build the image.
	 */
	public Graphics2D getComponentGraphics();

	/**
	 * Returns image which can be painted directly on platform Display.
	 * 
	 * @return image which can be painted directly on platform Display.
	 */
	public BufferedImage getFaceImage();

	/**
	 * Used only by clients: platform ( NanoViewPort, NanoPlatformScreenDisplay ...).
	 * 
	 * @return Coordinates of the face placed in the component.
	 */
	public Rectangle getFaceBoundsInComponent();

	/**
	 * Used only by clients: platform class (NanoViewPort ...). Returns a Dimension object with dimensions of the
	 * displayable area. The horizontal and vertical dimensions are only valid if resolution value is not zero.
	 */
	public Dimension getFaceSize();

	/**
	 * Used only by clients: platform (NanoViewPort, NanoPlatformScreenDisplay ...). Returns the location and
	 * dimensions of the area of the face that will be occupied by the display's image. Returned area dimension does not
	 * depend of zoom. So, to get dimension of whole face image you should multiply it's width and height with zoom
	 * value. If the display's image is equal to a whole face - returns face size.
	 * 
	 * @return The location and dimensions of the area of the phone's face.
	 */
	public Rectangle getDisplayBoundsInFace();

	/**
	 * Used only by clients: platform class (NanoViewPort ...). Returns a Dimension object with dimensions of the
	 * displayable area. The horizontal and vertical dimensions are only valid if resolution value is not zero.
	 * 
	 * @return Get the preferred pixel dimension for the display. (The number of pixels draw horizontally and vertically
	 *         to the display)
	 */
	public Dimension getDisplaySize();

	/**
	 * Used only by clients: VirtualClient! (getImageTag ... ). Returns a pixel per inch density areas (physical
	 * characteristics).
	 */
	public int getResolution();

	/**
	 * This method used by [EMULATOR] code.
	 * 
	 * @return Get the preferred pixel dimension for the display (The number of pixels draw horizontally and vertically
	 *         to the display).
	 */
	public Dimension getPixelSize();

	/**
	 * Used only by clients: sublcasses!!! Updates face.
	 * 
	 * @param x
	 *            X coordinate (in the display's pixel scale) of the upper-left corner of the area to be updated.
	 * @param y
	 *            Y coordinate (in the display's pixel scale) of the upper-left corner of the area to be updated.
	 * @param width
	 *            width (in the display's pixel scale) of the area to be updated.
	 * @param height
	 *            height (in the display's pixel scale) of the area to be updated.
	 */
	public void updateComponent(int x, int y, int width, int height);

	/**
	 * Used only by clients: platform classes (NanoViewPort ...). Returns the face pixel screen size. Specific to a
	 * platform implementation.
	 * 
	 * @return The face pixel size.
	 */
	public Dimension getFacePixelSize();

	/**
	 * @return Returns true if this platform supports color.
	 */
	public boolean isColor();
	
	/**
	 * Return the number of colors this platform supports.
	 */
	public int getColorCount();

	/**
	 * Used only by clients: implementations (NanoDisplay ...). This method must return a location and dimensions of the
	 * area of the face image, which will be occupied by the display's image. To avoid blinking image it is very useful
	 * to use the same mutable object for the area.
	 * 
	 * @return The area, in <B>face image</b>'s coordinates, which will be occupied by the display's image.
	 */
	public Rectangle getFaceBoundsInImage();

	/**
	 * Updates the specified area on the front (displayed) face image, their width is specified by width and height
	 * variables, in specific, if needed, notifies control of repainting operation. See screen size documents to
	 * definitions of 'screen image' and 'display' sizes.
	 * 
	 * @param x
	 *            The X coordinate of the upper-left corner of the area to be updated.
	 * @param y
	 *            The Y coordinate of the upper-left corner of the area to be updated.
	 * @param width
	 *            The width of the area.
	 * @param height
	 *            The height of the area.
	 */
	public void updateFace(int x, int y, int width, int height);
	
	/**
	 * Used by view system to check scale in EDT while calculating
	 * PreferredSize
	 */
	public int getScale();
	
	/**
	 * Returns the colour filter applied to this screen's image.
	 */
	public Filter getFilter();
	
}
