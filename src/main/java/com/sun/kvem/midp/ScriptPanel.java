package com.sun.kvem.midp;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides a panel that allows a user to navigate a LocationScript,
 * as well as start, stop, etc. the playback of the script.
 */
public class ScriptPanel extends JPanel {
    /**
     * The slider to show the playback location in time.
     */
    private JSlider timeSlider = new JSlider();

    /** The path to the button image files. */
    private String imageRoot = ToolkitDirs.LIB + "images" + File.separator;

    /** Button that moves the playback pointer to the previous waypoint. */
    private JButton prevWaypointButton =
        new JButton(new ImageIcon(imageRoot + "Rewind_Btn.png"));

    /**
     * Button that moves the playback pointer to the first waypoint and
     * stops the location script playback.
     */
    private JButton stopButton =
        new JButton(new ImageIcon(imageRoot + "Stop_Btn.png"));

    /**
     * Button that pauses the location script playback.
     */
    private JButton pauseButton =
        new JButton(new ImageIcon(imageRoot + "Pause_Btn.png"));

    /**
     * Button that starts the location script playback.
     */
    private JButton startButton =
        new JButton(new ImageIcon(imageRoot + "Play_Btn.png"));

    /** Button that moves the playback pointer to the next waypoint. */
    private JButton nextWaypointButton =
        new JButton(new ImageIcon(imageRoot + "Forward_Btn.png"));

    /** Label to show the text that corresponds to the time in the script. */
    private String timeString =
        ToolkitResources.getString("LAPI.SCRIPT_TIME");
    private JLabel timeLabel = new JLabel(timeString);

    /** The buttons in the panel in two dimensions. */
    private JButton[][] navComponents = {
        { prevWaypointButton },
        { stopButton, pauseButton, startButton },
        { nextWaypointButton },
    };

    /** The gap between the panel edges and the navigation buttons. */
    private static final int OUTER_GAP = 4,

    /** The gap between the navigation buttons. */
                             INNER_GAP = 1;

    /** The indicator for a middle row or column in the panel. */
    private static final int GRP_INNER = 0,

    /** The indicator for the first row or column in the panel. */
                             GRP_FIRST = 1,

    /** The indicator for the last column or row in the panel. */
                             GRP_LAST  = 2;
    /**
     * The same position indicators, used for the rows and columns of
     * the navigation buttons.
     */
    private static final int CTL_INNER = GRP_INNER,
                             CTL_FIRST = GRP_FIRST,
                             CTL_LAST  = GRP_LAST;

    /**
     * Layout for the navigation buttons.
     */
    private static class NavConstraints {
        /** Offset of the button relative to the left edge of the panel. */
        private int left;

        /** Offset of the button relative to the right edge of the panel. */
        private int right;

        /** Horizontal weight used to distribute the extra space. */
        private int weight;

        /** Constant that indicates how to resize the object. */
        private int fill;

        /**
         * Constant that indicates where to place a smaller object in the
         * object cell.
         */
        private int anchor;

        /** Constructor. */
        public NavConstraints(int left, int right, int weight, int fill,
                              int anchor)
        {
            // Only the insets, weight, fill and anchor vary by position. The top inset and the
            // grid placement are set by the constructor of the panel.
            this.left   = left;
            this.right  = right;
            this.weight = weight;
            this.fill   = fill;
            this.anchor = anchor;
        }

        /** Returns the offset relative of the left edge of the panel. */
        public int getLeft() {
            return left;
        }

        /** Returns the offset relative of the right edge of the panel. */
        public int getRight() {
            return right;
        }

        /**
         * Returns the horizontal weight used to distribute the extra space.
         */
        public int getWeight() {
            return weight;
        }

        /** Returns constant that indicates how to resize the object. */
        public int getFill() {
            return fill;
        }

        /**
         * Returns constant that indicates where to place a smaller object in
         * the object cell.
         */
        public int getAnchor() {
            return anchor;
        }
    }

    /** Two dimensional array with layout for each button type. */
    private static final NavConstraints NAV_CONSTRAINS_TABLE[][] = {
        { new NavConstraints(INNER_GAP, INNER_GAP, 0, GridBagConstraints.NONE,
                                                GridBagConstraints.CENTER),
          new NavConstraints(OUTER_GAP, INNER_GAP, 1, GridBagConstraints.NONE,
                                                GridBagConstraints.EAST),
          new NavConstraints(INNER_GAP, OUTER_GAP, 1, GridBagConstraints.NONE,
                                            GridBagConstraints.WEST),
          new NavConstraints(OUTER_GAP, OUTER_GAP, 1, GridBagConstraints.NONE,
                                                GridBagConstraints.CENTER) },
        { new NavConstraints(INNER_GAP, INNER_GAP, 0, GridBagConstraints.NONE,
                                                GridBagConstraints.CENTER),
          new NavConstraints(0, INNER_GAP, 0, GridBagConstraints.NONE,
                                                GridBagConstraints.CENTER),
          new NavConstraints(INNER_GAP, OUTER_GAP, 1, GridBagConstraints.NONE,
                                            GridBagConstraints.WEST),
          new NavConstraints(0, OUTER_GAP, 1, GridBagConstraints.NONE,
                                            GridBagConstraints.WEST) },
        { new NavConstraints(INNER_GAP, INNER_GAP, 0, GridBagConstraints.NONE,
                                                GridBagConstraints.CENTER),
          new NavConstraints(OUTER_GAP, INNER_GAP, 1, GridBagConstraints.NONE,
                                                GridBagConstraints.EAST),
          new NavConstraints(INNER_GAP, 0, 0, GridBagConstraints.NONE,
                                            GridBagConstraints.CENTER),
          new NavConstraints(OUTER_GAP, 0, 1, GridBagConstraints.NONE,
                                            GridBagConstraints.EAST) },
        { new NavConstraints(INNER_GAP, INNER_GAP, 0, GridBagConstraints.NONE,
                                                GridBagConstraints.CENTER),
          new NavConstraints(0, INNER_GAP, 1, GridBagConstraints.NONE,
                                                GridBagConstraints.EAST),
          new NavConstraints(INNER_GAP, 0, 1, GridBagConstraints.NONE,
                                            GridBagConstraints.WEST),
          new NavConstraints(0, 0, 1, GridBagConstraints.NONE,
                                            GridBagConstraints.CENTER) },
    };

    /**
     * The script that the panel shows the time and that is being moved
     * around by means of pressing the buttons.
     */
    private LocationScript locationScript;

    /**
     * Observer that gets notified when the current location in the script
     * changes.
     */
    private Observer locationChangeObserver = new Observer() {
        /**
         * Updates the controls panel when the current location in the
         * location script changes.
         */
        public void update(Observable observable, Object arg) {
            // The slider range is an int, so the time is cast down. This matches the cast used
            // when the range is set in setLocationScript.
            long time = locationScript.getCurrentLocation().getTime();
            setTimeLabel(time);
            // Setting the value fires the slider's change listener, which calls setTime with the
            // same time.
            timeSlider.setValue((int)time);
            updateButtons();
        }
    };

    /**
     * Observer that gets notified when the location script's state changes.
     */
    private Observer stateChangeObserver = new Observer() {
        // A state change, such as running to stopped, alters which buttons are enabled but not the
        // time shown.
        public void update(Observable observable, Object arg) {
            updateButtons();
        }
    };

    /**
     * Constructor that allows setting a location script later.
     */
    public ScriptPanel() {
        super(new GridBagLayout());

        int maxButtonSize = 0;
        // Negative margins trim the default button padding so the buttons hug their icons.
        Insets buttonMargins = new Insets(-2, -2, -2, -2);
        for (int row = 0; row < navComponents.length; ++row)
            for (int col = 0; col < navComponents[row].length; ++col) {
                navComponents[row][col].setMargin(buttonMargins);
                Dimension preferredSize =
                    navComponents[row][col].getPreferredSize();
                // The widest button sets the size of a square used for every button, so the
                // buttons look uniform.
                if (maxButtonSize < preferredSize.width)
                    maxButtonSize = preferredSize.width;
            }
        GridBagConstraints constraints = new GridBagConstraints();
        // REMAINDER gives the label and the slider a full row each, above the buttons.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, INNER_GAP, 0);
        add(timeLabel, constraints);
        constraints.insets = new Insets(INNER_GAP, 0, OUTER_GAP, 0);
        add(timeSlider, constraints);

        // The buttons are square, using the widest preferred width for both width and height.
        Dimension buttonSize = new Dimension(maxButtonSize, maxButtonSize);
        constraints = new GridBagConstraints();
        // All buttons go on one grid row. The outer array only groups them, so "row" selects a
        // group, and "col" is the position inside it. This decides whether the outer or inner gap
        // applies.
        for (int row = 0, buttonIndex = 0; row < navComponents.length; ++row) {
            // CTL_INNER is zero, so OR'ing in FIRST and LAST yields a table index from 0 to 3.
            int rowConstraint = CTL_INNER;
            if (row == 0)
                rowConstraint |= CTL_FIRST;
            if (row == navComponents.length - 1)
                rowConstraint |= CTL_LAST;
            for (int col = 0; col < navComponents[row].length; ++col,
                                                               ++buttonIndex)
            {
                int colConstraint = CTL_INNER;
                if (col == 0)
                    colConstraint |= CTL_FIRST;
                if (col == navComponents[row].length - 1)
                    colConstraint |= CTL_LAST;
                constraints.insets =
                    new Insets(OUTER_GAP,
                               NAV_CONSTRAINS_TABLE[rowConstraint][colConstraint].getLeft(),
                               0,
                               NAV_CONSTRAINS_TABLE[rowConstraint][colConstraint].getRight());
                constraints.weightx =
                    NAV_CONSTRAINS_TABLE[rowConstraint][colConstraint].getWeight();
                constraints.fill =
                    NAV_CONSTRAINS_TABLE[rowConstraint][colConstraint].getFill();
                constraints.anchor =
                    NAV_CONSTRAINS_TABLE[rowConstraint][colConstraint].getAnchor();

                // Minimum, maximum and preferred sizes are all pinned, so the layout cannot
                // stretch or shrink a button.
                navComponents[row][col].setMinimumSize(buttonSize);
                navComponents[row][col].setMaximumSize(buttonSize);
                navComponents[row][col].setPreferredSize(buttonSize);
                add(navComponents[row][col], constraints);
            }
        }
        prevWaypointButton.setToolTipText(
            ToolkitResources.getString("LAPI.TOOLTIP_PREVWP"));
        stopButton.setToolTipText(
            ToolkitResources.getString("LAPI.TOOLTIP_STOP"));
        pauseButton.setToolTipText(
            ToolkitResources.getString("LAPI.TOOLTIP_PAUSE"));
        startButton.setToolTipText(
            ToolkitResources.getString("LAPI.TOOLTIP_START"));
        nextWaypointButton.setToolTipText(
            ToolkitResources.getString("LAPI.TOOLTIP_NEXTWP"));

        // No script is attached yet, so the slider starts disabled with its default range and most
        // buttons start disabled.
        resetTimeSlider();
        updateButtons();

        // These handlers assume a script is attached. This holds only while updateButtons keeps
        // the buttons disabled without one.
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                startButtonAction();
            }
        });
        pauseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                locationScript.stop();
            }
        });
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A running script (state 1) is stopped first, so playback does not continue from
                // the first waypoint.
                if (locationScript.getCurrentState() == 1)
                    locationScript.stop();
                locationScript.moveToFirstWaypoint();
            }
        });
        nextWaypointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                locationScript.moveToNextWaypoint();
            }
        });
        prevWaypointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                locationScript.moveToPreviousWaypoint();
            }
        });
        timeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // The value changes programmatically while a script is being set or cleared, and
                // also with no script attached.
                if (locationScript != null)
                    locationScript.setTime(timeSlider.getValue());
            }
        });
    }

    /**
     * Set the location script for this panel to show and manipulate.
     * @param ls the location script to show and manipulate.
     */
    public void setLocationScript(LocationScript ls) {
        // The old script is stopped and its observers are removed, so it can no longer update this
        // panel.
        if (locationScript != null) {
            if (locationScript.getCurrentState() == 1)
                locationScript.stop();
            locationScript.deleteLocationChangeObserver(locationChangeObserver);
            locationScript.deleteStateChangeObserver(stateChangeObserver);
        }
        locationScript = ls;
        if (locationScript == null) {
            resetTimeSlider();
            updateButtons();
            return;
        }
        locationScript.addLocationChangeObserver(locationChangeObserver);
        locationScript.addStateChangeObserver(stateChangeObserver);

        ScriptLocation firstWaypoint = locationScript.getFirstWaypoint();
        ScriptLocation lastWaypoint = locationScript.getLastWaypoint();
        // An empty script has no time range, so the slider keeps its default range and stays
        // disabled.
        if (firstWaypoint == null)
            resetTimeSlider();
        else if (firstWaypoint.equals(lastWaypoint)) {
            resetTimeSlider();
            setTimeLabel(firstWaypoint.getTime());
        } else {
            int firstTime = (int)firstWaypoint.getTime();
            int lastTime = (int)lastWaypoint.getTime();
            // The range is split into ten major ticks, each halved into minor ticks. For example,
            // 0 to 10000 ms gives major ticks every 1000 and minor ticks every 500. A span under
            // 20 ms gives a minor spacing of 0, so ticks are not painted.
            int majorTickSpacing = (lastTime - firstTime) / 10;
            int minorTickSpacing = majorTickSpacing / 2;
            timeSlider.setMinimum(firstTime);
            timeSlider.setMaximum(lastTime);
            timeSlider.setMajorTickSpacing(majorTickSpacing);
            timeSlider.setMinorTickSpacing(minorTickSpacing);
            timeSlider.setPaintTicks(minorTickSpacing > 0);
            setTimeLabel(firstTime);
            timeSlider.setValue(firstTime);
            timeSlider.setEnabled(true);
        }
        updateButtons();
    }

    /**
     * Updates the state of the navigation buttons to enable/disable them
     * based on the location script state.
     */
    public void updateButtons() {
        // Without a script, only the Start button's state is left to enableStartButton, which also
        // returns false in this case.
        if (locationScript == null) {
            prevWaypointButton.setEnabled(false);
            stopButton.setEnabled(false);
            pauseButton.setEnabled(false);
            nextWaypointButton.setEnabled(false);
        } else {
            // Save the flags to reduce the number of access function calls
            // from the script object.
            boolean isFirst = locationScript.isFirstLocation();
            boolean isLast = locationScript.isLastLocation();
            // State 1 means the script is running
            boolean isRunning = locationScript.getCurrentState() == 1;

            prevWaypointButton.setEnabled(!isFirst);
            // Stop is also useful when the script is paused mid-way, since it moves back to the
            // first waypoint.
            stopButton.setEnabled(isRunning || (!isFirst && !isLast));
            pauseButton.setEnabled(isRunning);
            nextWaypointButton.setEnabled(!isLast);
        }
        startButton.setEnabled(enableStartButton());
    }

    /**
     * Determines if the Start button should be enabled in the current state.
     */
    protected boolean enableStartButton() {
        if (locationScript == null)
            return false;
        boolean isFirst = locationScript.isFirstLocation();
        boolean isLast = locationScript.isLastLocation();
        boolean isRunning = locationScript.getCurrentState() == 1;
        // Start is disabled while running, or when the current location is both first and last,
        // such as a one-waypoint script.
        return !isRunning && (!isFirst || !isLast);
    }

    /**
     * Runs the action on the Start button.
     */
    protected void startButtonAction() {
        // Playback that has reached the end restarts from the beginning instead of doing nothing.
        if (locationScript.isLastLocation())
            locationScript.moveToFirstWaypoint();
        locationScript.start();
    }

    /**
     * Resets the location script time frame, the position indicator on it,
     * and disables the time slider when no such script is attached.
     */
    private void resetTimeSlider() {
        timeLabel.setText(timeString);
        // The default range is 0 to 600000 ms, ten minutes, with a major tick each minute and a
        // minor tick each half minute.
        timeSlider.setMinimum(0);
        timeSlider.setMaximum(600000);
        timeSlider.setMajorTickSpacing(60000);
        timeSlider.setMinorTickSpacing(30000);
        timeSlider.setPaintTicks(true);
        timeSlider.setValue(0);
        timeSlider.setEnabled(false);
    }

    /**
     * Updates the value in the time label in minutes, seconds, and
     * milliseconds.
     */
    private void setTimeLabel(long time) {
        // The time is treated as milliseconds. For example, 75250 is shown as 01:15.250. Minutes
        // wrap after an hour.
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("mm:ss.SSS");
        // The time is an elapsed time, so no local zone offset applies
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeLabel.setText(timeString + " " + format.format(date));
    }
}
