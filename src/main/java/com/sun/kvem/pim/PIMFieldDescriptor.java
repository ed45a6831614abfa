package com.sun.kvem.pim;

/**
 * Describes one field that a PIM list supports: its id and data type (the PIMItem constants), its
 * label, the attributes it accepts, how many values it holds and, for string arrays, the labels
 * of the array elements.
 */
public class PIMFieldDescriptor {

    /** Data types, as numbered by PIMItem. */
    public static final int BINARY = 0;
    public static final int BOOLEAN = 1;
    public static final int DATE = 2;
    public static final int INT = 3;
    public static final int STRING = 4;
    public static final int STRING_ARRAY = 5;

    private final int field;
    private final int dataType;
    private final String label;
    private final long supportedAttributes;
    private final int maximumValues;
    private final Object defaultValue;
    private final String[] elementLabels;

    /**
     * @param maximumValues the number of values the field holds, -1 for no limit
     * @param defaultValue the default value, or null for none
     * @param elementLabels the element labels of a string array field, else null
     */
    public PIMFieldDescriptor(int field, int dataType, String label, long supportedAttributes,
                              int maximumValues, Object defaultValue, String[] elementLabels) {
        this.field = field;
        this.dataType = dataType;
        this.label = label;
        this.supportedAttributes = supportedAttributes;
        this.maximumValues = maximumValues;
        this.defaultValue = defaultValue;
        // A null elementLabels becomes an empty array, so getStringArraySize returns 0 for fields
        // that are not string arrays, and elementLabels is never null.
        this.elementLabels = elementLabels == null ? new String[0] : elementLabels;
    }

    public int getField() {
        return field;
    }

    public int getDataType() {
        return dataType;
    }

    public String getLabel() {
        return label;
    }

    public long getSupportedAttributes() {
        return supportedAttributes;
    }

    public int getMaximumValues() {
        return maximumValues;
    }

    public boolean hasDefaultValue() {
        // Because null stands for "no default", a field cannot have null as an actual default
        // value.
        return defaultValue != null;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public int getStringArraySize() {
        return elementLabels.length;
    }

    /**
     * An arrayElement outside 0..getStringArraySize()-1 throws ArrayIndexOutOfBoundsException. On
     * a field built without labels, any index throws.
     */
    public String getElementlabel(int arrayElement) {
        return elementLabels[arrayElement];
    }
}
