/*
 * Checks QrMatrix.encode on a short link: the symbol's size and finder patterns, the scale chosen
 * for a printable width, and the rejection of a null or empty payload.
 */
package com.dradelor.receipt.render;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QrMatrixTest {

    @Test
    void encodesASymbolWithThreeFinderPatterns() {
        QrMatrix qr = QrMatrix.encode("https://zra.zm/v/1");
        int n = qr.size();
        // This payload gives a 25-module symbol, which the scale numbers in the next test depend
        // on.
        assertEquals(25, n);
        // Each finder is a dark 7x7 ring, a light ring and a dark 3x3 core.
        int[][] corners = {{0, 0}, {n - 7, 0}, {0, n - 7}};
        // Offsets 0 and 6 lie on the dark outer ring, offset 1 on the light ring, and offset 3 at
        // the centre of the dark core.
        for (int[] c : corners) {
            assertTrue(qr.isDark(c[0], c[1]));
            assertTrue(qr.isDark(c[0] + 6, c[1] + 6));
            assertFalse(qr.isDark(c[0] + 1, c[1] + 1));
            assertTrue(qr.isDark(c[0] + 3, c[1] + 3));
        }
    }

    @Test
    void scaleFitsTheSymbolAndQuietZoneIntoTheWidth() {
        QrMatrix qr = QrMatrix.encode("https://zra.zm/v/1");
        // 25 modules plus a quiet zone of 4 on each side span 33.
        assertEquals(2, qr.scaleFor(66));
        assertEquals(1, qr.scaleFor(65));
        assertEquals(1, qr.scaleFor(10));
    }

    @Test
    void rejectsAMissingPayload() {
        assertThrows(IllegalArgumentException.class, () -> QrMatrix.encode(null));
        assertThrows(IllegalArgumentException.class, () -> QrMatrix.encode(""));
    }
}
