package com.sun.kvem.environment;

/** 
 * Interface for a class that validates profile settings. Used to decouple
 * the profile communication with other configuration pieces that contain
 * properties but are not part of the profile settings.
 */
public interface Validator {
    
    /** 
     * Checks whether the given property name and value are a valid entry.
     * @param name the property name
     * @param value the property value
     * @return true if the name and value are a valid configuration entry
     */
    public boolean isValidEntry(String name, String value);
    
    /**
     * Provides a textual description of why the property is not valid.
     * @param name the property name
     * @return the textual description
     */
    public String getDescription(String name);
}
