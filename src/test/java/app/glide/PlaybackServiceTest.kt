/*
 * Tests PlaybackService with a RecordingReply standing in for the page's reply channel.
 * Notification actions, MediaSession callbacks, headset-hook taps, noisy and unplug events, volume
 * gestures and a long pause must each end in cmd messages to the page or in the service stopping
 * itself. Every test calls start, which reports media before the service is created, and tearDown
 * destroys the service and clears PlayerBridge's role and media so nothing carries into the next
 * test.
 */
package app.glide

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val page = RecordingReply()
    private lateinit var service: ServiceController<PlaybackService>
    /**
     * Looked up on each use, so the current main looper's shadow is always used.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Reports the page's media with main true and a fixed title and artist; the music flag
     * switches between the video and music cases.
     */
    private fun media(playing: Boolean, music: Boolean = false) = PlayerBridge.handle(app,
        """{"type":"media","state":"${if (playing) "playing" else "paused"}","playing":$playing,"music":$music,"title":"노래","artist":"가수","main":true}""",
        page, "player")
    /**
     * Returns just the cmd names sent so far and clears them, so each assertion sees only new
     * commands.
     */
    private fun sent() = page.sent.map { it.optString("cmd") }.also { page.sent.clear() }
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(PlaybackService.NOTIF_ID)

    /** The page reports its media first, as it does before PlayerBridge starts the service. */
    private fun start(playing: Boolean, music: Boolean = false) {
        // Background is off, which PlayerBridgeTest shows keeps PlayerBridge from starting the
        // service; the test builds the service itself.
        Store.set("background", false)
        media(playing, music)
        service = Robolectric.buildService(PlaybackService::class.java).create()
    }
    @After fun tearDown() { service.destroy(); PlayerBridge.forget("player"); PlayerBridge.clearMedia() }

    @Test fun notificationButtonsAndTheMediaSessionDriveThePage() {
        start(true)
        val n = notification()
        assertEquals(listOf("이전", "일시정지", "다음", "10초 뒤로", "10초 앞으로"), n.actions.map { it.title.toString() })
        // Feeds each action's saved intent back into onStartCommand. Five buttons give five
        // commands, and both 10-second buttons map to seekBy.
        for (a in n.actions) service.withIntent(shadowOf(a.actionIntent).savedIntent).startCommand(0, 1)
        assertEquals(listOf("prev", "toggle", "next", "seekBy", "seekBy"), sent())
        val session = sessionCallback()
        // onSeekTo receives 90,500 milliseconds, so the page gets seek with arg 90.5, which is
        // page.sent[1] after the pause.
        session.onPause(); session.onSeekTo(90_500); session.onSkipToNext(); session.onCustomAction(PlaybackService.ACTION_FWD10, null)
        assertEquals(90.5, page.sent[1].getDouble("arg"), 0.0)        // session milliseconds, player seconds
        assertEquals(listOf("pause", "seek", "next", "seekBy"), sent())
        // The notification's delete intent should pause the page and stop the service.
        service.withIntent(shadowOf(n.deleteIntent).savedIntent).startCommand(0, 2)      // swiped away
        assertEquals(listOf("pause"), sent())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun headsetTapsCountOnceTwiceOrThrice() {
        start(true)
        val session = sessionCallback()
        fun taps(n: Int) {
            // Each tap is a single ACTION_DOWN HEADSETHOOK event. Idling one second after a batch
            // closes the tap window: one tap toggles, two go next, three go back.
            repeat(n) { session.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))) }
            looper.idleFor(Duration.ofSeconds(1))
        }
        taps(1); taps(2); taps(3)
        assertEquals(listOf("toggle", "next", "prev"), sent())
    }

    @Test fun unplugAndVolumeGesturesPause() {
        looper.idleFor(Duration.ofSeconds(2))                          // past the unplug debounce at boot
        start(true, music = true)
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); looper.idle()
        assertEquals("pause", sent().first())

        looper.idleFor(Duration.ofSeconds(2)); page.sent.clear()      // past the noisy pause's own re-check
        val phones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(phones, "mPort"), "mRole", 2)   // an output (ROLE_SINK)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Adding the headphones and then removing them with notification must produce exactly one
        // pause.
        audio.addOutputDevice(phones, false)
        audio.removeOutputDevice(phones, true)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("pause"), sent())

        Store.set("enabled", true)
        // Broadcasts a music-stream volume change from prev to value, then idles 200 ms so taps
        // fall close together.
        fun volume(prev: Int, value: Int) {
            app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", prev).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value))
            looper.idleFor(Duration.ofMillis(200))
        }
        page.sent.clear()
        // Two quick steps down (8→7→6) send nothing, and the third (6→5) pauses.
        volume(8, 7); volume(7, 6)
        assertEquals(emptyList<String>(), sent())
        volume(6, 5)
        assertEquals(listOf("pause"), sent())
        media(false, music = true)
        volume(1, 0)                                                    // not playing: ignored
        media(true, music = true)
        // While playing, a single step to 0 pauses at once.
        volume(1, 0)
        assertEquals(listOf("pause"), sent())
    }

    @Test fun aLongPauseClosesTheVideoNotification() {
        start(false)
        // Paused for 9 minutes the service keeps running, and by 11 minutes it has stopped itself,
        // so the cutoff lies between the two.
        looper.idleFor(Duration.ofMinutes(9))
        assertTrue(!shadowOf(service.get()).isStoppedBySelf)
        looper.idleFor(Duration.ofMinutes(2))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
