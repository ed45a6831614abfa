/*
 * Lists the fields each emulated PIM list supports, as three arrays of PIMFieldDescriptor, for
 * contacts, events and to-dos. Most entries come from the field helper, which makes a
 * single-valued field with no attributes, default or element labels. Entries that need any of
 * these call the constructor directly. The contact attribute constants are separate bits that are
 * OR-ed into a field's supported-attribute mask.
 */
package com.sun.kvem.pim;

/**
 * The fields each PIM list of the emulated device supports, with the field, attribute and class
 * numbers of the Contact, Event and ToDo interfaces.
 */
public class SupportedPIMFields {

    // Contact attributes
    private static final long ATTR_ASST = 1, ATTR_AUTO = 2, ATTR_FAX = 4, ATTR_HOME = 8,
        ATTR_MOBILE = 16, ATTR_OTHER = 32, ATTR_PAGER = 64, ATTR_PREFERRED = 128, ATTR_SMS = 256,
        ATTR_WORK = 512;

    /** CLASS_PRIVATE, the default access class of contacts, events and to-do items. */
    private static final Integer CLASS_PRIVATE = new Integer(201);

    /**
     * Builds a plain field: attribute mask 0, one value, no default value and no element labels
     * (the descriptor stores an empty label array).
     */
    private static PIMFieldDescriptor field(int field, int type, String label) {
        return new PIMFieldDescriptor(field, type, label, 0, 1, null, null);
    }

    /**
     * Address, E-mail and Telephone take attributes and any number of values (-1), and URL takes
     * any number of values without attributes. Telephone ORs all ten attribute bits, giving a mask
     * of 1023. Class defaults to CLASS_PRIVATE. Field ids 111 to 113 are absent, so this list does
     * not offer them.
     */
    public static final PIMFieldDescriptor[] CONTACT_LIST_FIELDS = {
        new PIMFieldDescriptor(100, PIMFieldDescriptor.STRING_ARRAY, "Address",
            ATTR_HOME | ATTR_WORK | ATTR_OTHER | ATTR_PREFERRED, -1, null,
            new String[] {"PO Box", "Extra", "Street", "City", "Region", "Postal code",
                          "Country"}),
        field(101, PIMFieldDescriptor.DATE, "Birthday"),
        new PIMFieldDescriptor(102, PIMFieldDescriptor.INT, "Class", 0, 1, CLASS_PRIVATE, null),
        new PIMFieldDescriptor(103, PIMFieldDescriptor.STRING, "E-mail",
            ATTR_HOME | ATTR_WORK | ATTR_OTHER | ATTR_PREFERRED, -1, null, null),
        field(104, PIMFieldDescriptor.STRING, "Formatted address"),
        field(105, PIMFieldDescriptor.STRING, "Formatted name"),
        new PIMFieldDescriptor(106, PIMFieldDescriptor.STRING_ARRAY, "Name", 0, 1, null,
            new String[] {"Family name", "Given name", "Other name", "Prefix", "Suffix"}),
        field(107, PIMFieldDescriptor.STRING, "Nickname"),
        field(108, PIMFieldDescriptor.STRING, "Note"),
        field(109, PIMFieldDescriptor.STRING, "Organization"),
        field(110, PIMFieldDescriptor.BINARY, "Photo"),
        field(114, PIMFieldDescriptor.DATE, "Revision"),
        new PIMFieldDescriptor(115, PIMFieldDescriptor.STRING, "Telephone",
            ATTR_ASST | ATTR_AUTO | ATTR_FAX | ATTR_HOME | ATTR_MOBILE | ATTR_OTHER | ATTR_PAGER
            | ATTR_PREFERRED | ATTR_SMS | ATTR_WORK, -1, null, null),
        field(116, PIMFieldDescriptor.STRING, "Title"),
        field(117, PIMFieldDescriptor.STRING, "UID"),
        new PIMFieldDescriptor(118, PIMFieldDescriptor.STRING, "URL", 0, -1, null, null),
    };

    /**
     * Every event field holds one value with no attributes, and only Class (id 101 here) has a
     * default, CLASS_PRIVATE.
     */
    public static final PIMFieldDescriptor[] EVENT_LIST_FIELDS = {
        field(100, PIMFieldDescriptor.INT, "Alarm"),
        new PIMFieldDescriptor(101, PIMFieldDescriptor.INT, "Class", 0, 1, CLASS_PRIVATE, null),
        field(102, PIMFieldDescriptor.DATE, "End"),
        field(103, PIMFieldDescriptor.STRING, "Location"),
        field(104, PIMFieldDescriptor.STRING, "Note"),
        field(105, PIMFieldDescriptor.DATE, "Revision"),
        field(106, PIMFieldDescriptor.DATE, "Start"),
        field(107, PIMFieldDescriptor.STRING, "Summary"),
        field(108, PIMFieldDescriptor.STRING, "UID"),
    };

    /**
     * Same pattern as the event list: Class takes id 100 and defaults to CLASS_PRIVATE, and every
     * other field holds one value with no attributes or default.
     */
    public static final PIMFieldDescriptor[] TODO_LIST_FIELDS = {
        new PIMFieldDescriptor(100, PIMFieldDescriptor.INT, "Class", 0, 1, CLASS_PRIVATE, null),
        field(101, PIMFieldDescriptor.BOOLEAN, "Completed"),
        field(102, PIMFieldDescriptor.DATE, "Completion date"),
        field(103, PIMFieldDescriptor.DATE, "Due"),
        field(104, PIMFieldDescriptor.STRING, "Note"),
        field(105, PIMFieldDescriptor.INT, "Priority"),
        field(106, PIMFieldDescriptor.DATE, "Revision"),
        field(107, PIMFieldDescriptor.STRING, "Summary"),
        field(108, PIMFieldDescriptor.STRING, "UID"),
    };
}
