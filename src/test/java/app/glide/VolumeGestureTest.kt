/*
 * VolumeGesture.onChange takes the old level, the new level and a time in milliseconds. It returns
 * a label only for a gesture: three single-step drops 300 ms apart, or a change that lands on 0.
 */
package app.glide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VolumeGestureTest {
    @Test fun threeQuickPressesDownOrZeroPause() {
        val g = VolumeGesture()
        assertNull(g.onChange(8, 7, 1000)); assertNull(g.onChange(7, 6, 1300))
        assertEquals("볼륨 내림 3번", g.onChange(6, 5, 1600))
        assertEquals("볼륨 0", g.onChange(1, 0, 5000))
    }

    @Test fun slowStepsHoldingAndJumpsDoNotCount() {
        val g = VolumeGesture()
        assertNull(g.onChange(8, 7, 1000)); assertNull(g.onChange(7, 6, 2000)); assertNull(g.onChange(6, 5, 3000))   // slow
        assertNull(g.onChange(5, 4, 4000)); assertNull(g.onChange(4, 3, 4050)); assertNull(g.onChange(3, 2, 4100))   // held key
        // 9 to 5 moves four steps in one change, and 5 to 6 goes up.
        assertNull(g.onChange(9, 5, 6000)); assertNull(g.onChange(5, 6, 6300))                                      // drag, up
    }
}
