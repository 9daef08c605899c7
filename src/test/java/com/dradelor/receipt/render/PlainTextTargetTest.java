/*
 * Checks how PlainTextTarget places aligned text at width 10, where a double-size line has only 5
 * columns of room.
 */
package com.dradelor.receipt.render;

import org.junit.jupiter.api.Test;

import static com.dradelor.receipt.render.TestReceipts.lines;
import static com.dradelor.receipt.render.TestReceipts.sale;
import static com.dradelor.receipt.render.TestReceipts.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PlainTextTargetTest {

    @Test
    void alignsCenterAndRightWithinTheRoomOfTheSize() {
        // Centre pads (10 - 3) / 2 = 3 spaces and right pads 7; at double size the room is 5, so
        // 'ab' gets 1 and 3 spaces.
        assertEquals(lines("   abc", "       abc", " ab", "   ab"), text(
                "{'type': 'text', 'value': 'abc', 'align': 'center'},"
                        + " {'type': 'text', 'value': 'abc', 'align': 'right'},"
                        + " {'type': 'text', 'value': 'ab', 'align': 'center', 'size': 'double'},"
                        + " {'type': 'text', 'value': 'ab', 'align': 'right', 'size': 'double'}",
                sale(), 10));
    }

    @Test
    void printsALineWiderThanThePaperUnshifted() {
        // A 12-character line at width 10 gets no padding and is not cut.
        assertEquals(lines("abcdefghijkl", "abcdefghijkl"), text(
                "{'type': 'text', 'value': 'abcdefghijkl', 'align': 'center'},"
                        + " {'type': 'text', 'value': 'abcdefghijkl', 'align': 'right'}",
                sale(), 10));
    }
}
