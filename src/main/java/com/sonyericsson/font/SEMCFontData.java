package com.sonyericsson.font;

/**
 * Contains general constants for the Sony Ericsson bitmap font format.
 */
public interface SEMCFontData {

     /** The length of the font header. */
     int HEADER_LENGTH = 8;

     /** The number of characters in the lookup table (65536). */
     int NBR_OF_CHARACTERS = (int)Math.pow(2.0, 16.0);

     /** The ID string in the header. */
     String HEADER_ID = "SEMC";

}
