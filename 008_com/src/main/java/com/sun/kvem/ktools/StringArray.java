package com.sun.kvem.ktools;

/**
 * Extendable array of String objects
 */
class StringArray {

	/**
	 * Starts with room for 4 and grows to powers of two.
	 */
	private String[] data = new String[4];

	private int elementCount = 0;

	/**
	 * returns a power of two that is higher than the parameter
	 */
	private int roundToAPowerOfTwo(int parameter){
		// Yields the next power of two strictly above the parameter: 4 gives 8, 5 gives 8, 8 gives
		// 16, 0 gives 1.
		int returnValue= 1;
		while (parameter > 0){
			parameter /= 2;
			returnValue *= 2;
		}
		return returnValue;
	}

	/**
	 * sets the capacity to be at least the given number
	 */
	public void ensureCapacity(int minimum){
		int newCapacity;
		if (data.length < minimum){
			newCapacity = roundToAPowerOfTwo(minimum);
			String[] newData = new String[newCapacity];
			System.arraycopy(data,0, newData, 0, elementCount);
			data = newData;

		};
	}

	/**
	 * appends the given string to the publicly used area of this array
	 */
	public void append(String s){
		ensureCapacity(elementCount +1);
		data[elementCount] = s;
		elementCount++;
	}

	/**
	 * appends the given string array to the publicly used area of this array
	 */
	public void append(String[] a){
		ensureCapacity(elementCount + a.length);
		System.arraycopy(a, 0, data, elementCount, a.length);
		elementCount += a.length;

	}

	/**
	 * gets the underlying data array (not limited to publicly used area)
	 */
	public String[] getData(){
		// Returns null when empty; otherwise the whole backing array, including unused null slots.
		return elementCount == 0 ? null : data;
	}

	public String[] toStringArray(){
		String[] a = new String[elementCount];
		System.arraycopy(data, 0, a, 0, elementCount);
		// An empty array gives null, not a zero-length array.
		return elementCount == 0 ? null : a;
	}

	/**
	 * dumps the publicly used contents in string format
	 */
	public String toString(String startString, String separator,
	                       String endString, boolean quotes){

		StringBuffer sb = new StringBuffer();
		sb.append(startString);
		for (int i=0; i < elementCount; i++){
			if (quotes)
				sb.append('"');
			sb.append(data[i]);
			if (quotes)
				sb.append('"');
			// No separator after the last element.
			if (i != elementCount - 1)
				sb.append(separator);
		}
		sb.append(endString);
		return sb.toString();
	}

	/**
	 * dumps the publicly used contents in string format
	 */
	public String toString(){
		return toString(getClass().getName() + "[", ", ", "]", true);
	}
}
