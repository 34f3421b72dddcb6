/*
 * Sends PlayerBridge media messages, each after moving Robolectric's clock by a set number of
 * seconds, then reads back WatchTime totals and the posted notifications. Notification 31 is the
 * break reminder, 32 is bedtime and 33 is the daily limit. History is checked through
 * HistoryActivity, which shows rows only after the biometric prompt succeeds.
 */
package app.glide

import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's classes are instrumented here so that their clock is Robolectric's, which idleFor moves. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.glide"])
class WatchTimeTest {
    /** A media update [afterSec] seconds after the last one. */
    private fun media(afterSec: Int, playing: Boolean, extra: String = "") {
        // The clock moves before the message is sent, so afterSec is the gap since the previous
        // update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(afterSec.toLong()))
        // extra is pasted inside the JSON object, so it must start with a comma, as in ,"ad":true.
        PlayerBridge.handle(app, """{"type":"media","state":"${if (playing) "playing" else "paused"}","playing":$playing,"artist":"채널","main":true$extra}""",
            RecordingReply(), "player")
    }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Resets the media state and the watch totals that media() builds up.
     */
    @After fun tearDown() { PlayerBridge.clearMedia(); WatchTime.clear() }

    @Test fun playbackAddsTodaysAndTheChannelsSecondsButNotAdsOrMusic() {
        Store.set("background", false)
        media(0, true); media(90, false)
        media(10, true, ""","ad":true"""); media(100, false)
        media(100, true, ""","music":true"""); media(100, false)
        // Only the first span counts: 90 seconds from play to pause. The 100-second ad and music
        // spans add nothing.
        assertEquals(90, WatchTime.todaySeconds())
        val (days, channels) = WatchTime.summary(7)
        assertEquals(7, days.size)
        // The first of the seven days holds the 90 seconds, and the channel name comes from the
        // message's artist field.
        assertEquals(90, days.first().second)
        assertEquals(listOf("채널" to 90), channels)
    }

    @Test fun theDailyLimitNotifiesOncePerDay() {
        Store.set("background", false)
        Store.set("dailyLimit", 1)
        media(0, true); media(50, true)
        // After 50 seconds of play, a limit of 1 is not yet crossed. After 20 more seconds, 70 in
        // all, notification 33 is posted. A later 120 seconds on the same day posts none.
        assertNull(notifications.getNotification(33))
        media(20, false)
        assertEquals("오늘 시청 한도를 넘었어요", notifications.getNotification(33).extras.getString("android.title"))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        media(10, true); media(120, false)
        assertNull(notifications.getNotification(33))
    }

    @Test fun aBreakReminderAfterTheSetTimeAndABedtimeReminderOncePerNight() {
        Store.set("background", false)
        media(0, false); media(60 * 60, false)                     // a long pause forgets earlier watching
        Store.set("breakMinutes", 30)
        media(0, true)
        // No media message is sent here, so the reminder fires from the clock alone: none at 29
        // minutes, one at 31.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertNull(notifications.getNotification(31))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("잠깐 쉬어 가세요", notifications.getNotification(31).extras.getString("android.title"))
        media(0, false)

        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Bedtime is set to the current hour, or to 22 between midnight and 6, so the play below
        // counts as night.
        Store.set("bedtime", if (hour >= 6) hour else 22)           // it is night now
        media(1, true)
        assertEquals("잘 시간이에요", notifications.getNotification(32).extras.getString("android.title"))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Once the first bedtime notice is cleared, pausing and playing again the same night posts
        // none.
        media(1, false); media(1, true)
        assertNull(notifications.getNotification(32))
    }

    @Test fun historyShowsAfterThePhoneLockWithThumbnailsAndALongPressRemovesOne() {
        val root = remoteFolder()
        val jpg = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(120, 90, 1), "jpg", it) }.toByteArray()
        // Only the first video has a thumbnail file; the second one's fetch gets a 404.
        root.serve("i.ytimg.com/vi/aaaaaaaaaaa/default.jpg", jpg)
        for ((id, title) in listOf("aaaaaaaaaaa" to "첫 영상", "bbbbbbbbbbb" to "둘째 영상"))
            PlayerBridge.handle(app, """{"type":"progress","id":"$id","t":40,"d":100,"title":"$title"}""", RecordingReply(), "player")
        val a = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        fun titles() = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.endsWith("영상") }
        assertEquals(emptyList<String>(), titles())                   // Robolectric's phone has a lock: asked first
        shadowOf(Looper.getMainLooper()).idle()
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("둘째 영상", "첫 영상"), titles())
        // The row is the title's grandparent. Its first child is the thumbnail ImageView, which is
        // filled in only after the image loads.
        val rowOfFirst = views(a.window.decorView).first { it is TextView && it.text == "첫 영상" }.parent.parent as ViewGroup
        waitFor { (rowOfFirst.getChildAt(0) as ImageView).drawable != null }
        rowOfFirst.performLongClick()
        assertEquals(listOf("둘째 영상"), titles())
        assertEquals(1, Store.historyList().length())
    }
}
