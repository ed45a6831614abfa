/*
 * Holds one entry of a resource file as an int id, a type byte and a value, and writes that value
 * out as bytes. A String value is encoded with the class's own modified UTF-8 encoder, a byte[] is
 * written as is, and a SerializableResource writes itself. Instances sort by id through compareTo.
 * isValid checks which combinations of value class and type byte are accepted. toArray packs the
 * entry into the three-slot form used for a tree row.
 */
package com.sun.kvem.global;

import com.sun.kvem.util.ToolkitResources;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is used to represent a resource file
 */
public class ManagedResource implements Comparable {

    public static final byte TYPE_STRING = 0x01;
    public static final byte TYPE_BINARY = 0x10; 
    public static final byte TYPE_END = 0x00; 
    /**
     * Negative type codes mark the special tables; getBinaryFileDescription maps each of them to a
     * readable label.
     */
    public static final byte TYPE_DATETIME_FORMAT_SYMBOLS = -3; 
    // (1111 1101)
    public static final byte TYPE_NUMBER_FORMAT_SYMBOLS = -2; 
    // (1111 1110)
    public static final byte TYPE_COLLATION_TABLE = -4;
    public static final byte TYPE_NORMALIZATION_TABLE = -5;
    /**
     * These ids sit just below Integer.MAX_VALUE, so under compareTo they sort after any smaller
     * id.
     */
    public static final int DATETIME_FORMAT_SYMBOL_RESOURCE_ID = 0x7fffffff - 2;
    public static final int NUMBER_FORMAT_SYMBOL_RESOURCE_ID = 0x7fffffff - 1;
    public static final int COLLATION_TABLE_RESOURCE_ID = 0x7fffffff - 30; 
    public static final int NORMALIZATION_TABLE_RESOURCE_ID = 0x7fffffff - 31;

    private int id;
    private byte type;
    private Object value;
    
    public ManagedResource(
	Object value, 
	int id, 
	byte type
    ) {
	setValue(value);
	setId(id);
	setType(type);
    }
    
    public int compareTo(Object o) {
	ManagedResource mr = (ManagedResource) o;
	// Comparing rather than subtracting avoids int overflow: Integer.MIN_VALUE minus 1 would wrap
	// to a positive number. A non-ManagedResource argument throws ClassCastException.
	return getId() < mr.getId() ? -1 : getId() == mr.getId() ? 0 : 1;
    }
    

    public void writeResource(OutputStream out) throws
	IOException, ResourceException {
        // Any other value class fails with ResourceException code 6, so a value written here must
        // already pass isValid.
        if (value instanceof String) {
	    out.write(toUTF8((String)value));
	} else if (value instanceof byte[]) {
	    out.write((byte[]) value);
        } else if (value instanceof SerializableResource) {
	    ((SerializableResource) value).write(out);
	} else {
	    throw new ResourceException (6, 
		ToolkitResources.getString("MIA.UNKNOWN_RESOURCE"));
	}

    }

    public boolean isValid() {
        // A byte[] is valid only with one of the six listed types, while a String or
        // SerializableResource is accepted whatever the type.
        return ((value instanceof byte[] && type == TYPE_STRING) ||
		(value instanceof byte[] && type == TYPE_BINARY) ||
		(value instanceof byte[] && type == TYPE_NUMBER_FORMAT_SYMBOLS) ||
		(value instanceof byte[] && type == TYPE_DATETIME_FORMAT_SYMBOLS) ||
		(value instanceof byte[] && type == TYPE_COLLATION_TABLE) ||
		(value instanceof byte[] && type == TYPE_NORMALIZATION_TABLE) ||
		value instanceof SerializableResource ||
		value instanceof String);
    }
    
    /**
     * Returns an empty string for any type without a description, including TYPE_STRING and
     * TYPE_BINARY.
     */
    public static final String getBinaryFileDescription(byte type) {
	String desc = "";
        switch(type) {
            case TYPE_NUMBER_FORMAT_SYMBOLS:
		desc =  ToolkitResources.getString("MIA.NUMBER_FORMAT_SYMBOLS_DESCRIPTION");
		break;
            case TYPE_DATETIME_FORMAT_SYMBOLS:
		desc =  ToolkitResources.getString("MIA.DATETIME_FORMAT_SYMBOLS_DESCRIPTION");
		break;
	    case TYPE_COLLATION_TABLE:
		desc =  ToolkitResources.getString("MIA.COLLATION_TABLE_DESCRIPTION");
		break;
	    case TYPE_NORMALIZATION_TABLE:
		desc =  ToolkitResources.getString("MIA.NORMALIZATION_TABLE_DESCRIPTION");
		break;
        }
	return desc;
    }

    public int getId() {
          return id;
    }

    public void setId(int id) {
	this.id = id;
    }
    
    public void setId(String id) {
	// The text is parsed as a long and then narrowed to int, keeping only the low 32 bits;
	// non-numeric text throws NumberFormatException.
	this.id = new Long(id).intValue();
    }

    public byte getType() {
	  return type;
    }
    
    public void setType(byte type) {
	  this.type = type; 
    }
    
    public Object getValue() {
	return value;
    }
    
    public void setValue(Object value) {
	  this.value = value;
    }

    /**
     * Char 0 counts as 2 bytes, not 1, which matches the two-byte form toUTF8 writes for it.
     */
    private int getUTF8Length(String str) {
        int strlen = str.length();
	int utflen = 0;
	int c;
        // use charAt instead of copying String to char array
	for (int i = 0; i < strlen; i++) {
	   c = str.charAt(i);
           if ((c >= 0x0001) && (c <= 0x007F)) {
	       utflen++;
           } else if (c > 0x07FF) {
	     utflen += 3;
    	   } else {
	     utflen += 2;
    	   }
	}
	return utflen;
    }
    /**
     * Converts string to modified UTF8 encoding, one to three bytes
     * per char.
     * 
     * @param str convert to UTF8
     * @return UTF8 encoded array of bytes
     */

    private byte[] toUTF8(String str) {
        int strlen = str.length();
	int count = 0;
	char ch; 

	int utflen = getUTF8Length(str);
	// The encoded length must fit in 16 bits (at most 65535 bytes), otherwise
	// IllegalArgumentException is thrown before any allocation.
	if (utflen > 0xffff) {
	    throw new IllegalArgumentException(
		ToolkitResources.getString("MIA.STRING_TOO_LONG"));
	}
	byte[] bytearr = new byte[utflen];
	count = 0;

	int i = 0;
	// This loop copies a leading run of ASCII directly and stops at the first char that needs more
	// than one byte.
	for (i = 0; i < strlen; i++) {
	    ch = str.charAt(i);
	    if (!((ch >= 0x0001) && (ch <= 0x007F))) {
	      break;
	    }
	    bytearr[count++] = (byte) ch;
	}

	for (; i < strlen; i++) {
	    ch = str.charAt(i);
	    if ((ch >= 0x0001) && (ch <= 0x007F)) {
		bytearr[count++] = (byte) ch;
	    } else if (ch > 0x07FF) {
		// Example: '€' (0x20AC) becomes the three bytes E2 82 AC; 'é' (0xE9) takes the branch
		// below and becomes C3 A9.
		bytearr[count++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
		bytearr[count++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
		bytearr[count++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
	    } else {
		bytearr[count++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
		bytearr[count++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
	    }
	}
	return bytearr;
    }

    /**
     * The value becomes an encoded byte[], so isValid then depends on the type byte.
     */
    public void setStringValue(String value) {
	  setValue(toUTF8(value));
    } 
    
    public String toString() 
    {
	StringBuffer buffer = new StringBuffer();

	buffer.append("[");
	buffer.append("id=");
	buffer.append(id);
	buffer.append(" type=");
	// A negative type byte is sign-extended, so TYPE_DATETIME_FORMAT_SYMBOLS prints as fffffffd.
	buffer.append(Integer.toHexString(type));
	buffer.append(" value=");
	buffer.append(value);

	buffer.append("]");

	return buffer.toString();
    }

    /**
     * Packs data from the object into an array containing the pieces
     * of data needed for display as a tree node
     *
     * @return the object data, packed into a 3 slot Object array
     */
    public Object[] toArray() {

	Object[] ret = new Object[3];

	// The id is boxed as a Long, and the resource itself goes in the second slot so a tree row can
	// get back to it.
	ret[0] = new Long(getId()); // id in first column
	ret[1] = this; // pass around 'this'
	ret[2] = "";

	return ret;
    }
    
}
