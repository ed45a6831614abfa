package com.sun.kvem.midp;

import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.environment.Debug;

import java.util.Comparator;

public class Command {

    //-------------------------------------------------------------------------
    // Private Class Data and Operators
    //-------------------------------------------------------------------------
    
    private static final Debug debug =
        Debug.create(Command.class);


    //-------------------------------------------------------------------------
    // Private Context Data and Operators
    //-------------------------------------------------------------------------
    
    /**
     * Index of the command, sent with the command event.
     */
    private final int index;

    /**
     * Command type (see MIDP specification of Command class for
     * details).
     */
    public final int type;

    /**
     * Command's short label (see MIDP specification of Command class for
     * details).
     */
    public final String label;

    /**
     * Command's long label (see MIDP specification of Command class for
     * details).
     */
    public final String longLabel;

    /**
     * Command's priority (see MIDP specification of Command class for
     * details).
     */
    
    public final int priority;
    
	/**
	 * Show if it should be an item command.
	 */	
	public final boolean isitem;

	/**
	 * A null long label falls back to the short label.
	 */
	public Command(String l, String ll, int t, int p, int ind, boolean elem) {
	    this.label = l;
	    if (ll == null) {
            this.longLabel = l;
        } else {
            this.longLabel = ll;
        }
	    this.type = t;
	    this.priority = p;
	    this.index = ind;
	    this.isitem = elem;
	}
	
	/**
	 * Pass command event to the device event manager.
	 *
	 */
	public void sendEvent() {
		debug.println(2, "Triggered {0}", this);
		
		// create a command event (type 7) and send to device event manager
		int[] queueItem = { 7,
				this.index, 0, 0 };
		// The event carries the index, not the label, to identify this command.
		DeviceEventManager.getInstance().queueEvent(queueItem);
	}
	
    //-------------------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------------------
    
    /**
     * Command type constants defined by MIDP specification (see Javadoc
     * for javax.microedition.lcdui.Command)
     */
    public static final int COMMAND_TYPE_SCREEN = 1;
    public static final int COMMAND_TYPE_BACK   = 2;
    public static final int COMMAND_TYPE_CANCEL = 3;
    public static final int COMMAND_TYPE_OK     = 4;
    public static final int COMMAND_TYPE_HELP   = 5;
    public static final int COMMAND_TYPE_STOP   = 6;
    public static final int COMMAND_TYPE_EXIT   = 7;
    public static final int COMMAND_TYPE_ITEM   = 8;

    /**
     * Indexed by type constant; slot 0 keeps SCREEN..ITEM at their values 1..8.
     */
    static final String[] typeNames = {
        "<unknown: 0>",
        "SCREEN", "BACK", "CANCEL", "OK", "HELP", "STOP", "EXIT", "ITEM",
    };

    
    /**
     * Return a string representation of this command type.
     */
    public String getTypeAsString() {
        // Types outside the table, including negative ones, give "<unknown: n>" instead of
        // throwing.
        try {
            return typeNames[type];
        } catch (ArrayIndexOutOfBoundsException e) {
            return "<unknown: " + type + ">";
        }
    }

    /**
     * Return whether this command is of a valid type.
     */
    public boolean isValidType() {
        // Type 0 passes here, since typeNames has a slot for it.
        return type >= 0 && type < typeNames.length;
    }

    /**
     * Fancy toString.  Nice for debugging.
     */
    public String toString() {
        return "Command[" + getTypeAsString() + ", " +
            "(\"" + label + "\", " +
            "\"" + longLabel + "\"), " +
            priority + "]";
    }
    // This consults "typeNames" above.
    boolean validType() {
        return (type >= 0) && (type < typeNames.length);
    }

    //-------------------------------------------------------------------------
    // Private Context Data and Operators
    //-------------------------------------------------------------------------

    private abstract static class CommandComparator implements Comparator {
        /**
         * This bridges the raw Comparator to the typed method, and arguments that are not Commands
         * throw ClassCastException.
         */
        public int compare(Object o1, Object o2) {
            Command c1 = (Command) o1, c2 = (Command)o2;
            return compare(c1, c2);
        }

        abstract int compare(Command c1, Command c2);
    }

    private static class PriorityComparator extends CommandComparator {
        int compare(Command c1, Command c2) {
            // A smaller priority value sorts first.
            return c1.priority - c2.priority;
        }
    }

    private static class PrecedenceComparator extends CommandComparator {

        /**
         * Indexed by type, and a smaller number sorts first: BACK, EXIT, CANCEL, STOP, OK, SCREEN,
         * ITEM, HELP, then unknown types at 127.
         */
        private int[] typePrecedences = {
            127,        /* (unknown type-0 to end) lowest */
            6,          /*    SCREEN */
            1,          /*    BACK */
            3,          /*    CANCEL */
            5,          /*    OK */
            8,          /*    HELP */
            4,          /*    STOP */
            2,          /*    EXIT */
            7,          /*    ITEM */
        };

        private int typePrecedence(int type) {
            try {
                return typePrecedences[type];
            } catch (ArrayIndexOutOfBoundsException e) {
                // Types out of range take slot 0's 127, so they sort after every known type.
                return typePrecedences[0];
            }
        }
        int compare(Command c1, Command c2) {
            int p1 = typePrecedence(c1.type),
                p2 = typePrecedence(c2.type);
            return p1 - p2;
        }
    }

    // Static contexts.

    public static Comparator getPriorityComparator() {
        // The comparators hold no state, so a fresh one is returned on each call.
        return new PriorityComparator();
    }

    public static Comparator getPrecedenceComparator() {
        return new PrecedenceComparator();
    }
}
