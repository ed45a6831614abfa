package com.sun.jme.services.appmanager;

/**
 * A utility-class that defines public static final constants
 * which can be used by classes that implement
 * <tt>AppStateObserver</tt> and/or use an
 * <tt>AppManagerService</tt> implementation.
 *  <p>
 * This class is <em>not</em> remotable.
 *
 * @see AppManagerService
 * @see AppStateObserver
 */
public final class AppManagerConstants {

    /**
     * Constants that represent the state of an application/MIDlet Suite.
     * Indicates that the application is un-installed
     * and does not exist on the end-device in any form (jar, cache, or otherwise)
     */
    public static final int STATE_APP_UNINSTALLED = 0x00;

    /** indicates that the application has been installed on the end-device */
    public static final int STATE_APP_INSTALLED = 0x01;

    /** indicates that the application is currently running on the end-device */
    public static final int STATE_APP_RUNNING = 0x02;

    /**
     * A mask used to clear/and or test for the APP state within a 32 bit array
     * of flags - indicating both state and flags.
     */
    public static final int STATE_MASK  = 0x000000FF;

    /** the bit-shift used to shift the state to the most significant bit.*/
    public static final int STATE_SHIFT = 8;

    /**
     * Event that represents an application/MIDlet Suite install
     * has been executed and that application/suite has been installed
     * on the end-device. The application may or may not have been
     * run before. As a result of the event occurring the state of
     * the application <em>will be</em>: <tt>STATE_APP_INSTALLED</tt>
     */
    public static final int EVENT_APP_INSTALLED     = 0x0001;

    /**
     * Event that represents an application/MIDlet Suite <em>has started</em>
     * running on the end-device. As a result of the event occurring the state
     * of the application <em>will be</em>: <tt>STATE_APP_RUNNING</tt>
     */
    public static final int EVENT_APP_STARTED       = 0x0102;

    /**
     * Event that represents an application/MIDlet Suite <em>has stopped</em>
     * running on the end-device. As a result of the event occurring the state
     * of the application <em>will be</em>: <tt>STATE_APP_INSTALLED</tt>
     */
    public static final int EVENT_APP_STOPPED       = 0x0201;

    /**
     * Event that represents an application/MIDlet Suite
     * has been removed from the end-device.
     * As a result of the event occurring the state of
     * the application <em>will be</em>: <tt>STATE_APP_UNINSTALLED</tt>
     */
    public static final int EVENT_APP_REMOVED       = 0x0100;

    /**
     * Flag to set DEBUG mode an application run flags.
     * Recognized by a subclass of <tt>AppManagerService</tt>.
     * This flag can also be used by a ConfiguredApplication class to
     * determine if some special behaviors should occur as a part of
     * running the ConfiguredApplication
     */
    public static final int FLAG_RUN_DEBUG        = 0x0001;

    /**
     * Flag to indicate to the ConfiguredApplication to run in a suspended
     * mode. The exact meaning of suspended is left up to the ConfiguredApplication.
     */
    public static final int FLAG_RUN_SUSPENDED    = 0x0002;

    /**
     * Each EVENT_ value packs two states: the high byte is the state before the event and the low
     * byte is the state after it. For example, EVENT_APP_STARTED is 0x0102, which means INSTALLED
     * (0x01) becomes RUNNING (0x02). EVENT_APP_REMOVED is 0x0100, which means INSTALLED becomes
     * UNINSTALLED. So (event & STATE_MASK) gives the resulting state, and (event >> STATE_SHIFT) &
     * STATE_MASK gives the prior state. A new event must follow this layout and must keep every
     * state within one byte. The FLAG_RUN_ values form a separate bit set, so FLAG_RUN_DEBUG
     * equalling EVENT_APP_INSTALLED carries no meaning. Only static members are exposed, so no
     * instance is ever needed.
     */
    private AppManagerConstants() {
        // do not allow instantiation
    }     
}
