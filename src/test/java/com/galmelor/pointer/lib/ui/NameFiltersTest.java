/*
 * Checks that the two name input filters drop disallowed characters from a pasted string and keep
 * the rest in order.
 */
package com.galmelor.pointer.lib.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NameFiltersTest {

    @Test
    public void aPastedNameKeepsEveryAllowedCharacter() {
        // The call filters the whole 13-character source with no destination text, so only the
        // trailing "!" is dropped.
        assertEquals("Oak (12)-a_b", LocationMapActivity.nameFilter.filter("Oak (12)-a_b!", 0, 13, null, 0, 0).toString());
        // The track filter keeps the dot, comma, plus and equals here, and removes only the "?".
        assertEquals("Track 1.2,+=", LocationMapActivity.trackNameFilter.filter("Track 1.2,+=?", 0, 13, null, 0, 0).toString());
    }
}
