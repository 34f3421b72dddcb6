/*
 * Adds up the seconds of real playback (not ads, not music) per day and per channel from the media
 * updates PlayerBridge hands out: the time between two updates counts when the first one was
 * playing. Totals live in Store under "watchTime" for 30 days. The dailyLimit setting (minutes,
 * 0 = off) posts one notification on the day today's total passes it.
 */
package app.glide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/** 하루·채널별 시청 시간과 하루 시청 한도 알림. */
object WatchTime {
    private lateinit var app: Context
    private var lastAt = 0L
    private var counting = false
    private var channel = ""

    fun init(ctx: Context) {
        app = ctx.applicationContext
        PlayerBridge.mediaListeners.add { onMedia(it) }
    }

    private fun day(offset: Int = 0): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -offset) }.time)

    private fun data(): JSONObject = try { JSONObject(Store.getString("watchTime") ?: "{}") } catch (_: Exception) { JSONObject() }

    @Synchronized private fun onMedia(m: PlayerBridge.Media) {
        val now = m.at.takeIf { it > 0 } ?: System.currentTimeMillis()
        // A gap longer than 5 minutes between updates is not trusted as watching.
        if (counting && now > lastAt) add(((now - lastAt).coerceAtMost(300_000L) / 1000).toInt(), channel)
        counting = m.playing && !m.ad && !m.music
        lastAt = now; channel = m.artist
    }

    private fun add(seconds: Int, ch: String) {
        if (seconds <= 0) return
        val d = data(); val today = day()
        val days = d.optJSONObject("days") ?: JSONObject()
        days.put(today, days.optInt(today) + seconds)
        val chans = d.optJSONObject("channels") ?: JSONObject()
        val todayCh = chans.optJSONObject(today) ?: JSONObject()
        if (ch.isNotEmpty()) todayCh.put(ch, todayCh.optInt(ch) + seconds)
        chans.put(today, todayCh)
        val keep = (0 until 30).map { day(it) }.toSet()
        for (o in arrayOf(days, chans)) o.keys().asSequence().toList().filter { it !in keep }.forEach { o.remove(it) }
        Store.putString("watchTime", d.put("days", days).put("channels", chans).toString())
        checkLimit(days.optInt(today))
    }

    private fun checkLimit(todaySec: Int) {
        val limit = Store.settings().optInt("dailyLimit")
        if (limit <= 0 || todaySec < limit * 60 || Store.getString("limitNotified") == day()) return
        Store.putString("limitNotified", day())
        val nm = app.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("reminders", "휴식·취침 알림", NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(app, 33, Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(app, "reminders").setSmallIcon(R.drawable.ic_stat_glide)
            .setContentTitle("오늘 시청 한도를 넘었어요").setContentText("오늘 ${label(todaySec)} 봤어요 (한도 ${Reminders.label(limit)})")
            .setColor(app.getColor(R.color.brand_cobalt)).setContentIntent(open).setAutoCancel(true).build()
        try { NotificationManagerCompat.from(app).notify(33, n) } catch (_: SecurityException) {}
        Store.addLog("info", "android", "하루 시청 한도 알림 (${limit}분)")
    }

    fun todaySeconds(): Int = data().optJSONObject("days")?.optInt(day()) ?: 0

    /** 3900 gives "1시간 5분", 300 gives "5분", 40 gives "40초". */
    fun label(seconds: Int): String = Ui.duration(seconds.toDouble())

    /** The last `days` days, newest first, and the channels of those days by time, most first. */
    fun summary(days: Int): Pair<List<Pair<String, Int>>, List<Pair<String, Int>>> {
        val d = data(); val perDay = d.optJSONObject("days") ?: JSONObject(); val chans = d.optJSONObject("channels") ?: JSONObject()
        val list = (0 until days).map { day(it) }
        val byChannel = HashMap<String, Int>()
        for (k in list) chans.optJSONObject(k)?.let { o -> o.keys().forEach { c -> byChannel[c] = (byChannel[c] ?: 0) + o.optInt(c) } }
        return Pair(list.map { it to perDay.optInt(it) }, byChannel.entries.sortedByDescending { it.value }.map { it.key to it.value })
    }

    fun clear() { Store.putString("watchTime", null); Store.putString("limitNotified", null) }
}
