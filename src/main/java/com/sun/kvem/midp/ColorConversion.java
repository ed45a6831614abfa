package com.sun.kvem.midp;

import com.sun.kvem.Screen;

import java.awt.image.RGBImageFilter;

/**
 * Utility class to convert from MIDP color format to the one used in the
 * Simulator. Handles conversion for 8 bit ARGB colors to the used one for 
 * different depths.
 * 
 */
class ColorConversion extends RGBImageFilter {
    /**
     * The 8-bit tables return the screen shade already shifted into its ARGB position, so
     * filterRGB only ORs four lookups. The 5/6/5 tables return unshifted 0..255 bytes.
     */
    private final int[] aConvTable8;
    private final int[] rConvTable8;
    private final int[] gConvTable8;
    private final int[] bConvTable8;

    private final int[] rConvTable5;
    private final int[] gConvTable6;
    private final int[] bConvTable5;

    /**
     * Init color conversion arrays. Used arrays depends on depth color of the
     * Screen.
     */
    public ColorConversion(Screen screen) {
        // filterRGB ignores x and y, so RGBImageFilter may filter the entries of an
        // IndexColorModel instead of every pixel.
        canFilterIndexColorModel = true;

        int colorCount = screen.getColorCount();
        int alphaLevelCount = screen.getAlphaLevelCount();
        // This is the number of bits needed for colorCount, e.g. 65536 colors need 16.
        int colorsBitsCount = (int)Math.ceil(Math.log(colorCount)
                                             / Math.log(2));

        // Leftover bits go to green first, then to red. Examples: 16 bits give 5/6/5, 12 bits give
        // 4/4/4, 8 bits give 3/3/2.
        int deltaUpBitsCount = ((colorsBitsCount % 3) > 1) ? 1 : 0;
        int deltaDownBitsCount = ((colorsBitsCount % 3) > 0) ? 1 : 0;

        int redBitsCount = colorsBitsCount / 3 + deltaUpBitsCount;
        int greenBitsCount = colorsBitsCount / 3 + deltaDownBitsCount;
        int blueBitsCount = colorsBitsCount / 3;

        int redLevels = 1 << redBitsCount;
        int greenLevels = 1 << greenBitsCount;
        int blueLevels = 1 << blueBitsCount;

        // special case when image has 1bit alpha
        if (alphaLevelCount == 2) {
            // With two alpha levels only a fully opaque input (255) stays opaque; every other
            // alpha value becomes transparent.
            aConvTable8 = new int[256];
            for (int i = 0; i < 255; i++) {
                aConvTable8[i] = 0;
            }
            aConvTable8[255] = 255 << 24;
        } else {
            aConvTable8 = createConversionTable
                (256, alphaLevelCount, 24);
        }

        rConvTable8 = createConversionTable(256, redLevels, 16);
        gConvTable8 = createConversionTable(256, greenLevels, 8);
        bConvTable8 = createConversionTable(256, blueLevels, 0);

        rConvTable5 = createConversionTable(32, redLevels, 0);
        gConvTable6 = createConversionTable(64, greenLevels, 0);
        bConvTable5 = createConversionTable(32, blueLevels, 0);
    }

    /**
     * The method to implement for the RGBImageFilter interface.
     * Convertion form MIDP color to the color of the Screen object.
     * 
     * @param x            ignored
     * @param y            ignored
     * @param pixel        input color
     * @return            the color used in Screen
     */
    public int filterRGB(int x, int y, int pixel) {
        // The unsigned shift keeps the alpha index in 0..255; a signed shift would make it
        // negative for alpha 128 and above.
        return aConvTable8[pixel >>> 24]
            | rConvTable8[(pixel & 0xff0000) >> 16]
            | gConvTable8[(pixel & 0xff00) >> 8]
            | bConvTable8[pixel & 0xff];
    }

    /**
     * Converts 16 bit image to 4 bytes per pixel format.
     * 
     * @param src    16 bit image data
     * @param dest    converted image data 
     */
    public void filterPixelsToDestination16(byte[] src, byte[][] dest) {
        for (int i = 0, is = 0; i < dest.length; i++) {
            // Each pair of source bytes is one little-endian pixel, low byte first, and becomes
            // four destination bytes in alpha, blue, green, red order. src runs on continuously
            // across destination rows. The low byte is masked against sign extension, and the
            // masks below drop the high byte's sign bits.
            for (int id = 0; id < dest[i].length;) {
                // src has 16 bit colors in 565 format
                int pixel = ((src[is+1] << 8) | (src[is] & 0xff));
                
                // alpha is always opaque
                dest[i][id++] = (byte)255;
                dest[i][id++] = (byte)bConvTable5[(pixel & 0x1f)];
                dest[i][id++] = (byte)gConvTable6[(pixel >> 5) & 0x3f];
                dest[i][id++] = (byte)rConvTable5[(pixel >> 11) & 0x1f];

                is += 2;
            }
        }
    }
    
    /**
     * Converts 32 bit image to int pixel format.
     * 
     * @param src    32 bit image data
     * @param srcIndex    starting pixel position in src
     * @param srcLineLength length of the line of image in src
     * @param destBuffer    converted image data 
     * @param destIndex    starting postion in destBuffer with converted data
     * @param destLineLength length of the line of image in destBuffer 
     * @param width
     * @param height
     */
    public void filterPixelsToDestination32(byte[] src, int srcIndex, 
                                            int srcLineLength, int[] destBuffer,
                                            int destIndex, int destLineLength,
                                            int width, int height) {
        // width length of filtered image
        int srcScanDelta = srcLineLength - width << 2;
        // srcScanDelta reads as (srcLineLength - width) << 2, since - binds tighter than <<. It is
        // the number of bytes skipped from the end of one row to the start of the next: line 100,
        // width 40 gives 240. destScanDelta counts ints.
        int destScanDelta = destLineLength - width;
        // srcIndex counts pixels, and each pixel is four bytes.
        int i = srcIndex << 2;
        for (int y = 0; y < height; y++) {

             for (int x = 0; x < width; x++) {
                 // The source bytes of each pixel are in blue, green, red, alpha order.
                 destBuffer[destIndex++] =
                     aConvTable8[src[i + 3] & 0xff]
                     | rConvTable8[src[i + 2] & 0xff]
                     | gConvTable8[src[i + 1] & 0xff]
                     | bConvTable8[src[i] & 0xff];
                 i += 4;
             }
             i += srcScanDelta;
             destIndex += destScanDelta;
         }
    }

    /**
     * Creates color conversion table from size shades to native
     * Java color model.
     *
     * @param size    number of colors in table
     * @param levels    number of supported bit depth levels
     * @param shift    bit shift applied to each table value
     */
    public static int[] createConversionTable(int size, int levels, int shift) {
        // Each entry is the input mapped to one of levels evenly spaced shades, scaled back to
        // 0..255 and then shifted.
        int[] table = new int[size];
        int levelShades = (levels - 1);
        int delta = levelShades / 2;
        // A table smaller than the level count rounds each input to a level first. Example: 32
        // entries and 256 levels give entry 31 = ((31*255+15)/31*255+127)/255 = 255.
        if (size < levels) {
            int sizeShades = (size - 1);
            int deltaS = sizeShades / 2;
            for (int i = 0; i < size; i++) {
                table[i] = (((i * levelShades + deltaS) / sizeShades)
                           * 255 + delta) / levelShades << shift;
            }
        } else {
            // Input i falls on level i*levels/size. Example: size 256 and levels 32 put inputs
            // 0..7 on level 0 and inputs 248..255 on level 31, which scales to 255.
            for (int i = 0; i < size; i++) {
                table[i] = ((i * levels / size) * 255 + delta)
                                            / levelShades << shift;
            }
        }

        return table;
    }
}
