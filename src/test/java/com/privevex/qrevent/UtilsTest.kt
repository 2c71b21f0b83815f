/*
 * Checks isDateInFuture on past and far-future times in both zero-padded and unpadded forms, and
 * checks that getUTCDateInReqdFormat gives a zero-padded layout.
 */
package com.privevex.qrevent

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The date rules that ticket checks rest on. */
class UtilsTest {
    @Test
    fun datesInBothFormatsAreComparedWithNow() {
        assertTrue(Utils.isDateInFuture("2099-12-31 23:59:59"))
        assertFalse(Utils.isDateInFuture("2020-01-01 00:00:00"))
        assertTrue(Utils.isDateInFuture("2099-1-5 0:0:0"))
        assertFalse(Utils.isDateInFuture("2020-1-5 0:0:0"))
        // Only the layout is checked, not the time itself.
        assertTrue(Utils.getUTCDateInReqdFormat().matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
    }
}
