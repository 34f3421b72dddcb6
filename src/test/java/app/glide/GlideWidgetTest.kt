package app.glide

import android.appwidget.AppWidgetManager
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlideWidgetTest {
    @Test fun pushRendersTheTrackAndKeepsItForResume() {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(GlideWidget::class.java, R.layout.widget_player)
        GlideWidget.push(app, PlayerBridge.Media(state = "playing", playing = true, title = "노래", artist = "가수", videoId = "abcdefghijk"), null)
        val v = mgr.getViewFor(id)
        assertEquals("노래", v.findViewById<TextView>(R.id.w_title).text.toString())
        assertEquals(R.drawable.w_pause, shadowOf((v.findViewById<ImageView>(R.id.w_toggle_i)).drawable).createdFromResId)
        assertEquals(MusicResume.Last("abcdefghijk", "노래", "가수"), MusicResume.last(app))
        GlideWidget.push(app, null, null)
        val after = mgr.getViewFor(id)
        assertEquals(R.drawable.w_disc, shadowOf(after.findViewById<ImageView>(R.id.w_art).drawable).createdFromResId)
        assertEquals(R.drawable.w_play, shadowOf(after.findViewById<ImageView>(R.id.w_toggle_i).drawable).createdFromResId)
    }
}
