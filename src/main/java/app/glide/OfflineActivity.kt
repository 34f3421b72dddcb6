/*
 * Lists the saved videos (Offline.list) with title, channel, size and date. A tap plays the item
 * in a VideoView inside this screen, a long press offers to delete it.
 */
package app.glide

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class OfflineActivity : AppCompatActivity() {
    private val ui by lazy { Ui(this) }
    private lateinit var content: LinearLayout
    private lateinit var video: VideoView
    private lateinit var stage: FrameLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = ui.vertical().apply { setBackgroundColor(ui.color(R.attr.colorSurface)) }
        root.addView(MaterialToolbar(this).apply {
            title = "저장한 영상"; setNavigationIcon(R.drawable.ic_back); setNavigationOnClickListener { finish() }
        })
        content = ui.vertical().apply { setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(32)) }
        // Height 0 with weight 1 lets the scroll view take all the space the toolbar leaves below
        // it.
        root.addView(NestedScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        video = VideoView(this)
        stage = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK); visibility = View.GONE
            addView(video, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        }
        // The stage is added after root, so when it is visible it covers the list and the toolbar.
        setContentView(FrameLayout(this).apply { addView(root); addView(stage) })
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first closes the player while the stage is showing; only a back press with no
            // video on screen leaves the activity.
            override fun handleOnBackPressed() { if (stage.visibility == View.VISIBLE) stop() else finish() }
        })
        render()
    }

    /**
     * Playback stops before the stage hides; the list underneath is not rebuilt.
     */
    private fun stop() { video.stopPlayback(); stage.visibility = View.GONE }

    /**
     * Clears and rebuilds every row from Offline.list, which reads the folder on this thread; it
     * runs at creation and again after each delete, so deleted items drop out.
     */
    private fun render() {
        content.removeAllViews()
        val items = Offline.list()
        if (items.isEmpty()) {
            content.addView(ui.text("저장한 영상이 없어요. 영상 아래 ⬇ 버튼으로 저장할 수 있어요", 14f, 400, R.attr.colorOnSurfaceVariant), ui.lp(top = 24))
            return
        }
        for (item in items) {
            val row = ui.linkRow(R.drawable.ic_download, item.title.ifEmpty { item.id },
                listOfNotNull(item.channel.ifEmpty { null }, "%.1fMB".format(item.size / 1048576.0), Ui.ago(item.saved)).joinToString(" · ")) { play(item) }
            row.view.setOnLongClickListener {
                MaterialAlertDialogBuilder(this).setMessage("'${item.title.ifEmpty { item.id }}'을 지울까요?")
                    .setPositiveButton("지우기") { _, _ -> Offline.delete(item); render() }
                    .setNegativeButton("취소", null).show()
                // Returning true consumes the long press so the row's tap handler does not also
                // start playback.
                true
            }
            content.addView(ui.cardOf(row.view), ui.lp(bottom = 8))
        }
    }

    private fun play(item: Offline.Item) {
        stage.visibility = View.VISIBLE
        // A fresh MediaController anchored to the video view is set on every play.
        video.setMediaController(MediaController(this).also { it.setAnchorView(video) })
        video.setVideoPath(item.file.path)
        video.start()
    }
}
