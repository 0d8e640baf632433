/*
 * Pins the degrees, minutes and seconds text from ByteArrays.formatDegrees, with seconds rounded
 * to two decimals.
 */
package com.galmelor.pointer.lib.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ByteArraysFormatTest {
    @Test
    public void degreesCarrySecondsRoundedToSixtyAndKeepTheSign() {
        assertEquals("-23°30'00.00\"", ByteArrays.formatDegrees(-23.5));
        // 0.9999999° is 59.99964 seconds past 42°59', which rounds to 60.00, so the value must
        // carry up to 43°00' and not print 60.
        assertEquals("43°00'00.00\"", ByteArrays.formatDegrees(42.9999999));
        // 0.699997° is 41' and 59.9892", which rounds to 59.99 with no carry.
        assertEquals("42°41'59.99\"", ByteArrays.formatDegrees(42.699997));
    }
}
