package com.sun.kvem.util;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * <code>ArrayUtils</code> provide some additional functions
 * to what is available in <code>java.util.Arrays</code>.
 */
public class ArrayUtils {

    /**
     * Return a common ancestor of two classes, found by walking
     * up both superclass chains together.
     *
     * @param class1 the first class
     * @param class2 the second class
     * @return the common type
     */
    private static Class getCommonType(Class class1, Class class2) {
	// This climbs both chains by one level per step, so if the chains reach the shared ancestor at
	// different depths it can pass it and end at a more general type such as Object. A primitive
	// component with no superclass yields null and then fails.
	while (!class1.isAssignableFrom(class2)) {
	    // The second class may be the more general one.
	    if (class2.isAssignableFrom(class1)) {
		return class2;
	    }

	    class1 = class1.isInterface() ? Object.class : class1.getSuperclass();
	    class2 = class2.isInterface() ? Object.class : class2.getSuperclass();
	}

	return class1;
    }

    /**
     * Concatenate two arrays.
     *
     * @param array1 the first array
     * @param array2 the second array
     * @return a new array with the values from both arrays
     */
    public static Object concatenate(Object array1, Object array2) {
	int length1 = Array.getLength(array1);
	int length2 = Array.getLength(array2);
	
	Class class1 = array1.getClass().getComponentType();
	Class class2 = array2.getClass().getComponentType();
	Class commonType = getCommonType(class1, class2);

	// The result's component type is the common type, so mixing String[] and Integer[] still gives
	// an array that can hold both.
	Object values = Array.newInstance(commonType, length1 + length2);

	System.arraycopy(array1, 0, values, 0, length1);
	System.arraycopy(array2, 0, values, length1, length2);

	return values;
    }

    /**
     * Remove an index from an array.
     *
     * @param array the array
     * @param index the index to remove
     * @return a new array with the specified index removed
     */
    public static Object removeIndex(Object array, int index) {
	Class componentType = array.getClass().getComponentType();
	int length = Array.getLength(array);
	Object values = Array.newInstance(componentType, length-1);

	// The index must be in range 0..length-1; an empty array fails earlier, on the negative size
	// in newInstance.
	System.arraycopy(array, 0, values, 0, index);
	System.arraycopy(array, index+1, values, index, length-index-1);
	return values;
    }

    /**
     * Add an element to an array.
     *
     * @param array the array
     * @param element the element
     * @return a new array, with the element added
     */
    public static Object[] add(Object[] array, Object element) {
        // Keeping the runtime component type keeps the result castable back to the caller's array
        // type.
        Object[] values = (Object[])Array.newInstance(array.getClass().getComponentType(),
                                                      array.length + 1);
        System.arraycopy(array, 0, values, 0, array.length);
        values[array.length] = element;
        return values;
    }

    /**
     * Return the index of an element in an array.
     *
     * @param array the array
     * @param element the element to look for
     * @return the index, or -1 if not present
     */
    public static int getIndex(Object[] array, Object element) {
        for (int i = 0; i < array.length; i++) {
            // Null elements are matched by identity, since equals cannot be called on null.
            if (element == null) {
                if (array[i] == null) {
                    return i;
                }
            } else {
                if (element.equals(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Remove an element from an array.
     *
     * @param array the array
     * @param element the element
     * @return a new array without the element, or the same array if absent
     */
    public static Object[] remove(Object[] array, Object element) {
	int index = getIndex(array, element);
	if (index != -1) {
	    return (Object[])removeIndex(array, index);
	} else {
	    // When the element is absent the same instance is returned, not a copy.
	    return array;
	}
    }

    /**
     * Return a subarray of an array.
     *
     * @param array the array
     * @param startIndex the starting index
     * @param length the length of the subarray
     * @return the new array
     */
    public static Object subarray(Object array, int startIndex, int length) {
	Object values = Array.newInstance(array.getClass().getComponentType(), length);
	System.arraycopy(array, startIndex, values, 0, length);
	return values;
    }

    /**
     * Return a subarray of an array.
     *
     * @param array the array
     * @param startIndex the starting index
     * @return the new array
     */
    public static Object subarray(Object array, int startIndex) {
	return subarray(array, startIndex, Array.getLength(array) - startIndex);
    }

    /**
     * Create a new array from a collection.
     *
     * @param elements the collection of elements
     * @param componentType the desired component type of the array
     * @return the new array
     */
    public static Object[] create(Collection elements, Class componentType) {
	// Giving toArray an array of exactly the right size makes it fill that array, so the result
	// has the requested component type.
	return elements.toArray((Object[])Array.newInstance(componentType, elements.size()));
    }
}
