package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Timer;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class representing a navigation script as a set of timed
 * location waypoints, which define the spatial route
 * of an object on the earth.
 */
public class LocationScript {

    /** The debug object. */
    private static Debug debug =
        Debug.create(LocationScript.class);

    /** The supporting collection of waypoint objects. */
    private List waypoints;

    /** The timer used to get the running event. */
    private Timer timer;

    /** Script stopped state constant. */
    public static final int SCRIPT_STOPPED = 0;

    /** Script running state constant. */
    public static final int SCRIPT_RUNNING = 1;

    /** The current state of the script; zero is stopped. */
    private int state;

    /** The current location of the script. */
    private ScriptLocation currentLocation;

    /** The current speed at current location. */
    private float currentSpeed;

    /** The first script location. */
    private ScriptLocation firstWaypoint;

    /** The last script location. */
    private ScriptLocation lastWaypoint;

    /** The previous waypoint for the linear interpolation. */
    private ScriptLocation prevWaypoint;

    /** The from waypoint for the linear interpolation. */
    private ScriptLocation fromWaypoint;

    /** The to waypoint for the linear interpolation. */
    private ScriptLocation toWaypoint;

    /** An iterator to service the waypoint collection. */
    private Iterator waypointsIterator;

    /** The time the timer was started. */
    private long startTime;

    /** The accumulated running time of prior starts in this script. */
    private long accumulatedTime;

    /** An extension of the <code>Observable</code> class that
     *  allows the 'state' bit to be exposed to enable waking up
     *  any observers in the case of observables changing state
     *  without have a push method available.
     */
    private InnerObservable stateChangeObservable;

    /** Observable used to notify of location change. */
    private InnerObservable locationChangeObservable;

    /** Private constants */
    private final static double DEG2RAD = 0.01745329252;
    /** The inverse of the earth's flattening rate. */
    private final static double FLATTENING = 298.257223563;
    /** The earth's equatorial radius. */
    private final static double EARTH_RADIUS=6378137;

    /**
     * Loads an XML file containing location definitions into the
     * navigation script.
     * @param src Source to load.
     */
    public static LocationScript load(InputStream src) throws IOException {
        final LocationScript instance = new LocationScript();
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // location scripts need no external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();

            parser.parse(new InputSource(src), new DefaultHandler() {

                /**
                 * A running time summation so each waypoint can be at
                 * a later time than the prior waypoint.
                 */
                private long time = 0;

                public void startElement (
                    String uri, String localName, String qName,
                    Attributes attributes) {

                    // Only waypoint elements are read, in document order; every other element is
                    // ignored.
                    if (qName.equals("waypoint")) {

                        // Each waypoint's time attribute is added to the running sum, so it is
                        // relative to the previous waypoint. For example, times 0, 1000 and 500
                        // become absolute times 0, 1000 and 1500. A missing time gives 0, so that
                        // waypoint shares the previous waypoint's time.
                        time += getValue(attributes, "time", 0d);

                        // create waypoint here
                        ScriptLocation loc =
                            new ScriptLocation(
                                time,
                                (float) getValue(attributes, "course", 0d),
                                getValue(attributes, "latitude", 0d),
                                getValue(attributes, "longitude", 0d),
                                (float) getValue(attributes, "altitude", 0d));

                        instance.waypoints.add(loc);
                    }
                }

                double getValue(
                    Attributes att, String name, double _default) {

                    String value = att.getValue(name);
                    if (value == null) {
                        return _default;
                    } else {
                        return Double.parseDouble(value);
                    }
                }
            });


            // after the file is loaded, setup initial condition
            instance.initializeLocation();
        }
        catch (SAXException | NumberFormatException e) {
            debug.exception(1, e);
            // Parser failures are rethrown as IOException so callers handle a single exception
            // type.
            throw new IOException(e.toString());
        }
        catch (ParserConfigurationException e) {
            debug.exception(1, e);
            throw new IOException(e.toString());
        }

        src.close();

        return instance;
    }

    /**
     * Instances are created only through load, which fills the waypoints before use.
     */
    private LocationScript() {
        waypoints = new LinkedList();
        state = SCRIPT_STOPPED;
        // A negative speed means not yet computed. It is recomputed lazily by getCurrentSpeed and
        // reset to -1 whenever the segment changes.
        currentSpeed = -1;
        stateChangeObservable = new InnerObservable();
        locationChangeObservable = new InnerObservable();
    }

    /**
     * Adds an Observer to the set of observers for this object,
     * provided that it is not the same as some observer already
     * in the set.
     * @param observer - an observer to be added.
     */
    public void addStateChangeObserver(Observer observer) {
        stateChangeObservable.addObserver(observer);
    }

    /**
     * Deletes an Observer from the set of the observers of this object.
     * @param observer - the observer to be deleted.
     */
    public void deleteStateChangeObserver(Observer observer) {
        stateChangeObservable.deleteObserver(observer);
    }

    /**
     * Adds an Observer to the set of observers for this object,
     * provided that it is not the same as some observer already
     * in the set.
     * @param observer - an observer to be added.
     */
    public void addLocationChangeObserver(Observer observer) {
        locationChangeObservable.addObserver(observer);
    }

    /**
     * Deletes an Observer from the set of the observers of this object.
     * @param observer - the observer to be deleted.
     */
    public void deleteLocationChangeObserver(Observer observer) {
        locationChangeObservable.deleteObserver(observer);
    }

    /**
     * Starts playing the script. Sets the state to <code>SCRIPT_RUNNING</code>
     * @throws IllegalStateException If the state of script is running.
     *                               If it has been finished already.
     */
    public void start() {
        if (state == SCRIPT_RUNNING) {
            throw new IllegalStateException("Script is already running!");
        }

        // no need while at the last location
        if (isLastLocation()) {
            // An empty script has a null current location, which counts as last, so it can never
            // be started.
            throw new IllegalStateException("Script has been finished already!");
        }

        // set start time of script
        startTime = System.currentTimeMillis();
        // start timer - 500 ms update granularity
        timer = new Timer(500, new TimeActionListener());
        timer.start();

        state = SCRIPT_RUNNING;
        stateChangeObservable.setChanged();
        stateChangeObservable.notifyObservers(this);
    }

    /**
     * Stops playing the script. Sets the state to <code>SCRIPT_STOPPED</code>
     * @throws IllegalStateException If the state of script is stopped already.
     */
    public void stop() {
        if (state == SCRIPT_STOPPED) {
            throw new IllegalStateException("Script has been stopped already!");
        }

        // stop timer
        timer.stop();
        // The timer is recreated on each start. The state check above guards against reaching a
        // null timer here.
        timer = null;

        long elapsed = System.currentTimeMillis() - startTime;
        // last accumulated running time time (from previous starts)
        // plus waypoint first running time
        long time = firstWaypoint.getTime() + accumulatedTime + elapsed;
        setTimeAux(time);

        // On reaching the end, the running time is cleared, since the position now holds it and a
        // later seek recomputes it.
        if (isLastLocation()) {
            accumulatedTime = 0;
        } else {
            accumulatedTime += elapsed;
        }

        state = SCRIPT_STOPPED;
        stateChangeObservable.setChanged();
        stateChangeObservable.notifyObservers(this);
    }

    /**
     * Moves to the next waypoint.
     * @throws IllegalStateException If this is the last location.
     */
    public void moveToNextWaypoint() {
        // no need while at the last location
        if (isLastLocation()) {
            throw new IllegalStateException("Script has been finished already!");
        }
        
        // Jumps to the end of the current segment; setTime then moves the script into the next
        // segment.
        setTime(toWaypoint.getTime());
    }

    /**
     * Moves to the previous waypoint.
     * @throws IllegalStateException If this is the first location.
     */
    public void moveToPreviousWaypoint() {
        // no need while at the first location
        if (isFirstLocation()) {
            throw new IllegalStateException("Script is at the beginning!");
        }

        // When the current location equals the segment start, step back to the waypoint before it.
        // Otherwise return to the start of the current segment.
        if (currentLocation.equals(fromWaypoint)) {
            setTime(prevWaypoint.getTime());
        } else {
            setTime(fromWaypoint.getTime());
        }
    }

    /**
     * Moves to the first waypoint.
     * @throws IllegalStateException If this is the first location.
     */
    public void moveToFirstWaypoint() {
        // no need while at the first location
        if (isFirstLocation()) {
            throw new IllegalStateException("Script is at the beginning!");
        }

        setTime(firstWaypoint.getTime());
    }

    /**
     * Moves to the last waypoint.
     * @throws IllegalStateException If this is the last location.
     */
    public void moveToLastWaypoint() {
        // no need while at the last location
        if (isLastLocation()) {
            throw new IllegalStateException("Script is at the end!");
        }

        setTime(lastWaypoint.getTime());
    }

    /**
     * Sets script position/location at the specified time.
     * @param time The time to catch up to in script.
     */
    public void setTime(long time) {
        // all points should be loaded before calling this method
        if (firstWaypoint == null) {
            // A script without waypoints ignores seeks.
            return;
        }

        // start from scratch if time is less than previous time
        if (time < fromWaypoint.getTime()) {
            // The iterator only moves forward, so seeking backwards rebuilds it from the list
            // head. The list is not empty here, because firstWaypoint is set.
            waypointsIterator = waypoints.iterator();
            prevWaypoint = null;
            fromWaypoint = (ScriptLocation) waypointsIterator.next();

            if (waypointsIterator.hasNext()) {
                toWaypoint = (ScriptLocation) waypointsIterator.next();
            } else {
                // A single waypoint serves as both segment ends.
                toWaypoint = fromWaypoint;
            }

            // reset speed
            currentSpeed = -1;
        }

        setTimeAux(time);

        // set running time accumulated from prior running starts
        accumulatedTime = currentLocation.getTime() - firstWaypoint.getTime();
        // restart time counter after seek
        if (state == SCRIPT_RUNNING) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Gets current state; one of stopped or running.
     * @return Current state enumeration.
     */
    public int getCurrentState() {
        return state;
    }

    /**
     * Gets current location.
     * @return The current location, model of the device location.
     */
    public ScriptLocation getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Checks if the current location is the first location on
     * script.
     * @return true if first location, false otherwise
     */
    public boolean isFirstLocation() {
        // A null current location means no waypoints were loaded, and then both ends match.
        return currentLocation == null ||
               (currentLocation.equals(firstWaypoint));
    }

    /**
     * Checks if the current location is the last location on
     * script.
     * @return true if last location, false otherwise
     */
    public boolean isLastLocation() {
        return currentLocation == null ||
               (currentLocation.equals(lastWaypoint));
    }

    /**
     * Gets current speed at current location.
     * @return The current speed at current location.
     */
    public float getCurrentSpeed() {
        // only running mode has speed
        if (state != SCRIPT_RUNNING) {
            // Speed is reported only while running, so a stopped script always reports 0.
            return 0;
        }
        // if speed needs to be recomputed
        if (currentSpeed < 0) {
            // Speed is computed once per segment, from the segment's end waypoints rather than the
            // interpolated position.
            updateSpeed();
        }
        return currentSpeed;
    }

    /**
     * Gets the collection of waypoints used by the script.
     * @return A collection of waypoints.
     */
    public Iterator getWaypoints() {
        return waypoints.iterator();
    }

    public ScriptLocation getFirstWaypoint() {
        return firstWaypoint;
    }

    public ScriptLocation getLastWaypoint() {
        return lastWaypoint;
    }

    /**
     * Initializes the spots.
     */
    private void initializeLocation() {
        waypointsIterator = waypoints.iterator();

        // if list is empty
        if (!waypointsIterator.hasNext()) {
            return;
        }

        firstWaypoint = (ScriptLocation) waypointsIterator.next();
        fromWaypoint = firstWaypoint;

        // if list has exactly one ScriptLocation
        if (!waypointsIterator.hasNext()) {
            lastWaypoint = firstWaypoint;
            toWaypoint = firstWaypoint;
            setCurrentLocation(firstWaypoint);
            return;
        }

        // The last element of the LinkedList is reached from its tail end.
        lastWaypoint = (ScriptLocation) waypoints.get(waypoints.size() - 1);
        toWaypoint = (ScriptLocation) waypointsIterator.next();
        // At load time no observer can be registered yet, so this just sets the initial location.
        setCurrentLocation(firstWaypoint);
    }

    /**
     * Sets the current location. Notifies observers if it changed.
     * @param loc New navigation location.
     */
    private void setCurrentLocation(ScriptLocation loc) {
        // Observers are notified only when the new location differs, and they receive the script
        // itself.
        if (!loc.equals(currentLocation)) {
            currentLocation = loc;
            locationChangeObservable.setChanged();
            locationChangeObservable.notifyObservers(this);
        }
    }

    private void setTimeAux(long time) {
        double latitude;
        double longitude;
        float altitude;

        // find appropriate waypoints first
        while (time >= toWaypoint.getTime()) {
            if (!waypointsIterator.hasNext()) {
                setCurrentLocation(toWaypoint);
                return;
            }

            prevWaypoint = fromWaypoint;
            fromWaypoint = toWaypoint;
            toWaypoint = (ScriptLocation) waypointsIterator.next();

            // reset speed
            currentSpeed = -1;
        }

        // interpolate latitude, longitude, altitude
        float rate;
        long t_ = fromWaypoint.getTime();
        long _t = toWaypoint.getTime();
        // A segment whose two waypoints share a time, such as a single-waypoint script, gets rate
        // 1 and so avoids dividing by zero. For example, from at 1000, to at 3000 and time 1500
        // give rate (1500 - 1000) / 2000 = 0.25.
        if (t_ != _t) {
            rate = ((float) (time - t_)) / (_t - t_);
        } else {
            rate = 1.0f;
        }

        latitude = fromWaypoint.getLatitude() +
                   (toWaypoint.getLatitude() - fromWaypoint.getLatitude()) * rate;

        longitude = fromWaypoint.getLongitude() +
                    (toWaypoint.getLongitude() - fromWaypoint.getLongitude()) * rate;

        altitude = fromWaypoint.getAltitude() +
                   (toWaypoint.getAltitude() - fromWaypoint.getAltitude()) * rate;

        // update the model with the new ScriptLocation
        setCurrentLocation(new ScriptLocation(time,
                    fromWaypoint.getCourse(), latitude, longitude, altitude));
    }

    /**
     * Updates speed at current location.
     */
    private void updateSpeed() {
        // A segment with one waypoint at both ends has no movement, so its speed is 0.
        if (!fromWaypoint.equals(toWaypoint)) {
            currentSpeed = calculateSpeed(fromWaypoint, toWaypoint);
        } else {
            currentSpeed = 0;
        }
    }

    /**
     * Calculates the speed between two locations from their distance
     * on the earth ellipsoid (an approximation of Vincenty's inverse
     * formula) and their time difference.
     */
    private float calculateSpeed(ScriptLocation prevLoc, ScriptLocation curLoc) {
            // The flattening is about 1/298.257, and 1 minus it scales latitude tangents to the
            // reduced latitude.
            double ff = 1 / FLATTENING;
            double eps = -12.5;
            double glon1 = prevLoc.getLongitude() * DEG2RAD;
            double glat1 = prevLoc.getLatitude() * DEG2RAD;
            double glon2 = curLoc.getLongitude() * DEG2RAD;
            double glat2 = curLoc.getLatitude() * DEG2RAD;

            double r = 1.0 - ff;
            double tu1 = r * Math.sin(glat1) / Math.cos(glat1);
            double tu2 = r * Math.sin(glat2) / Math.cos(glat2);
            double cu1 = 1.0 / Math.sqrt(1.0 + tu1 * tu1);
            double su1 = cu1 * tu1;
            double cu2 = 1.0 / Math.sqrt(1.0 + tu2 * tu2);
            double s = cu1 * cu2;
            double baz = s * tu2;
            double faz = baz * tu1;
            double x = glon2 - glon1;

            double t1;
            double t2;
            double sy;
            double cy;
            double y;
            double c2a;
            double cz;
            double e;
            double d;
            // the loop condition never holds, so a single pass is made
            do {
                double sx = Math.sin(x);
                double cx = Math.cos(x);
                t1 = cu2 * sx;
                t2 = baz - su1 * cu2 * cx;
                sy = Math.sqrt(t1 * t1 + t2 * t2);
                cy = s * cx + faz;
                y = Math.atan2(sy, cy);
                double sa = s * sx / sy;
                c2a = -sa * sa + 1.0;
                cz = faz + faz;
                if (c2a > 0.0) {
                    cz = -cz / c2a + cy;
                }
                e = cz * cz * 2.0 - 1.0;
                double c = ((-3.0 * c2a + 4.0) * ff + 4.0) * c2a * ff / 16.0;
                d = x;
                x = (1.0 - c) * (((e * cy * c + cz) * sy * c + y) * sa) * ff + glon2 - glon1;
            } while (Math.abs(d - x) <= eps);

            Math.atan2(t1, t2);

            double xx = Math.sqrt((1.0 / r / r - 1.0) * c2a + 1.0) + 1.0;
            xx = (xx - 2.0) / xx;
            double cc = (xx * xx / 4.0 + 1.0) / (1.0 - xx);
            double dd = (0.375 * xx * xx - 1.0) * xx;
            double distance = ((((sy * sy * 4.0 - 3.0) * (1.0 - e * e) * cz * dd / 6.0
                    - e * cy) * dd / 4.0 + cz) * sy * dd + y) * cc * EARTH_RADIUS * r;

            // Distance is in metres because EARTH_RADIUS is, and waypoint times are in
            // milliseconds, so dividing by seconds gives metres per second.
            return (float) (distance / (Math.abs(curLoc.getTime()
                                      - prevLoc.getTime()) / 1000.0));
    }

    /**
     * Inner action listener class responsible for the timer.
     */
    private class TimeActionListener implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            long time = System.currentTimeMillis() - startTime;
            // last accumulated running time time (from previous starts)
            // plus waypoint first running time
            time += firstWaypoint.getTime() + accumulatedTime;
            setTimeAux(time);

            if (isLastLocation()) {
                // stop timer
                timer.stop();
                timer = null;
                accumulatedTime = 0;

                state = SCRIPT_STOPPED;
                stateChangeObservable.setChanged();
                stateChangeObservable.notifyObservers(LocationScript.this);
            }
        }

    } // Inner class TimeActionListener


    /**
     * An extension of the <code>Observable</code> class. Allows
     * the 'state' bit to be set by users, to guarantee events
     * are to be propagated to owning agent.
     */
    private class InnerObservable extends Observable {
        /**
         * Sets the "changed" state.
         */
        public void setChanged() {
            // Observable.setChanged is protected. Widening it lets the outer class set the flag,
            // without which notifyObservers sends nothing.
            super.setChanged();
        }

    }

}
