/*
 * Color model for PNG images whose transparency comes from one transparent color (a tRNS chunk)
 * instead of a stored alpha channel. Each pixel is an array of 1 (gray) or 3 (RGB) samples: bytes
 * up to 8 bits per sample, shorts above. Alpha is never stored; getComponents derives it, giving
 * full alpha unless every color sample equals the transparent color. getRGB and
 * getDataElements(int, Object) convert between packed ARGB and samples by rescaling between 8 bits
 * and the sample depth. They share the tmpComponents scratch buffer, so the methods using it are
 * synchronized; methods taking a single int pixel throw because a pixel spans several samples.
 */
package com.sun.kvem.png;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class PNGTRNSColorModel extends ColorModel {
    /**
     * Largest sample value, (1<<bitDepth)-1, e.g. 255 at depth 8 or 15 at depth 4; it is both the
     * scaling divisor and the mask that strips sign extension from stored samples.
     */
    private int mask;
    private int bitDepth;
    /**
     * The nc color samples that mark a pixel as fully transparent.
     */
    private int[] transparent;
    private boolean isGrayScale;
    /**
     * Scratch space of nc+1 slots (colors plus derived alpha); concurrent callers would overwrite
     * each other's values without the object lock.
     */
    private int[] tmpComponents;

    /**
     * Counts the alpha component too, so 2 or 4 components of bitDepth bits each, e.g. RGB at 8
     * bits gives 32.
     */
    private static int calculatePixelBits(int bitDepth,
                                          boolean isGrayScale) {
        return isGrayScale ? (2 * bitDepth) : (4 * bitDepth);
    }

    /**
     * One bit size per component, alpha last, all equal to bitDepth.
     */
    private static int[] calculateBits(int bitDepth, boolean isGrayScale) {
        int componentCount = isGrayScale ? 2 : 4;

        int[] res = new int[componentCount];

        for(int i = 0; i < componentCount; i++) {
            res[i] = bitDepth;
        }

        return res;
    }

    public PNGTRNSColorModel(int bitDepth, boolean isGrayScale,
                             int[] transparent) {
        // The transfer type must agree with the byte[] or short[] casts in getComponents and
        // getDataElements: bytes for depths up to 8, ushort above.
        super(calculatePixelBits(bitDepth, isGrayScale), // pixel bits
              calculateBits(bitDepth, isGrayScale), // RGB/RGBA bits
              ColorSpace.getInstance(isGrayScale ?
                                     ColorSpace.CS_GRAY :
                                     ColorSpace.CS_sRGB), // color space
              true, // has alpha
              false, // alpha premultiplied
              TRANSLUCENT, // alpha channel is not
                           // translucent/opaque/bitmask
                           // but arbitrary
              bitDepth <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT); // transfer type

        // nc counts color components only, taken from the color space: 1 for gray, 3 for sRGB.
        int nc = getNumColorComponents();

        this.bitDepth = bitDepth;
        this.isGrayScale = isGrayScale;

        mask = (1<<bitDepth)-1;

        this.transparent = new int[nc];
        // The extra slot holds the derived alpha.
        this.tmpComponents = new int[nc+1];
        
        setTransparentComponents(transparent);
    }

    /**
     * Copies only the first nc entries, so an extra alpha entry is ignored; an array shorter than
     * nc makes arraycopy throw IndexOutOfBoundsException.
     */
    public void setTransparentComponents(int[] transparent) {
        System.arraycopy(transparent, 0,
                         this.transparent, 0,
                         getNumColorComponents());
    }
    
    public int[] getTransparentComponents() {
        // A clone, so callers cannot change the stored color.
        return transparent.clone();
    }

    /**
     * Round trip through scaled samples; the alpha byte of rgb is dropped because only nc entries
     * are copied. At depth 4 RGB, rgb 0x00FF8000 becomes samples 15, 8, 0.
     */
    public synchronized void setTransparentRGB(int rgb) {
        setTransparentComponents(getComponents(getDataElements(rgb, null),
                                               tmpComponents, 0));
    }

    public int getTransparentRGB() {
        // The samples match transparent by construction, so the result always has alpha 0.
        return getRGB(getDataElements(transparent, 0, null));
    }
    
    /**
     * Like the other single-int overrides, this throws because one pixel spans several array
     * elements.
     */
    public int getRed(int pixel) {
        throw new IllegalArgumentException("More than one component per pixel");
    }
    
    public int getGreen(int pixel) {
        throw new IllegalArgumentException("More than one component per pixel");
    }
    
    public int getBlue(int pixel) {
        throw new IllegalArgumentException("More than one component per pixel");
    }
    
    public int getAlpha(int pixel) {
        throw new IllegalArgumentException("More than one component per pixel");
    }
    
    public int getRGB(int pixel) {
        throw new IllegalArgumentException("More than one component per pixel");
    }
    
    /**
     * Each channel getter runs a full getRGB conversion and extracts one byte.
     */
    public int getRed(Object inData) {
        return (getRGB(inData) >> 16) & 0xff;
    }
    
    public int getGreen(Object inData) {
        return (getRGB(inData) >> 8) & 0xff;
    }
    
    public int getBlue(Object inData) {
        return getRGB(inData) & 0xff;
    }
    
    public int getAlpha(Object inData) {
        return (getRGB(inData) >> 24) & 0xff;
    }
    
    /**
     * Each sample is scaled to 0..255 rounding to nearest, (c*255 + mask/2)/mask; at depth 4, c=7
     * gives (1785+7)/15 = 119. Alpha is 0 or mask, so it becomes 0 or 255.
     */
    public synchronized int getRGB(Object inData) {
        int[] components = getComponents(inData, tmpComponents, 0);

        int red, green, blue, alpha;

        if(isGrayScale) {
            // components[0] -- gray
            // components[1] -- alpha
            
            int v = (components[0] * 255 + (mask>>1))/mask;

            // Gray is copied to all three channels.
            red = v;
            green = v;
            blue = v;
            alpha = (components[1] * 255 + (mask>>1))/mask;
        } else {
            // components[0] -- red
            // components[1] -- green
            // components[2] -- blue
            // components[3] -- alpha

            red = (components[0] * 255 + (mask>>1))/mask;
            green = (components[1] * 255 + (mask>>1))/mask;
            blue = (components[2] * 255 + (mask>>1))/mask;
            alpha = (components[3] * 255 + (mask>>1))/mask;
        }
        
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
    
    /**
     * The inverse scaling (v*mask+127)/255 rounds into the sample range; at depth 4, green 128
     * gives 2047/255 = 8.
     */
    public synchronized Object getDataElements(int rgb, Object obj) {
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;
        int alpha = (rgb >> 24) & 0xff;
        
        if(isGrayScale) {
            // components[0] = gray
            // components[1] = alpha
            
            int gray = (299*red + 587*green + 114*blue+500)/1000;
            // Gray uses luma weights 299, 587, 114 per thousand, rounded; pure red gives
            // (76245+500)/1000 = 76, and at depth 8, (76*255+127)/255 = 76.
            tmpComponents[0] = (gray * mask + 127)/255;
            // This alpha slot is filled but getDataElements(int[], int, Object) copies only the nc
            // color entries, so it is dropped.
            tmpComponents[1] = (alpha * mask + 127)/255;
        } else {
            // components[0] = red
            // components[1] = green
            // components[2] = blue
            // components[3] = alpha

            tmpComponents[0] = (red * mask + 127)/255;
            tmpComponents[1] = (green * mask + 127)/255;
            tmpComponents[2] = (blue * mask + 127)/255;
            tmpComponents[3] = (alpha * mask + 127)/255;
        }

        // A non-null obj is reused and must already be a byte[] or short[] of at least nc entries.
        return getDataElements(tmpComponents, 0, obj);
    }
    
    public int[] getComponents(int pixel, int[] components, int offset) {
        throw new IllegalArgumentException("More than one component per pixel");
    }

    /**
     * Masking undoes sign extension: byte 0xC8 reads as -200, and -200 & 255 gives 200; shorts
     * above 32767 are restored the same way.
     */
    public int[] getComponents(Object pixel, int[] components, int offset) {
        int nc = getNumColorComponents();

        if(components == null) {
            // Room for the alpha slot at offset+nc; a caller-supplied array must also have at
            // least offset+nc+1 entries.
            components = new int[offset+nc+1];
        }

        if(bitDepth <= 8) {
            byte[] bpixel = (byte[])pixel;
            
            for(int i = 0; i < nc; i++) {
                components[offset + i] = ((int)bpixel[i]) & mask;
            }
        } else {
            short[] spixel = (short[])pixel;

            for(int i = 0; i < nc; i++) {
                components[offset + i] = ((int)spixel[i]) & mask;
            }
        }

        // i counts leading samples equal to the transparent color and reaches nc only when all
        // match, giving alpha 0; with transparent (15,8,0), pixel (15,8,1) stops at i=2 and gets
        // alpha mask.
        int i = 0;

        while(i < nc && components[offset+i] == transparent[i])i++;

        components[offset + nc] = ((i == nc) ? 0 : mask);

        return components;
    }
    
    public int getDataElement(int[] components, int offset) {
        throw new IllegalArgumentException("More than one component per pixel");
    }

    /**
     * Writes only the nc color entries and ignores alpha at offset+nc; the narrowing casts keep
     * the low bits, which getComponents reads back through mask.
     */
    public Object getDataElements(int[] components, int offset, Object obj) {
        int nc = getNumColorComponents();

        if(bitDepth <= 8) {
            byte[] bpixel;

            if(obj != null) {
                bpixel = (byte[])obj;
            } else {
                bpixel = new byte[nc];
            }

            for(int i = 0; i < nc; i++) {
                bpixel[i] = (byte)components[offset + i];
            }

            return bpixel;
        } else {
            short[] spixel;

            if(obj != null) {
                spixel = (short[])obj;
            } else {
                spixel = new short[nc];
            }

            for(int i = 0; i < nc; i++) {
                spixel[i] = (short)components[offset + i];
            }

            return spixel;
        }
    }

    public int getDataElement(float[] normComponents, int normOffset) {
        throw new IllegalArgumentException("More than one component per pixel");
    }

    /**
     * Accepts any ComponentSampleModel with exactly nc bands and this transfer type whose bands
     * each hold at least bitDepth bits.
     */
    public boolean isCompatibleSampleModel(SampleModel sm) {
        int nc = getNumColorComponents();
        if ((sm instanceof ComponentSampleModel) &&
            (sm.getNumBands() == nc) && (sm.getTransferType() == transferType)) {
            for(int i = 0; i < nc; i++) {
                if (sm.getSampleSize(i) < bitDepth) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same test as isCompatibleSampleModel, but the transfer type comes from the raster.
     */
    public boolean isCompatibleRaster(Raster raster) {
        int nc = getNumColorComponents();
        SampleModel sm = raster.getSampleModel();
        if ((sm instanceof ComponentSampleModel) &&
            (sm.getNumBands() == nc) && (raster.getTransferType() == transferType)) {
            for(int i = 0; i < nc; i++) {
                if (sm.getSampleSize(i) < bitDepth) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Pixel-interleaved layout with nc samples per pixel at offsets 0..nc-1 and a row stride of
     * nc*w, e.g. 30 elements per row for RGB at width 10.
     */
    public SampleModel createCompatibleSampleModel(int w, int h) {
        int nc = getNumColorComponents();
        int[] bandOffsets = new int[nc];

        for(int i = 0; i < bandOffsets.length; i++) {
            bandOffsets[i] = i;
        }
        
        return new PixelInterleavedSampleModel(getTransferType(), // data type
                                               w, h, // size
                                               nc, // number of components
                                               nc*w, // scanline stride
                                               bandOffsets);
    }
    
    public WritableRaster createCompatibleWritableRaster(int w,
                                                         int h) {
        int nc = getNumColorComponents();
        int[] bandOffsets = new int[nc];

        for(int i = 0; i < bandOffsets.length; i++) {
            bandOffsets[i] = i;
        }
        
        // The null location puts the raster origin at (0,0).
        return Raster.createInterleavedRaster(getTransferType(), // data type
                                              w, h, // size
                                              nc, // number of components
                                              nc*w, // scanline stride
                                              bandOffsets, // band offsets
                                              null); // location
    }
}
