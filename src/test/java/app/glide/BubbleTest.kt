/*
 * Checks that the floating bubble needs the overlay permission and follows the media state
 * reported by the page. The shadow window manager's attached views count as the open overlays. A
 * "none" media message makes the bubble remove itself once the main looper runs, and a later
 * "playing" message lets it show again.
 */
package app.glide

import android.os.Looper
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
    /**
     * Lists the views added to the window manager; each shown bubble adds one.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    /**
     * Sends a page "media" message; the "playing" flag is true only when the state is "playing".
     */
    private fun media(state: String) = PlayerBridge.handle(app,
        """{"type":"media","state":"$state","playing":${state == "playing"},"videoId":"abcdefghijk","main":true}""", RecordingReply(), "player")

    /**
     * Hides the bubble and clears media, so neither an overlay nor a playing state leaks into
     * other tests.
     */
    @After fun tearDown() { Bubble.hide(); PlayerBridge.clearMedia() }

    @Test fun theBubbleNeedsTheOverlayPermissionAndFollowsTheMedia() {
        remoteFolder()
        Store.set("background", false)
        media("playing")
        ShadowSettings.setCanDrawOverlays(false)
        // Without the overlay permission, canShow is false and show refuses and returns false.
        assertFalse(Bubble.canShow(app))
        assertFalse(Bubble.show(app))
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(Bubble.show(app))
        assertEquals(1, overlays().size)
        media("none")
        // The removal after "none" is posted, so the looper has to run before the overlay count
        // drops to zero.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, overlays().size)
        media("playing")
        assertTrue(Bubble.show(app))
        Bubble.hide()
        assertEquals(0, overlays().size)
    }
}
