/*
 * The watch history (Store.historyList) behind the phone's lock: title, progress and date per entry,
 * thumbnails loaded off the main thread. A tap opens the video in MainActivity, a long press
 * removes the entry, and the toolbar's clear button empties the list after a confirm.
 */
package app.glide

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.Executors

class HistoryActivity : AppCompatActivity() {
    private val ui by lazy { Ui(this) }
    private lateinit var content: LinearLayout
    private val io = Executors.newFixedThreadPool(2)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = ui.vertical().apply { setBackgroundColor(ui.color(R.attr.colorSurface)) }
        val bar = MaterialToolbar(this).apply {
            title = "시청 기록"
            setNavigationIcon(R.drawable.ic_back)
            setNavigationOnClickListener { finish() }
            menu.add(0, 1, 0, "모두 지우기").setIcon(R.drawable.ic_trash).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                MaterialAlertDialogBuilder(this@HistoryActivity).setMessage("시청 기록을 모두 지울까요?")
                    .setPositiveButton("지우기") { _, _ -> Store.historyClear(); render() }
                    .setNegativeButton("취소", null).show()
                true
            }
        }
        root.addView(bar)
        content = ui.vertical().apply { setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(32)) }
        root.addView(NestedScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // With a phone lock the list shows only after it is confirmed; a cancel closes the screen.
        if (AppLock.available(this)) AppLock.confirm(this, "시청 기록") { ok -> if (ok) render() else finish() } else render()
    }

    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }

    private fun render() {
        content.removeAllViews()
        val list = Store.historyList()
        if (list.length() == 0) { content.addView(ui.text("시청 기록이 없어요", 14f, 400, R.attr.colorOnSurfaceVariant), ui.lp(top = 24)); return }
        for (i in 0 until list.length()) {
            val e = list.optJSONObject(i) ?: continue
            val id = e.optString("id")
            val row = ui.horizontal().apply { setPadding(0, ui.dp(8), 0, ui.dp(8)); background = ui.ripple() }
            val thumb = ImageView(this).apply { setBackgroundColor(ui.color(R.attr.colorSurfaceContainerHigh)); scaleType = ImageView.ScaleType.CENTER_CROP }
            row.addView(thumb, LinearLayout.LayoutParams(ui.dp(96), ui.dp(54)).apply { marginEnd = ui.dp(12) })
            val col = ui.vertical()
            col.addView(ui.text(e.optString("title").ifEmpty { id }, 14f, 600))
            val d = e.optInt("d")
            val progress = if (d > 0) Ui.duration(e.optInt("t").toDouble()) + " / " + Ui.duration(d.toDouble()) else ""
            col.addView(ui.text(listOfNotNull(progress.ifEmpty { null }, Ui.ago(e.optLong("at"))).joinToString(" · "), 12f, 400, R.attr.colorOnSurfaceVariant), ui.lp(top = 3))
            row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.setOnClickListener {
                startActivity(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://m.youtube.com/watch?v=$id")))
            }
            row.setOnLongClickListener { Store.historyRemove(id); render(); true }
            content.addView(row)
            io.execute {
                val bmp = PlaybackService.fetchBitmap("https://i.ytimg.com/vi/$id/default.jpg")
                if (bmp != null) runOnUiThread { thumb.setImageBitmap(bmp) }
            }
        }
    }
}
