package com.sun.kvem.midp;

import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class implements a keyboard handler for the MIDP emulator.
 *
 * Default implementation for the keyboard handler.
 * Handles key algorithms and dispatches events through key queue
 *
 * This implementation repeats a key that is held down, using a
 * configurable list of intervals between repeats.
 */
public class ConfigurableKeyboardHandler extends DefaultKeyboardHandler {
    
    /** The <code>Debug</code> object for this object. */
    private static final Debug debug = 
            Debug.create(ConfigurableKeyboardHandler.configurableKeyboardHandlerClass == null ? 
        (ConfigurableKeyboardHandler.configurableKeyboardHandlerClass = loadClass("com.sun.kvem.midp.ConfigurableKeyboardHandler")) : ConfigurableKeyboardHandler.configurableKeyboardHandlerClass);
    
    /** Times between key repeats, in ms. */
    protected long[] m_delays = { 400, 200, 400, 128, 128, 128, 128, 128, 80 };
    
    /** List of objects that can report key repeats */
    protected static ArrayList m_repeaters = new ArrayList();
    
    /**
     * Mapping between key codes and RepeatReporters, only
     * pressed keys are contained in this mapping
     */
    protected static HashMap m_repeaterPerKey = new HashMap();
    
    /** State of this object */
    protected static transient boolean m_running = true;
    
    /**
     * Maximum number of keys that can be repeated simultaneously
     */
    protected int m_maxSimKeys = 4;
    
    /** Property constants */
    public static final String KEY_INTERVALS = "keyboard.repeat.intervals";
    /**
     * Both names are read as system properties in init.
     */
    public static final String KEY_MAXSIMKEYS= "keyboard.repeat.maxsimkeys";
    
    /** ID generator */
    protected static int ID = 0;
    
    /**
     * Constructor
     */
    public ConfigurableKeyboardHandler() {
        // Repeat timing and the key limit are per instance. The reporter pool and the pressed-key
        // map are static and shared by all handlers.
        init();
    }
    
    /**
     * Cleanup of statics
     */
    public static void clean() {
        // Reporters leave their outer loop once m_running is false. After this method both static
        // collections are null and m_running stays false, so no handler can press or release keys
        // again in this JVM.
        m_running = false;
        
        // A reporter is either held by a pressed key or idle in the pool, so both collections are
        // killed.
        for (Iterator i = m_repeaterPerKey.values().iterator(); i.hasNext(); ) {
            RepeatReporter elem = (RepeatReporter)i.next();
            elem.kill();
        }
        
        for (Iterator i = m_repeaters.iterator(); i.hasNext(); ) {
            RepeatReporter elem = (RepeatReporter)i.next();
            elem.kill();
        }
        
        m_repeaterPerKey.clear();
        m_repeaterPerKey = null;
        
        m_repeaters.clear();
        m_repeaters = null;
    }
    
    /**
     * Initialize
     */
    protected void init() {
        String key = "";
        String tmp = "";
        
        key = KEY_MAXSIMKEYS;
        tmp = System.getProperty(key);
        debug.println(1, key + " {0}", tmp);
        
        // max stays -1 when the property is missing or not a number, because parseInt(null)
        // throws. Only values of zero or more replace the default of 4.
        int max=-1;
        try {
            max = Integer.parseInt(tmp);
        } catch (Throwable t) {
            // ignore
            max=-1;
        }
        
        if (max>=0) {
            setMaxSimultaneousKeyPresses(max);
        }
        
        ArrayList times = new ArrayList();
        
        key = KEY_INTERVALS;
        tmp = System.getProperty(key);
        debug.println(1, key + " {0}", tmp);
        
        // A missing property makes the tokenizer throw, and the defaults are kept. Tokens that are
        // not numbers or are not positive are dropped, so "500,x,-5,50" gives {500, 50}.
        try {
            StringTokenizer st =
                    new StringTokenizer(tmp, ",", false);
            
            while (st.hasMoreTokens()) {
                tmp = st.nextToken();
                try {
                    long t = Long.parseLong(tmp);
                    if (t>0) {
                        times.add(new Long(t));
                    }
                } catch (Throwable t) {
                    // ignore
                }
            }
        } catch (Throwable t) {
            // Ignore
        }
        
        // Defaults are replaced only by a non-empty list, so run can always read m_delays[0].
        if (times.size()>0) {
            long[] t = new long[ times.size() ];
            for (int i=0; i<times.size(); i++) {
                t[i] = ((Long)times.get(i)).longValue();
            }
            setRepeatDeltaTimes(t);
        }
    }
    
    /**
     * Get next available object that can report key repeats
     *
     * @return <code>RepeatReporter</code> that will report key repeats
     */
    protected RepeatReporter getRepeatReporter() {
        RepeatReporter reporter = null;
        
        // The pool is the lock shared with returnReporter. A new reporter starts its own thread,
        // and a reporter in use is out of the pool until it is returned.
        synchronized(m_repeaters) {
            if (m_repeaters.size() == 0 ) {
                m_repeaters.add(new RepeatReporter());
            }
            
            reporter = (RepeatReporter)m_repeaters.get(0);
            m_repeaters.remove(0);
        }
        
        return reporter;
    }
    
    /**
     * Return a repeat reporter to the pool of available reporters
     *
     * @param r <code>RepeatReporter</code> to return to pool
     */
    protected void returnReporter(RepeatReporter r) {
        synchronized(m_repeaters) {
            m_repeaters.add(r);
        }
    }
    
    /**
     * Set times between key repeats
     *
     * @param t <code>long[]</code> times between key repeats
     */
    public void setRepeatDeltaTimes(long[] t) {
        // The array is stored as given, not copied.
        m_delays = t;
    }
    
    /**
     * Get times between key repeats
     *
     * @return <code>long[]</code> times between key repeats
     */
    public long[] getRepeatDeltaTimes() {
        return m_delays;
    }
    
    /**
     * Set maximum number of keys that can be repeated simultaneously.
     *
     * @param m maximum number of keys that can be repeated simultaneously
     */
    public void setMaxSimultaneousKeyPresses(int m) {
        m_maxSimKeys = m;
    }
    
    /**
     * Get maximum number of keys that can be repeated simultaneously.
     *
     * @return maximum number of keys that can be repeated simultaneously
     */
    public int getMaxSimultanousKeyPresses() {
        return m_maxSimKeys;
    }
    
    /**
     * Implementation of the <code>keyPressed()</code> event.
     *
     * @param keyCode int id of key being pressed.
     * @param e <code>InputEvent</code> that details the key press.
     *
     * @return boolean true if consumed, false otherwise
     */
    public boolean keyPressed(int keyCode, InputEvent e) {
        
        if (m_repeaterPerKey.size() > m_maxSimKeys) {
            return false;
        }
        
        // The key-down event is queued by super before the repeat reporter starts.
        boolean retVal = super.keyPressed(keyCode, e);
        
        Integer key = new Integer(keyCode);
        // A second press of a key already held reuses its reporter instead of taking another one
        // from the pool.
        if (m_repeaterPerKey.get(key) == null) {
            RepeatReporter r = getRepeatReporter();
            m_repeaterPerKey.put(key, r);
            r.init(keyCode);
        }
        
        return retVal;
    }
    
    /**
     * Implementation of the <code>keyReleased()</code> event.
     *
     * @param keyCode int id of key being released.
     * @param e <code>InputEvent</code> that details the key release.
     *
     * @return boolean true if consumed, false otherwise
     */
    public boolean keyReleased(int keyCode, InputEvent e) {
        Integer key = new Integer(keyCode);
        RepeatReporter r = (RepeatReporter)m_repeaterPerKey.get(key);
        
        // A release with no reporter, such as one for a press that was refused, still sends key-up
        // through super.
        if (r != null) {
            m_repeaterPerKey.remove(key);
            
            // disable returns only after the reporter thread has left its repeat loop. Because of
            // this, super queues the key-up after the last repeat event.
            r.disable();
            returnReporter(r);
        }
        
        return super.keyReleased(keyCode, e);
    }
    
    /**
     * Implementation of the <code>keyRepeated()</code> event.  This is an
     * internal call from a key thread.
     *
     * @param handlerCode int id of key being pressed.
     */
    protected void keyRepeatedInternal(int handlerCode) {
        // The handler code is turned back into a MIDP code, so a code outside the key table throws
        // IllegalArgumentException on the reporter thread.
        int event[] = {
            2,   // type: key repeated
            getMIDPCodeForHandlerCode(handlerCode), // keycode
            0,  // modifiers
            0   // when
        };
        
        DeviceEventManager.getInstance().queueEvent(event);
    }
    
    
    /**
     * Thread key repeats and notifies the <code>MIDPKeyboardHandler</code>.
     */
    protected class RepeatReporter implements Runnable {
        /** Thread that does the reporting */
        protected Thread m_thread;
        
        /** State of this thread */
        protected transient boolean m_isActive = false;
        
        /** Key code to be reported (repeated) */
        protected int m_keyCode;
        
        /** ID of this RepeatReporter */
        protected int m_id;
        
        /**
         * Constructor
         */
        protected RepeatReporter() {
            // ID is used only to name the thread.
            m_id = ID++;
            
            m_thread = new Thread(this);
            m_thread.setName("RepeatReporter" + m_id);
            // Daemon threads, so idle reporters parked in wait do not keep the JVM alive.
            m_thread.setDaemon(true);
            // The thread starts at once and parks in run until init or kill notifies it.
            m_thread.start();
        }
        
        /**
         * Activate this <code>RepeatReporter</code>.
         *
         * @param keyCode key code to be reported (repeated)
         */
        public void init(int keyCode) {
            // The key code is set before notify, so the woken thread reports the new key.
            m_keyCode = keyCode;
            
            synchronized(this) {
                m_isActive = true;
                
                notify();
            }
        }
        
        /**
         * Disable this RepeatReporter
         */
        public void disable() {
            synchronized(this) {
                // The interrupt cuts short the current sleep, so the loop sees the release without
                // waiting out the delay.
                m_thread.interrupt();
                
                m_isActive = false;
                
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        
        /**
         * Kill this RepeatReporter and its thread
         */
        public void kill() {
            // Unlike disable, kill does not wait for the thread to finish.
            m_isActive = false;
            
            m_thread.interrupt();
            
            synchronized(this) {
                notify();
            }
        }
        
        /**
         * Report any key repeats
         */
        public void run() {
            // The interval count is read once, when the thread starts.
            int numTimes = m_delays.length;
            
            while (m_running) {
                if ( ! m_isActive ) {
                    synchronized (this) {
                        try {
                            this.wait();
                        } catch(InterruptedException e) {
                            // ignore
                        }
                    }
                }
                
                int idx = 0;
                
                // With the default intervals, repeats come 400, 200, 400 and then 128 ms apart,
                // and after that every 80 ms while the key is held.
                long lastTime = System.currentTimeMillis();
                
                while (m_isActive && m_isActive) {
                    long dt = System.currentTimeMillis() - lastTime;
                    
                    try {
                        // dt covers only the time since the previous repeat was sent, and max(0,
                        // ...) keeps a slow send from giving a negative sleep.
                        long timeToWait = Math.max(0, m_delays[idx++] - dt);
                        
                        Thread.sleep(timeToWait);
                    } catch(InterruptedException e) {
                        // ignore
                    }
                    
                    lastTime = System.currentTimeMillis();
                    
                    // Keep using the last interval once the list is exhausted
                    if (idx >= numTimes) {
                        idx = numTimes - 1;
                    }
                    
                    // Checked again after the sleep so that no repeat is sent for a key already
                    // released.
                    if (! m_isActive) {
                        break;
                    }
                    
                    keyRepeatedInternal(m_keyCode);
                }
                
                synchronized(this) {
                    // Wakes a caller blocked in disable.
                    this.notify();
                }
            }
        }
    }
    
    static Class configurableKeyboardHandlerClass;
    
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }
    
}
