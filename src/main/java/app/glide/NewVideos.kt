/*
 * Polls each opted-in channel's feed, diffs the video ids against a per-channel seen list kept in
 * Store under nvSeen, and posts one notification per new video. toggle() edits notifyChannels,
 * seeds the seen list on a background thread and calls schedule(), which keeps one periodic job
 * alive while channels exist. checkNow() runs one synchronous pass: fetch() parses entries,
 * remember() merges ids and notify() builds each notification. seen() and remember() are
 * synchronized so the seeding thread and a check pass don't interleave their read-modify-write of
 * nvSeen.
 */
package app.glide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 좋아하는 채널 새 영상 알림.
 * 유튜브 채널 RSS를 채널별로 훑어 "본 적 없는 영상"을 찾아 개별 알림으로 쏜다.
 * 첫 확인은 현존 영상을 '이미 본 것'으로 기록만 하고 알리지 않는다.
 * 대상은 사용자가 알림을 켠 채널만. 백그라운드는 주기 잡(NewVideosJob)이 돌린다.
 * 설정은 Store에 저장.
 */
object NewVideos {

  /**
   * A single background thread runs the seeding fetch started by toggle(), so the caller's thread
   * does not wait on the network.
   */
  private val io = Executors.newSingleThreadExecutor()

  /**
   * published is epoch milliseconds, or 0 when the feed gave no parseable date.
   */
  class Entry(val id: String, val title: String, val author: String, val published: Long)

  /** 사용자가 알림 켠 채널 목록: [{id,name}, ...] */
  fun channels(): JSONArray = Store.settings().optJSONArray("notifyChannels") ?: JSONArray()

  fun has(id: String): Boolean {
    val a = channels()
    for (i in 0 until a.length()) if (a.optJSONObject(i)?.optString("id") == id) return true
    return false
  }

  /**
   * 알림 켜기/끄기 토글.
   * 켜진 상태를 반환. 채널 id 형식이 아니면 아무것도 안 하고 false.
   */
  fun toggle(context: Context, id: String, name: String): Boolean {
    // Requires UC followed by at least 20 word or hyphen characters; anything else returns false
    // before settings, the job or the log are touched.
    if (!id.matches("^UC[\\w-]{20,}$".toRegex())) return false
    val wasOn = has(id)
    val nextOn = !wasOn
    // The list is rebuilt without this id and the id is appended again only when turning on, so it
    // appears at most once, with its name cut to 60 characters.
    Store.update { s ->
      val prev = s.optJSONArray("notifyChannels") ?: JSONArray()
      val next = JSONArray()
      for (i in 0 until prev.length()) {
        val ch = prev.optJSONObject(i)
        if (ch != null && ch.optString("id") != id) next.put(ch)
      }
      if (nextOn) next.put(JSONObject().put("id", id).put("name", name.take(60)))
      s.put("notifyChannels", next)
    }
    if (nextOn) io.execute { // 방금 켠 채널은 현존 영상을 본 것으로 기록
      // Errors are swallowed; if seeding fails, the first checkNow pass finds no seen list for the
      // channel and seeds it instead.
      try { fetch(id)?.let { remember(id, it.map { e -> e.id }) } } catch (e: Exception) {}
    }
    schedule(context)
    Store.addLog("info", "android", "새 영상 알림 ${if (nextOn) "켬" else "끔"} [${name.take(30)}]")
    return nextOn
  }

  // --- 확인 --------------------------------------------------------------------

  /**
   * 등록된 모든 채널을 확인해 새 영상을 알린다(동기).
   * @return 이번 패스에 알린 개수.
   */
  fun checkNow(context: Context): Int {
    val chans = channels()
    if (chans.length() == 0) return 0
    var notified = 0
    var budget = 5 // 한 패스 최대 5개
    val now = System.currentTimeMillis()
    for (i in 0 until chans.length()) {
      val ch = chans.optJSONObject(i) ?: continue
      val id = ch.optString("id")
      val entries = try { fetch(id) } catch (e: Exception) { null }
        ?: continue // 네트워크 실패 → 이번 채널만 건너뜀(seen 갱신 안 함)
      val seenArr = seen().optJSONArray(id)
      if (seenArr != null) { // 이미 본 목록이 있음 → diff해서 새것만 알림
        val seen = HashSet<String>()
        for (j in 0 until seenArr.length()) seen.add(seenArr.optString(j))
        // Only unseen ids published within the last 3 days (3 × 86,400,000 ms) qualify, and an
        // entry with published 0 counts as recent. Example: an unseen video from 80 hours ago is
        // dropped.
        val fresh = entries.filter {
          it.id !in seen && (it.published == 0L || now - it.published < 3L * 86400000L)
        }
        // The seen list takes the whole current feed before any notice is sent, so entries skipped
        // once the budget runs out are also marked seen.
        remember(id, entries.map { it.id })
        for (e in fresh.sortedBy { it.published }) { // 오래된 것부터 알림
          if (budget <= 0) break
          notify(context, e, ch.optString("name").ifEmpty { e.author })
          notified++
          budget--
        }
      } else { // 채널을 처음 확인 → 현존 영상은 본 것으로 기록만(알림 안 함)
        remember(id, entries.map { it.id })
      }
    }
    if (notified > 0) Store.addLog("info", "android", "새 영상 알림 ${notified}개")
    return notified
  }

  fun schedule(context: Context) {
    val js = context.getSystemService(JobScheduler::class.java) ?: return
    if (channels().length() == 0) { js.cancel(7301); return }
    // 이미 예약된 잡은 그대로 둔다.
    val hasJob = js.getPendingJob(7301) != null
    // Scheduling only when nothing is pending avoids replacing the existing job with the same id,
    // which would restart its timing each time toggle() runs.
    if (!hasJob) {
      try {
        js.schedule(
          JobInfo.Builder(7301, ComponentName(context, NewVideosJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(2L * 60L * 60L * 1000L) // 2시간 주기
            .setPersisted(true)                  // 재부팅 후에도 유지
            .build()
        )
      } catch (e: Exception) {
        Store.addLog("warn", "android", "새 영상 알림 예약 실패: ${e.message}")
      }
    }
  }

  // --- 내부: RSS -----------------------------------------------------------------

  private fun fetch(channelId: String): List<Entry>? {
    // Returns null on any non-200 status; connect or read failures throw to the caller, and both
    // callers catch them.
    val u = URL("https://www.youtube.com/feeds/videos.xml?channel_id=$channelId")
    val c = (u.openConnection() as HttpURLConnection).apply {
      connectTimeout = 10000; readTimeout = 10000
    }
    return try {
      if (c.responseCode != 200) return null
      val xml = c.inputStream.bufferedReader().use { it.readText() }
      // The XXX pattern reads an ISO offset such as +00:00 or Z, so the UTC zone only applies to
      // text without one.
      val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
      fmt.timeZone = TimeZone.getTimeZone("UTC")
      // Lazy, non-greedy matching per entry block; blocks without an 11-character videoId are
      // dropped, and a missing title or author becomes an empty string.
      Regex("<entry>([\\s\\S]*?)</entry>").findAll(xml)
        .mapNotNull { m ->
          val block = m.groupValues[1]
          val id = Regex("<yt:videoId>([\\w-]{11})</yt:videoId>").find(block)?.groups?.get(1)?.value
            ?: return@mapNotNull null
          val title = unescape(Regex("<title>([^<]*)</title>").find(block)?.groups?.get(1)?.value ?: "")
          val author = unescape(
            Regex("<author>\\s*<name>([^<]*)</name>").find(block)?.groups?.get(1)?.value ?: ""
          )
          val pub = Regex("<published>([^<]+)</published>").find(block)?.groups?.get(1)?.value
          var ts = 0L
          if (pub != null) {
            try { ts = fmt.parse(pub)?.time ?: 0L } catch (e: Exception) {}
          }
          Entry(id, title, author, ts)
        }
        .toList()
    } finally {
      c.disconnect()
    }
  }

  /** XML 엔티티 복원(&amp; 가 먼저 오면 이중해제되므로 &amp; 는 제일 나중). */
  private fun unescape(s: String): String =
    s.replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
      .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

  // --- 내부: 본 영상 기록 --------------------------------------------------------

  @Synchronized
  private fun seen(): JSONObject {
    // A missing or corrupt nvSeen value yields an empty object, so every channel looks unchecked.
    return try { JSONObject(Store.getString("nvSeen") ?: "{}") } catch (e: Exception) { JSONObject() }
  }

  @Synchronized
  private fun remember(chId: String, ids: List<String>) {
    val store = seen()
    val prev = store.optJSONArray(chId) ?: JSONArray()
    // New ids go first, then the saved ones in their old order, with duplicates dropped. Example:
    // 15 feed ids plus 25 saved ids, 10 of them shared, merge to 30 distinct ids, and take(30)
    // keeps all of them.
    val merged = LinkedHashSet<String>()
    for (id in ids) merged.add(id)
    for (i in 0 until prev.length()) merged.add(prev.optString(i))
    val out = JSONArray()
    for (id in merged.take(30)) out.put(id) // 채널당 30개만
    store.put(chId, out)
    Store.putString("nvSeen", store.toString())
  }

  // --- 내부: 알림 ---------------------------------------------------------------

  private const val CHANNEL_ID = "glide_new_videos"

  @Suppress("DEPRECATION")
  private fun notify(context: Context, e: Entry, channelName: String) {
    // Creating the channel on every call is harmless, because re-creating an existing channel id
    // only updates it.
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        "좋아하는 채널 새 영상",
        NotificationManager.IMPORTANCE_DEFAULT
      )
    )
    // The request code and the notification id both come from the video id's hash, so a second
    // notice for the same video replaces the first, and FLAG_UPDATE_CURRENT refreshes its intent
    // extras.
    val pi = PendingIntent.getActivity(
      context, e.id.hashCode(),
      Intent(context, MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse("https://m.youtube.com/watch?v=${e.id}"))
        .putExtra("glideNotice", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // 썸네일을 큰 사진으로. 받지 못하면 텍스트 스타일로.
    val thumb: Bitmap? = try {
      (URL("https://i.ytimg.com/vi/${e.id}/mqdefault.jpg").openConnection()
          as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000 }
        .let {
          try { it.inputStream.use { s -> BitmapFactory.decodeStream(s) } } finally { it.disconnect() }
        }
    } catch (e2: Exception) { null }
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_glide)
      .setContentTitle(channelName)
      .setContentText(e.title)
      .setColor(context.getColor(R.color.brand_cobalt))
      .setContentIntent(pi)
      .setAutoCancel(true)
      .setGroup(CHANNEL_ID)
    if (thumb != null) {
      builder.setLargeIcon(thumb)
      builder.setStyle(
        NotificationCompat.BigPictureStyle()
          .bigPicture(thumb)
          .bigLargeIcon(null as Bitmap?)   // 펼치면 썸네일이 사진으로 바뀜
          .setSummaryText(e.title)
      )
    } else {
      builder.setStyle(NotificationCompat.BigTextStyle().bigText(e.title)) // 펼치면 영상 제목 전체
    }
    try {
      NotificationManagerCompat.from(context).notify(e.id.hashCode(), builder.build())
    } catch (se: SecurityException) {
      // 알림 권한 없음 → 표시하지 않음
    }
  }
}
