package com.sun.kvem.midp;

import com.sun.kvem.EMDevice;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.externalevents.SystemStatesProperties;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A Double Size Screen Window
 */
public class DoubleScreenWin extends JFrame {
    private static Debug debug = Debug.create(DoubleScreenWin.class);

    private int scale = 2;
    private Screen screen;
    private ScreenPane screenPane;
    private EMDevice emDevice;
    private SystemStatesProperties sysProperties = SystemStatesProperties.getSystemStatesPropsObj();
    private FormFactorHandler formFactorHandler;

    /**
     * Construct a double size screen window.
     */
    public DoubleScreenWin(EMDevice emdevice) {
        super (ToolkitResources.getString("DOUBLE_SCREEN_WIN.TITLE"));
        this.emDevice = emdevice;

        // get the main player's screen
        emDevice.getScreen();
        this.screen = Screen.getInstance();
        
        // set up the main panels
        screenPane = new ScreenPane(screen, emDevice);
        formFactorHandler = new FormFactorHandler();
        getContentPane().add(screenPane);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // don't allow window resize
        setResizable(false);
    }

    /**
     * The listener is added and the pane is attached to the screen in pack, not in the
     * constructor. dispose undoes both steps.
     */
    public void pack() {
        // Add listeners.
        sysProperties.addListener(formFactorHandler);

        // get resources from the submodels and finish construction
        screenPane.getResources();

        // perform normal pack()
        super.pack();
    }

    public void dispose() {
        // Remove listeners
        sysProperties.removeListener(formFactorHandler);

        // The pane is released from the screen before the frame is disposed.
        screenPane.terminate();

        // pass request on to super
        super.dispose();
    }

    private class  ScreenPane extends JPanel {
        Screen screen;
        
        private ScreenPane(Screen screen, EMDevice emdevice) {
            this.screen = screen;

            // setup pane's size
            Dimension size = new Dimension(screen.getFaceSize().width * scale, 
                                           screen.getFaceSize().height * scale);
            setPreferredSize(size);
            setMaximumSize(size);
        }

        private void getResources() {
            screen.setFacePane(this);
        }

        private void terminate() {
            screen.setFacePane(null);
        }

        public void paint(Graphics g) {
            // The screen draws itself at the scale factor into this pane's graphics.
            screen.paint(scale, g);
        }
    }

    /**
     * Listen for formfactor changes. If a formfactor change is detected then
     * the window is disposed.
     */
    private class FormFactorHandler implements PropertyChangeListener {
        FormFactorHandler() {
        }

        /**
         * The doubled pane size is fixed from the face size at construction, and the window cannot
         * be resized, so a form factor change closes the window instead of resizing it.
         */
        public void propertyChange(PropertyChangeEvent e) {
            
            if(e.getPropertyName().equals("device.formfactor")) {
                DoubleScreenWin.this.dispose();
            }
        }
    }
}
