package com.sun.kvem.environment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tracing options come from ProfileConfiguration's public setTrace* methods. For example,
 * setTraceClassLoader gives option "ClassLoader", which is selected as "classloader".
 */
public class TracingOptions {
    private final static Debug debug = Debug.create(TracingOptions.class);

    /**
     * The prefix of ProfileConfiguration method which handles a tracing option. 
     */
    private static final String methodPrefix = "setTrace";

    /**
     * Existing tracing options.
     * This list is created based on the list of ProfileConfiguration methods
     * whose names start with "setTrace".
     */
    private final String[] optionList;
    
    /**
     * Case insensitive existing tracing options.
     * Duplicates the optionList but converts all items from optionList to
     * lower case.
     */
    private final String[] smallOptionList;

    /**
     * Tracing options selected for this JVM instance at some moment in time.
     */
    private Set selectedOptions = new TreeSet();

    /**
     * Obtain the list of existing tracing options based on the list of
     * ProfileConfiguration methods whose names start with "setTrace".
     */
    public TracingOptions() {
        Method[] methodList = ProfileConfiguration.class.getMethods();
        List optionListL = new ArrayList();

        final int methodPrefixLen = methodPrefix.length();
        
        for (int i = 0; i < methodList.length; i++) {
            String methodName = methodList[i].getName();
            if (methodName.startsWith(methodPrefix)) {
                // Cut the 'setTrace' prefix from the method name
                optionListL.add(methodName.substring(methodPrefixLen));
            }
        }

        // optionList and smallOptionList are parallel, so index i names the same option in both.
        // setTrace searches smallOptionList with binarySearch, which needs it sorted.
        Collections.sort(optionListL);
        debug.println(2, "Available tracing options are: {0}", optionListL);

        optionList = (String[])optionListL.toArray(new String[optionListL.size()]);

        smallOptionList = (String[])optionListL.toArray(new String[optionListL.size()]);
        // toLower the items in smallOptionList to be able to compare the incoming
        // variables with them in case insensitive manner.
        for (int i = 0; i < smallOptionList.length; i++) {
            smallOptionList[i] = smallOptionList[i].toLowerCase();
        }
    }

    /**
     * Set/unset a tracing option.
     * 
     * @param optionName the normalized (small case) name of the option (i.e. "classloader").
     * @param value true to set the option, or false to unset it.
     * @throws IllegalArgumentException if no such a method exists.
     */
    public void setTrace(String optionName, boolean value) {
        
        // The name must already be lower case, and any other spelling is rejected.
        if (Arrays.binarySearch(smallOptionList, optionName) < 0) {
            // No such an option
            debug.println(1, "{0} is not in {1}", optionName, smallOptionList);
            throw new IllegalArgumentException("'" + optionName + "' is not a valid tracing option");
        }

        if (value) {
            debug.println(1, "{0} := true", optionName);
            selectedOptions.add(optionName);
        } else {
            debug.println(1, "{0} := false", optionName);
            selectedOptions.remove(optionName);
        }
    }
    

    /**
     * Obtain the list of existing tracing options.
     * 
     * @return the array of available tracing options.
     */
    public String[] getTraceOptions() {
        // Returns a copy so that callers cannot alter the lookup table.
        return smallOptionList.clone();
    }


    /**
     * Set trace options for the passed ProfileConfiguration based
     * on the internal state of this TracingOptions object.
     */
    public void setTraceConfiguration(ProfileConfiguration config) {
        final Class cfgClass = config.getClass();
        final Class[] argType = {boolean.class};
        final Object[] argVal = {Boolean.TRUE};

        // Only selected options are applied, each with true, and unselected options are not reset
        // on config. A failure is reported and the loop continues.
        for (int i = 0; i < smallOptionList.length; i++) {
            if (selectedOptions.contains(smallOptionList[i])) {
                final String methodName = methodPrefix + optionList[i];
                try {
                    cfgClass.getMethod(methodName, argType)
                        .invoke(config, argVal);
                } catch (Exception e) {
                    debug.exception(1, e);
                    System.err.println("Cannot set tracing option '" + smallOptionList[i] + "'");
                }
            }
        }
    }

    /**
     * Generate the name of the field which stores the String used as a property
     * key given the argument and return that field's value. The field should be
     * a field in {@link ProfileConfiguration}. For example, for trace option
     * "Retransform" the field is "TRACE_RETRANSFORM". 
     */
    private String getPropertyKey(String traceOption) {
        // For example, "ClassLoader" becomes "TRACE_CLASS_LOADER". Each upper-case letter gets a
        // leading underscore, and other characters are upper-cased.
        StringBuffer fieldName = new StringBuffer("TRACE");

        for (int i = 0; i < traceOption.length(); i++) {
            char nextC = traceOption.charAt(i);
            if (Character.isUpperCase(nextC)) {
                // Any upper case letter in traceName transforms to the combination
                // of "_<upper case letter>" in the field name.
                fieldName.append('_');
                fieldName.append(nextC);
            } else {
                fieldName.append(Character.toUpperCase(nextC));
            }
        }

        String fieldString = fieldName.toString();
        try {
            Field propField = ProfileConfiguration.class.getField(fieldString);
            return (String)propField.get(null);
        } catch (Exception e) {
            debug.exception(1, e);
            // A missing or inaccessible field is reported as ClassFormatError.
            throw new ClassFormatError("ProfileConfiguration should contain a String field " + fieldString);
        }
    }

    /**
     * Initialize this object with the trace properties from the specified properties file.
     */
    public void setFromProperties(PropertiesFile profileProps) {
        for (int i = 0; i < optionList.length; i++) {
            // Every option is overwritten: a missing key or any value other than "true" clears it.
            boolean value = "true".equalsIgnoreCase(profileProps.getProperty(getPropertyKey(optionList[i])));
            setTrace(smallOptionList[i], value);
        }

    }
}
