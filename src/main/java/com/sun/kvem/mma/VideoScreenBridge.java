/*
 * Keeps the name of the currently shown widget through a static WidgetManager listener registered
 * when the class loads. Exposes display geometry within the device face. showMenu and
 * showInComingCall forward that widget name to VideoBridge2, and VideoPlayer uses
 * matchesCurrentWidget to decide whether to enable its renderer.
 */
package com.sun.kvem.mma;

import com.sun.kvem.Screen;
import com.sun.kvem.midp.GraphicsBridge;
import com.sun.kvem.midp.WidgetManager;

import java.awt.Rectangle;

public class VideoScreenBridge {
    static Rectangle displayBounds = Screen.getInstance().getDisplayBoundsInFace();
    /**
     * Null until the first widget change, and while it is null, showMenu and showInComingCall do
     * nothing.
     */
    static String currentWidget = null;

    static {
	WidgetManager.Listener listener = new WidgetManager.Listener() {
		public void widgetChanged(String prevWidget, String curWidget,
					  String prevWindow, String curWindow) {
		    currentWidget = curWidget;
		}
	    };

	WidgetManager.getInstance().addListener(listener);
    }

    /**
     * Exact equality only, unlike VideoPlayer's listener, which treats a leading ':' as a
     * substring match.
     */
    static boolean matchesCurrentWidget(String widget) {
	return widget != null && widget.equals(currentWidget);
    }

    public static void showMenu() {
	if (currentWidget != null) {
	    VideoBridge2.showMenu(currentWidget);
	}
    }

    public static void showInComingCall() {
	if (currentWidget != null) {
	    VideoBridge2.showInComingCall(currentWidget);
	}
    }

    public static int getScreenWidth() {
	return displayBounds.width;
    }
    
    public static int getScreenHeight() {
	return displayBounds.height;
    }

    public static int getDisplayWidth() {
	return displayBounds.width;
    }

    /**
     * Initializes GraphicsBridge before its screen height is read; the width, by contrast, comes
     * from the face display bounds.
     */
    public static int getDisplayHeight() {
	GraphicsBridge.initialize();
	return GraphicsBridge.screenHeight;
    }

    public static int getScreenOffsetX() {
	return displayBounds.x;
    }
    
    public static int getScreenOffsetY() {
	return displayBounds.y;
    }
}
