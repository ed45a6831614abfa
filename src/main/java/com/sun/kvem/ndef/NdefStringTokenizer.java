/*
 * Splits a string into tokens separated by any character of a delimiter set, optionally returning
 * each delimiter as a one-character token. A single cursor, currentPosition, moves forward through
 * the string; hasMoreTokens skips delimiters when they are not returned, and nextToken(String)
 * replaces the delimiter set for that call and all later ones.
 */
package com.sun.kvem.ndef;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class NdefStringTokenizer implements Enumeration {

    private int currentPosition;
    private final int maxPosition;
    private String delimiters;
    private final String delimitersStorage;
    private final boolean retDelims;

    public NdefStringTokenizer(String str) {
    this(str, " \t\n\r\f", false);
    }

    public NdefStringTokenizer(String str, String delim) {
	this(str, delim, false);
    }

    public NdefStringTokenizer(String str, String delim, boolean returnDelims) {
        delimitersStorage  = str;
        delimiters = delim;
        maxPosition = str.length();
	retDelims = returnDelims;
	currentPosition = 0;
    }

    public boolean hasMoreTokens() {
	if (!retDelims) {
	    while ((currentPosition < maxPosition) && 
		   (delimiters.indexOf(delimitersStorage.charAt(currentPosition)) >= 0)) {
		currentPosition++;
	    }
	}
	return (currentPosition < maxPosition);
    }

    /**
     * The new set stays in effect for later calls, and countTokens uses it too.
     */
    public String nextToken(String delim) throws NoSuchElementException {
        delimiters = delim;
	return nextToken();
    }

    public String nextToken() throws NoSuchElementException {
	if ((currentPosition < maxPosition) && 
	    (delimiters.indexOf(delimitersStorage.charAt(currentPosition)) >= 0)) {
	    /*
	     * If it's a delimiter character, return it if
	     * we're returning delimiters.  Otherwise, skip them.
	     */
	    if (retDelims) {
		return delimitersStorage.substring(currentPosition, ++currentPosition);
	    } else {
		// Leaves the cursor on the first non-delimiter or at the end; in ",,ab" with delimiter ","
		// it stops at index 2.
		while ((++currentPosition < maxPosition) && 
		       (delimiters.indexOf(delimitersStorage.charAt(currentPosition)) >= 0)) {
		}
	    }
	}
	if (currentPosition < maxPosition) {
	    int start = currentPosition;
	    // Scans to the next delimiter or the end; for "ab,c" from index 0 it returns "ab" and
	    // leaves the cursor on the comma.
	    while ((++currentPosition < maxPosition) && 
		   (delimiters.indexOf(delimitersStorage.charAt(currentPosition)) < 0)) {
	    }
	    return delimitersStorage.substring(start, currentPosition);
	}
	throw new NoSuchElementException();
    }

    public boolean hasMoreElements() {
	return hasMoreTokens();
    }

    public Object nextElement() throws NoSuchElementException {
	return nextToken();
    }

    /**
     * Counts from the cursor without moving it: each run of non-delimiters is one token, and each
     * delimiter counts separately when delimiters are returned, so "a,,b" with "," gives 2, or 4
     * with delimiters.
     */
    public int countTokens() {
	int count = 0;
	int delimCount = 0;
	    int currpos = currentPosition;
	    boolean token = false;
	    while (currpos < maxPosition)
	    {
		if (delimiters.indexOf(delimitersStorage.charAt(currpos++)) >= 0) 
	        {
	            /*
		     * Count the token ending here and the delimiter
		     * itself.
		     */
		    if (token)
		    {
			++count;
			token = false;
		    }
		    delimCount++; 
		}
		else
		{
		    token = true;
		    while ((currpos < maxPosition) && (delimiters.indexOf(delimitersStorage.charAt(currpos)) < 0))
		    {
			currpos++;
		    }
		}
	    }
	    if (token)
		++count;
	
        return (retDelims)? count + delimCount : count;
    }

} /* end of class NdefStringTokenizer */
