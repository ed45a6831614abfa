package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.EMFont;
import com.sun.kvem.FontManager;
import com.sun.kvem.KVMBridge;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * This class is a hub of communication between the KVM and the window
 * system.
 *
 * KVM sends calls through native methods to this class.
 * All members of this class are static.
 */
public class GraphicsBridge{
    /*
     * Capabilities of device
     */
        /** colored? */
        private static final int SUPPORTS_COLOR = 1;

        /** pointer? */
        private static final int SUPPORTS_POINTER = 2;

        /** pointer motion? */
        private static final int SUPPORTS_MOTION = 4;

        /** repeat events? */
        private static final int SUPPORTS_REPEAT = 8;

        /** double buffered graphics? */
        private static final int SUPPORTS_DOUBLEBUFFER = 16;

    /*
     * Anchor constants
     */
        /**
         * align left of drawing rectangle
         */
        public static final int LEFT  = 4;

        /**
         * align right of drawing rectangle
         */
        public static final int RIGHT  = 8;

        /**
         * align top of drawing rectangle
         */
        public static final int TOP  = 16;

        /**
         * align bottom of drawing rectangle
         */
        public static final int BOTTOM  = 32;

        /**
         * align text baseline of drawing rectangle
         */
        public static final int BASELINE  = 64;

        /**
         * center vertical
         */
        public static final int VCENTER  = 2;

        /**
         * center horizontal
         */
        public static final int HCENTER  = 1;

        /*
         * Possible fonts
         */
        /** small font size */
        public static final int _SIZE_SMALL  = 8;

        /** medium font size */
        public static final int _SIZE_MEDIUM  = 0;

        /** large font size */
        public static final int _SIZE_LARGE  = 16;

        /** plain style */
        public static final int _STYLE_PLAIN  = 0;

        /** bold style */
        public static final int _STYLE_BOLD  = 1;

        /** character slant will be italic */
        public static final int _STYLE_ITALIC  = 2;

        /** character underlined */
        public static final int _STYLE_UNDERLINED  = 4;

        /** font looks like the device system text */
        public static final int _FACE_SYSTEM  = 0;

        /** font looks like the platform monospace text */
        public static final int _FACE_MONOSPACE  = 32;

        /** font looks like the platform proportional text */
        public static final int _FACE_PROPORTIONAL  = 64;

        /*
         * Possible modes of input.
         */
        /** full latin character set with first character capitalized */
        private static final int INPUT_MODE_ABC  = 1;

        /** full latin character set in lower case */
        private static final int INPUT_MODE_abc  = 2;

        /** decimal digits plus some symbols */
        private static final int INPUT_MODE_123  = 3;

        /** symbols characters */
        private static final int INPUT_MODE_SYM  = 4;

        /** insert hiragana */
        private static final int INPUT_MODE_HIRA1  = 16;

        /** insert hiragana */
        private static final int INPUT_MODE_HIRA2  = 32;

        /** insert hiragana */
        private static final int INPUT_MODE_HIRA3  = 48;

        /** insert katakana */
        private static final int INPUT_MODE_KANA  = 64;

        /*
         * Line styles
         */

        private static final int SOLID  = 0;

        private static final int DOTTED  = 1;

    /**
     * the width of the screen
     */
    public static int screenWidth;

    /**
     * the height of the screen
     */
    public static int screenHeight;

    /**
     * the screen
     */
    public static Screen screen;

    /**
     * the height of the screen with its adornments shown, that is, outside full screen mode
     */
    public static int adornedHeight;

    /**
     * the graphics context for the screen
     */
    private static Graphics2D graphics;

    /**
     * The 2-unit dash pattern gives dotted lines 2 pixels on and 2 pixels off, starting at phase
     * 0.
     */
    private static float[] DASH_ARRAY = {2f};

    private static BasicStroke defaultStroke = new BasicStroke();

    private static BasicStroke dottedStroke =
        new BasicStroke(
                defaultStroke.getLineWidth(),
                defaultStroke.getEndCap(),
                defaultStroke.getLineJoin(),
                defaultStroke.getMiterLimit(),
                DASH_ARRAY,
                0f);

    private static MediaTracker tracker;

    /**
     * image table
     */
    private static TreeMap imageTable = new TreeMap();

    /**
     * count of images
     */
    private static int imageCount = 1;

    /**
     * Capacity 36 with load factor 1 holds exactly the 36 face/style/size combinations that
     * fillFontNames inserts, without rehashing.
     */
    private static HashMap fontNames = new HashMap(36, 1);

    private static final Debug debug = Debug.create(GraphicsBridge.class);

    private static short[] screenClip;

    /**
     * Holds an instance of the Font Manager class.
     */
    private static FontManager fonts;

    /**
     * Internal PNG transparency remover
     */
    private static PNGProcessor PNGp = new PNGProcessor();

        /**
         * Initialize <code>GraphicsBridge</code>.
         */
    public static void initialize() {
        // setup Style and Color
        screen = Screen.getInstance();

        screenWidth = screen.getDisplaySize().width;
        screenHeight = screen.getDisplaySize().height;
        // This is the default clip, {x, y, width, height}, used when a caller passes no clip for
        // an on-screen draw.
        screenClip = new short[] { 0, 0, (short)screenWidth, (short)screenHeight };
        adornedHeight = screenHeight;
        // The tracker is tied to the screen component and keyed by image descriptor, so
        // prepareImage can block on a single image.
        tracker = new MediaTracker( screen.getComponent() );
        graphics = screen.getDisplayGraphics();
        fonts = FontManager.getInstance();
        fillFontNames();

        // This runs last so the window system is initialised only after the screen, clip, graphics
        // and font tables are ready.
        KVMBridge.getBridge().getKVMDeviceInterface().initializeWindowSystem();
    }

    /**
     * Switches the screen between its paintable region and the whole face (full screen mode).
     * Later drawing on the screen goes to the chosen area, and the command handler is told.
     */
    public static void grabFullScreen( boolean full ) {
        screen.setFullScreenMode( full );
        graphics = full ? screen.getFaceGraphics() : screen.getDisplayGraphics();
        screenWidth = screen.getDisplaySize().width;
        screenHeight = screen.getDisplaySize().height;
        screenClip = new short[] { 0, 0, (short)screenWidth, (short)screenHeight };
        CommandManager.getInstance().grabFullScreen( full );
        screen.updateFace();
    }

    /**
     * Returns the graphics that drawing on the destination goes to (0 for the screen, else an
     * image descriptor), clipped to clip ({x, y, width, height}) or, for null, to the whole
     * destination.
     */
    public static Graphics2D getClippedGraphics( int dstDesc, short[] clip ) {
        Graphics2D graphics = GraphicsBridge.graphics;
        short[] screenClip = GraphicsBridge.screenClip;

        if( dstDesc != 0 ) {
            prepareImage( dstDesc );
            Image image = getImage( dstDesc );
            graphics = (Graphics2D)image.getGraphics();
            screenClip = new short[] { 0, 0, (short)image.getWidth( null ), (short)image.getHeight( null ) };
        }
        setClip( graphics, clip, screenClip );
        return graphics;
    }

    /**
     * Fills the triangle with the given corners, clipped.
     */
    public static void fillTriangle( int color, int style, short[] clip, int dstDesc, int x1, int y1, int x2, int y2, int x3, int y3 ) {
        Graphics2D graphics = getClippedGraphics( dstDesc, clip );

        graphics.setColor( new Color( color ) );
        graphics.fillPolygon( new int[] { x1, x2, x3 }, new int[] { y1, y2, y3 }, 3 );
    }

    /**
     * Draws the width x height region of the source image at (xSrc, ySrc), turned by one of the
     * eight Sprite transforms (0 none, 1 mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270,
     * 5 rot90, 6 rot270, 7 mirror+rot90), at the anchor point (xDest, yDest).
     */
    public static void drawRegion( int clipWidth, int clipHeight, short[] clip, int dstDesc, int srcDesc, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor ) {
        Graphics2D graphics = getClippedGraphics( dstDesc, clip );

        prepareImage( srcDesc );
        Image image = getImage( srcDesc );

        // Transforms 4 to 7 swap the axes. Each row maps the region (0,0)-(w,h) onto (0,0)-(tw,th):
        // x' = m00*x + m01*y + m02, y' = m10*x + m11*y + m12.
        int w = width;
        int h = height;
        int[][] m = {
            { 1, 0, 0, 1, 0, 0 }, { 1, 0, 0, -1, 0, h }, { -1, 0, 0, 1, w, 0 }, { -1, 0, 0, -1, w, h },
            { 0, 1, 1, 0, 0, 0 }, { 0, 1, -1, 0, h, 0 }, { 0, -1, 1, 0, 0, w }, { 0, -1, -1, 0, h, w }
        };
        int[] t = m[ transform & 7 ];
        int tw = ( transform & 4 ) != 0 ? h : w;
        int th = ( transform & 4 ) != 0 ? w : h;

        switch( anchor & ( LEFT|RIGHT|HCENTER ) ) {
            case HCENTER:
                xDest -= tw >> 1;
                break;
            case RIGHT:
                xDest -= tw;
                break;
            default:
                break;
        }
        switch( anchor & ( TOP|BOTTOM|VCENTER ) ) {
            case VCENTER:
                yDest -= th >> 1;
                break;
            case BOTTOM:
                yDest -= th;
                break;
            default:
                break;
        }

        Graphics2D g = (Graphics2D)graphics.create();
        g.translate( xDest, yDest );
        g.transform( new AffineTransform( t[ 0 ], t[ 1 ], t[ 2 ], t[ 3 ], t[ 4 ], t[ 5 ] ) );
        g.clipRect( 0, 0, w, h );
        g.drawImage( image, -xSrc, -ySrc, screen.getComponent() );
        g.dispose();
    }

    /**
     * Shows the "shutter feedback" icon, or the "shutter enabled" icon instead.
     */
    public static void drawShutterFeedbackIcon( boolean visible ) {
        screen.setIconState( "shutter", ( visible ? "on" : "enable" ) );
    }

    /**
     * Shows the "shutter enabled" icon, or removes it.
     */
    public static void drawShutterEnabledIcon( boolean visible ) {
        screen.setIconState( "shutter", ( visible ? "enable" : "off" ) );
    }

    /**
     * Shows the flash mode icon: 0 removes it; 1 to 6 select no, auto, autoRed, force, forceRed
     * and reduced. Other values are ignored.
     */
    public static void drawFlashIcon( int mode ) {
        String[] states = { "off", "no", "auto", "autoRed", "force", "forceRed", "reduced" };
        if( mode >= 0 && mode < states.length ) {
            screen.setIconState( "flash", states[ mode ] );
        }
    }

    /**
     * Draws a line. It isn't padded nor aligned but it is clipped.
     *
     * @param color color of the line
     * @param style style of line
     * @param clip clipping rectangle - short[]{x, y, width, height}
     * @param dstDesc image descriptor that holds destination GC
     * @param x1 x coordinate of start point
     * @param y1 y coordinate of start point
     * @param x2 x coordinate of end point
     * @param y2 y coordinate of end point
     */
    public static void drawLine( int color, int style, short[] clip, int dstDesc, int x1, int y1, int x2, int y2 ) {
        Graphics2D graphics;
        short[] screenClip = GraphicsBridge.screenClip;

        // A nonzero descriptor redirects drawing into an off-screen image, and the default clip
        // becomes that image's bounds instead of the screen's.
        if( dstDesc != 0 ) {
            // This waits until the tracker has finished loading the image, so getGraphics and the
            // size queries see complete data.
            prepareImage( dstDesc );
            Image image = getImage( dstDesc );
            graphics = (Graphics2D)image.getGraphics();
            screenClip = new short[] { 0, 0, (short)image.getWidth( null ), (short)image.getHeight( null ) };
        }
        else {
            graphics = GraphicsBridge.graphics;
        }

        graphics.setColor( new Color( color ) );

        setClip( graphics, clip, screenClip );

        if( style == DOTTED ) {
            graphics.setStroke( dottedStroke );
        }

        graphics.drawLine( x1, y1, x2, y2 );

        // The stroke is reset unconditionally, so the shared screen graphics never keeps the
        // dotted stroke for later calls.
        graphics.setStroke( defaultStroke );
    }

    /**
     * Draws a rectangle with rounded corners, either outlined or filled, clipped.
     */
    public static void drawRect( int color, int style, short[] clip, int dstDesc, int x, int y, int w, int h, boolean fill, int arcW, int arcH ) {
        Graphics2D graphics;
        short[] screenClip = GraphicsBridge.screenClip;

        // round negative arguments
        arcW = Math.max(arcW, 0);
        arcH = Math.max(arcH, 0);

        if( dstDesc != 0 ) {
            prepareImage( dstDesc );
            Image image = getImage( dstDesc );
            graphics = (Graphics2D)image.getGraphics();
            screenClip = new short[] { 0, 0, (short)image.getWidth( null ), (short)image.getHeight( null ) };
        }
        else {
            graphics = GraphicsBridge.graphics;
        }

        graphics.setColor( new Color( color ) );

        setClip( graphics, clip, screenClip );

        if( style == DOTTED ) {
            graphics.setStroke( dottedStroke );
        }

        if( fill ) {
            graphics.fillRoundRect( x, y, w, h, arcW, arcH );
        }
        else {
            graphics.drawRoundRect( x, y, w, h, arcW, arcH );
        }

        graphics.setStroke( defaultStroke );
    }

    /**
     * Draws a outline of circular ring or elliptical ring.
     */
    public static void drawArc(int color, int style, short[] clip, int dstDesc, int x, int y, int w, int h, boolean fill, int startAngle, int arcAngle) {
        Graphics2D graphics;
        short[] screenClip = GraphicsBridge.screenClip;

        if (dstDesc != 0) {
            prepareImage(dstDesc);
            Image image = getImage(dstDesc);
            graphics = (Graphics2D)image.getGraphics();
            screenClip = new short[] { 0, 0, (short)image.getWidth( null ), (short)image.getHeight( null ) };
        }
        else {
            graphics = GraphicsBridge.graphics;
        }
        graphics.setColor( new Color(color) );

        setClip( graphics, clip, screenClip );

        if( style == DOTTED ) {
            graphics.setStroke( dottedStroke );
        }

        if (fill) {
            graphics.fillArc(x, y, w, h, startAngle, arcAngle);
        } else {
            graphics.drawArc(x, y, w, h, startAngle, arcAngle);
        }

        graphics.setStroke( defaultStroke );
    }

    /**
     * Draws array of chars.
     * Accepts a desired font and color for the text to be drawn.
     * A call to this method paints the text to screen.
     * Control characters are not painted.
     */
    public static void drawChars(int color, int style, short[] clip, int dstDesc, int face, int fontStyle, int size, int x, int y, int anchor, char[] chars) {
        Graphics graphics;
        short[] screenClip = GraphicsBridge.screenClip;

        if (chars == null || chars.length == 0)
            return;

        if( debug.level( 3 ) ) {
            debug.println( ( ( chars.length == 0 ) ? 4 : 3 ), "Draw {0}", new String( chars ) );
        }

        if( dstDesc != 0 ) {
            prepareImage( dstDesc );
            Image image = getImage( dstDesc );
            graphics = (Graphics2D)image.getGraphics();
            screenClip = new short[] { 0, 0, (short)image.getWidth( null ), (short)image.getHeight( null ) };
        }
        else {
            graphics = GraphicsBridge.graphics;
        }

        // Only LEFT, RIGHT and HCENTER are tested here; a combined value such as LEFT|RIGHT
        // matches no case and leaves x unchanged. Example: with HCENTER and a 41-pixel-wide
        // string, x moves left by 20.
        switch( anchor & ( LEFT|RIGHT|HCENTER ) ) {
            case HCENTER:
                x -= getCharsWidth( face, fontStyle, size, chars ) >> 1;
                break;
            case RIGHT:
                x -= getCharsWidth( face, fontStyle, size, chars );
                break;
            default:
                break;
        }

        // Drawing starts from the top of the text, so BOTTOM lifts y by the full font height and
        // BASELINE lifts it by the ascent. VCENTER is not handled for text.
        switch( anchor & ( TOP|BOTTOM|BASELINE ) ) {
            case BOTTOM:
                y -= getFontHeight( face, fontStyle, size );
                break;
            case BASELINE:
                y -= getAscent( face, fontStyle, size );
                break;
            default:
                break;
        }

        graphics.setColor( new Color( color ) );

        setClip( graphics, clip, screenClip );

        EMFont font = getFont( face, fontStyle, size );

        String fontPropertyKey = getFontPropertyKey( face, fontStyle, size );

        // Underlining is suppressed if either the global switch or the per-font switch is "false";
        // both default to enabled.
        boolean disabled = "false".equals( Device.getProperty( "font.all.underline.enabled", "true" ) ) ||
                           "false".equals( Device.getProperty( fontPropertyKey + ".underline.enabled", "true" ) );

        if( ( ( fontStyle & _STYLE_UNDERLINED ) != 0 ) && !disabled ) {
            String defwidth = "1";

            // Bold text gets a 2-pixel underline by default, other styles get 1. Either can be
            // overridden by the per-font ".underline.width" property.
            if( ( ( fontStyle & _STYLE_BOLD ) != 0 ) ) {
               defwidth = "2";
            }

            font.setUnderlineStyle( true,
                               Integer.parseInt( Device.getProperty( fontPropertyKey + ".underline.width", defwidth ) ),
                               Integer.parseInt( Device.getProperty( fontPropertyKey + ".underline.offset", "1" ) ) );
        }
        else {
            font.setUnderlineStyle( false );
        }

        // The first character is drawn before the primitive latency is zeroed, so the usual
        // latency applies once per string rather than once per character.
        if( !Character.isISOControl( chars[ 0 ] ) ) {
            font.drawChars( graphics, chars, 0, 1, x, y );

            x += font.charWidth( chars[ 0 ] );
        }

        // Characters are drawn one at a time so control characters can be skipped and the pen
        // advanced by each width. Latency is zeroed for the rest of the string and restored
        // afterwards.
        int oldLatency = screen.getGraphicsPrimLatency();
        screen.setGraphicsPrimLatency( 0 );
            // x advances only for drawn characters, so the result matches getCharsWidth for the
            // same arguments.
            for( int i = 1; i < chars.length; i++ ) {
                if( !Character.isISOControl( chars[ i ] ) ) {
                    font.drawChars( graphics, chars, i, 1, x, y );

                    x += font.charWidth( chars[ i ] );
                }
            }
        screen.setGraphicsPrimLatency( oldLatency );
    }

    /**
     * Draws the specified image by using the anchor point.
     */
    public static void drawImage( int clipWidth, int clipHeight, short[] clip, int dstDesc, int x, int y, int anchor, int srcDesc ) {
        Graphics graphics;
        short[] screenClip = GraphicsBridge.screenClip;

        debug.println( 2, "Draw Image, srcdesc = {0}, on dstdesc = {1}", srcDesc, dstDesc );
        debug.println( 3, "            at x = {0}, y = {1}", x, y );

        if( dstDesc != 0 ) {
            prepareImage( dstDesc );
            Image image = getImage( dstDesc );
            graphics = image.getGraphics();
            screenClip = new short[] { 0, 0, (short)image.getWidth( null ), (short)image.getHeight( null ) };
        }
        else {
            graphics = GraphicsBridge.graphics;
        }

        prepareImage( srcDesc );
        Image image = getImage( srcDesc );

        switch( anchor & ( LEFT|RIGHT|HCENTER ) ) {
            case HCENTER:
                x -= image.getWidth( null ) >> 1;
                break;
            case RIGHT:
                x -= image.getWidth( null );
                break;
            default:
                break;
        }

        // Images honour VCENTER rather than BASELINE, the reverse of drawChars. Example: a
        // 15-pixel-high image with VCENTER moves up by 7.
        switch( anchor & ( TOP|BOTTOM|VCENTER ) ) {
            case VCENTER:
                y -= image.getHeight( null ) >> 1;
                break;
            case BOTTOM:
                y -= image.getHeight( null );
                break;
            default:
                break;
        }

        setClip( graphics, clip, screenClip );
        graphics.drawImage( image, x, y, screen.getComponent() );
    }

    /**
     * Returns the height of the font: ascent, descent and leading.
     */
    private static int getFontHeight( int face, int fontStyle, int size ) {
        EMFont font = getFont( face, fontStyle, size );

        return font.getAscent() + font.getDescent() + font.getLeading();
    }

    /**
     * Queries a font for its metrics information. Metrics information is
     * device-dependent.
     */
    public static int[] getFontInfo( int face, int fontStyle, int size ) {
        EMFont font = getFont( face, fontStyle, size );

        return new int[] { font.getAscent(), font.getDescent(), font.getLeading() };
    }

    /**
     * Gets the ascent of the font
     */
    public static int getAscent( int face, int fontStyle, int size ) {
        return getFont( face, fontStyle, size ).getAscent();
    }

    /**
     * Gets the descent of the font
     */
    public static int getDescent( int face, int fontStyle, int size ) {
        return getFont( face, fontStyle, size ).getDescent();
    }

    /**
     * Gets the leading of the font
     */
    public static int getLeading( int face, int fontStyle, int size ) {
        return getFont( face, fontStyle, size ).getLeading();
    }

    /**
     * Calculates and return the width in pixels of an array of characters,
     * if they would be drawn with <code>drawChars</code> with
     * the same arguments.
     */
    public static int getCharsWidth( int face, int fontStyle, int size, char[] chars ) {
        EMFont font = getFont( face, fontStyle, size );
        int width = 0;

        for( int i = 0; i < chars.length; i++ ) {
            if( !Character.isISOControl( chars[ i ] ) )
                width += font.charWidth( chars[ i ] );
        }

        return width;
    }

    /**
     * Queries the device for display parameters.
     */
    public static int[] getDisplayParams() {

        // bits per pixel
        int bspp = (int)Math.floor(Math.log(screen.getColorCount()) / Math.log(2));

        int flags = ( screen.isColor() ? SUPPORTS_COLOR : 0 );
        // Both pointer and motion support follow the single "touch_screen" property.
        flags |= ( Device.getBooleanProperty( "touch_screen", false ) ? SUPPORTS_POINTER : 0 );
        flags |= ( Device.getBooleanProperty( "touch_screen", false ) ? SUPPORTS_MOTION  : 0 );
        flags |= 0x0; // SUPPORTS_REPEAT
        flags |= ( Device.getBooleanProperty( "screenDoubleBuffer", true )  ? SUPPORTS_DOUBLEBUFFER  : 0 );

        // The order is {width, height, colour mask 0xFFFFFF, bits per pixel, capability flags}.
        return new int[]{ screenWidth, screenHeight, 0xFFFFFF, bspp, flags };
    }

    /**
     * Changes visible state of the horizontal portion of the window scroller.
     *
     */
    public static void setHorizontalScroll( int offset, int total) {
        debug.println( 3, "Set scroll: x={0}, {1}%", offset, total );

        // The percentages are taken as 0-100. An arrow shows only when the content exceeds the
        // view (total < 100) and there is still room to move in that direction.
        if( total < 100 && offset < 100 )
            screen.setIconState( "right", "on" );
        else
            screen.setIconState( "right", "off" );

        if( total < 100 && offset > 0 )
            screen.setIconState( "left", "on" );
        else
            screen.setIconState( "left", "off" );
    }

    /**
     * Changes visible state of the vertical portion of the window scroller.
     */
    public static void setVerticalScroll( int offset, int total ) {
        debug.println( 3, "Set scroll: y={0}, {1}%", offset, total );

        if( total < 100 && offset < 100 )
            screen.setIconState( "down", "on" );
        else
            screen.setIconState( "down", "off" );

        if( total < 100 && offset > 0 )
            screen.setIconState( "up", "on" );
        else
            screen.setIconState( "up", "off" );
    }

    /**
     * Changes visible state of the input mode indicator.
     */
    public static void setInputMode( int mode ) {
        switch ( mode ) {
            case INPUT_MODE_ABC:
                screen.setIconState( "inmode", "ABC" );
                break;
            case INPUT_MODE_abc:
                screen.setIconState( "inmode", "abc" );
                break;
            case INPUT_MODE_123:
                screen.setIconState( "inmode", "123" );
                break;
            case INPUT_MODE_SYM:
                screen.setIconState( "inmode", "sym" );
                break;
            // All three hiragana modes share a single indicator state.
            case INPUT_MODE_HIRA1:
            case INPUT_MODE_HIRA2:
            case INPUT_MODE_HIRA3:
                screen.setIconState( "inmode", "hira" );
                break;
            case INPUT_MODE_KANA:
                screen.setIconState( "inmode", "kana" );
                break;
            default:
                screen.setIconState( "inmode", "off" );
                break;
        }
    }

    /**
     * Creates an empty white image (srcDesc == 0) or a copy of the image
     * held by srcDesc (srcDesc != 0). Returns the new descriptor, 0 on failure.
     */
    public static int createImage( int height, int width, int srcDesc ) {
        int ImageHandle = 0;
        Image image = null;

        if( srcDesc != 0 ) {
            debug.println( 2, "Create image {0} from descriptor", srcDesc );
            // The copy is built from the source image's producer, so later drawing on the copy
            // does not touch the source.
            image = Toolkit.getDefaultToolkit().createImage( getImage( srcDesc ).getSource() );
        } else {
            debug.println( 2, "Create image width = {0}, height = {1}", width, height );
            try {
                // A failure to allocate, including OutOfMemoryError, is caught here, and the
                // method returns descriptor 0.
                image = screen.getComponent().createImage( width, height );
                Graphics g = image.getGraphics();
                g.setColor( Color.white );

                // white default background
                g.fillRect(0, 0, width, height);
            }
            catch ( Throwable t ) {
                System.err.println( "Out of memory: " + t );
                debug.exception( 1, t );

                image = null;
            }
        }

        if( image != null ) {
            ImageHandle = storeImage( image );
            tracker.addImage( image, ImageHandle );
            prepareImage( ImageHandle );
        }

        return ImageHandle;
    }

    /**
     * Removes the image held by the given descriptor.
     */
    public static void cleanImage( int ImageDesc ) {
        if( ImageDesc != 0 ) {
            removeImage( ImageDesc );
        }
    }

    /**
     * Sets the text label and icon which is assigned to the specified soft button.
     */
    public static void setSoftButtonLabel( int softButton, String label )
    {
        // Only soft buttons 0 and 1 exist; any other index is ignored.
        if( softButton < 0 || softButton > 1 )
            return;

        // A null label is turned into an empty string so the soft button is cleared rather than
        // given null.
        if( label == null )
            label = "";

        screen.setSoftButtonLabel( softButton, label );
    }

    /**
     * Descriptors come from an ever-increasing counter that starts at 1 and is never reused, so 0
     * stays free to mean "screen" or "failure".
     */
    private static int storeImage( Image image ) {
        int key = imageCount;

        imageTable.put( new Integer( key ), image );
        imageCount++;

        return key;
    }

    /**
     * The entry is removed from both the table and the tracker. Removing a key that is absent
     * gives the tracker a null image.
     */
    private static void removeImage( int key ) {
        Integer keyObj = new Integer( key );
        Image image = (Image)imageTable.get( keyObj );

        imageTable.remove( keyObj );
        tracker.removeImage( image, key );

        if( debug.level( 2 ) ) {
            int size = imageTable.size();

            debug.println( 2, "Cleaning up image #{0}, {1} images in table", key, size );
        }
    }

    private static Image getImage( int key ) {
        return (Image)imageTable.get( new Integer( key ) );
    }

    /**
     * Creates an image from PNG data.
     * Returns { descriptor, height, width }; the descriptor is 0 if the
     * data is not a valid PNG image.
     */
    public static int[] createImageFromData( byte[] data ) {
        Image image;

        int ImageHandle = 0;
        int imageWidth = 0;
        int imageHeight = 0;

        if (PNGp.isPNGImage(data)) {
            // The returned offset marks where the image bytes to decode begin within data;
            // decoding covers data from that offset to the end.
            int offs = PNGp.remove_tRNS(data);
            image = Toolkit.getDefaultToolkit().createImage( data, offs, data.length - offs );
            ImageHandle = storeImage( image );
            tracker.addImage( image, ImageHandle );
            prepareImage( ImageHandle );

            // The image is accepted only if the tracker reported no error and the data contains
            // the PNG end chunk. Otherwise the descriptor is discarded and 0 is returned with zero
            // sizes.
            if (!tracker.isErrorID( ImageHandle ) && PNGp.includesIEND( data, offs ) ) {
                imageHeight = image.getHeight( null );
                imageWidth = image.getWidth( null );
            } else {
                removeImage( ImageHandle );
                tracker.removeImage( image, ImageHandle );
                ImageHandle = 0;
            }
        }

        debug.println( 2, "Created image {0} from data, {1} images in table", ImageHandle, imageTable.size() );

        // The order is {descriptor, height, width}, with height before width.
        return new int[] { ImageHandle, imageHeight, imageWidth };
    }

    /**
     * Updates the given area of the display.
     */
    public static void refresh( int x0, int y0, int x1, int y1 ) {
        if( debug.level( 4 ) ) {
            debug.println( 4, "refresh() called at x = {0} y = {1}", x0, y0 );
            debug.println( 4, "                    w = {0} h = {1}", x1, y1 );
            debug.println( 4, "                 time = {0}", new Long( System.currentTimeMillis() ) );
        }

        screen.updateDisplay( x0, y0, x1, y1 );
    }

    /**
     * This blocks until the image has loaded or failed. Interrupts are swallowed and the wait
     * resumes, so this never returns while the image is still loading.
     */
    private static void prepareImage( int imageid ) {
        while( !tracker.checkID( imageid ) ) {
            try {
                tracker.waitForID( imageid );
            }
            catch ( InterruptedException e ) {}
        }
    }

    private static String getFontPropertyKey( int face, int fontStyle, int size ) {
        return (String)fontNames.get( getFontHashKey( face, fontStyle, size ) );
    }

    private static Integer getFontHashKey( int face, int fontStyle, int size ) {
        // Packs face into bits 0-7, style into bits 8-15 and size into bits 16-23. Underline is
        // masked out so underlined and plain variants share one font name. Example: monospace
        // (32), bold (1), large (16) gives 32 | 1<<8 | 16<<16 = 0x100120.
        return new Integer( ( face ) & 0xFF | ( ( fontStyle ) & 0xFF & ~_STYLE_UNDERLINED ) << 8 | ( ( size ) & 0xff ) << 16 );
    }

    /**
     * A combination that fillFontNames never registered yields a null property key here, and the
     * lookup proceeds with that null.
     */
    static EMFont getFont( int face, int fontStyle, int size ) {
        return fonts.getFont( fonts.getFontID( getFontPropertyKey( face, fontStyle, size ) ) );
    }

    /**
     * Builds the lookup from packed font key to the property name "face.style.size", for example
     * "monospace.bold.large". It covers 3 faces, 4 styles and 3 sizes, 36 entries in all, which
     * matches the initial capacity of fontNames.
     */
    private static void fillFontNames() {
        String[] faces = { "system", "monospace", "proportional" };
        int[] faceV = { _FACE_SYSTEM, _FACE_MONOSPACE, _FACE_PROPORTIONAL };
        String[] styles = { "plain", "bold", "italic", "bold.italic" };
        int[] styleV = { _STYLE_PLAIN, _STYLE_BOLD, _STYLE_ITALIC, _STYLE_BOLD | _STYLE_ITALIC };
        String[] sizes = { "small", "medium", "large" };
        int[] sizeV = { _SIZE_SMALL, _SIZE_MEDIUM, _SIZE_LARGE };

        for( int faceIndex = 0; faceIndex < faces.length; faceIndex++ )
            for( int styleIndex = 0; styleIndex < styles.length; styleIndex++ )
                for( int sizeIndex = 0; sizeIndex < sizes.length; sizeIndex++ )
                    fontNames.put( getFontHashKey( faceV[ faceIndex ], styleV[ styleIndex ], sizeV[ sizeIndex ] ), faces[ faceIndex ] + "." +
                                    styles[ styleIndex ] + "." + sizes[ sizeIndex ] );
    }

    /**
     * A null clip falls back to the whole destination. Otherwise the array is read as {x, y,
     * width, height}.
     */
    private static void setClip( Graphics g, short[] clip, short[] screenClip ) {
        if( clip != null )
            g.setClip( clip[ 0 ], clip[ 1 ], clip[ 2 ], clip[ 3 ] );
        else
            g.setClip( screenClip[ 0 ], screenClip[ 1 ], screenClip[ 2 ], screenClip[ 3 ] );
    }
}
