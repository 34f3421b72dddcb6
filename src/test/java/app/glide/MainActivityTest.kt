/*
 * Tests MainActivity with a licence stored and the remote stub folder set up before each test. The
 * activity holds two GlideWebViews, "browse" and "player". Links from intents, short links, play
 * requests and watch links clicked in the browse page all load into the player. The player's
 * WebViewClient blocks, redirects or serves requests from the music cache, and leaving during
 * playback enters picture-in-picture. Back presses close the player, then go back in the page,
 * then finish the activity; destroying it unregisters the page. Without a licence, only the
 * licence screen opens.
 */
package app.glide

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Every GlideWebView in the window, in view order; the tests treat index 0 as "browse" and
     * index 1 as "player".
     */
    private fun webViews(a: MainActivity) = views(a.window.decorView).filterIsInstance<GlideWebView>()

    @Before fun remote() { remoteFolder() }

    @Test fun withALicenceItBuildsBothPagesAndLoadsTheStart() {
        storeLicence()
        Robolectric.buildActivity(MainActivity::class.java).use { c ->
            val views = webViews(c.setup().get())
            assertEquals(listOf("browse", "player"), views.map { it.role })
            assertEquals(MainActivity.START, shadowOf(views[0]).lastLoadedUrl)
            assertTrue(views.all { it.settings.javaScriptEnabled && it.settings.domStorageEnabled })
            // Setup asks for the notification permission and nothing else.
            assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS),
                shadowOf(c.get()).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    @Test fun aShortLinkOpensItsWatchPageWithItsQuery() {
        storeLicence()
        // The short link becomes a watch URL on m.youtube.com that keeps the "t" query after the
        // video id.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/abcdefghijk?t=42"))).use { c ->
            assertEquals("https://m.youtube.com/watch?v=abcdefghijk&t=42", shadowOf(webViews(c.setup().get())[1]).lastLoadedUrl)
        }
    }

    @Test fun aViewIntentOpensItsWatchPageInThePlayer() {
        storeLicence()
        val url = "https://m.youtube.com/watch?v=abcdefghijk"
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).use { c ->
            assertEquals(url, shadowOf(webViews(c.setup().get())[1]).lastLoadedUrl)
        }
    }

    @Test fun leavingAPlayingVideoGoesToPictureInPictureWhoseActionsKeepListening() {
        storeLicence()
        Store.set("pip", true); Store.set("background", false)
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildActivity(MainActivity::class.java).use { c ->
            val a = c.setup().get()
            PlayerBridge.handle(a, """{"type":"media","state":"playing","playing":true,"videoId":"abcdefghijk","main":true}""", RecordingReply(), "player")
            // With "pip" on and a video playing, leaving the activity enters picture-in-picture.
            c.userLeaving()
            assertTrue(a.isInPictureInPictureMode)
            // The mode change is delivered by hand here; it is what sets PlayerBridge.pipActive.
            a.onPictureInPictureModeChanged(true, a.resources.configuration)
            assertTrue(PlayerBridge.pipActive)
            // The picture-in-picture actions arrive as broadcasts limited to this package: one
            // shows the bubble, the other switches to audio only.
            app.sendBroadcast(Intent("app.glide.PIP_BUBBLE").setPackage(app.packageName)); shadowOf(Looper.getMainLooper()).idle()
            assertTrue(Bubble.showing)
            app.sendBroadcast(Intent("app.glide.PIP_AUDIO").setPackage(app.packageName)); shadowOf(Looper.getMainLooper()).idle()
            assertTrue(PlayerBridge.audioOnly)
            // Resets the shared flags and media so they do not leak into later tests.
            Bubble.hide(); PlayerBridge.audioOnly = false; PlayerBridge.pipActive = false; PlayerBridge.clearMedia()
        }
    }

    @Test fun aPlayRequestWithTheAppOpenResumesTheLastTrackInThePlayer() {
        storeLicence()
        // Pushing a track and then null leaves a remembered last track with no media playing.
        GlideWidget.push(app, PlayerBridge.Media(state = "playing", music = true, title = "노래", videoId = "abcdefghijk"), null)
        GlideWidget.push(app, null, null)
        Robolectric.buildActivity(MainActivity::class.java).use { c ->
            val player = webViews(c.setup().get())[1]
            sessionCallback().onPlay()                                    // e.g. the headset's play key
            shadowOf(Looper.getMainLooper()).idle()
            // With the app open, the play request loads the last track's watch page into the
            // player WebView.
            assertEquals("https://m.youtube.com/watch?v=abcdefghijk", shadowOf(player).lastLoadedUrl)
        }
    }

    @Test fun afterTheAppClosesAPlayRequestResumesTheLastTrackWithoutIt() {
        storeLicence()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        PlayerBridge.handle(c.get(), """{"type":"media","state":"paused","music":true,"title":"노래","videoId":"abcdefghijk","main":true}""", RecordingReply(), "player")
        GlideWidget.push(app, PlayerBridge.media, null)
        // Destroying the activity resets media to "none", so the play key below has no page to act
        // on.
        c.destroy()
        assertEquals("none", PlayerBridge.media.state)
        sessionCallback().onPlay()                                        // e.g. the headset's play key
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(PlaybackService.ACTION_HEADLESS, started.action)
        assertEquals("abcdefghijk", started.getStringExtra("vid"))
        // Clears the pending headless flag left by this start, so later tests begin without it.
        Headless.pending = false
    }

    /**
     * A sub-resource GET with a Range header for the first two bytes, used for both interception
     * and link checks.
     */
    private fun request(to: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(to); override fun isForMainFrame() = false; override fun isRedirect() = false
        override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf("Range" to "bytes=0-1")
    }

    @Test fun pageRequestsAreBlockedRedirectedOrServedAndWatchLinksOpenInThePlayer() {
        storeLicence()
        // Puts a three-byte track in the music cache for the "glide-local" path below.
        java.io.File(MusicCache.dir(), "abcdefghijk.m4a").writeBytes(byteArrayOf(1, 2, 3))
        Robolectric.buildActivity(MainActivity::class.java).use { c ->
            val (browse, player) = webViews(c.setup().get())
            val client = shadowOf(player).webViewClient
            // A blocked host is answered with an empty 204 response.
            assertEquals(204, client.shouldInterceptRequest(player, request("https://ad.doubleclick.net/pagead"))!!.statusCode)
            assertEquals(Scripts.assetBytes("noop.js")!!.toList(),
                client.shouldInterceptRequest(player, request("https://imasdk.googleapis.com/js/sdkloader/ima3.js"))!!.data.readBytes().toList())
            // A cached track is served with 206 because the request carries a Range header.
            assertEquals(206, client.shouldInterceptRequest(player, request("https://m.youtube.com/glide-local/abcdefghijk.m4a"))!!.statusCode)
            // Ordinary pages are not intercepted; null lets the WebView load them itself.
            assertNull(client.shouldInterceptRequest(player, request("https://m.youtube.com/watch?v=abcdefghijk")))
            Store.set("network", false)
            // With "network" off, the same ad request is no longer blocked.
            assertNull(client.shouldInterceptRequest(player, request("https://ad.doubleclick.net/pagead")))

            // A watch link clicked in the browse page is taken over and loaded into the player
            // instead.
            assertTrue(shadowOf(browse).webViewClient.shouldOverrideUrlLoading(browse, request("https://m.youtube.com/watch?v=bbbbbbbbbbb")))
            assertEquals("https://m.youtube.com/watch?v=bbbbbbbbbbb", shadowOf(player).lastLoadedUrl)
        }
    }

    @Test fun aNewLinkBackAndClosingFollowThePages() {
        storeLicence()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        val (browse, player) = webViews(a)
        // "hello" from the browse page registers it, which the destroy check at the end relies on.
        PlayerBridge.handle(a, """{"type":"hello"}""", RecordingReply(), "browse")
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/watch?v=bbbbbbbbbbb")))
        assertEquals("https://m.youtube.com/watch?v=bbbbbbbbbbb", shadowOf(player).lastLoadedUrl)
        shadowOf(browse).pushEntryToHistory(MainActivity.START)         // the page went on to a search
        shadowOf(browse).pushEntryToHistory("https://m.youtube.com/results?search_query=x")
        a.onBackPressedDispatcher.onBackPressed()                     // closes the player first
        assertEquals(android.view.View.GONE, (player.parent as android.view.View).visibility)
        a.onBackPressedDispatcher.onBackPressed()                     // then back in the page
        assertEquals(1, shadowOf(browse).goBackInvocations)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()                     // nothing left: the app closes
        assertTrue(a.isFinishing)
        c.destroy()
        // Destroying the activity unregisters the browse page and clears the widget-resume hook.
        assertFalse(PlayerBridge.has("browse"))
        assertNull(PlayerBridge.onWidgetResume)
    }

    @Test fun withoutALicenceOnlyTheLicenceScreenOpens() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without a licence, the activity finishes at once and starts LicenseActivity.
        assertTrue(a.isFinishing)
        assertEquals(LicenseActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
