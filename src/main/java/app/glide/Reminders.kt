/*
 * Tracks how long media has actually been playing, using play and stop changes reported by
 * PlayerBridge, and posts a break reminder and a once-per-night bedtime reminder. init registers
 * onMedia as a listener. onMedia opens and closes play spans using playingSince and accumulated.
 * While a span is open, a main-thread tick re-runs check every minute, and check reads its limits
 * from Store settings before calling notify. init must run before any notification, since notify
 * uses app.
 */
package app.glide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.Calendar

/**
 * 휴식 알림은 실시간 currentTime 이 아니라 미디어 재생 상태 전환을 기준으로
 * 재생 시간을 모아서 계산해요.
 */
object Reminders {
    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    /**
     * Start of the current play span in epoch ms; 0 means no span is open, and both onMedia and
     * check test for that.
     */
    private var playingSince = 0L
    /**
     * Playing time in ms from closed spans, kept across pauses of ten minutes or less.
     */
    private var accumulated = 0L
    private var stoppedAt = 0L

    fun init(context: Context) {
        app = context.applicationContext
        PlayerBridge.mediaListeners.add { onMedia(it) }
    }

    private fun onMedia(media: PlayerBridge.Media) {
        val now = System.currentTimeMillis()
        // Ads, an offline job or music mode all count as not playing.
        val playing = media.playing && !media.ad && Offline.job == null && !PlayerBridge.musicMode
        if (playing && playingSince == 0L) {
            // 10분 넘게 쉬었으면 모아 둔 시청 시간을 버려요
            if (stoppedAt > 0 && now - stoppedAt > 10 * 60_000) accumulated = 0
            playingSince = now
            main.removeCallbacks(tick)
            main.postDelayed(tick, 60_000)
            check()
        } else if (!playing && playingSince > 0 && (media.state != "playing" || Offline.job != null)) {
            accumulated += now - playingSince
            playingSince = 0
            stoppedAt = now
            main.removeCallbacks(tick)
        }
    }

    private val tick = object : Runnable {
        override fun run() { check(); if (playingSince > 0) main.postDelayed(this, 60_000) }
    }

    private fun check() {
        if (playingSince == 0L) return
        val now = System.currentTimeMillis()
        val st = Store.settings()
        val brk = st.optInt("breakMinutes", 0)
        // Example: with breakMinutes 30, 20 min accumulated and a span open for 10 min gives 30
        // min, so it notifies and restarts counting from now.
        if (brk > 0 && accumulated + (now - playingSince) >= brk * 60_000L) {
            accumulated = 0
            playingSince = now
            notify(31, "잠깐 쉬어 가세요",
                "${label(brk)}째 영상을 보고 있어요. 눈과 목을 잠깐 쉽게 해 주세요.")
            Store.addLog("info", "android", "휴식 알림 (${brk}분)")
        }
        val bed = st.optInt("bedtime", -1)
        if (bed >= 0) {
            val cal = Calendar.getInstance()
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            // With bed 23, hours 23 through 5 count as night; with bed 1, only hours 1 through 5.
            val night = if (bed >= 6) hour >= bed || hour < 6 else hour in bed..5
            if (!night) return
            // 새벽 시간은 전날 밤으로 쳐요
            if (hour < 6) cal.add(Calendar.DAY_OF_YEAR, -1)
            // Year times 1000 plus day of year names one night, so the stored key limits the
            // reminder to once per night.
            val nightKey = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
            if (Store.getLong("bedNotified") == nightKey.toLong()) return
            Store.putLong("bedNotified", nightKey.toLong())
            notify(32, "잘 시간이에요",
                "취침 시간(${bed}시)이 지났어요. 수면 타이머를 켜 두면 알아서 멈춰요.")
            Store.addLog("info", "android", "취침 시간 알림 (${bed}시)")
        }
    }

    /**
     * 90 gives "1시간 30분", 45 gives "45분" and 120 gives "2시간".
     */
    fun label(m: Int): String =
        if (m % 60 != 0) if (m > 60) "${m / 60}시간 ${m % 60}분" else "${m}분" else "${m / 60}시간"

    private fun notify(id: Int, title: String, text: String) {
        val nm = app.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("reminders", "휴식·취침 알림", NotificationManager.IMPORTANCE_HIGH))
        // The notification id is also the request code, so the break and bedtime reminders keep
        // separate pending intents.
        val intent = PendingIntent.getActivity(app, id,
            Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(app, "reminders")
            .setSmallIcon(R.drawable.ic_stat_glide)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setColor(app.getColor(R.color.brand_cobalt))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setTimeoutAfter(10 * 60_000L)
            .build()
        // A SecurityException, such as when notification permission is denied, is ignored and the
        // reminder is skipped.
        try { NotificationManagerCompat.from(app).notify(id, n) } catch (e: SecurityException) {}
    }
}
