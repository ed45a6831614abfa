package com.sonyericsson.emulationtools;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuDragMouseEvent;

/**
 * JRotatedPanel is a JPanel that can be rotated.
 * This panel is really just a component that displays its content rotated at an
 * angle between 0 and 359 degrees.
 * <p>
 * JRotatedPanel has two modes, the default which is to make the panel at the set
 * rotation angle fit inside the given area, and in addition set the preferred
 * size returned by getPreferredSize() so that it is large enough to display the
 * panel without any loss of the original area.
 * In the other mode the panel will occupy the available space and only the
 * visible part is shown.
 * <p>
 * One use of JRotatedPanel is to make it easy to pretend that the application
 * is running on a phone with a landscape display. In this use-case, it makes
 * sense to enable the honour size mode. 
 */
@SuppressWarnings("serial")
public class JRotatedPanel extends JPanel {

    private AffineTransform affineTransform = new AffineTransform();
    private AffineTransform inverseTransform = new AffineTransform();

    private boolean honourSize = true;
    private double angle = 0;
    private Dimension prefDim = null;
    private Dimension innerDim = null;
    private double ratioToFit = 1.0;

    private boolean cheatSize = false;
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    /**
     * To keep track of whether we are currently inside paintImmediately
     * (so that we'll return an unrotated one from {@link #getGraphics()}).
     */
    private boolean inPaintImmediately = false;

    /**
     * Create a new JRotatedPanel containing given component as the only child.
     * 
     * @param comp the component to contain
     */
    public JRotatedPanel(JPanel comp) {
        setLayout(new BorderLayout());
        add(comp, BorderLayout.CENTER);
        // Each instance pushes a new queue onto the system event queue, so a second panel stacks a
        // second queue. A queue passes events it does not handle on to the queue installed before it.
        RotatedEventQueue.install(this);
    }
    
    /**
     * Sets the affine transform used by this panel.
     * Also sets the inverse transform.
     * 
     * @param t new affine transform
     */
    private void setAffineTransform(AffineTransform t) {
        this.affineTransform = t;
        try {
            // setAffineTransform throws if the transform cannot be inverted. inverse() depends on
            // inverseTransform always matching affineTransform.
            this.inverseTransform = affineTransform.createInverse();
        } catch (NoninvertibleTransformException e) {
            // A pure rotation plus translation is always invertible, so this is reached only if
            // the transform is scaled to zero.
            throw new RuntimeException("JRotatedPanel: error creating inverse transform"); //$NON-NLS-1$
        }
    }

    /**
     * Set rotation angle in degrees
     * 
     * @param angle degrees to rotate this panels content
     * @see #getAngle()
     */
    public void setAngle(double angle) {
        setRotationParameters(angle, honourSize);
    }

    /**
     * Get the current angle
     * 
     * @return the current angle
     * @see #setAngle(double)
     */
    public double getAngle() {
        return angle;
    }

    /**
     * Sets the honour-size mode.
     * The default is that honour-size mode is enabled.
     * <p>In honour-size mode, the preferred size of this panel is such that
     * the contained panel can be shown at the set rotation angle
     * without any loss.
     * <p>In the un-honoured mode, the contained panel is always only shown
     * the original size, so some of the content of the component may be lost
     * if the set angle is anything but a multiple of 90 degrees.
     * <p>
     * The honour-size mode is useful i.e. when another component must share
     * space with this component, e.g. the contained component has more
     * interesting content in a landscape mode and we wish to flip the panel 90
     * degrees to have the same effect as actually holding the phone sideways.
     * 
     * @param honourSize true means enable honour-size mode
     * @see #getHonourSize()
     */
    public void setHonourSize(boolean honourSize) {
        setRotationParameters(angle, honourSize);
    }
    
    /**
     * Whether honour-size mode is currently enabled
     * 
     * @return true if honour-size mode is enabled
     * @see #setHonourSize(boolean)
     */
    public boolean getHonourSize() {
        return honourSize;
    }
    
    private void setRotationParameters(double angle, boolean honourSize) {
        if (this.angle != angle || this.honourSize != honourSize) {
            // Holding the tree lock keeps validation from running while angle and honourSize are
            // only half updated.
            synchronized (getTreeLock()) {
                this.angle = angle;
                this.honourSize = honourSize;
                // Until the first getPreferredSize call, prefDim is null and there is no layout to
                // redo. Listeners are still notified.
                if (prefDim != null) {
                    // Repainting is forced on during the relayout, and the caller's setting is
                    // restored afterwards.
                    boolean ignoreRepaint = getIgnoreRepaint();
                    setIgnoreRepaint(false);
                    invalidate();
                    // innerDim must be recomputed before the window asks for its preferred size.
                    setupInnerDim();
                    
                    if (honourSize) {
                        // Trigger an update of the Window before updating the panel
                        // to ensure the Window has the needed new space.
                        Window window = SwingUtilities.getWindowAncestor(this);
                        if (window != null) {
                            window.setSize(window.getPreferredSize()); // Always to preferred size
                            window.validate();
                        }
                    } else {
                        revalidate();
                    }
                    
                    setIgnoreRepaint(ignoreRepaint);
                    repaint();
                }
                fireStateChanged();
            }
        }
    }
    
    /**
     * Add change listener to this rotatable panel.
     * The change listener gets notified whenever the angle or honour size
     * parameters are changed.
     * 
     * @param cl the ChangeListener to add
     */
    public void addChangeListener(ChangeListener cl) {
        listenerList.add(ChangeListener.class, cl);
    }
    
    /**
     * Removes all occurrences of the given change listener.
     * 
     * @param cl the ChangeListener to remove
     */
    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }
    
    /**
     * Via this method, the registered change listeners can be retrieved.
     * 
     * @return an array of <code>ChangeListener</code>s, empty if no change
     *         listener have been added
     */
    public ChangeListener[] getChangeListeners() {
        return listenerList.getListeners(ChangeListener.class);
    }
    
    private void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        // Listeners are stored as class/instance pairs, and walking backwards notifies the most
        // recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ChangeListener listener = (ChangeListener)listeners[i + 1];
                listener.stateChanged(changeEvent);
            }
        }
    }
    
    public Dimension getPreferredSize() {
        // The preferred size of the child is captured only once, on the first call. Later changes
        // to the child's preferred size are not picked up here.
        if (innerDim == null) {
            prefDim = super.getPreferredSize();
            setupInnerDim();
        }
        return innerDim;
    }

    private void setupInnerDim() {
      // The bounding box of a w x h rectangle rotated by angle is (w|cos| + h|sin|) x (w|sin| +
      // h|cos|). Example: 200 x 100 at 90 degrees gives 100 x 200, and at 45 degrees about 212 x
      // 212.
      double sinXComp = Math.abs(Math.sin(angle * (Math.PI / 180.0)));
      double cosXComp = Math.abs(Math.cos(angle * (Math.PI / 180.0)));
      double widthXComp = prefDim.getWidth() * cosXComp;
      double widthYComp = prefDim.getHeight() * sinXComp;
      double heightXComp = prefDim.getWidth() * sinXComp;
      double heightYComp = prefDim.getHeight() * cosXComp;
      double dimWidth = widthXComp + widthYComp;
      double dimHeight = heightXComp + heightYComp;
            
      // Adding 0.5 before the cast rounds to the nearest pixel for these non-negative sizes.
      innerDim = new Dimension((int) (dimWidth+0.5), (int) (dimHeight+0.5));
    }
    
    public Dimension getMaximumSize() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Both dimensions use the screen width, giving a square of half the screen width.
        return new Dimension(screen.width / 2, screen.width / 2);
    }
    
    private void setupTransform() {
      Dimension size = super.getSize();

      // Scale that makes the rotated bounding box fit the current size. The smaller of the two
      // axis ratios keeps the aspect ratio.
      ratioToFit = Math.min(size.getWidth()/innerDim.getWidth(), size.getHeight()/innerDim.getHeight());

      Dimension adjustedSize = new Dimension((int) (prefDim.getWidth() * ratioToFit), 
                                             (int) (prefDim.getHeight() * ratioToFit));

      AffineTransform t1 = new AffineTransform();
      t1.rotate(angle * (Math.PI / 180.0));
      
      // This rotation-only transform exists just so direct() can measure where the scaled
      // rectangle lands before the final translation is known.
      setAffineTransform(t1);

      Rectangle rd = direct(new Rectangle((int) adjustedSize.getWidth(), (int) adjustedSize.getHeight()));
      
      // The translation centres the rotated rectangle in the panel and removes its offset, which
      // rotation can make negative.
      double translateX = (size.getWidth() - rd.getWidth())/2 - rd.getX();
      double translateY = (size.getHeight() - rd.getHeight())/2 - rd.getY();
      
      AffineTransform t2 = new AffineTransform();
      t2.translate(translateX, translateY);
      // translate is applied before rotate, so points are rotated first and then shifted in panel
      // coordinates.
      t2.rotate(angle * (Math.PI / 180.0));

      setAffineTransform(t2);
    }
    
    /**
     * Calculates the largest scale we can use of the given
     * dimension to fit inside a given boundingbox without distorting
     * the aspect ratio.
     * 
     * @param target dimension that needs to fit inside
     * @param boudingBox box to fit the dimension inside
     * @return ration by which to scale original dimensions, if smaller
     *	than 1 we must scale down, if we want to scale up return 1.0
     */
    private double fitToBoundingBox(Dimension target, Dimension boudingBox) {
        double ratioToFit = Math.min((double) boudingBox.height / target.height, 
                                   (double) boudingBox.width / target.width);
        // The result is capped at 1.0, so this only ever scales down. A target with zero width or
        // height divides by zero.
        return ratioToFit > 1.0 ? 1.0 : ratioToFit;
      }
    
    public Insets getInsets() {
        Insets ins = super.getInsets();
        if (cheatSize) {
            double width = getWidth() - ins.left;
            double height = getHeight() - ins.top;

            double dimWidth = prefDim.getWidth();
            double dimHeight = prefDim.getHeight();

            // The bottom and right insets take up the space beyond prefDim * ratioToFit. Example:
            // a width of 400 with a 200 wide child at ratio 1.5 leaves a right inset of 100.
            ins = new Insets(ins.top, 
                             ins.left, 
                             (int) (height - dimHeight * ratioToFit), 
                             (int) (width - dimWidth * ratioToFit));
        }
        
        return ins;
    }

    /**
     * The transform must be rebuilt before children are laid out, because getInsets depends on
     * ratioToFit.
     */
    protected void validateTree() {
        if (prefDim != null) {
            setupTransform();
            
            // Set cheat-size mode just during the validate via a boolean
            boolean oldCheatSize = cheatSize;
            // While cheatSize is set, getInsets shrinks the layout area to the scaled preferred
            // size. The child is then laid out at that size rather than at the full panel size.
            // The old value is restored afterwards so that calls made outside validation see the
            // normal insets.
            cheatSize = true;
            super.validateTree();
            cheatSize = oldCheatSize;
        } else {
            super.validateTree();
        }
    }
    
    // From a original point to one in the direct system
    Point direct(int x, int y) {
        return direct(new Point(x, y));
    }
    
    // From a original point to one in the direct system
    Point direct(Point p) {
        Point tmp = new Point();
        affineTransform.transform(p, tmp);
        return tmp;
    }

    // From an original recatangle to one in the direct system
    Rectangle direct(Rectangle r) {
        return rotateRectangle(r, false);
    }

    // From a point in the direct system back to the original system
    Point inverse(int x, int y) {
        return inverse(new Point(x, y));
    }
        
    // From a point in the direct system back to the original system
    Point inverse(Point p) {
        Point tmp = new Point();
        inverseTransform.transform(p, tmp);
        return tmp;
    }

    // From a rectangle in the direct system back to the original system
    Rectangle inverse(Rectangle r) {
        return rotateRectangle(r, true);
    }
    
    private static double min4(double d1, double d2, double d3, double d4) {
        double min1 = d1 < d2 ? d1 : d2;
        double min2 = d3 < d4 ? d3 : d4;
        return min1 < min2 ? min1 : min2;
    }

    private static double max4(double d1, double d2, double d3, double d4) {
        double max1 = d1 > d2 ? d1 : d2;
        double max2 = d3 > d4 ? d3 : d4;
        return max1 > max2 ? max1 : max2;
    }
    
    /**
     * Rotate a given rectangle using this panel's transform.
     * Unlike AffineTransform.createTransformedShape this method does not
     * view the original rectangle as a Shape, but as a rectangle instead.
     * 
     * @param r rectangle to transform
     * @param inverse rotate in the inverse direction
     * @return the smallest rectangle the original rectangle can be rotated inside
     */
    private Rectangle rotateRectangle(Rectangle r, boolean inverse) {
        // All four corners are transformed, because after rotation any of them can be the extreme
        // point on either axis.
        Point p1 = new Point(r.x, r.y);
        Point p2 = new Point(r.x + r.width, r.y);
        Point p3 = new Point(r.x, r.y + r.height);
        Point p4 = new Point(r.x + r.width, r.y + r.height);
        
        Point tp1, tp2, tp3, tp4;
        if (inverse) {
            tp1 = inverse(p1);
            tp2 = inverse(p2);
            tp3 = inverse(p3);
            tp4 = inverse(p4);
        } else {
            tp1 = direct(p1);
            tp2 = direct(p2);
            tp3 = direct(p3);
            tp4 = direct(p4);
        }
        
        // The casts truncate toward zero, so the result can be off by a pixel from the exact
        // bounds.
        int x = (int) min4(tp1.getX(), tp2.getX(), tp3.getX(), tp4.getX());
        int y = (int) min4(tp1.getY(), tp2.getY(), tp3.getY(), tp4.getY());
        int x2 = (int) max4(tp1.getX(), tp2.getX(), tp3.getX(), tp4.getX());
        int y2 = (int) max4(tp1.getY(), tp2.getY(), tp3.getY(), tp4.getY());

        return new Rectangle(x, y, x2 - x, y2 - y);
    }
    
    /**
     * Centralized creation of a Graphics object that paints
     * with the rotated system.
     * 
     * @param original Graphics object based on original system
     * @return rotated Graphics object
     */
    private Graphics createDirectGraphics(Graphics original) {
        Graphics2D g = (Graphics2D) original;
        AffineTransform at = g.getTransform();
        // concatenate applies the panel transform after the existing device transform, so child
        // painting is rotated inside the panel. The given Graphics is changed in place rather than
        // copied.
        at.concatenate(affineTransform);
        g.setTransform(at);
        return g;
    }
    
    /**
     * Clear background (outside of the actual panel) while rotated
     * before passing the clear graphics object on.
     */
    public void paint(Graphics g) {
        // A separate copy is used for the fill so that the color change does not leak into
        // super.paint. getComponents()[0] assumes the child added in the constructor is still
        // present.
        Graphics fillBg = g.create();
        fillBg.setColor(getComponents()[0].getBackground());
        // In rotated system, just clear the entire panel
        fillBg.fillRect(0, 0, getWidth(), getHeight());
        super.paint(g);
    }
    
    protected Graphics getComponentGraphics(Graphics g) {
        return createDirectGraphics(super.getComponentGraphics(g));
    }
    
    public Graphics getGraphics() {
        Graphics g = super.getGraphics();
        // getGraphics may return null when the panel is not displayable, so rotation is applied
        // only to a real Graphics.
        if (g != null && !inPaintImmediately) {
            g = createDirectGraphics(g);
        }
        return g;
    }
    
    public void paintImmediately(int x, int y, int w, int h) {
        // Although this is not documented, Graphics.getClip and thus
        // paintImmediately assumes the Graphics object returned
        // from getGraphics actually paints with original method.
        // To workaround this, we track when we are invoking paintImmediately
        // and thus will provide an unrotated Graphics instead.
        boolean oldInPaintImmediately = inPaintImmediately;
        // The previous value is restored rather than cleared, so nested calls to paintImmediately
        // stay unrotated.
        inPaintImmediately = true;
        super.paintImmediately(x, y, w, h);
        inPaintImmediately = oldInPaintImmediately;
    }
    
    protected boolean canDeliverMouseEvent(Component comp, MouseEvent e) {
        // No component inside the panel is handed the event by the RotatedEventQueue
        return false;
    }
    
    /**
     * Create rotator panel with this rotator panel as child.
     * The rotator can be included in a gui to control the angle of the rotated panel.
     * 
     * @param honourSize whether to show a checkbox for toggling honour-size mode or not
     * @param initialSnapValue initial state for snap mode in rotator
     * @param step normal step size
     * @param snapStep step size to use when snapping
     * @return the rotator panel
     */
    public JPanel createRotator(boolean honourSize, boolean initialSnapValue, int step, int snapStep) {
        return new JRotator(this, honourSize, initialSnapValue, step, snapStep);
    }
    
    /**
     * Rotator panel supposed to be added to gui to control the rotation angle of a 
     * JRotatedPanel child. 
     */
    static class JRotator extends JPanel {
        private JRotatedPanel rotatedPanel;
        private boolean showHonourSizeCheckbox;
        private boolean initialSnapValue;
        private int step;
        private int snapStep;
        private final static int SNAP_STEP = 15;
        
        JRotator(JRotatedPanel rotatedPanel, boolean showHonourSizeCheckbox,
                 boolean initialSnapValue, int step, int snapStep) {
            this.rotatedPanel = rotatedPanel;
            this.showHonourSizeCheckbox = showHonourSizeCheckbox;
            this.initialSnapValue = initialSnapValue;
            this.step = step;
            this.snapStep = snapStep;
            setupRotatedPanel();
        }
        
        private void setupRotatedPanel() {
            int optionsRow = 50;
            int optionsPadding = 5;
            int sliderWidth = 300;
            int checkboxWidth = 80;
            int JRBiggerWidth = 400;
            
            setLayout(new BorderLayout());
            
            // Container for the rotator's options
            JPanel options = new JPanel();
            options.setPreferredSize(new Dimension(JRBiggerWidth, optionsRow));
            options.setMinimumSize(new Dimension(JRBiggerWidth, optionsRow));
            options.setLayout(new FlowLayout(FlowLayout.LEFT, optionsPadding, optionsPadding));
            
            JCheckBox snap = new JCheckBox("Snap", initialSnapValue);
            snap.setMinimumSize(new Dimension(checkboxWidth, optionsRow - 2 * optionsPadding));
            snap.setFocusable(false);
            options.add(snap);
            
            // Create angle slider
            JSlider snapSlider = createSlider(snap, (int)(rotatedPanel.getAngle() + 0.5));
            snapSlider.setMinimumSize(new Dimension(sliderWidth, optionsRow - 2 * optionsPadding));
            options.add(snapSlider);

            add(options, BorderLayout.NORTH);
            add(rotatedPanel, BorderLayout.SOUTH);
            
            hookChangeListenerToRotatedPanel(snapSlider);
        }
        
        private void hookChangeListenerToRotatedPanel(final JSlider snapSlider) {
            rotatedPanel.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int value = (int) (rotatedPanel.getAngle() + 0.5);
                    // Angles above 180 are shown as negative values so they fit the slider's -180
                    // to 180 range.
                    if (value > 180) {
                        value -= 360;
                    }
                    // Honour size is read but not yet shown in the rotator
                    rotatedPanel.getHonourSize();
                    snapSlider.setValue(value);
                }
            });
        }
        
        private JSlider createSlider(final JCheckBox snap, int valueInit) {
            final JSlider snapSlider = new JSlider(JSlider.HORIZONTAL, -180, 180, valueInit);
            snapSlider.setMinorTickSpacing(SNAP_STEP);
            snapSlider.setMajorTickSpacing(90);
            snapSlider.setPaintTicks(true);
            snapSlider.setPaintLabels(true);
            snapSlider.setFocusable(false);
            // The slider is also added directly to the rotator here, and is then added again to
            // options. Swing moves a component to its newest parent.
            add(snapSlider);
            
            snapSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int value = snapSlider.getValue();
                    // The slider range is -180 to 180, while angles are kept in 0 to 359. Negative
                    // values are mapped into that range.
                    value = value < 0 ? value + 360 : value;
                    int stepToUse = snap.isSelected() ? snapStep : step;
                    // Integer rounding to the nearest multiple of the step. Example: 37 with step
                    // 15 gives ((37 + 7) / 15) * 15 = 30. A step of 0 would divide by zero.
                    value = ((value + stepToUse / 2) / stepToUse) * stepToUse; // Rounding + snap
                    rotatedPanel.setAngle(value);
                }
            });
            
            return snapSlider;
        }
        
    }
    
    /**
     * Hold information about how each key code on arrow keys
     * should be sent to the keyboard in order to ensure the correct
     * direction gets reported by the application.
     */
    static class RotatedArrowKey {
        // Sorted by four 90 degree rotations how the keys should be
        // translated to the up/right/down/left define.
        private static final int UNKNOWN = -1;
        private static final int UP = 0;
        private static final int RIGHT = 1;
        private static final int DOWN = 2;
        private static final int LEFT = 3;
        
        private static final int[][] translations =
        { { UP, RIGHT, DOWN, LEFT},
          { LEFT, UP, RIGHT, DOWN },
          { DOWN, LEFT, UP, RIGHT },
          { RIGHT, DOWN, LEFT, UP } };
        
        private static final int[][] keyCodes =
         { { KeyEvent.VK_UP, KeyEvent.VK_KP_UP }, 
           { KeyEvent.VK_RIGHT, KeyEvent.VK_KP_RIGHT },
           { KeyEvent.VK_DOWN, KeyEvent.VK_KP_DOWN },
           { KeyEvent.VK_LEFT, KeyEvent.VK_KP_LEFT} };

        /**
         * Translates the registered key code into the correct rotation specific
         * key code based on the given angle.
         * 
         * @param angle the rotation angle
         * @param keyCode the key code to translate
         * @return the key code to report
         */
        static int translateKeyCode(double angle, int keyCode) {
            int translated = keyCode;
            
            int arrowKey = UNKNOWN;
            int rawPos = UNKNOWN;
            // Both loops stop as soon as a match is found, so arrowKey and rawPos always describe
            // the same entry of keyCodes.
            for (int i = 0 ; arrowKey == UNKNOWN && i < keyCodes.length ; i++) {
                for (int j = 0 ; arrowKey == UNKNOWN && j < keyCodes[i].length ; j++) {
                    if (keyCode == keyCodes[i][j]) {
                        arrowKey = i;
                        rawPos = j;
                    }
                }    
            }
            
            // Keys that are not arrow keys pass through unchanged.
            if (arrowKey != UNKNOWN) {
                int rotation = (int) (angle + 0.5);
                // Angles from 315 degrees upwards wrap around to the unrotated row
                rotation = (((rotation % 360) + 45) / 90) % 4;
                // The row picks the rotation band and the column is the arrow the user pressed;
                // the entry is the arrow to report. At 90 degrees UP becomes LEFT and RIGHT
                // becomes UP.
                int rotatedArrowKey = translations[rotation][arrowKey];
                // rawPos keeps the key family, so a keypad arrow stays a keypad arrow after
                // translation.
                translated = keyCodes[rotatedArrowKey][rawPos];
            }
            
            return translated;
        }
        
    }
    
    /**
     * Event Queue designed to catch mouse and keyboard event and translate them
     * correctly to be relative to the rotated panel.
     */
    static class RotatedEventQueue extends EventQueue {
        private JRotatedPanel rotatedPanel;
        private RotatedEventQueue previous;
        private static RotatedEventQueue newest;
        
        static void install(JRotatedPanel jRotatedPanel) {
            RotatedEventQueue queue = new RotatedEventQueue(jRotatedPanel);
            queue.previous = newest;
            newest = queue;
            Toolkit.getDefaultToolkit().getSystemEventQueue()
                .push(queue);
        }
        
        RotatedEventQueue(JRotatedPanel rotatedPanel) {
            this.rotatedPanel = rotatedPanel;
        }
        
        private boolean dispatchMouseEvent(Component comp, MouseEvent e) {
            boolean dispatched = false;
            
            Point point = e.getPoint();
            // findComponentAt uses the event point in the coordinates of comp, the original target
            // of the event.
            if (comp != null && comp instanceof Container) {
                Component mine = ((Container) comp).findComponentAt(point);
                if (mine != null && (mine == rotatedPanel || rotatedPanel.isAncestorOf(mine))) {
                    e = convertMouseEvent(
                            SwingUtilities.getWindowAncestor(rotatedPanel), 
                            e,
                            rotatedPanel);
                    
                    Point oldPoint = e.getPoint();
                    Point rotatedPoint = e.getPoint();
                    // The point is converted from the rotated screen layout back into the child's
                    // unrotated coordinates before hit-testing.
                    rotatedPoint = rotatedPanel.inverse(rotatedPoint);
                    e.translatePoint(
                            (int) (rotatedPoint.getX() - oldPoint.getX() + 0.5), 
                            (int) (rotatedPoint.getY() - oldPoint.getY() + 0.5));
                    
                    Component root = rotatedPanel.getComponent(0);
                    Component exactComp = null;
                    if (root instanceof Container) {
                        // Hit-testing happens in unrotated coordinates, inside the child held at
                        // index 0.
                        exactComp = ((Container) root).findComponentAt(rotatedPoint);
                    } else {
                        exactComp = root;
                    }
    
                    // Dispatch to the deepest component under the point that
                    // accepts the event, walking up towards the rotated panel.
                    while (exactComp != null && exactComp != rotatedPanel) {
                        if (rotatedPanel.canDeliverMouseEvent(exactComp, e)) {
                            e.setSource(exactComp);
                            exactComp.dispatchEvent(convertMouseEvent(rotatedPanel, e, exactComp));
                            break;
                        }
                        exactComp = exactComp.getParent();
                    }
                    // An event that lands over the panel counts as handled even if no component
                    // accepted it, so it is never passed on with its unrotated coordinates.
                    dispatched = true;
                }
            }
            
            return dispatched;
        }
        
        private MouseEvent convertMouseEvent(Component source, MouseEvent e, Component target) {
            Point p = new Point(e.getX(), e.getY());
            p = SwingUtilities.convertPoint(source, p, target);
            MouseEvent eWithAdjustedPoint = 
                applyNewSourceToMouseEvent(e, target != null ? target : source, p);
            return eWithAdjustedPoint;
        }
        
        private MouseEvent applyNewSourceToMouseEvent(MouseEvent mouseEvent, Component comp, Point p) {
            MouseEvent newMouseEvent = null;
            if (mouseEvent instanceof MouseWheelEvent) {
                MouseWheelEvent wheelEvent = (MouseWheelEvent) mouseEvent;
                newMouseEvent = new MouseWheelEvent(
                    comp,
                    wheelEvent.getID(),
                    wheelEvent.getWhen(),
                    wheelEvent.getModifiers(),
                    p.x,
                    p.y,
                    wheelEvent.getClickCount(),
                    wheelEvent.isPopupTrigger(),
                    wheelEvent.getScrollType(),
                    wheelEvent.getScrollAmount(),
                    wheelEvent.getWheelRotation());
            } else if (mouseEvent instanceof MenuDragMouseEvent) {
                MenuDragMouseEvent menuDragMouseEvent = (MenuDragMouseEvent) mouseEvent;
                newMouseEvent = new MenuDragMouseEvent(
                    comp,
                    menuDragMouseEvent.getID(),
                    menuDragMouseEvent.getWhen(),
                    menuDragMouseEvent.getModifiers(),
                    p.x,
                    p.y,
                    menuDragMouseEvent.getClickCount(),
                    menuDragMouseEvent.isPopupTrigger(),
                    menuDragMouseEvent.getPath(),
                    menuDragMouseEvent.getMenuSelectionManager());
            } else {
                newMouseEvent = new MouseEvent(
                    comp, 
                    mouseEvent.getID(),
                    mouseEvent.getWhen(),
                    mouseEvent.getModifiers(),
                    p.x,
                    p.y,
                    mouseEvent.getClickCount(),
                    mouseEvent.isPopupTrigger());
            }
            
            return newMouseEvent;
        }

        private boolean dispatchKeyEvent(Component comp, KeyEvent e) {
            boolean dispatched = false;
                
            Window origWindow = SwingUtilities.getWindowAncestor(comp);
            if (origWindow == null && comp instanceof Window) {
                origWindow = (Window) comp;
            }
            Window myWindow = SwingUtilities.getWindowAncestor(rotatedPanel);
            // Only key events from the window that holds this panel, and only when focus is inside
            // the panel, are translated.
            if (myWindow == origWindow) {
                Component focus = origWindow.getMostRecentFocusOwner();
                if (focus != null && rotatedPanel.isAncestorOf(focus)) {
                    int keyCode = e.getKeyCode();
                    keyCode = RotatedArrowKey.translateKeyCode(rotatedPanel.getAngle(), keyCode);
                    e.setKeyCode(keyCode);
                    // super.dispatchEvent is called directly so the translated event does not pass
                    // through this queue's own handling again.
                    super.dispatchEvent(e);
                    dispatched = true;
                }
            }
            
            return dispatched;
        }
        
        protected void dispatchEvent(AWTEvent evt) {
            boolean dispatched = false;
            Object src = evt.getSource();
            if (src instanceof Component) {
                if (evt instanceof MouseEvent) {
                    MouseEvent e = (MouseEvent) evt;
                    Component comp = e.getComponent();
                    dispatched = dispatchMouseEvent(comp, e);
                }
                
                // A key event is tried only if mouse handling did not consume the event.
                if (!dispatched && evt instanceof KeyEvent) {
                    KeyEvent e = (KeyEvent) evt;
                    Component comp = (Component) src;
                    dispatched = dispatchKeyEvent(comp, e);
                }
            }
            
            if (!dispatched) {
                if (previous != null) {
                    previous.dispatchEvent(evt);
                } else {
                    super.dispatchEvent(evt);
                }
            }
        }
    }
    
    /**
     * Loads the named class, reporting a missing class as NoClassDefFoundError.
     */
    static Class class$(String clz) {
        try {
            return Class.forName(clz);
        } catch (ClassNotFoundException cnfe) {
            // The ClassNotFoundException is kept as the cause of the error.
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(cnfe));
        }
    }
}
