/*
 * Applies a gamma curve to RGB channels in the range 0 to 255: each channel c becomes
 * round(c^(1/gamma) × 255^(1 - 1/gamma)), which equals 255 × (c/255)^(1/gamma). Zero and 255 stay
 * fixed, and a gamma above 1 raises the middle values. main prints a table of sample colours at
 * several gamma levels.
 */
package com.sun.kvem;

import java.awt.Color;

public class GammaCorrector {
    private final float inverseGamma;
    private final float gammaFactor;
    
    public GammaCorrector(float gammaLevel) {
        inverseGamma = 1.0f/gammaLevel;
        // This scale factor makes 255 map back to 255 for any gamma.
        gammaFactor = (float)Math.pow(255, 1.0-inverseGamma);
    }

    private int correct(int original) {
        // At gamma 2.5, a channel of 128 becomes round(255 × 0.502^0.4), which is 194. At gamma 1,
        // every channel maps to itself.
        return Math.round((float)Math.pow(original, inverseGamma)*gammaFactor);
    }
    
    public Color correct(int red, int green, int blue) {
        return new Color(correct(red), correct(green), correct(blue));
    }

    public Color correct(Color x) {
        return correct(x.getRed(), x.getGreen(), x.getBlue());
    }
    
    /**
      * for illustration purposes only.
      */
    public static void main(String[] args) {
        Color[] toCorrect = new Color[] {
            new Color(  0, 0, 0),
            new Color( 64, 0, 0),
            new Color( 64, 64, 64),
            new Color(128, 0, 0),
            new Color(128,128,128),
            new Color(160, 0, 0),
            new Color(255, 0, 0),
            new Color(255, 255, 255),
        };
        float[] gammaLevels = new float[] { 0.5f, 1.0f, 1.5f, 2.5f };
                
        for (int i = 0; i < gammaLevels.length; ++i) {
            float gammaLevel = gammaLevels[i];
            GammaCorrector x = new GammaCorrector(gammaLevel);
            System.out.println("Gamma level = " + gammaLevel + "\n");
            
            for (int j = 0; j < toCorrect.length; ++j) {
                Color a = toCorrect[j];
                Color b = x.correct(a);
                System.out.println(a + " -> " + b);
            }
            System.out.println();
        }
    }
}
