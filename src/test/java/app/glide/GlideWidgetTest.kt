/*
 * Tests GlideWidget together with MusicResume, PlaybackService, MediaBrowserService and the media
 * session. Pushing a playing Media renders the title and a pause icon and remembers the track as
 * the last one. Pushing null shows the idle disc art and a play icon. The widget's toggle button
 * sends ACTION_TOGGLE while the playback service runs. Once the app and its page are gone, it
 * instead starts ACTION_HEADLESS with the remembered video id. The recent browser root and
 * onPlayFromMediaId use the same remembered track.
 */
package app.glide

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media.SentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class GlideWidgetTest {
    /**
     * A getter, so every use reads the shadow of the current AppWidgetManager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * The track pushed to the widget; after a push, its id, title and artist make up the
     * MusicResume record.
     */
    private val playing = PlayerBridge.Media(state = "playing", playing = true, music = true, title = "노래", artist = "가수", videoId = "abcdefghijk")

    /** The page reports a playing music track, then the playback service starts, as PlayerBridge does. */
    private fun playingMusic(): ServiceController<PlaybackService> {
        Store.set("background", false)
        PlayerBridge.handle(app, """{"type":"media","state":"playing","playing":true,"music":true,"title":"노래","videoId":"abcdefghijk","main":true}""", RecordingReply(), "player")
        // The service is only created, not started; the tests send it commands themselves.
        return Robolectric.buildService(PlaybackService::class.java).create()
    }

    @Test fun pushRendersTheTrackAndKeepsItForResume() {
        val id = widgets.createWidget(GlideWidget::class.java, R.layout.widget_player)
        // Renders the track into the widget and also stores it as the last track for later
        // resumes.
        GlideWidget.push(app, playing, null)
        val v = widgets.getViewFor(id)
        assertEquals("노래", v.findViewById<TextView>(R.id.w_title).text.toString())
        assertEquals(R.drawable.w_pause, shadowOf((v.findViewById<ImageView>(R.id.w_toggle_i)).drawable).createdFromResId)
        assertEquals(MusicResume.Last("abcdefghijk", "노래", "가수"), MusicResume.last(app))
        // Pushing null resets the art and the toggle icon, but the last track stays remembered, as
        // the later tests rely on.
        GlideWidget.push(app, null, null)
        val after = widgets.getViewFor(id)
        assertEquals(R.drawable.w_disc, shadowOf(after.findViewById<ImageView>(R.id.w_art).drawable).createdFromResId)
        assertEquals(R.drawable.w_play, shadowOf(after.findViewById<ImageView>(R.id.w_toggle_i).drawable).createdFromResId)
    }

    @Test fun theToggleDrivesPlaybackOrResumesTheLastTrackWithoutTheApp() {
        val id = widgets.createWidget(GlideWidget::class.java, R.layout.widget_player)
        val running = playingMusic()
        GlideWidget.push(app, playing, null)
        // While the service runs, the toggle asks it to play or pause with ACTION_TOGGLE.
        widgets.getViewFor(id).findViewById<View>(R.id.w_toggle).performClick()
        assertEquals(PlaybackService.ACTION_TOGGLE, shadowOf(app as android.app.Application).nextStartedService.action)
        running.destroy()
        // Removing the page and the media makes the app count as closed for the next tap.
        PlayerBridge.forget("player"); PlayerBridge.clearMedia()

        // The app is closed: the toggle is a play key for MediaButtonIn, which resumes the last track headless.
        GlideWidget.push(app, null, null)
        widgets.getViewFor(id).findViewById<View>(R.id.w_toggle).performClick()
        // The play key is handled through the main looper, so it has to run before the started
        // service can be read.
        shadowOf(Looper.getMainLooper()).idle()
        val headless = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(PlaybackService.ACTION_HEADLESS, headless.action)
        assertEquals("abcdefghijk", headless.getStringExtra("vid"))
        // Starting the service with the headless intent makes Headless.active true until the
        // service is destroyed.
        val service = Robolectric.buildService(PlaybackService::class.java, headless).create().startCommand(0, 1)
        assertTrue(Headless.active)
        service.destroy()
        assertTrue(!Headless.active)
    }

    @Test fun afterTheNotificationIsClosedTheFirstTapResumesTheLastTrack() {
        val id = widgets.createWidget(GlideWidget::class.java, R.layout.widget_player)
        val service = playingMusic()
        // Takes the notification's delete intent, the one sent when the notification is swiped
        // away, and replays it as a start command.
        val close = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(PlaybackService.NOTIF_ID).deleteIntent).savedIntent
        service.withIntent(close).startCommand(0, 1)
        // The delete intent makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        PlayerBridge.forget("player"); PlayerBridge.clearMedia()       // then the app is closed
        // No new push follows the close, so the widget still shows its last state, yet the first
        // tap must resume headless.
        widgets.getViewFor(id).findViewById<View>(R.id.w_toggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackService.ACTION_HEADLESS, shadowOf(app as android.app.Application).nextStartedService.action)
    }

    @Test fun theRecentRootOffersTheLastTrackAndTheIdleSessionPlaysIt() {
        val browser = Robolectric.buildService(MusicBrowserService::class.java).create().get()
        val recent = Bundle().apply { putBoolean("android.service.media.extra.RECENT", true) }
        // Before any track is remembered, the request for a recent root gets no root.
        assertNull(browser.onGetRoot("launcher", 0, recent))
        GlideWidget.push(app, playing, null)
        assertEquals("recent", browser.onGetRoot("launcher", 0, recent)!!.rootId)
        val items = SentResult<List<MediaBrowserCompat.MediaItem>>()
        browser.onLoadChildren("recent", items)
        // The one recent item's media id is "last:" followed by the video id, and its title is the
        // remembered title.
        assertEquals("last:abcdefghijk", items.sent!!.single().mediaId)
        assertEquals("노래", items.sent!!.single().description.title)
        MediaHub.idle(app)                                            // as when playback ends
        // Playing that media id from the idle session starts headless playback.
        sessionCallback().onPlayFromMediaId("last:abcdefghijk", null)
        assertEquals(PlaybackService.ACTION_HEADLESS, shadowOf(app as android.app.Application).nextStartedService.action)
    }
}
