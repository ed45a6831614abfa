/*
 * Loads two 3D figures, one texture and an animation table, then on each processPaint call
 * rebuilds a rotation-and-view transform for both figures, steps the animation frame and renders
 * both through one cached Graphics3D onto the off-screen buffer before flushing it to the screen.
 * processKeyState changes the shared rotation angles that the next paint reads, and commandAction
 * swaps the action table or frees everything. Resources sit in static fields, so clearResource
 * releases them and resourcesAreLoaded reports whether all four are present. processPaint,
 * processKeyState and commandAction are synchronized on the canvas, so an angle change or table
 * swap never lands mid-frame.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * ==============================================================================
 *
 * Canvas3D class
 *
 * ==============================================================================
 */
public class Canvas3D extends GameCanvas implements CommandListener {

  /*
   * Rotation step per key press
   */
  final private static int rotationIncrement = 5;

    // The parent MIDlet
    private MascotCapsuleDemo app;

    /**
     * Static, so loaded resources are shared by every instance and released by clearResource.
     */
    private static Texture backgroundTexture;
    private static Texture robotTexture;

    private static Figure backgroundFigure;
    private static Figure robotFigure;
    private static ActionTable robotAction;

    /**
     * Frame position within action 0 of robotAction; advanced by processPaint and reset to 0 on
     * wrap or when the action changes.
     */
    private static int currentFrame = 0;

    /**
     * Either 1 or 2; commandAction toggles it to pick "/action_01.mtra" or "/action_02.mtra".
     */
    private static int robotActionNumber = 1;

    // Background view: position, look direction and up vector
    private Vector3D BACKGROUND_POSITION = new Vector3D(0, 0, 450);
    /**
     * Vectors use the library's fixed-point scale, where 4096 is 1.0, so the up vector is the unit
     * Y axis.
     */
    private Vector3D  BACKGROUND_LOOK = new Vector3D(0, -500, -4096);
    private Vector3D  BACKGROUND_UP = new Vector3D(0, 4096, 0);

    /**
     * Passed as the angle argument of setPerspective in the constructor.
     */
    private int BACKGROUND_PERSPECTIVE = 512;

    // Robot view: position, look direction and up vector
    private Vector3D ROBOT_POSITION = new Vector3D(0, 0, 450);
    private Vector3D  ROBOT_LOOK = new Vector3D(0, -500, -4096);
    private Vector3D  ROBOT_UP = new Vector3D(0, 4096, 0);

    private int ROBOT_PERSPECTIVE = 512;

    // Light
    private Vector3D lightDirVec = new Vector3D(-146, 293, 439);
    /**
     * Directional intensity of the light; lightAmbi is its ambient intensity, and the Light built
     * from them is shared by both figures through effect.
     */
    private int lightDir = 3730;
    private int lightAmbi = 1626;
    private Light   backgroundLight = new Light(lightDirVec, lightDir, lightAmbi);

    /**
     * Per-axis rotations are composed into backgroundTrans each frame.
     */
    private AffineTrans backgroundXTrans;
    private AffineTrans backgroundYTrans;
    private AffineTrans backgroundZTrans;
    private AffineTrans backgroundTrans;

    /**
     * View transform built by lookAt from the BACKGROUND_* vectors.
     */
    private AffineTrans backgroundVTrans;

    private AffineTrans robotXTrans;
    private AffineTrans robotYTrans;
    private AffineTrans robotZTrans;
    private AffineTrans robotTrans;

    private AffineTrans robotVTrans;

    // The rotation angles around the x-axis and the y-axis
    private int rotationX = 100;
    /**
     * Angles run from 0 to 4096, a full turn; the fire key resets both to these starting values.
     */
    private int rotationY = 0;

    // The layouts of the background and the robot
    private FigureLayout backgroundLayout;    
    private FigureLayout robotLayout;

    // The shading and light settings for both figures
    private Effect3D effect;

    // commands
    private Command changeCommand;
    private Command exitCommand;

    /**
     * Created lazily by getGraphics3D and reused for every frame.
     */
    private Graphics3D cachedGraphics3D;

  /*
   * ==============================================================================
   *
   * Methods
   *
   * ==============================================================================
   */

    Canvas3D(MascotCapsuleDemo app) {
    // false keeps ordinary key events delivered alongside the polled key states.
    super(false);

    this.app = app;

    // Read textures
    try {
        // A failed load is printed and swallowed, leaving the static field null so
        // resourcesAreLoaded returns false.
        backgroundTexture = loadTexture("/tex_001.bmp", true);
    } catch (Exception e) {
        e.printStackTrace();
    }

    // Read figures
    try {
        // Both figures share one try, so if the first load throws, the second is not attempted.
        backgroundFigure = loadFigure("/test_model_haikei.mbac");
        robotFigure = loadFigure("/test_model_robo.mbac");
    } catch (Exception e) {
        e.printStackTrace();
    }

    // Both figures are given the same texture.
    backgroundFigure.setTexture(backgroundTexture);
    robotFigure.setTexture(backgroundTexture);

    // Read action tables
    try {
        robotAction = loadActionTable("/action_01.mtra");
    } catch (Exception e) {
        e.printStackTrace();
    }       

    effect = new Effect3D();
        // Shading type 0 is applied to both figures, since one Effect3D is used for every render.
        effect.setShadingType(0);
    effect.setLight(backgroundLight);


        // Generate commands and add to canvas
        changeCommand = new Command("Change", Command.SCREEN, 1);
        exitCommand = new Command("Quit", Command.EXIT, 1);
        this.addCommand(exitCommand);
        this.addCommand(changeCommand);
        this.setCommandListener (this);

        backgroundXTrans = new AffineTrans();
        backgroundYTrans = new AffineTrans();
        backgroundZTrans = new AffineTrans();
        backgroundTrans = new AffineTrans();
        backgroundVTrans = new AffineTrans();

        robotXTrans = new AffineTrans();
        robotYTrans = new AffineTrans();
        robotZTrans = new AffineTrans();
        robotTrans = new AffineTrans();
        robotVTrans = new AffineTrans();

        // Layouts with perspective projection, centered on the screen
        backgroundLayout = new FigureLayout();
    // Near and far clip at 1 and 4096, angle from BACKGROUND_PERSPECTIVE.
    backgroundLayout.setPerspective(1, 4096, BACKGROUND_PERSPECTIVE);
    // The projection centre uses the canvas size at construction time.
    backgroundLayout.setCenter(getWidth() / 2, getHeight() / 2);

    robotLayout = new FigureLayout();
    robotLayout.setPerspective(1, 4096, ROBOT_PERSPECTIVE);
    robotLayout.setCenter(getWidth() / 2, getHeight() / 2);
        
  } // Canvas3D (constructor)

  /*
   * ==============================================================================
   *
   * setup com.mascotcapsule.micro3d.v3.Graphics3D
   *
   * ==============================================================================
   */
  private Graphics3D getGraphics3D() {
    if (cachedGraphics3D == null) {
      // Create the Graphics3D object once and reuse it
      cachedGraphics3D = new Graphics3D();
    }
    return cachedGraphics3D;
  }

  /*
   * ==============================================================================
   *
   * Paint Canvas3D
   *
   * ==============================================================================
   */
    synchronized void processPaint() {
        Graphics            g       =   getGraphics();        
        Graphics3D          g3D     =   getGraphics3D();

        // The off-screen buffer keeps the previous frame, so it is cleared to black first.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
    
        // Rebuilding from identity every frame makes rotationX and rotationY absolute angles
        // rather than accumulating.
        backgroundXTrans.setIdentity();
        backgroundYTrans.setIdentity();
        backgroundZTrans.setIdentity();
    backgroundTrans.setIdentity();

        backgroundXTrans.rotationX(rotationX);
    backgroundYTrans.rotationY(rotationY);
        backgroundZTrans.rotationZ(0);

        // backgroundYTrans becomes Y·X, then backgroundZTrans becomes Z·Y·X, so the X rotation is
        // applied to the model first.
        backgroundYTrans.mul(backgroundXTrans);
        backgroundZTrans.mul(backgroundYTrans);

    backgroundVTrans.setIdentity();
    backgroundVTrans.lookAt(BACKGROUND_POSITION, BACKGROUND_LOOK, BACKGROUND_UP);

        // View times model rotation: the camera transform is applied after the rotations.
        backgroundTrans.mul(backgroundVTrans, backgroundZTrans);

    backgroundLayout.setAffineTrans(backgroundTrans);



        // Same angles and same camera values as the background, so the robot turns with it.
        robotXTrans.setIdentity();
        robotYTrans.setIdentity();
        robotZTrans.setIdentity();
    robotTrans.setIdentity();

        robotXTrans.rotationX(rotationX);
    robotYTrans.rotationY(rotationY);
        robotZTrans.rotationZ(0);

        robotYTrans.mul(robotXTrans);
        robotZTrans.mul(robotYTrans);

    robotVTrans.setIdentity();
    robotVTrans.lookAt(ROBOT_POSITION, ROBOT_LOOK, ROBOT_UP);

        robotTrans.mul(robotVTrans, robotZTrans);

    robotLayout.setAffineTrans(robotTrans);

        // Advance the robot animation, restarting after the last frame
        currentFrame += (robotAction.getNumFrames(0)/30);
        // The test is strictly greater, so with 3000 frames the frame value 3000 is rendered and
        // 3100 resets to 0.
        if(currentFrame>robotAction.getNumFrames(0)) currentFrame=0;
        robotFigure.setPosture(robotAction, 0, currentFrame);

    // Make the following API calls inside try-catch
    try {
      // Associate the graphics context with the 3D graphics object
      // Now all 3D graphics will be drawn onto this graphics context
      g3D.bind(g);

      // Draw 3D object onto graphics context
            g3D.renderFigure(backgroundFigure, 0, 0, backgroundLayout, effect);
            g3D.renderFigure(robotFigure, 0, 0, robotLayout, effect);
      // Flush (update 3D graphics context)
      g3D.flush();

      // Release the 3D graphics context from the Graphics3D object
      g3D.release(g);

    } catch (Throwable e) {
      // Any failure skips the rest of this frame's 3D drawing, but the buffer is still flushed
      // below.
      e.printStackTrace();
    }
        // Copies the off-screen buffer, with the black clear and any rendered figures, to the
        // display.
        flushGraphics();

    } //processPaint

    /**
     * Exceptions propagate to the caller, which prints them.
     */
    private Figure loadFigure(String resource) throws Exception {
        return new Figure(resource);
    }

    private ActionTable loadActionTable(String resource) throws Exception {
        return new ActionTable(resource);
    }

    private Texture loadTexture(String resource, boolean mipmap) throws Exception {
        return new Texture(resource, mipmap);
    }

    /**
     * The run loop in the MIDlet continues only while this is true, so clearResource ends it.
     */
    boolean resourcesAreLoaded() {
        return backgroundFigure != null && robotFigure != null &&
               backgroundTexture != null && robotAction != null;
    }

    /**
     * Each field is null-checked and then nulled, so a second call does nothing; exit calls this
     * and then destroyApp, which calls it again.
     */
    void clearResource(){
        if (backgroundFigure != null) {
            backgroundFigure.dispose();
            backgroundFigure = null;
        }
        if (robotFigure != null) {
            robotFigure.dispose();
            robotFigure = null;
        }
        if (backgroundTexture != null) {
            backgroundTexture.dispose();
            backgroundTexture = null;
        }
        if (robotAction != null) {
            robotAction.dispose();
            robotAction = null;
        }
    }

    synchronized void processKeyState() {
        // Bitmask of the game keys read from GameCanvas; several bits can be set together.
        int keys = getKeyStates();

    if ((keys & Canvas3D.UP_PRESSED) != 0) {
      // Wraps past a full turn: 4095 + 5 = 4100 becomes 0.
      rotationX += rotationIncrement;
            if(rotationX>4096) rotationX = 0;
    }
    // Pressing up and down together cancels out.
    if ((keys & Canvas3D.DOWN_PRESSED) != 0) {
      rotationX -= rotationIncrement;
            // Wraps below zero: 3 - 5 = -2 becomes 4096.
            if(rotationX<0) rotationX = 4096;
    }
        if ((keys & Canvas3D.LEFT_PRESSED) != 0) {
            rotationY += rotationIncrement;
            if(rotationY>4096) rotationY = 0;
        }
        if ((keys & Canvas3D.RIGHT_PRESSED) != 0) {
            rotationY -= rotationIncrement;
            if(rotationY<0) rotationY = 4096;
        }
        // Checked last, so fire overrides any direction pressed in the same poll.
        if ((keys & Canvas3D.FIRE_PRESSED) != 0) {
            rotationX = 100;
            rotationY = 0;
        }

    }

    /**
    * Called when action should be handled
    *
    * @param command  A Command object identifying the command. This is either one of the applications 
    *                 high level commands, or is the SELECT_COMMAND object.
    * @param displayable
    *                 The Displayable on which this event has occurred
    */
    public synchronized void commandAction(Command command, Displayable displayable){
        if ( command == changeCommand) {
            // Toggles between action files 1 and 2.
            if (robotActionNumber == 1) robotActionNumber = 2;
            else robotActionNumber = 1;
            // Reset before loading so the new table plays from its first frame.
            currentFrame = 0;
            try {
                robotAction.dispose();
                // Builds "/action_01.mtra" or "/action_02.mtra" from the toggled number.
                robotAction = loadActionTable("/action_0" + robotActionNumber + ".mtra");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ( command == exitCommand ) {
      // Destroy applicaton cleanly
      clearResource();
            // destroyApp clears resources again, which is a no-op here, and then notifies the
            // platform that the MIDlet has ended.
            app.destroyApp(true);
    } //if

  } //commandAction

} //Canvas3D class
