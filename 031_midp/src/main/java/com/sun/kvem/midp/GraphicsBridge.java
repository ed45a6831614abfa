/*
 * Static bridge through which MIDP graphics calls reach display descriptors looked up by id via
 * the inherited findGraphicsDescriptor and drawRGB16Data helpers. Screen parameters, full-screen
 * mode and RGB16 pixel buffers are passed through to those descriptors, and calls without an id
 * target display 0. Touch support is a static flag parsed from a string. Full-screen changes can
 * also be run on the Swing event thread by a reused task that blocks the caller until the change
 * is applied.
 */
package com.sun.kvem.midp;

import com.sun.kvem.cdc.GraphicsDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class GraphicsBridge extends com.sun.kvem.cdc.GraphicsBridge {
	private static final Logger logger = Logger.getLogger(GraphicsBridge.class);
	private static GrabFullScreenTask grabFullScreenTask;
	private static boolean touch;
	
	public static void setTouch(String value) {
		// parseBoolean yields true only for "true" in any letter case, so null or any other text
		// sets touch to false.
		touch = Boolean.parseBoolean(value);
	}
    
    public static int[] getScreenParams(int displayId) {
        GraphicsDescriptor graphicsDescriptor = findGraphicsDescriptor(displayId);
        if (graphicsDescriptor == null) {
            // An unknown display id returns seven zero values rather than null.
            return new int[]{0,0,0,0,0,0,0};
        }
        return graphicsDescriptor.getScreenHardwareParams();
    }
    
    public static void grabFullScreen(boolean enable) {
    	// Display id 0 is the default display.
    	grabFullScreenForDisplay(enable, 0);
    }
    
    public static void grabFullScreenForDisplay(boolean enable, int imageDataID) {
        GraphicsDescriptor graphicsDescriptor = findGraphicsDescriptor(imageDataID);
        graphicsDescriptor.setFullScreenMode(enable);
    }
    
    public static void setSoftButtonLabel(int softButtonIndex, String label) {
        if (softButtonIndex < 0) {
            return;
        }
        if (label == null) {
            label = "";
        }
    }
    public static void drawRGB16Buffer(int imageDataID, int nativeBufferAddress, 
        int bufferMemSize, short[] clip, int dstDesc, ByteBuffer rgbDataBuffer,
        int x, int y, int width, int height) {
        if (logger.isTraceEnabled()) {
        	logger.trace(String.format("drawRGB16Buffer called: displayId=%d, color=%d, style=%d, clip.len=%d, dstdesc=%d, rgbDataBuffer.len=%d, x=%d, y=%d, width=%d, height=%d", 
        			imageDataID, nativeBufferAddress, bufferMemSize, clip.length, dstDesc, rgbDataBuffer.remaining(), x, y, width, height));
        }
        // Only the buffer and display id are passed on for drawing; clip, position, size and the
        // other arguments appear only in the trace message.
        drawRGB16Data(rgbDataBuffer, imageDataID);
    }
    
    public static void drawRGB16(int nativeBufferAddress, int bufferMemSize, 
            short[] clip, int dstDesc, ByteBuffer rgbDataBuffer,
            int x, int y, int width, int height) {
            if (logger.isTraceEnabled()) {
            	logger.trace(String.format("drawRGB16 called: color=%d, style=%d, clip.len=%d, dstdesc=%d, rgbDataBuffer.len=%d, x=%d, y=%d, width=%d, height=%d", 
            			nativeBufferAddress, bufferMemSize, clip.length, dstDesc, rgbDataBuffer.remaining(), x, y, width, height));
            }
            // Same as drawRGB16Buffer, but always aimed at display 0.
            drawRGB16Data(rgbDataBuffer, 0);
        }
    public static void setInputMode(int mode) {
    	if (logger.isDebugEnabled()) {
    		logger.debug(String.format("Setting input mode: %d", mode));
    	}
    }
    
    /**
     * Run in AWT thread and get thread safety.
     */
    public static void synGrabFullScreen(final boolean enable) {
    	// One task instance is created on first use and reused afterwards; setParams and run
    	// synchronize on it, so the mode is written and read under the same lock.
    	if (grabFullScreenTask == null) {
    		grabFullScreenTask = new GrabFullScreenTask();
    	}
    	grabFullScreenTask.setParams(enable);
		try {
			// invokeAndWait blocks until the task finishes on the event thread; an interrupt or an
			// exception from the task ends the wait and the method returns quietly.
			SwingUtilities.invokeAndWait(grabFullScreenTask);
		} catch (InterruptedException | InvocationTargetException e) {
		}
    }
    
    public static boolean hasTouchSupport() {
    	return touch;
    }
    /**
     * Carries the most recently requested mode onto the Swing event thread.
     */
    private static class GrabFullScreenTask implements Runnable {
    	public boolean mode;
    	public synchronized void setParams(boolean enable) {
    		mode = enable;
    	}
		@Override
		synchronized public void run() {
			// Applies the stored mode to display 0 on the event thread.
			GraphicsBridge.grabFullScreen(mode);
		}
    }
}
