/*
 * Shows the 3D canvas and drives it from one background thread that paints, sleeps 10 ms and then
 * reads keys. The thread runs until the canvas reports a resource missing, either because a load
 * failed or because clearResource ran on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * ==============================================================================
 *
 * MascotCapsuleDemo MIDlet
 *
 * ==============================================================================
 */
public class MascotCapsuleDemo extends MIDlet implements Runnable {
    private Canvas3D            canvas;
    private Display             display;
    /**
     * Guards the thread start, since startApp runs again after each pause and a Thread can be
     * started only once.
     */
    private boolean             started = false;
    private boolean             paused = false;
    private Thread prThread;

    public MascotCapsuleDemo() {
        display = Display.getDisplay(this);
        canvas  = new Canvas3D(this);
        prThread = new Thread( this );
    }

    public void startApp() {
        display.setCurrent(canvas);
        if (!started) {
            prThread.start();
            started = true;
        }
    }
 
    public void pauseApp() {
    }
 
    public void destroyApp(boolean unconditional) {
        canvas.clearResource();
        notifyDestroyed();
    }

    public void run() {
        // The loop is checked before each frame, so it ends as soon as any resource is missing.
        while (canvas.resourcesAreLoaded()) {
            if (!paused) {
                canvas.processPaint();
            }
            try {
                Thread.sleep(10);
            } catch(InterruptedException ie) {}

            if (!paused) {
                canvas.processKeyState();
            }
        }
    }
} // MascotCapsuleDemo MIDlet class
