/*
 * Keeps static lookup tables of supported PIM fields for contact, event and to-do lists, and puts
 * a static facade in front of a single PIMDatabase that holds the stored list elements. Field
 * queries map a list-type constant and a field id to a PIMFieldDescriptor and read its data type,
 * label, default value, attribute mask or array size. Every field and storage query first calls
 * initialize(), which fills the three maps and opens the database once, so setStorageRoot must run
 * before the first query. The date helpers need no initialization and work in GMT.
 */
package com.sun.kvem.pim;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PIMBridge {

    // class data
    private static Map contactListFields = new HashMap();
    private static Map eventListFields = new HashMap();
    private static Map todoListFields = new HashMap();
    /**
     * Read only once, in initialize(), where it names the subdirectory of ToolkitDirs.APPDB that
     * holds this PIM data.
     */
    private static String storageRoot;
    /**
     * Created by initialize(); every list, element and category call below is routed through it.
     */
    private static PIMDatabase database;

    private static final Debug debug = Debug.create(PIMBridge.class);

    // public fields
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;

    /**
     * Set only after the maps and the database exist, so a query arriving before that repeats the
     * whole setup.
     */
    private static boolean initialized = false;

    /**
     * Has no effect on storage once initialize() has run, because the database path is built only
     * once.
     */
    public static void setStorageRoot(String sRoot) {
        storageRoot = sRoot;
    }

    /**
     * Synchronized so that two first callers cannot both fill the maps and build two databases;
     * every later call returns at once.
     */
    public static synchronized void initialize() {

        if (initialized) {
            return;
        }

        debug.println(1, "Initializing PIM");

        // initialize the field list maps
        initializeMap(contactListFields, SupportedPIMFields.CONTACT_LIST_FIELDS);
        initializeMap(eventListFields, SupportedPIMFields.EVENT_LIST_FIELDS);
        initializeMap(todoListFields, SupportedPIMFields.TODO_LIST_FIELDS);

        // initialize the pim database
        File privatePIMDir = new File(ToolkitDirs.APPDB, storageRoot);
        database = new PIMDatabase(new File(privatePIMDir, "pim"));

        initialized = true;
    }

    /**
     * If the same field id appears twice in a descriptor array, the later descriptor replaces the
     * earlier one in the map.
     */
    private static void initializeMap(Map map, PIMFieldDescriptor[] list) {
        for (int i = 0; i < list.length; i++) {
            map.put(new Integer(list[i].getField()), list[i]);
        }
    }

    /**
     * Get the field map for the specified list type
     *
     * @param list the type of list as represented by this class.
     * @return a Map containing a list of all fields for this pim type
     */
    private static Map getFields(int list) {

        Map fields;

        switch (list) {
            case CONTACT_LIST:
                fields = contactListFields;
                break;

            case EVENT_LIST:
                fields = eventListFields;
                break;

            case TODO_LIST:
                fields = todoListFields;
                break;

            default:
                throw new IllegalArgumentException("List type " + list + " is not valid");
        }

        return fields;
    }

    /**
     * Convenience method to get the field descriptor for a specified
     * field type
     */
    private static PIMFieldDescriptor getFieldDescriptor(int list, int field) {
        Map fields = getFields(list);
        // Returns null when the list type is valid but the field has no descriptor; the callers
        // below use that null as the "unsupported field" signal.
        PIMFieldDescriptor descriptor = (PIMFieldDescriptor)fields.get(new Integer(field));
        return descriptor;
    }

    public static boolean isSupportedField(int list, int field) {
        initialize();
        PIMFieldDescriptor descriptor = getFieldDescriptor(list,field);
        // A valid list type with an unknown field gives false, while an invalid list type throws
        // rather than returning false.
        return descriptor != null;
    }

    public static int getDefaultIntValue(int list, int field) {
        initialize();
        PIMFieldDescriptor descriptor = getFieldDescriptor(list,field);
        // The field must be supported and its default must be stored as an Integer, otherwise this
        // throws NullPointerException or ClassCastException.
        return ((Integer)descriptor.getDefaultValue()).intValue();
    }

    public static int getFieldDataType(int list, int field) {
        initialize();
        // An unsupported field makes the descriptor null, and the NullPointerException that
        // follows is turned into the result -1.
        try {
            return getFieldDescriptor(list,field).getDataType();
        } catch (NullPointerException npe) {
            return -1;
        }
    }

    public static String getFieldLabel(int list, int field, String locale) {
        initialize();
        try {
            // XXX localize
            return getFieldDescriptor(list,field).getLabel();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public static boolean hasDefaultValue(int list, int field) {
        initialize();
        // No null check here, so an unsupported field throws NullPointerException.
        return getFieldDescriptor(list,field).hasDefaultValue();
    }

    public static int getSupportedAttributesMask(int list, int field) {
        initialize();
        PIMFieldDescriptor descriptor = getFieldDescriptor(list,field);
        // The descriptor keeps the mask as a long; the cast keeps only its low 32 bits.
        return (int) descriptor.getSupportedAttributes();
    }

    public static int[] getSupportedAttributes(int list, int field) {
        initialize();
        PIMFieldDescriptor descriptor = getFieldDescriptor(list,field);
        long attrs = descriptor.getSupportedAttributes();

        // count the number of bits set
        int cnt = 0;
        long tmp = attrs;
        while (tmp > 0) {
            if (( tmp & 0x01L ) == 0x01L) {
                cnt++;
            }
            tmp = tmp >> 1;
        }

        int[] ret = new int[cnt];

        // set the bits
        int pos = 0;
        int index = 0;
        // The second pass turns each set bit back into its single-bit value, from low to high. For
        // mask 10, bits 1 and 3 are set, so ret is {2, 8}.
        while (attrs > 0) {
            if (( attrs & 0x01L ) == 0x01L) {
                ret[index++] = 1 << pos;
            }
            pos++;
            attrs = attrs >> 1;
        }

        return ret;
    }

    public static String getAttributeLabel(int list, int attribute) {
        initialize();

        StringBuffer key = new StringBuffer("PIM.Attributes.");
        // Attribute 0 has one shared key, PIM.Attributes.None, whatever the list type.
        if (attribute == 0) {
            key.append("None");
        } else {
            switch (list) {
                case CONTACT_LIST:
                    key.append("ContactList.");
                    break;
                case EVENT_LIST:
                    key.append("EventList.");
                    break;
                case TODO_LIST:
                    key.append("ToDoList.");
                    break;
                default:
                    return null;
            }
            // int arg, need to determine bit location
            int cnt = 0;
            while (attribute > 1) {
                cnt++;
                attribute = attribute >> 1;
            }
            key.append(cnt);
        }

        return ToolkitResources.getString(key.toString());
    }

    public static boolean isSupportedAttribute(int list, int field, int attribute) {
        initialize();

        if (attribute == 0) {
            // "no attribute" is always supported
            return true;
        }
        // Any nonzero attribute needs a supported field, otherwise the descriptor is null and this
        // throws. A mask with several bits counts as supported if any one of them is set.
        PIMFieldDescriptor descriptor = getFieldDescriptor(list,field);
        long attrs = descriptor.getSupportedAttributes();
        return ((attrs & attribute) != 0);
    }

    public static int[] getSupportedFields(int list) {
        initialize();

        Map fields = getFields(list);
        // The ids come out in HashMap key order, not in numeric order. The loop walks backwards
        // but writes each key back to its own index, so ret keeps that same order.
        List keys = new ArrayList(fields.keySet());
        int[] ret = new int[keys.size()];
        for (int i = keys.size() - 1; i >= 0 ; i--) {
            ret[i] = ((Integer) keys.get(i)).intValue();
        }

        return ret;

    }

    public static int getMaximumValues(int list, int field) {
        initialize();

        // Like most of the descriptor getters here, this throws NullPointerException for an
        // unsupported field.
        PIMFieldDescriptor descriptor = getFieldDescriptor(list,field);
        return descriptor.getMaximumValues();
    }

    public static int getStringArraySize(int list, int field) {
        initialize();
        try {
            // An unsupported field is logged and reported as an array size of 0.
            PIMFieldDescriptor descriptor = getFieldDescriptor(list,field);
            return descriptor.getStringArraySize();
        } catch (NullPointerException npe) {
            debug.exception(1, npe);
            return 0;
        }
    }

    public static String getArrayElementLabel(int list, int field, int arrayElement) {
        initialize();
        PIMFieldDescriptor descriptor = getFieldDescriptor(list,field);
        // The element index is passed straight to the descriptor with no range check here.
        return descriptor.getElementlabel(arrayElement);
    }

    public static int getListNamesLength(int listType) {
        initialize();

        // Each call lists the type directory again, so this count and getListName's index both
        // refer to whatever the directory holds at the time of each call.
        String[] names = database.getListNames(listType);
        return names.length;
    }

    public static String getListName(int listType, int x, String locale) {
        initialize();

        // x indexes the array in the order the database returns it, and must be below
        // getListNamesLength for the same list type.
        String[] names = database.getListNames(listType);
        return names[x];
    }

    public static String getDefaultListName(int listType, String locale) {
        initialize();

        return database.getDefaultListName(listType);
    }

    public static int getListKeysLength(int listType, String listName) {
        initialize();
        // A list name the database rejects, or a directory it cannot read, gives an empty key
        // array and so a count of 0.
        int iRet = database.getKeys(listType, listName).length;
        debug.println(2, "Getting key count for list {1} of type {0}", listType, listName);
        debug.println(2,"List contains {0} keys", iRet);
        return iRet;
    }

    public static String getListKey(int listType, String listName, int x) {
        initialize();
        // The keys are listed again for this call, and x must be within that listing.
        String[] elements = database.getKeys(listType, listName);
        debug.println(2, "key[{0}] = {1}", x, elements[x]);
        return elements[x];
    }

    public static byte[] getListElement(int listType, String listName, String listElement) {
        initialize();

        return database.getElement(listType, listName, listElement);
    }

    /**
     * A null listElement makes the database pick a new key, and null data deletes the element. The
     * returned key is null after a delete or a failed write.
     */
    public static String commitListElement(int listType, String listName, String listElement, byte[] data) {
        initialize();
        debug.println(1, "Committing to list {0} of type {1}", listName, listType);
        debug.println(2, "Committing with key {0}, writing {1} bytes of data", listElement, (data == null) ? 0 :  data.length);
        String ret = database.commitElement(listType, listName, listElement, data);
        debug.println(2, "New key is {0}", ret);
        return ret;
    }

    public static String getCategories(int listType, String listName) {
        // These two methods call initialize() first, like the other queries.
        initialize();
        return database.getCategories(listType, listName);
    }

    public static void setCategories(int listType, String listName, String categories) {
        initialize();
        database.setCategories(listType, listName, categories);
    }

    public static String composeDate(long date) {
        // Formats only the calendar day of the instant in GMT, as yyyy-MM-dd; the time of day is
        // dropped.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // important note: PIMBridge is using formatter for standard time, not
        // current locally-defined time.  We must use GMT here.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date(date));
    }

    public static String composeDateTime(long dateTime) {
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // important note: PIMBridge is using formatter for standard time, not
        // current locally-defined time.  We must use GMT here.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String retVal = formatter.format(new Date(dateTime));
        // The 14-digit yyyyMMddHHmmss text is split after its eighth character, giving yyyyMMdd +
        // "T" + HHmmss.
        retVal = retVal.substring(0,8) + "T" + retVal.substring(8);
        return retVal;
    }

    public static long parseDate(String formattedDate) {
        DateFormat formatter;
        // Text with a hyphen is read as yyyy-MM-dd and anything else as yyyyMMdd, so both of the
        // date forms used in this class can be parsed.
        if (formattedDate.indexOf('-') != -1) {
            formatter = new SimpleDateFormat("yyyy-MM-dd");
        } else {
            formatter = new SimpleDateFormat("yyyyMMdd");
        }
        // important note: PIMBridge is using formatter for standard time, not
        // current locally-defined time.  We must use GMT here.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        long retVal;
        try {
            retVal = formatter.parse(formattedDate).getTime();
        } catch (ParseException pe) {
            debug.exception(1,pe);
            // A parse failure is logged and reported as -1, not thrown.
            retVal = -1;
        }
        return retVal;
    }

    public static long parseDateTime(String formattedTime) {
        // split takes a regular expression, but "T" matches only the literal letter. Exactly two
        // parts are joined back together; any other count leaves the text unchanged for the
        // parser.
        String [] elements = formattedTime.split("T");
        debug.println(1, "elements = {0}", elements);
        if (elements.length == 2) {
            formattedTime = elements[0] + elements[1];
        }
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // important note: PIMBridge is using formatter for standard time, not
        // current locally-defined time.  We must use GMT here.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        long retVal;
        try {
            retVal = formatter.parse(formattedTime).getTime();
            // Checking the level first avoids building the message string when level-3 output is
            // off.
            if (debug.level(3)) {
                debug.println(3, "Parsed {0} as " + retVal, formattedTime);
            }
        } catch (ParseException pe) {
            debug.exception(1,pe);
            retVal = -1;
        }
        return retVal;
    }
}
