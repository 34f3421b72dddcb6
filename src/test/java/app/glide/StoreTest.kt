/*
 * Checks that Store.settings layers saved keys over defaults and falls back to defaults when the
 * stored JSON is broken. Also checks that resume spots near a video's end are dropped, and that
 * the queue refuses adds past its limit.
 */
package app.glide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test fun savedKeysMergeOverDefaultsAndACorruptBlobGivesDefaults() {
        Store.set("debug", true)
        Store.update { it.put("custom", "x") }
        val s = Store.settings()
        assertTrue(s.getBoolean("debug"))
        assertEquals("x", s.getString("custom"))
        assertEquals(2048, s.getInt("musicCacheMB"))             // untouched default
        // Writes invalid JSON straight into the "settings" key of the "glide" preferences file,
        // where Store keeps its blob.
        app.getSharedPreferences("glide", 0).edit().putString("settings", "{broken").commit()
        assertFalse(Store.settings().getBoolean("debug"))
    }

    @Test fun resumeSpotsSkipTheEdgesOfAVideo() {
        Store.resumeSave("abcdefghijk", 120, 600, "t")
        assertEquals(120, Store.resumeGet("abcdefghijk"))
        Store.resumeSave("abcdefghijk", 590, 600, "t")             // basically finished
        assertEquals(0, Store.resumeGet("abcdefghijk"))
        // After 100 adds with 11-character ids, the 101st returns -1.
        assertEquals(-1, (1..100).map { Store.queueAdd("v%010d".format(it), "", "", false, false) }.let {
            Store.queueAdd("overflow123", "", "", false, false) })
    }
}
