package com.sun.kvem;

import com.sun.kvem.environment.Debug;

import java.awt.Color;
import java.awt.image.ColorModel;

/**
 * Factory for creating an indexed color model.
 */
public class ColorModelFactory {

    private static Debug debug = Debug.create(ColorModelFactory.class);

    /** 
     * Constructs an indexed color model whose entries range from black to
     * <code>color</code>. The default 24 bit RGB color model is returned
     * instead when <code>size</code> exceeds 65536 or the system property
     * <code>kvem.trueColor</code> is set.
     *
     * @param size the number of entries in the indexed color model
     * @param packedChannels whether the index bits are split among the red,
     *     green and blue channels
     * @param gamma the gamma correction factor (1.0 means no correction)
     * @param color the color of full intensity
     * @return an indexed color model given the input parameters
     */
    public static ColorModel createColorModel(int size, boolean packedChannels, float gamma, Color color) {
        final int order;
        
        // Grow the table to at least 256 entries; order is how many
        // consecutive entries share the same color

        final int width = 1;
        
        // Example: size 4 doubles to pow 256 with order 64, and size 100 gives pow 400 with order
        // 4. Since pow always equals size times order, each of the size colors fills exactly order
        // entries. size must be positive, or this loop never ends.
        int pow = size;
        int log = width;
        while ( pow < 256 ) { pow *= 2; log *= 2; }
        order = log;
            
        // Boolean.getBoolean reads the JVM system property, not the Device properties, and only
        // the text "true" in any letter case enables it.
        if (size > 65536 || Boolean.getBoolean("kvem.trueColor")) {
            debug.println(1, "Using a 24 bit RGB color model");
            return ColorModel.getRGBdefault();
        } else {
            int maxRed   = color.getRed(); 
            int maxGreen = color.getGreen(); 
            int maxBlue  = color.getBlue(); 
        
            byte[] redTable   = new byte[ pow ];
            byte[] greenTable = new byte[ pow ];
            byte[] blueTable  = new byte[ pow ];

            // Index width in bits, rounded up: pow 256 gives 8 and pow 400 gives 9.
            int bits = (int)Math.ceil(Math.log(pow) / Math.log(2));

            // Split the index bits among the red, green and blue channels
            if (packedChannels) {
                // Blue gets the fewest bits, and red and then green take the remainder. So 8 bits
                // split as red 3, green 3 and blue 2, which is 8, 8 and 4 levels.
                int redDepth  = bits/3;
                int greenDepth = bits/3;
                int blueDepth = bits/3;
                
                redDepth += bits % 3 > 0 ? 1 : 0;
                greenDepth += bits % 3 > 1 ? 1 : 0;
        
                int redLevels = (int)Math.pow(2, redDepth);
                int greenLevels = (int)Math.pow(2, greenDepth); 
                int blueLevels = (int)Math.pow(2, blueDepth);
                
                // Red sits in the high index bits, then green, then blue in the low bits. With the
                // 3/3/2 split the masks are red 0xE0, green 0x1C and blue 0x03.
                int blueShift = 0;
                int greenShift = blueDepth;
                int redShift = blueDepth + greenDepth;
                
                int blueMask  = (blueLevels - 1);
                int greenMask = (greenLevels - 1) << greenShift;
                int redMask   = (redLevels - 1) << redShift;
                
                for ( int i = 0; i < pow; i += order ) {
                    
                    int redIndex   = (i & redMask) >> redShift;
                    int greenIndex = (i & greenMask) >> greenShift;
                    int blueIndex  = (i & blueMask) >> blueShift;

                    // Levels scale linearly, so the top level reaches the full channel of color.
                    // The one-level case stays 0 instead of dividing by zero.
                    int red   = redLevels == 1 ? 0 : redIndex*maxRed/(redLevels - 1);
                    int green = greenLevels == 1 ? 0 : greenIndex*maxGreen/(greenLevels - 1);
                    int blue  = blueLevels == 1 ? 0 : blueIndex*maxBlue/(blueLevels - 1);

                    int r = red;
                    int g = green;
                    int b = blue;
                    
                    for ( int j = 0; j < order; j++ ) {
                        redTable[ i+j ]   = (byte)r;
                        greenTable[ i+j ] = (byte)g;
                        blueTable[ i+j ]  = (byte)b;
                    }
                }
            } else {
                // Entries ramp from black to color. factor runs from 0 to size-1, so size 4 yields
                // 0, 1/3, 2/3 and full intensity, each repeated order times.
                for ( int i = 0; i < pow; i += order ) {
                    int factor = i / order;

                    // Integer division truncates: with maxRed 255, size 4 and factor 1 this gives
                    // 85.
                    int red   = factor * maxRed / (size - 1);
                    int green = factor * maxGreen / (size - 1);
                    int blue  = factor * maxBlue / (size - 1);

                    int r = red;
                    int g = green;
                    int b = blue;

                    for ( int j = 0; j < order; j++ ) {
                        redTable[ i+j ]   = (byte)r;
                        greenTable[ i+j ] = (byte)g;
                        blueTable[ i+j ]  = (byte)b;
                    }
                }
            }
            
            // Apply gamma correction when the factor is not 1

            if (gamma != 1.0f) {
                debug.println(1, "Gamma level {0}", String.valueOf(gamma));

                // Channels are passed as 0 to 255 ints because Java bytes are signed.
                GammaCorrector gammaCorrector = new GammaCorrector(gamma);
                for (int i = 0; i < pow; i++) {
                    Color gammaColor = gammaCorrector.correct(
                        byteToUnsignedInt(redTable[i]),  
                        byteToUnsignedInt(greenTable[i]),
                        byteToUnsignedInt(blueTable[i])
                    );
                         
                    redTable[i]   = (byte)gammaColor.getRed();
                    greenTable[i] = (byte)gammaColor.getGreen();
                    blueTable[i]  = (byte)gammaColor.getBlue();
                }
            }

            if (debug.level(2)) {
                for (int i=0; i < pow; i++) {
                    System.out.println("#" + i + " -> (" + 
                                       byteToUnsignedInt(redTable[i]) + ", " +
                                       byteToUnsignedInt(greenTable[i]) + ", " +
                                       byteToUnsignedInt(blueTable[i]) + ")"
                    );
                }
            }
            return new KvemIndexColorModel(bits, pow, redTable, greenTable, blueTable);
        }
    }

    /** Converts a byte to an unsigned integer. */
    private static int byteToUnsignedInt(byte b) {
        // Example: (byte)200 is -56, which becomes 200.
        return b < (byte)0 ? b + 256 : (int)b;
    }
}
