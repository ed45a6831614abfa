/*
 * Screen-placement and look-and-feel helpers for toolkit windows. A static initializer derives a
 * placement area and a random start point from the screen size; place then cascades successive
 * windows from that shared last position, wrapping to the area's corner when a window would
 * overflow. Other methods put a window beside or centred on another, set look-and-feel, theme and
 * text-area font from toolkit properties, set a frame icon and find a component's enclosing
 * window.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowUtils {
    private static final Debug debug = Debug.create(WindowUtils.class);

    private static final int DEFAULT_FONT_SIZE = 12;
    static int lastX; //remember last window X
    static int lastY; //remember last window Y
    static final int stepX = 45; //default X offset
    static final int stepY = 40; //default Y offset
    /**
     * These bounds are computed once, when the class loads, from the screen size at that moment.
     */
    static int minX; //Minimum for window location compitation
    static int minY; //Minimum for window location compitation
    static int maxX; //Maximum for window location compitation
    static int maxY; //Maximum for window location compitation

    static{
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        int screenX = d.width;
        int screenY = d.height;
        minX = 50;
        minY = 50;
        // On a screen narrower than 50 pixels the minimum drops to half the width, so it stays on
        // screen.
        if(minX > screenX){
                minX = screenX/2;
        }
        if(minY > screenY){
                minY = screenY/2;
        }
        // The maximum is 50 pixels in from the far edge, capped at four fifths of the screen: on
        // 1280x1024, maxX = min(1230, 1024) = 1024 and maxY = min(974, 819) = 819.
        maxX = screenX - 50;
        maxY = screenY - 50;
        if(maxX > (screenX*4)/5){
        	maxX = (screenX*4)/5;
        }
        if(maxY > (screenY*4)/5){
                maxY = (screenY*4)/5;
        }
		// random start position within the first 8/10 of the [min ... max] range
		lastX = minX + (int) (Math.random() * (maxX - minX) * 0.8);
		// Each start coordinate falls in the first 80% of its range: with minY 50 and maxY 819,
		// lastY lies between 50 and about 665.
		lastY = minY + (int) (Math.random() * (maxY - minY) * 0.8);
		debug.println(1, "Screen - {0}@{1}", screenX, screenY);
		debug.println(1, "Minimum - {0}@{1}", minX, minY);
		debug.println(1, "Maximum - {0}@{1}", maxX, maxY);
    }

    /**
     * Places window in the available space of the screen, shifted from
     * the last placed window. If the window does not fit, it is moved back
     * to the minimum corner (or to the screen corner for large windows).
     */

    public static void place(Window w){
        // Each window is shifted 45 right and 40 down from the last one placed, giving a cascade.
        int x = lastX + stepX;
        int y = lastY + stepY;
        int width = w.getWidth();
        int height = w.getHeight();

        debug.println(1, "Window size - {0}@{1}", width, height);
        // An axis whose far edge would pass the maximum wraps to the minimum: lastX 1000 gives x
        // 1045, and a 300-wide window would end at 1345 > 1024, so x becomes 50.
        if(x + width > maxX){
            x = minX;
        }
        if(y + height > maxY){
            y = minY;
        }
        // This check comes after the wrap and overrides it: a window too big to fit even from the
        // minimum goes 5 pixels from the screen edge.
        if((minX + width) > maxX){
            x = 5;
        }
        if((minY + height) > maxY){
            y = 5;
        }
        debug.println(1, "Placing window at: {0}@{1}", x, y);
        w.setLocation(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Puts w left of topWindow with a 5-pixel gap and tops aligned; when that x is negative, as
     * with topWindow at 100 and w 300 wide (-205), w goes 5 pixels right of topWindow.
     */
    public static void placeNextTo(Window w, Window topWindow){
        int width = w.getWidth();
        int topWindowWidth = topWindow.getWidth();
        int x = topWindow.getX() - width - 5;
        int y = topWindow.getY();
        if(x < 0){
            x = topWindow.getX() + 5 + topWindowWidth;
        }
        debug.println(1, "Placing window at: {0}@{1}", x, y);
        w.setLocation(x, y);
    }

    public static void center(Window w, Window relativeWindow) {
        Rectangle rect;
        // A null or zero-width relative window makes w centre on the whole screen.
        if(relativeWindow == null || relativeWindow.getBounds().width == 0){
            rect = new Rectangle(0, 0,
                w.getToolkit().getScreenSize().width,
                w.getToolkit().getScreenSize().height);
        }else{
            rect = relativeWindow.getBounds();
        }
        debug.println(3, "Rectangle: {0}", rect);
        Point centerPoint = new Point(rect.x+rect.width/2, rect.y+rect.height/2);
        Dimension size = w.getSize();
        Dimension frameSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Positions are clamped so w stays on screen; with Math.max below, a window larger than
        // the screen ends at 0,0.
        int x = Math.min(centerPoint.x - size.width/2, frameSize.width - size.width);
        int y = Math.min(centerPoint.y - size.height/2, frameSize.height - size.height);
        w.setLocation(Math.max(0, x), Math.max(0, y));
    }

    /**
     * Every failure is logged and swallowed, so callers never see an exception.
     */
    public static void setLookAndFeel() {
        ClassLoader lfLoader = null;
        Object laf = null;

        try {
            String lf = Resources.getResources().getProperty("kvem.lookandfeel");
            if(lf != null) {
                JFrame.setDefaultLookAndFeelDecorated(true);
                JDialog.setDefaultLookAndFeelDecorated(true);               
                try{
                    String pathToLF = ToolkitDirs.LIB +File.separator +"lf";
                    File lfDir = new File(pathToLF);
                    String[] lfJars = lfDir.list(new FilenameFilter(){
                        public boolean accept(File dir, String name){
                                return name.endsWith(".jar");
                        }
                    });
                    lfLoader = PathUtils.createClassLoader(lfJars);
                }catch(Exception e){
                    debug.exception(3, e);
                }
            }
            String theme = Resources.getResources().getProperty("kvem.theme");
            if (theme != null) {
                try {
                    // The theme class's first public constructor is called with no arguments; an
                    // instance that is not a DefaultMetalTheme fails the cast and is logged.
                    Class t = Class.forName(theme);
                    DefaultMetalTheme themePointer = (DefaultMetalTheme)
                            t.getConstructors()[0].newInstance();
                    debug. println(3,
                        "Attempting to set theme: {0}", theme);
                    MetalLookAndFeel.setCurrentTheme(themePointer);
                } catch (Exception e) {
                    debug.exception(1, e);
                    debug.warning(e.toString());
                }
            }

            String textAreaFont = Resources.getResources().getProperty("font.JTextArea");
            String osName = System.getProperty("os.name").toLowerCase();
            String javaVersion = System.getProperty("java.specification.version");

            // The system font is used only when os.name contains xp, 2003 or vista, the
            // specification version starts with 1.5 or 1.6, and font.JTextArea is unset.
            boolean isXP = (osName.indexOf("xp") != -1) 
                            || (osName.indexOf("2003") != -1)
                            || (osName.indexOf("vista") != -1);
            boolean isJava = (javaVersion.startsWith("1.5") ||
                            javaVersion.startsWith("1.6"));
            if(isXP && isJava && (textAreaFont == null)) {
                //Use default System font if on Windows XP systems
                //unless overriden by JTextArea.
                UIManager.put("TextArea.font",   
                        new Font("System", java.awt.Font.PLAIN, DEFAULT_FONT_SIZE));
            } else if (textAreaFont != null) {
                // A missing or non-numeric font.size.JTextArea leaves the size at 12.
                int fontSize = DEFAULT_FONT_SIZE;
                try {
                    fontSize = Integer.parseInt(
                            Resources.getResources().getProperty("font.size.JTextArea"));
                } catch (NumberFormatException e) {
                    // failed parsing so skipping
                }
                UIManager.put("TextArea.font",   
                        new Font(textAreaFont, java.awt.Font.PLAIN, fontSize));
            }
            // The class named by kvem.lookandfeel is loaded only through the lf jar loader;
            // without it the system look-and-feel is used.
            if(lfLoader != null){
                try{
                    Class laf_cls = lfLoader.loadClass(lf);
                    laf = laf_cls.newInstance();
                    UIManager.setLookAndFeel((LookAndFeel)laf);
                }catch(Exception e){
                    debug.exception(3, e);
                }
            }else{
                String nativeLF = UIManager.getSystemLookAndFeelClassName();
                UIManager.setLookAndFeel(nativeLF);
            }
        } catch (Exception e) {
            debug.exception(1, e);
        }
    }
    public static void setFrameIcon(JFrame frame, String fileName){
        ImageIcon icon = new ImageIcon(fileName);
        frame.setIconImage(icon.getImage());
    }
    /**
     * Gets first window ancestor of the container
     * @param container container
     * @return founded window or null
     */
    public static Window getAncestorWindow(Container container) {
	    // The search starts at the parent, so a Window passed in is never returned itself.
	    Container cont = container.getParent();
	    while(cont != null) {
	        if(cont instanceof Window){
	            return (Window) cont;
	        }
	        cont = cont.getParent();
	    }
	    return null;
    }
    
}
