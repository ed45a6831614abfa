package com.sun.kvem.warn;

import java.util.Set;

/**
 * This <code>WarnUserPolicy</code> implementation has <code>shouldWarnUser</code>
 * always return true.  
 */
class AlwaysWarnUserPolicy implements WarnUserPolicy {
    public boolean shouldWarnUser(String type, String subType) {
	return true;
    }

    /**
     * Returns null rather than an empty set, so callers must check for null before iterating.
     */
    public Set getTypes() {
	return null;
    }

    public Set getSubTypes(String type) {
	return null;
    }

    /**
     * Nothing is recorded, so shouldWarnUser keeps returning true after every warning.
     */
    public void notifyUserWarned(String type, String subType) {
	//do nothing
    }

}
