/*
 * Draws a textured cube that spins in full-screen 3D, with a frame-rate overlay on top. The
 * constructor runs init to build the camera, light and cube geometry, and init then calls the
 * applyAppearance hook, which must set iAppearance before the first paint. The constructor then
 * starts a timer that keeps asking for repaints. Each paint clears the screen, places the camera
 * and light, advances the angle, renders the cube, updates the frame counter, publishes the
 * average to Mobile3D and draws the overlay. Hide and show events pause and resume the timer and
 * counter, and keys change the spin, colour or label.
 */
package com.sonyericsson.javatest.mobile3d;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Demo renderer class.
 */
public abstract class DemoBase extends Canvas  {

	/**
	 * Period in milliseconds between timer-driven repaint requests. A value of 1 asks for frames
	 * as fast as the timer can fire.
	 */
	private long animDelay = 1;
	
	/**
	 * Cumulative rotation in degrees, advanced by turnAngle on every paint.
	 */
	private float iAngle = 30.0f;
    
    /**
     * Left null by this class. Subclasses assign it in applyAppearance, and it is passed to render
     * every frame.
     */
    protected Appearance iAppearance;
    
    private Background iBackground = new Background();
    
    private Camera iCamera;
    
    private Graphics3D iG3D;
    
    private IndexBuffer iIb;
    
    protected Image iImage;
    
    private Light iLight;
    
    /**
     * Created in the field initializer so that it already exists when applyAppearance runs inside
     * the constructor.
     */
    protected Material iMaterial = new Material();
    
    /**
     * Reused each frame. It is reset to identity before rotating, so the total spin lives in
     * iAngle and not in the matrix.
     */
    private Transform iTransform = new Transform();
    private Timer iTimer;
    
    private VertexBuffer iVb;
    
    private String labelFps = "FPS/Avg";
    
    private boolean showLabelFlag = true;

    /**
     * Degrees added to iAngle per frame. The 1 key raises it by one.
     */
    private float turnAngle = 2.0F;
    
    private boolean backgroundMusic = false;

    /**
     * Assigned only after init returns, so it cannot be used from init or applyAppearance.
     */
    FrameCounter fCounter;

    
    /**
     * Display the main menu.
     */
    public static void displayMenu() {
        // The Menu constructor makes its list the current screen, so creating one is enough to
        // show it.
        new Menu();
    }
    
    /**
     * Clear colour, 0x335533 as RGB. The star key replaces it with a random int.
     */
    private int bgColor = 0x335533;
    
    /**
     * An intensity above 1 brightens the lit faces beyond the light's nominal colour.
     */
    private float lightIntensity = 1.25F;
    
    
    
    /**
     * Constructor
     */
    public DemoBase() {
        super();
        try {
            // A failing init is only printed. The canvas is still built and the timer is still
            // started.
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /**
         * Create FrameCounter object
         */
        fCounter = new FrameCounter();
        startTimer();
    }
    
    /**
     * Main rendering
     */
    public void paint(Graphics graphics) {
        iBackground.setColor(bgColor);
        // Every M3G call on the target must lie between this bind and releaseTarget.
        iG3D.bindTarget(graphics, true, 
                Graphics3D.DITHER  | Graphics3D.TRUE_COLOR);
        iG3D.clear(iBackground);
        
        Transform cameraTransform = new Transform();
        // The camera sits 40 units out on +z looking toward the origin. The cube spans -10..10, so
        // its nearest face is 30 away, inside the near 1 and far 1000 planes.
        cameraTransform.postTranslate(0.0F, 0.0F, 40.0F);
        iG3D.setCamera(iCamera, cameraTransform);
        
        iG3D.resetLights();
        // The light uses the camera's transform, so it shines from the viewer's position along the
        // view direction.
        iG3D.addLight(iLight, cameraTransform);
        iAngle += turnAngle;

        iTransform.setIdentity();
        // The axis is the vector (xTurnAngle, yTurnAngle, zTurnAngle), initially (1, 5, 5). Keys
        // 2, 4, 6 and 8 tilt this axis, while key 1 changes the speed.
        iTransform.postRotate(iAngle, xTurnAngle, yTurnAngle, zTurnAngle);
        iG3D.render(iVb, iIb, iAppearance, iTransform);
        
        // The target is released before the 2D overlay is drawn, so the frame-rate text lands on
        // top of the rendered image.
        iG3D.releaseTarget();
        
       
        try {
			// Measures the rate from the time since the previous paint. Exceptions here are
			// discarded.
			fCounter.update();
		} catch (Exception e1) {
		}
		// store test results
		Mobile3D.instance.setAverageFpsString(fCounter.getAverageFpsString());       
        /*
         * draw fps, rendered in standard java
         */
        try {
			fCounter.drawFps(graphics);
		} catch (Exception e) {
			System.out.println("counter paint error");
		}
        // request the next frame
        repaint();
    }

  
    /**
     * Init
     * @throws Exception 
     */
    private void init() throws Exception {
        setFullScreenMode(true);
        
        // Init M3G
        iG3D = Graphics3D.getInstance();
        iCamera = new Camera();
        // The aspect ratio is read after full-screen mode is set, so it matches the enlarged
        // canvas. The field of view is 60 degrees.
        iCamera.setPerspective(60.0F, (float) getWidth() / (float) getHeight(),
                1.0F, 1000.0F);
        
        // Init light
        iLight = new Light();
        iLight.setColor(0xFFFFFF);
        iLight.setIntensity(lightIntensity);

        // Create cube mesh
        // Each point has coordinates x, y and z
        final short shortCubeVertexArray[] = 
                    {10, 10, 10, -10, 10, 10, 10, -10, 10, -10, -10, 10, 
                    -10, 10, -10, 10, 10, -10, -10, -10, -10, 10, -10, -10, 
                    -10, 10, 10, -10, 10, -10, -10, -10, 10, -10, -10, -10, 
                    10, 10, -10, 10, 10, 10, 10, -10, -10, 10, -10, 10, 
                    10, 10, -10, -10, 10, -10, 10, 10, 10, -10, 10, 10, 
                    10, -10, 10, -10, -10, 10, 10, -10, -10, -10, -10, -10};

        // 72 shorts / 3 gives 24 vertices of 3 components, each stored in 2 bytes: four corners
        // for each of six faces.
        VertexArray positions =  new VertexArray(shortCubeVertexArray.length / 3, 3, 2);
        positions.set(0, shortCubeVertexArray.length / 3, shortCubeVertexArray);
        
        // Normal for each vertex
        final byte[] colorArray = 
            new byte[]{0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 
                       0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0, -127, 
                    -127, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0, 
                       127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 
                       0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 
                       0, -127, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0};
        
        // One normal per vertex, 24 in total, stored in 1-byte components. The four vertices of a
        // face share the same axis direction.
        VertexArray normals = new VertexArray(colorArray.length / 3, 3, 1);
        normals.set(0, colorArray.length / 3, colorArray);
        
        // 48 shorts form 24 (s,t) pairs on the 0..1 corners, so every face shows the whole image.
        final short[] texCoordArray = new short[]{1, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 1, 1, 0, 1,
        							   1, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 1, 1, 0, 1};
        
        VertexArray texCoords = new VertexArray(texCoordArray.length / 2, 2, 2);
        texCoords.set(0, texCoordArray.length / 2, texCoordArray);
        
        // Six triangle strips of four vertices each
        int[] stripLength = {4, 4 ,4, 4, 4, 4};
        
        iVb = new VertexBuffer();
        // A scale of 1.0 and a null bias use the positions exactly as listed.
        iVb.setPositions(positions, 1.0F, null);
        iVb.setNormals(normals);
        iVb.setTexCoords(0, texCoords, 1.0F ,null );

        // The strips are consecutive from vertex 0. Six strips of 4 use all 24 vertices, and each
        // strip yields two triangles, one face.
        iIb = new TriangleStripArray(0, stripLength);

        // The base version does nothing, so iAppearance stays whatever a subclass sets.
        applyAppearance();
        iBackground.setColor(bgColor);
    }
    
    /**
     * ApplyAppearance
     */
    protected void applyAppearance()
    {}


    /**
     * Saves the counter's elapsed time and stops the repaint timer while the canvas is hidden.
     * showNotify undoes both.
     */
    protected synchronized void hideNotify() {
        /*
         * pause the framecounter
         */
        fCounter.suspend();
        // A cancelled Timer cannot be rescheduled, which is why startTimer always creates a new
        // one.
        iTimer.cancel();
    }

    protected void keyReleased(int keyCode) {
    	
    	
        // Keys 1, 2, 4, 6 and 8 change the motion, while # and * change the display. Any other key
        // leaves the demo for the menu.
        switch (keyCode) {
        case Canvas.KEY_POUND:
            /*
             * # key pressed toggle show/hide label */
            fCounter.setShowLabelFlag(!fCounter.isShowLabelFlag());
            break;
        case Canvas.KEY_STAR:
            /*
             * * key pressed, change background color randomly */
            bgColor = new Random().nextInt();
            break;
            
        case Canvas.KEY_NUM1:
        	turnAngle = turnAngle + 1.0F;
            break;
        case Canvas.KEY_NUM2:
        	// Keys 2 and 8 move the y component of the rotation axis, and keys 4 and 6 move the x
        	// component.
        	yTurnAngle = yTurnAngle + 1.0F;
        	 break; 
        case Canvas.KEY_NUM4:
        	xTurnAngle = xTurnAngle - 1.0F;
            break;
        case Canvas.KEY_NUM6:
        	xTurnAngle = xTurnAngle + 1.0F;
            break;
        case Canvas.KEY_NUM8:
        	yTurnAngle = yTurnAngle - 1.0F;
        	break;
        default:
            /*
             * Return to the main menu */
            displayMenu();
        }
    }

    
    

    protected synchronized void showNotify() {
        /*
         * activate the framecounter */
        fCounter.restore();
        startTimer();
    }
    
    /**
     * Cancels any existing timer first, so that only one task requests repaints at a time.
     */
    protected void startTimer() {
        /*
         * request a repaint every animDelay milliseconds */
        if (iTimer != null) {
            iTimer.cancel();
        }
        iTimer = new Timer();
        // Starts with no delay, then fires every animDelay milliseconds.
        iTimer.schedule(new MyTimerTask(this), 0, animDelay);
    }
    
    /**
     * Holds the canvas and only asks it to repaint. The drawing itself happens later in paint.
     */
    static class MyTimerTask extends TimerTask {
    	
    	private final DemoBase demo;
    	
        MyTimerTask(DemoBase demo) {
            this.demo = demo;
        }

        public synchronized void run() {
            demo.repaint();
        }
    }
    
    /**
     * EXIT ends the whole application, OK is ignored, and any other command type is reported on
     * stderr.
     */
    class KeyListener implements CommandListener {
        public void commandAction(Command c, Displayable d) {
            if (c.getCommandType() == Command.EXIT) {
                Mobile3D.quitApp();
            } else if (c.getCommandType() != Command.OK) {
                System.err.println("Unknown command!");
            }
        }
    }
    
    
    /**
     * Components of the rotation axis, starting at (1, 5, 5). Only their direction matters to
     * postRotate.
     */
    private float xTurnAngle = 1.0F;
    private float yTurnAngle = 5.0F;
    private float zTurnAngle = 5.0F;
}
