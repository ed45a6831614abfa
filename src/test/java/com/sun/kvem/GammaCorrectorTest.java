/*
 * Checks the gamma corrector two ways: by capturing what its main method prints for a range of
 * gamma levels, and by correcting single colours directly and comparing them with expected
 * colours.
 */
package com.sun.kvem;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class GammaCorrectorTest {

    @Test
    void mainPrintsTheTableForEachGammaLevel() {
        // System.out is swapped for a buffer and put back in finally, so a failing main cannot
        // leave later tests printing into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            GammaCorrector.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        for (String level : new String[] {"0.5", "1.0", "1.5", "2.5"}) {
            assertTrue(out.contains("Gamma level = " + level), level);
        }
        // gamma 1 leaves a colour as it is
        assertTrue(out.contains(new Color(64, 0, 0) + " -> " + new Color(64, 0, 0)));
    }

    @Test
    void endsStayFixedAndMiddleValuesMove() {
        GammaCorrector two = new GammaCorrector(2.0f);
        // Under gamma 2 the ends 0 and 255 stay where they are while 64 moves up to 128; under
        // gamma 0.5 the same 64 moves down to 16, through the Color overload of correct.
        assertEquals(new Color(0, 128, 255), two.correct(0, 64, 255));
        GammaCorrector half = new GammaCorrector(0.5f);
        assertEquals(new Color(16, 0, 255), half.correct(new Color(64, 0, 255)));
    }
}
