/*
 * Draws RGB video frames handed to process() onto the toolkit screen through GraphicsBridge.
 * process() accepts 32-bit int-array RGB buffers, switches the input format when a buffer brings a
 * new one, copies the pixels into a BufferedImage and, while enabled and visible, draws a source
 * rectangle of that image scaled into a destination rectangle, then flushes that area. setEnabled,
 * setVisible and setBounds redraw the last image, so the latest frame stays on screen across state
 * changes. setLCDUIComponent must be called before frames arrive, because process fails while the
 * static component is null.
 */
package com.sun.kvem.mma;

import com.sun.kvem.midp.GraphicsBridge;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.SinglePixelPackedSampleModel;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.Player;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.renderer.VideoRenderer;

/**
 * A simple video renderer that renders video onto a
 * LCDUI Canvas.
 */

public class LCDUIRenderer implements VideoRenderer {
    private static final String name = "LCDUI Renderer";
    protected RGBFormat inputFormat;
    protected RGBFormat supportedRGB;
    protected Format supportedFormats[];
    protected MemoryImageSource sourceImage;
    protected Image destImage;
    protected Buffer lastBuffer = null;
    protected int inWidth = 0;
    protected int inHeight = 0;

    /**
     * Static and so shared by every renderer; it serves as the image observer for drawImage and
     * supplies default bounds.
     */
    private static Component component;

    protected Rectangle reqBounds = null;
    protected Rectangle bounds = new Rectangle();
    
    protected boolean started = false;
    
    /**
     * Source rectangle in frame pixels and destination rectangle on screen; drawImage scales one
     * into the other.
     */
    protected int sourceX;
    protected int sourceY;
    protected int sourceW;
    protected int sourceH;
    protected int destX;
    protected int destY;
    protected int destW;
    protected int destH;
    
    private BufferedImage img;
    private boolean enabled=false;
    private boolean visible=false;
    
    private Player player;
    
    /**
     * These masks describe 0x00RRGGBB packing, the TYPE_INT_RGB layout, so frame ints go straight
     * into setRGB; 0x00FF8000 is red 255, green 128, blue 0.
     */
    public static final int bMask=0x00FF;
    public static final int gMask=0xFF00;
    public static final int rMask=0xFF0000;

    public LCDUIRenderer(){
    	// The null size and NOT_SPECIFIED fields act as wildcards, so any frame size matches while
    	// only int[] 32-bit data with these masks qualifies.
    	supportedRGB= new RGBFormat(null,   // Size
				     Format.NOT_SPECIFIED, // maxDataLength
				     int[].class,       // dataType
				     Format.NOT_SPECIFIED, // frameRate
				     32,           // bitsPerPixel
				     rMask,        // redMask
				     gMask,        // greenMask
				     bMask,        // blueMask
				     1,            // pixelStride
				     Format.NOT_SPECIFIED, // lineStride
				     0,            // flipped
				     Format.NOT_SPECIFIED); // endian    

    	supportedFormats = new VideoFormat[1];
    	supportedFormats[0] = supportedRGB;
    }

    // Set Player reference so that the renderer can check
    // the Player state.
    void setPlayer(Player p) {
	player = p;
    }

    public boolean isLightWeight() {
	return true;
    }
    
    int getSourceWidth() {
    	return sourceW;
    }
    
    int getSourceHeight() {
    	return sourceH;
    }
    
    
    public Object[] getControls() {
	return new Control[0];
    }

    /**
     * No control support at this time
     */
    public Object getControl(String type) {
    	try {
	    // getControls is empty, so the loop never matches and the result is always null; an
	    // unknown class name also yields null through the catch.
	    Class cls = Class.forName(type);
	    Object cs[] = getControls();
	    
	    for (int i = 0; i < cs.length; i++) {
		if (cls.isInstance(cs[i]))
		    return cs[i];
	    }
	    
	    return null;
	    
    	} catch (Exception e) {	// no such controller
	    return null;
    	}
    }

    /**
     * Return the name of the renderer.
     */
    public String getName() {
	return name;
    }
    
    public void open()
	    throws ResourceUnavailableException {
	sourceImage = null;
	destImage = null;
	lastBuffer = null;
    }
    
    public void reset() { }
    
    public synchronized void close() {
    	// Clearing enabled first stops process and setBounds from drawing after close.
    	enabled=false;
    	 if (lastBuffer != null) {
    	 	lastBuffer.getData();
    	 	lastBuffer = null;
    	 	sourceImage = null;
    	 	destImage = null;
    	 	inputFormat=null;
    	 	supportedRGB=null;
    	 	reqBounds=null;
    	 	bounds=null;
    	 	img=null;
    	 	if (supportedFormats!=null) {
    	 		supportedFormats[0]=null;
    	 		supportedFormats=null;
    	 	}
    	 }
    }
    
    public void start() {
	started = true;
    }
    
    public void stop() {
	started = false;
    }
    
    public Format [] getSupportedInputFormats() {
	return supportedFormats;
    }

    public Format setInputFormat(Format format) {

    	// The first format fixes the frame size and sets both rectangles to the full frame, e.g.
    	// 176x144 is drawn 1:1 at 0,0; later formats keep the existing rectangles.
    	if (inputFormat == null){
	    inputFormat = (RGBFormat)format;
	    Dimension size = inputFormat.getSize();
	    inWidth = size.width;
	    inHeight = size.height;
	    sourceW=inWidth;
	    sourceH=inHeight;
	    destW=inWidth;
	    destH=inHeight;
    	} else {
	    	inputFormat = (RGBFormat)format;
    	}
	// Create the image buffer only if the format is a VideoFormat
	// or subclass of VideoFormat.
    	if (format instanceof VideoFormat) {
    		// The image is rebuilt for each accepted format, dropping the previous frame.
    		img = new BufferedImage(inputFormat.getSize().width,inputFormat.getSize().height,BufferedImage.TYPE_INT_RGB);
    	}
    	
    	// Returns its argument unchanged; a non-RGBFormat argument fails at the cast instead.
    	return format;
    }
    
      
    synchronized void setEnabled(boolean enable, boolean ffs) {
    	this.enabled=enable;
	
    	if (this.enabled && visible && player != null) {
	    // ffs asks GraphicsBridge for full screen before redrawing.
	    if (ffs) { // got here from preset full screen
		GraphicsBridge.grabFullScreen(ffs);
	    }
	
	    // Only in the Prefetched state is the last image redrawn here.
	    if (player.getState() == Player.Prefetched) {
	    	refresh(ffs);
	    }
    	}
    }

    synchronized void setBounds(int sx, int sy, int sw, int sh,
				int dx, int dy, int dw, int dh) {
		sourceX=sx;
		sourceY=sy;
		sourceW=sw;
		sourceH=sh;
		destX=dx;
		destY=dy;
		destW=dw;
		destH=dh;

    	// Redraws immediately with the new rectangles, e.g. source 0,0,176,144 into dest
    	// 0,0,352,288 doubles the frame.
    	if (visible && enabled) {
			synchronized (GraphicsBridge.screen){
				if (img != null) {
					GraphicsBridge.getClippedGraphics(0,null).drawImage(img,destX,destY,destX+destW,destY+destH,sourceX,sourceY,sourceX+sourceW,sourceY+sourceH,component);
				}
		    }
    	}
    }

    synchronized void setVisible(boolean visible, boolean ffs) {
    	this.visible=visible;

    	if (!this.visible) {
			// Hiding blanks the destination area and flushes it so the old frame disappears.
			GraphicsBridge.getClippedGraphics(0,null).clearRect(destX,destY,destW,destH);
			// flush new image
			GraphicsBridge.refresh(destX,destY,destW,destH);
    	} else {
			if (enabled) {
				refresh(ffs);
				// flush new image
				GraphicsBridge.refresh(destX,destY,destW,destH);
			}
		}
    }

    public synchronized int process(Buffer inBuffer) {

	int status = BUFFER_PROCESSED_OK;
	
	if(component == null) { 
	    return BUFFER_PROCESSED_FAILED;
	}
	
	// A format counts as new when it is neither the same object nor equal to inputFormat.
	Format format = inBuffer.getFormat();
	
	if (format == null) {
	    return BUFFER_PROCESSED_FAILED;
	}
	
		// A buffer that brings a new format only updates the input format
		if (format != inputFormat || !inBuffer.getFormat().equals(inputFormat)) {
			// setInputFormat returns null for a rejected format, so such a buffer is not drawn.
			// A buffer whose new format is accepted is drawn.
			if (setInputFormat(format) == null) {
				return BUFFER_PROCESSED_FAILED;
			}
		}

		
		Object outData = inBuffer.getData();
		
		// Only int[] payloads can be copied, since setRGB takes an int array.
		if (!(outData instanceof int[])) {
			return BUFFER_PROCESSED_FAILED;
		}

		if (enabled && visible) {

			VideoFormat inVideoFormat = (VideoFormat)format;
			
			synchronized(GraphicsBridge.screen) {

				// The image is built here when none exists yet, sized from this buffer's frame.
				if (img==null) {
			    img = new BufferedImage(inVideoFormat.getSize().width,inVideoFormat.getSize().height,BufferedImage.TYPE_INT_RGB);
				}
				
				// Write the data the the BufferedImage
				if (destW>0) {
				    // The scan size equals the width, so rows must be packed without padding: a
				    // 176x144 frame needs 25344 ints.
				    img.setRGB(0,0,inVideoFormat.getSize().width,inVideoFormat.getSize().height,(int[])outData,0,inVideoFormat.getSize().width);
				}
				
				// Bounds requested through setBounds(Rectangle) take precedence; otherwise the
				// component's size at origin 0,0 is used.
				if (reqBounds == null) {
			    bounds = component.getBounds();
			    bounds.x = 0;
			    bounds.y = 0;
				} else {
			    bounds = reqBounds;
				}
					
				if (destW>0) {
			    if(component == null) { 
				return BUFFER_PROCESSED_FAILED;
			    }
			    GraphicsBridge.getClippedGraphics(0,null).drawImage(img,destX,destY,destX+destW,destY+destH,sourceX,sourceY,sourceX+sourceW,sourceY+sourceH,component);
				}

			// flush new image
				if (enabled && visible) {
					GraphicsBridge.refresh(destX,destY,destW,destH);
				}
			}
		}
		
		return status;
    }
    
	/**
	 * Draws without flushing; setVisible flushes the area afterwards.
	 */
	private synchronized void refresh(boolean ffs) {
	    if (img != null && component != null) {
		GraphicsBridge.getClippedGraphics(0,null).drawImage(img,destX,destY,destX+destW,destY+destH,sourceX,sourceY,sourceX+sourceW,sourceY+sourceH,component);
	    }
	}


    static void setLCDUIComponent(Component c) {
	component = c;
    }

    public Component getComponent() {
	return component;
    }
    

    /**
     * Always refuses; the component can only be set through the static setLCDUIComponent.
     */
    public boolean setComponent(Component c) {
    	return false;
    }
    
    public void setBounds(Rectangle r) {
    	reqBounds = r;
    }

    public Rectangle getBounds() {
    	return reqBounds;
    }
    
    int getInWidth() {
    	return this.inWidth;
    }
    
    int getInHeight() {
    	return this.inHeight;
    }
    
    int[] getRGB(){
	int[] outdata=null;
	if (img != null) {
		// Returns a fresh array of width times height pixels read with the image's own scanline
		// stride, or null before any image exists; TYPE_INT_RGB images use a
		// SinglePixelPackedSampleModel, so the cast holds.
		outdata=img.getRGB(0,0,img.getWidth(),img.getHeight(),null,0,((SinglePixelPackedSampleModel)img.getSampleModel()).getScanlineStride());
	}
		return outdata;
    }
}
