package com.sun.kvem.warn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation of the <code>WarnUserPolicy</code>. This
 * implementation records the fact that a user is warned.  Once the
 * user has been warned about a resource type (or subtype), the user
 * is not warned about it again by this policy instance.
 */
class DefaultWarnUserPolicy 
    implements WarnUserPolicy, DefaultUserWarningTypes {


    /**
     * Maps each type name either to a Boolean flag or to a HashMap of subtype name to Boolean
     * flag; true means the user has not yet been warned.
     */
    private HashMap types = new HashMap();

    /**
     * Represents default policy by type.
     */
    DefaultWarnUserPolicy() {
	// register the default types
	HashMap audio = new HashMap();
	// "media" and "networking" hold subtype maps, so they must be queried with a subtype;
	// "vibrate" and "backlight" are plain flags and must be queried with null.
	types.put("media", audio);
	audio.put("Player", Boolean.TRUE);
	audio.put("tone", Boolean.TRUE);
	types.put("vibrate", Boolean.TRUE);
	types.put("backlight", Boolean.TRUE);
	HashMap networking = new HashMap();
	types.put("networking", networking);
	networking.put("http", Boolean.TRUE);
	networking.put("sms", Boolean.TRUE);
    }


    /**
     * Throws IllegalArgumentException for an unknown type or subtype, for a null subtype on a type
     * with subtypes, and for a subtype on a flag-only type.
     */
    public boolean shouldWarnUser(String type, String subType) {
 	Object o = types.get(type);
	if (o == null)
	    throw new IllegalArgumentException("unknown type: " + type);
	if (subType == null) {
	    if (o instanceof Boolean) {
		return ((Boolean)o).booleanValue();
	    } else 
		throw new IllegalArgumentException(
	            "no subtype specified for type " + type);
	} else {
	    if (o instanceof HashMap) {
	        Boolean b = (Boolean)((HashMap)o).get(subType);
	        if (b == null) {
	            throw new IllegalArgumentException("type " + type + 
		        " does not have subtype " + subType);
                } else 
	            return b.booleanValue();
	    } else 
	        throw new IllegalArgumentException(
		    "type " + type + " does not have any subtypes");
        }
    }

    /**
     * This is the live key view of the map, not a copy; types are only added in the constructor,
     * so its contents do not change afterwards.
     */
    public Set getTypes() {
	// okay to return the set since it will never be any strange merges
	// or de-registrations
	return types.keySet();
    }

    /**
     * Returns a fresh empty set for a flag-only type and the live key view of the subtype map
     * otherwise.
     */
    public Set getSubTypes(String type) {
	Object o = types.get(type);
	if (o == null)
	    throw new IllegalArgumentException("unkown type: " + type);
	// if there is no sub-type for the type, return empty set
	if (o instanceof Boolean) {
	    return new HashSet();
	} else 
	    return ((HashMap)o).keySet();
    }

    /**
     * Flips the stored flag to false, so later shouldWarnUser calls for the same type or subtype
     * return false; the same argument errors as shouldWarnUser apply.
     */
    public void notifyUserWarned(String type, String subType) {
 	Object o = types.get(type);
	if (o == null)
	    throw new IllegalArgumentException("unknown type: " + type);
	if (subType == null) {
	    if (o instanceof Boolean) {
		types.put(type, Boolean.FALSE);
		return;
	    } else 
		throw new IllegalArgumentException(
	            "no subtype specified for type " + type);
	} else {
	    if (o instanceof HashMap) {
		// The subtype must already be registered; the check stops an unknown subtype from being
		// added as a new entry.
		if (((HashMap)o).containsKey(subType)) {
		    ((HashMap)o).put(subType , Boolean.FALSE);
		    return;
		} else 
		    throw new IllegalArgumentException(
		       "type " + type + " does not have subtype " + subType);
	    } else {
		throw new IllegalArgumentException(
			    "type " + type + " does not have any subtypes");
	    }
	}
    }
}
