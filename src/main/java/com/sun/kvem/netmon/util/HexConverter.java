package com.sun.kvem.netmon.util;

import java.util.StringTokenizer;

public class HexConverter {

    /**
     * This method convert binary data into hexadecimal text
     * pretty indented.
     * @param indent string to use as left padding.
     * @param aBinary binary data.
     * @return textual representation in hex of aBinary.
     */
    public static String toHex(String indent,byte[] aBinary){
        StringBuffer b = new StringBuffer();
        
        b.append(indent);
        for(int i=0;i<aBinary.length;i++){
            // Masking with 0xff turns a negative byte into 0..255, so -1 prints as "ff" rather
            // than a sign-extended value.
            int aByte = aBinary[i] & 0xff;
            // There is no zero padding, so the value 5 prints as "5", not "05". toBinary still
            // reads it back, because it splits on whitespace.
            b.append(Integer.toHexString(aByte));

            // A line break plus indent follows every 16th byte, and a single space follows the
            // others. The output therefore ends with a trailing space or indent.
            if(i % 16 == 15)
                b.append("\n"+indent);
            else
                b.append(" ");
        }
        return b.toString();
    }

    /**
     * Reads a hexadecimal text and returns its binary representation.
     * @param text hexadecimal text.
     * @return binary representation of text.
     * @throws NumberFormatException if the hexadecimal string can not
     *         be parse correctly.
     */
    public static byte[] toBinary(String text) throws NumberFormatException
    {
        byte binary[] = new byte[0];
        // Tokens split on spaces, newlines, carriage returns and tabs. Blank text gives an empty
        // array.
        StringTokenizer st = new StringTokenizer(text," \n\r\t");
        binary = new byte[st.countTokens()];
        for(int i=0;i<binary.length;i++){
            // The cast keeps the low 8 bits, so "ff" becomes -1, and a token above ff wraps
            // silently instead of failing.
            binary[i] = (byte)Integer.parseInt(st.nextToken(),16);
        }
        return binary;
    }


}
