/*
 * Draws one emulated screen: pixel buffers from GraphicsBridge are converted into an ARGB frame
 * buffer, optionally run through the active image filter, and painted onto the screen image
 * through a Graphics2D translated and clipped to the screen's area. create() must run after
 * setImageDescriptor and setId, because it builds the graphics and frame buffer that both draw
 * methods use and passes the id to the screen. It also reports the parameters, state and
 * resolution that GraphicsBridge returns to the emulator.
 */
package com.sun.kvem.cdc;

import com.sun.jme.emulator.ui.FilterRegistry;
import com.sun.kvem.Device;
import com.sun.kvem.Orientation;
import com.sun.kvem.ScreenState;
import com.sun.kvem.util.ToolkitResources;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.RGBImageFilter;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class GraphicsDescriptor {

	public static final Logger LOGGER = Logger
			.getLogger(GraphicsDescriptor.class);
	private FilterRegistry filterRegistry;
	private ImageDescriptor imageDescriptor;
	private Graphics2D graphics;
	private String name = "Main";
	private boolean primary = true;
	private boolean auxiliary = false;
	private int colorCount = 16777216; // full 24bit color by default for
												// primary
	// this will generate the next id for this new graphics
	static int nextID;

	// ARGB image the incoming pixel data is converted into before drawing
	private BufferedImage frameBuffer;

	public boolean fullScreen;
	private int id;

	public void setFullScreenMode(boolean flag) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Grabbed fullscreen mode: %s",
					flag ? "on" : "off"));
		}
		this.fullScreen = flag;
		imageDescriptor.screen.setFullScreenMode(flag);
		if (!fullScreen) {
			imageDescriptor.screen.updateFace();
		}
	}


	public void setFilterRegistry(FilterRegistry filterRegistry) {
		this.filterRegistry = filterRegistry;
	}
	
    public void setImageDescriptor(ImageDescriptor imageDescriptor) {
        this.imageDescriptor = imageDescriptor;
    }

    public ImageDescriptor getImageDescriptor() {
        return imageDescriptor;
    }

    public void setName(String name) {
        // Stores the result of ToolkitResources.getString for the argument, not the argument
        // itself.
        this.name = ToolkitResources.getString(name);
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setAuxiliary(boolean auxiliary) {
        this.auxiliary = auxiliary;
    }

    public void setColorCount(int colorCount) {
        this.colorCount = colorCount;
    }

    /**
     * Set ID for this descriptor. This method is called when this screen descriptor is added
     * to the map in the bridge.
     *
     * @param id the id
     */
    public void setId(int id) {
        this.id = id;
    }

    public void create() {
        // init comes first because it stores the descriptor and builds the graphics every later
        // draw uses.
        init(imageDescriptor);
        imageDescriptor.setScreenId(id);
        // The frame buffer matches the screen area, so its int array holds width*height pixels,
        // e.g. 76800 for 240x320.
        frameBuffer =
        new BufferedImage(imageDescriptor.width, imageDescriptor.height,
                BufferedImage.TYPE_INT_ARGB);
    }

	private void init(ImageDescriptor imageDescriptor) {
		this.imageDescriptor = imageDescriptor;
		graphics = imageDescriptor.screen.getGraphics();
		graphics.translate(imageDescriptor.x, imageDescriptor.y);
		setClip(0, 0, imageDescriptor.width, imageDescriptor.height);
	}


	private void setClip(int x, int y, int width, int height) {
		// Clamps the rectangle to the screen area: with width 40, x=-10 and width 50 give x0=0 and
		// x1=40, a 40-pixel clip.
		int x0 = Math.max(x, 0);
		int y0 = Math.max(y, 0);
		int x1 = Math.min(x + width, imageDescriptor.width);
		int y1 = Math.min(y + height, imageDescriptor.height);
		graphics.setClip(x0, y0, x1 - x0, y1 - y0);
	}

	public Graphics2D getGraphics() {
		return graphics;
	}


    static synchronized int nextID() {
        // Post-increment, so the first id is 0, which GraphicsBridge treats as the primary screen.
        return nextID++;
    }
    void drawRgb16(ByteBuffer buffer) {
        Graphics2D graphics = getGraphics();

        Composite prev = graphics.getComposite();
        // Src replaces destination pixels, alpha included, instead of blending over the previous
        // frame; the old composite is restored afterwards.
        graphics.setComposite(AlphaComposite.Src);

        // This is the frame buffer's own backing array, so converting and filtering into it
        // changes what drawImage paints without a copy.
        int[] data =
            ((DataBufferInt)frameBuffer.getRaster().getDataBuffer()).getData();
        // array() throws for a buffer without an accessible backing array.
        byte[] bytes = buffer.array();

		imageDescriptor.screen.getFilter().filter_pixelsRGB565_to_intsARGB8888(bytes, buffer.remaining(),
                data, imageDescriptor.width);
		if (filterRegistry != null) {
			RGBImageFilter activeFilter = filterRegistry.getActiveFilter();
			// Filters in place over the whole screen area, with a row stride equal to the width.
			if (activeFilter != null) {
				activeFilter.filterRGBPixels(0, 0, imageDescriptor.width,
						imageDescriptor.height, data, 0, imageDescriptor.width);
			}
		}
		graphics.drawImage(frameBuffer, 0, 0, GraphicsBridge.screenComponent);
		graphics.setComposite(prev);
	}



    void drawRgb32(ByteBuffer buffer) {
        Graphics2D graphics = getGraphics();

        Composite prev = graphics.getComposite();
        graphics.setComposite(AlphaComposite.Src);

        int[] data =
            ((DataBufferInt)frameBuffer.getRaster().getDataBuffer()).getData();
        byte[] bytes = buffer.array();

        // Caps the byte count at four bytes per frame-buffer pixel, e.g. 307200 for 240x320, so a
        // larger buffer cannot overrun the frame.
        int byteCount = Math.min(buffer.remaining(), (data.length << 2));
		imageDescriptor.screen.getFilter().filter_bytesARGB8888_to_intsARGB8888(bytes, byteCount,
                data, imageDescriptor.width);
        graphics.drawImage(frameBuffer, 0, 0, GraphicsBridge.screenComponent);
        graphics.setComposite(prev);
    }



    void screenRotated(Orientation orientation) {
        LOGGER.info("screen rotated: orientation="+orientation);
        imageDescriptor.screen.notifyScreenRotated(orientation);
    }
	void refresh(int x, int y, int w, int h) {
		imageDescriptor.screen.update(x, y, w, h);
	}

	/*
	 * Returns width, height, rotated height, color count, flags,
	 * gray levels and whether the screen is auxiliary.
	 */
	public int[] getScreenHardwareParams() {
		// Bit 1 is always set and bit 0 marks touch, giving 3 for a touch screen and 2 otherwise.
		int vmeta_screen_flags = (imageDescriptor.screen.isTouch()
				? 1 : 0)
				| 2;
		int[] params = new int[] { imageDescriptor.width, imageDescriptor.height,
				imageDescriptor.height, // we do not support rotation yet
				colorCount, // color count
				vmeta_screen_flags,
				15, // gray levels
				auxiliary ? 1 : 0, };
	    return params;
	}

	/*
	 * Returns width, height, rotated height, color range, pixel size,
	 * flags and gray levels.
	 */
	int[] getScreenParams() {
        LOGGER.debug("getScreenParams will return width="  + imageDescriptor.width +
                    ", height=" + imageDescriptor.height);
		// Every term is 0 or 1, so the flag is 1 when color, touch or the screenDoubleBuffer
		// property holds, else 0.
		int vmeta_screen_flags = (imageDescriptor.screen.isColor()
				? 1 : 0)
				| (imageDescriptor.screen.isTouch() ? 1
						: 0) | (imageDescriptor.screen
				.isTouch() ? 1 : 0)
				| 0
				| (Device.getBooleanProperty("screenDoubleBuffer",
						true) ? 1 : 0);

		int[] params = new int[] { imageDescriptor.width, imageDescriptor.height,
				imageDescriptor.height, // we do not support rotation yet
				0xFFFFFF, // color range 
				24, // color bit depth 
				vmeta_screen_flags,
				256 // 256 greyscale levels
		};
		return params;
	}

	static int getDisplayResolution() {
		// A missing x value takes the y value; with both 0 the toolkit resolution is used,
		// otherwise the average, e.g. 96 and 120 give 108.
		int xDpi = Device.getIntegerProperty(DPI_X, 0);
		int yDpi = Device.getIntegerProperty(DPI_Y, xDpi);
		if (xDpi == 0) {
			xDpi = yDpi;
		}
		if (xDpi == 0) {
			return Toolkit.getDefaultToolkit().getScreenResolution();
		} else {
			return (xDpi + yDpi) / 2;
		}
	}

	ScreenState getScreenState() {
		ScreenState hardwareState = imageDescriptor.getScreenState();

		// A disabled auxiliary screen is reported as absent, so GraphicsBridge.getScreenIds leaves
		// it out.
		if (hardwareState == ScreenState.DISABLED && auxiliary) {
			hardwareState = ScreenState.ABSENT;
		}

		return hardwareState;
	}
	
    public String getName() {
        return name;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isAuxiliary() {
        return auxiliary;
    }

    public int getColorCount() {
        return colorCount;
    }

    /**
     * Device property names read by getDisplayResolution.
     */
    public static final String DPI_X = "screen.dpi.x";
    public static final String DPI_Y = "screen.dpi.y";
}
