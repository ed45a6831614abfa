package com.sun.kvem.jsr082.impl;

import java.util.Enumeration;
import java.util.Vector;

/*
 * Stores and processes the push filter information used to decide
 * whether an incoming Bluetooth connection is accepted.
 */

public class BTPushFilter  {

    // Meta characters
    /** Matches well-formed Bluetooth address character */
    private static final char META_CHAR = '?';
    /** Matches a sequence of address or attribute characters */
    private static final char META_ASTERISK = '*';
    /**
     * Separates the address mask from the attribute in a filter and separates the masks inside a
     * blacklist.
     */
    private static final char DELIMITER = ';';

    // Known tags
    private static final String TAG_BLACKLIST = "blacklist=";
    private static final String TAG_AUTHENTICATED = "authenticated";
    private static final String TAG_AUTHORIZED = "authorized";

    // Fields
    private String allowedSender;

    /**
     * The filter is stored in lower case, so accepts() must lower-case the incoming string before
     * comparing.
     */
    public BTPushFilter (String filterStr) {
        allowedSender = filterStr.toLowerCase();
    }

    /**
     * Returns everything after "blacklist=" to the end of the filter, or an empty string when
     * there is no blacklist, which yields no masks.
     */
    private String getBlackList (String filterStr) {
        int blackStart;
        String result;

        blackStart = filterStr.indexOf (TAG_BLACKLIST);
        if (blackStart == -1) {
            result =  new String("");
        } else {
            result = filterStr.substring (blackStart + TAG_BLACKLIST.length());
        }
        return result;
    }

    /**
     * Drops the blacklist part and the one delimiter in front of it. For example,
     * "0012*;blacklist=00ab*" gives "0012*". A filter that starts with "blacklist=" makes the end
     * index -1, so substring throws.
     */
    private String getDirectFilter (String filterStr) {
        int blackStart;
        String result;

        blackStart = filterStr.indexOf (TAG_BLACKLIST);
        if (blackStart == -1) {
            result = filterStr;
        } else {
            result = filterStr.substring (0, blackStart - 1);
        }
        return result;
    }

    /**
     * Splits on ';' with no trimming. A trailing ';' adds no empty mask, but ";;" adds an empty
     * mask, and an empty mask matches only an empty address.
     */
    private Vector getBlacklistMasks (String blacklistStr) {
        Vector result = new Vector();
        int start = 0, end;
        while (start < blacklistStr.length()) {
            end = blacklistStr.indexOf (DELIMITER, start);
            if (end == -1) {
                result.addElement (blacklistStr.substring (start));
                start = blacklistStr.length();
                break;
            }
            result.addElement (blacklistStr.substring (start, end));
            start = end + 1;
        }
        return result;
    }

    /**
     * Determines if incoming string <BT address>[;attr2;attr3]
     * pass this filter.
     * @param incomingString the incoming string of the form <BT address>[;attr]
     * @return this filter will pass this incoming string or no.
     */
    public boolean accepts (String incomingString) {
        int startPos, endPos;
        String localFilter, currentFilter, listItem;
        Enumeration blackList;

        // Convert all to lower case - we are case insensitive
        String request = incomingString.toLowerCase();

        // Incoming string used as connection id, it can contain <BT address>;attr
        // In this case address and attribute will be obtained from connectionid
        startPos = 0;
        // Only the first ';' splits the request, so everything after it, including further ';'
        // characters, becomes one attribute string.
        endPos = request.indexOf (DELIMITER, startPos);
        String requestAddr;
        String requestAttr;
        if (endPos == -1) {
            requestAddr = request;
            requestAttr = "";
        } else {
            requestAddr = request.substring (0, endPos);
            requestAttr = request.substring (endPos + 1);
        }

        // If remote device is in blacklist, return false
        blackList = getBlacklistMasks (getBlackList (allowedSender)).elements();
        // Blacklist checks come first, so a listed address is rejected even if the direct filter
        // would accept it.
        for (; blackList.hasMoreElements();) {
            listItem = (String)blackList.nextElement();
            if (matches (requestAddr, listItem)) {
                return false;
            }
        }
        //parsing filter string to request address and attribute
        localFilter = getDirectFilter (allowedSender);
        // As with the request, the first ';' separates the address mask from the attribute.
        startPos = 0;
        endPos = localFilter.indexOf (DELIMITER, startPos);
        if (endPos == -1) {
            currentFilter = localFilter;
            listItem = "";
        } else {
            currentFilter = localFilter.substring (0, endPos);
            listItem = localFilter.substring (endPos + 1);
        }
        // The attribute must be exactly equal. A filter with no attribute accepts only requests
        // with no attribute, and "authorized" does not satisfy a filter asking for
        // "authenticated".
        if (listItem.compareTo (requestAttr) != 0) {
            return false;
        }
        if (matches (requestAddr, currentFilter)) {
            return true;
        }
        return false;
    }

    /**
     * Determines if filter string matches the input string.
     * @param inputStr the String tested for match
     * @param filter a String against which inputStr is matched
     * @return true if inputStr matches filter string, else false
     */
    private boolean matches(String inputStr, String filter) {
        // Glob-style matching with backtracking. '*' matches any run of characters, including
        // none, and '?' matches exactly one character.
        int illegal;
        int filterIndex;
        int astStart;
        int astFilterIndex;
        int stringIndex;

        if (inputStr == null || filter == null) {
            return false;
        }
        // Reference equality is only a shortcut; equal contents that are different objects still
        // reach the loop.
        if (inputStr == filter) {
            return true;
        }

        // astStart is the input position where the last '*' started matching. astFilterIndex is
        // the position of that '*' in the filter, or -1 when no '*' has been seen yet.
        illegal = -1;
        stringIndex = 0;
        astStart = 0;
        astFilterIndex = illegal;
        for (filterIndex = 0;
            ! ((stringIndex == inputStr.length ()) &&
            (filterIndex == filter.length ()));
            ++stringIndex, ++filterIndex) {

            // The filter ran out before the input did. Backtrack so the last '*' swallows one more
            // input character, or fail if there is no '*'.
            if (filterIndex == filter.length()) {
                if (astFilterIndex == illegal) {
                    return false;
                }
                // Let the last asterisk absorb one more character
                stringIndex = astStart++;
                filterIndex = astFilterIndex;
            } else if (filter.charAt (filterIndex) ==
                    META_ASTERISK) {

                // Start by letting this '*' match nothing. Decrementing keeps stringIndex in place
                // because the loop increments it again.
                astStart = stringIndex;
                astFilterIndex = filterIndex;
                // For loop will increase
                --stringIndex;
            } else if (stringIndex == inputStr.length ()) {
                return false;
            } else if (filter.charAt (filterIndex) ==
                    inputStr.charAt (stringIndex) ||
                    filter.charAt (filterIndex) == META_CHAR) {
                //Current character matches.
            } else if (astFilterIndex != illegal) {
                // A mismatch after a '*'. Retry with that '*' covering one more character. For
                // example, "a*c" against "abbc" backtracks twice before 'c' lines up.
                stringIndex = astStart++;
                filterIndex = astFilterIndex;
                //Try one more variant
            } else {
                //Dead end
                return false;
            }
        }//end of for loop
        return true;
    }

    @Override
    public String toString() {
        return allowedSender;
    }
}
