/*
 * Checks whether a string is a host name or a dotted IPv4 address. The first dot-separated token
 * picks the mode: if it parses as an integer from 0 to 255, exactly four such tokens are required;
 * otherwise every token must hold only letters, digits, '-' or '_' and at least one letter. Empty
 * labels are caught afterwards by checking the raw string.
 */
package com.sun.kvem.util;

import java.util.StringTokenizer;

public class InetUtils
{
    private static boolean isValidNumberElement(String s)
    {
        try
        {
            int i = Integer.parseInt(s);
            if ( i<0 || i>255 ) return false;
        }
        catch( NumberFormatException  nfe)
        {
            return false;
        }

        return true;
    }

    private static boolean isValidNameElement(String s)
    {
        boolean hasLetter = false;

        for( int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);

            if (Character.isLetter(c))
            {
                hasLetter = true;
            }

            else if ( !Character.isDigit(c) &&
                      ("-_".indexOf(c) == -1) )
                    {
                        return false;
                    }
        }

        // An all-digit label such as "123" in "a.123" fails here.
        return hasLetter;
    }

    /**
     * Check whether the string is a valid host name or dotted IP address
     */
    public static boolean isValidHostName(String host)
    {
        if ( host == null ) return false;

        StringTokenizer st = new StringTokenizer(host, ".");

        if ( !st.hasMoreTokens() ) return false;

        boolean ip_type = isValidNumberElement(st.nextToken());
        // The tokenizer is rebuilt because reading the first token consumed it, and countTokens
        // and the loops below need every token.
        st = new StringTokenizer(host, ".");

        if ( ip_type )
        {
            // Validate IP address
            if ( st.countTokens() != 4 ) return false;

            while ( st.hasMoreTokens() )
            {
                String number =st.nextToken();

                if ( !isValidNumberElement(number) ) return false;
            }

        }
        else
        {
            // Check host name
            while ( st.hasMoreTokens() )
            {
                String str = st.nextToken();
                if ( !isValidNameElement(str) ) return false;
            }
        }

        // StringTokenizer skips empty tokens, so ".a", "a." and "a..b" would pass the loops above;
        // these checks reject them.
        if ( host.startsWith(".") ) return false;
        if ( host.endsWith(".") ) return false;
        if ( host.indexOf("..") != -1 ) return false;

        return true;
    }
}
