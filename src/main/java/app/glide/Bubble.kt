/*
 * The bubble: a small round overlay over other apps (TYPE_APPLICATION_OVERLAY) that keeps showing
 * the current track while the app is away. It shows the video's thumbnail once it arrives (a plain
 * circle until then), follows PlayerBridge's media, opens MainActivity on tap, and goes away with
 * hide() or when the media stops.
 */
package app.glide

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import java.util.concurrent.Executors

/** 다른 앱 위의 작은 원. */
object Bubble {
    private var view: ImageView? = null
    private var artFor: String? = null
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val listener: (PlayerBridge.Media) -> Unit = { m -> main.post { onMedia(m) } }

    fun canShow(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    val showing: Boolean get() = view != null

    fun show(ctx: Context): Boolean {
        if (view != null) return true
        if (!canShow(ctx) || PlayerBridge.media.state == "none") return false
        val app = ctx.applicationContext
        val size = (64 * app.resources.displayMetrics.density).toInt()
        val v = ImageView(app).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(app.getColor(R.color.brand_cobalt)) }
            clipToOutline = true
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "Glide"
            setOnClickListener {
                app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                hide()
            }
        }
        val lp = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        app.getSystemService(WindowManager::class.java).addView(v, lp)
        view = v; artFor = null
        PlayerBridge.mediaListeners.add(listener)
        onMedia(PlayerBridge.media)
        return true
    }

    fun hide() {
        val v = view ?: return
        view = null
        PlayerBridge.mediaListeners.remove(listener)
        try { v.context.getSystemService(WindowManager::class.java).removeView(v) } catch (_: Exception) {}
    }

    private fun onMedia(m: PlayerBridge.Media) {
        val v = view ?: return
        if (m.state == "none") { hide(); return }
        val vid = m.videoId ?: return
        if (vid == artFor) return
        artFor = vid
        io.execute {
            val bmp = PlaybackService.fetchBitmap("https://i.ytimg.com/vi/$vid/mqdefault.jpg")
            if (bmp != null) main.post { if (view === v && artFor == vid) v.setImageBitmap(ArtCrop.cover(bmp, true)) }
        }
    }
}
