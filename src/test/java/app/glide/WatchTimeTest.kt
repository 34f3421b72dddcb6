package app.glide

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchTimeTest {
    private val t0 = System.currentTimeMillis() - 3_600_000
    private fun media(atSec: Int, playing: Boolean, extra: String = "") = PlayerBridge.handle(app,
        """{"type":"media","state":"${if (playing) "playing" else "paused"}","playing":$playing,"artist":"채널","at":${t0 + atSec * 1000L},"main":true$extra}""",
        RecordingReply(), "player")
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @After fun tearDown() { PlayerBridge.clearMedia(); WatchTime.clear() }

    @Test fun playbackAddsTodaysAndTheChannelsSecondsButNotAdsOrMusic() {
        Store.set("background", false)
        media(0, true); media(90, false)
        media(100, true, ""","ad":true"""); media(200, false)
        media(300, true, ""","music":true"""); media(400, false)
        assertEquals(90, WatchTime.todaySeconds())
        val (days, channels) = WatchTime.summary(7)
        assertEquals(7, days.size)
        assertEquals(90, days.first().second)
        assertEquals(listOf("채널" to 90), channels)
        assertEquals("1분 30초", WatchTime.label(90))
    }

    @Test fun theDailyLimitNotifiesOncePerDay() {
        Store.set("background", false)
        Store.set("dailyLimit", 1)
        media(0, true); media(50, true)
        assertNull(notifications.getNotification(33))
        media(70, false)
        assertEquals("오늘 시청 한도를 넘었어요", notifications.getNotification(33).extras.getString("android.title"))
        notifications.cancelAll()
        media(80, true); media(200, false)
        assertNull(notifications.getNotification(33))
    }

    @Test fun historyListsEntriesWithThumbnailsAndALongPressRemovesOne() {
        val root = remoteFolder()
        val jpg = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(120, 90, 1), "jpg", it) }.toByteArray()
        root.serve("i.ytimg.com/vi/aaaaaaaaaaa/default.jpg", jpg)
        for ((id, title) in listOf("aaaaaaaaaaa" to "첫 영상", "bbbbbbbbbbb" to "둘째 영상"))
            PlayerBridge.handle(app, """{"type":"progress","id":"$id","t":40,"d":100,"title":"$title"}""", RecordingReply(), "player")
        val a = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        fun titles() = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.endsWith("영상") }
        assertEquals(listOf("둘째 영상", "첫 영상"), titles())
        val rowOfFirst = views(a.window.decorView).first { it is TextView && it.text == "첫 영상" }.parent.parent as ViewGroup
        waitFor { (rowOfFirst.getChildAt(0) as ImageView).drawable != null }
        rowOfFirst.performLongClick()
        assertEquals(listOf("둘째 영상"), titles())
        assertEquals(1, Store.historyList().length())
    }
}
