/*
 * The native end of the page scripts. Each WebView page (one per role: "player", "browse", …)
 * posts JSON messages with a "type" through the web message listener, and handle turns them into
 * media state, history, stats, logs, settings, music-cache chunks, queue changes and page actions.
 * command posts {cmd, arg} back to a role's page through the reply proxy it last used.
 */
package app.glide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewFeature
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** 페이지 스크립트와 네이티브 사이의 다리. */
object PlayerBridge {
    /** The JS object that addWebMessageListener installs; glide-android.js posts through it. */
    const val JS_OBJECT = "GlideBridge"

    /** What the page reports about its main <video>; times in seconds, at in epoch ms. */
    data class Media(
        val state: String = "none", val music: Boolean = false, val playing: Boolean = false,
        val title: String = "", val artist: String = "", val duration: Double = 0.0,
        val position: Double = 0.0, val rate: Double = 1.0, val at: Long = 0L,
        val videoId: String? = null, val artwork: String? = null, val repeat: String = "off",
        val liked: Boolean = false, val ad: Boolean = false, val main: Boolean = false,
    )

    @Volatile var media = Media(); private set
    val mediaListeners = mutableListOf<(Media) -> Unit>()
    /** Role of the page whose media is the current one; commands go there by default. */
    @Volatile var mediaRole = "player"; private set
    @Volatile var musicMode = false
    @Volatile var pipActive = false
    @Volatile var audioOnly = false
    /** "end" holds the queue at the end of the current track. */
    @Volatile var sleepMode = "off"
    var onWidgetResume: ((String) -> Unit)? = null
    var onHello: ((String) -> Unit)? = null
    var onQueueChanged: (() -> Unit)? = null
    var onQueuePlay: ((String, Boolean) -> Unit)? = null
    var onQueueAdd: ((JSONObject) -> Unit)? = null

    private val replies = HashMap<String, JavaScriptReplyProxy>()
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val sbCache = SegmentCache()

    fun has(role: String): Boolean = synchronized(replies) { replies.containsKey(role) }
    fun forget(role: String) { synchronized(replies) { replies.remove(role) } }

    fun clearMedia() = setMedia(Media(at = System.currentTimeMillis()))

    private fun setMedia(m: Media) {
        media = m
        mediaListeners.toList().forEach { it(m) }
    }

    /** Posts {cmd, arg} to the role's page (default: the media role); false when it has no page. */
    fun command(name: String, arg: Any? = null, role: String? = null): Boolean =
        post(role ?: mediaRole, JSONObject().put("cmd", name).put("arg", arg ?: JSONObject.NULL))

    private fun post(role: String, msg: JSONObject): Boolean {
        val reply = synchronized(replies) { replies[role] } ?: return false
        val send = Runnable { try { reply.postMessage(msg.toString()) } catch (_: Exception) {} }
        if (Looper.myLooper() == Looper.getMainLooper()) send.run() else main.post(send)
        return true
    }

    /** Next track: the first queued item when someone plays the queue, otherwise the page's own next. */
    fun skipNext() {
        val q = Store.queue(media.music)
        val first = q.optJSONObject(0)?.optString("id")
        val play = onQueuePlay
        if (first != null && play != null) play(first, media.music) else command("next")
    }

    /**
     * What the page needs at boot: the settings plus its role, progress, watched ids, the rec history
     * (its channels feed the 추천 tab), queues, and whether it can post bytes as binary frames.
     */
    fun pageSettings(ctx: Context, role: String): JSONObject = Store.settings()
        .put("role", role)
        .put("progress", Store.progressMap())
        .put("watched", Store.watchedIds())
        .put("recHistory", Store.recHistory())
        .put("queue", Store.queue(false))
        .put("musicQueue", Store.queue(true))
        .put("musicLocal", MusicCache.localOn())
        .put("binary", WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER))

    /** One message from a page. Runs on the main thread (the web message listener's thread). */
    fun handle(ctx: Context, data: String, reply: JavaScriptReplyProxy, role: String) {
        synchronized(replies) { replies[role] = reply }
        val msg = try { JSONObject(data) } catch (_: Exception) { return }
        when (val type = msg.optString("type")) {
            "hello" -> onHello?.invoke(role)
            "media" -> onMedia(ctx, msg, role)
            "progress" -> onProgress(msg)
            "resume" -> post(role, JSONObject().put("type", "resume").put("id", msg.optString("id"))
                .put("t", Store.resumeGet(msg.optString("id"))))
            "stat" -> Store.addStat(msg.optString("kind"), msg.optInt("count", 1), msg.optDouble("seconds", 0.0))
            "log" -> Store.addLog(msg.optString("level", "info"), msg.optString("area", "page"),
                msg.optString("msg"), msg.optString("page"))
            "set" -> if (msg.has("key") && msg.has("value")) Store.set(msg.getString("key"), msg.get("value"))
            "local" -> Backup.onPageLocal(msg.optJSONObject("local"))
            "sleep" -> sleepMode = msg.optString("mode", "off")
            "mc:begin", "mc:end", "mc:touch", "mcb64" -> MusicCache.onMessage(type, msg)
            "off:begin", "off:end", "off:cancel", "offb64" -> Offline.onMessage(type, msg)
            "queue:add" -> onQueueAdd?.invoke(msg) ?: run {
                Store.queueAdd(msg.optString("id"), msg.optString("title"), msg.optString("ch"),
                    msg.optBoolean("front"), msg.optBoolean("music")); queueChanged(role, msg.optBoolean("music"))
            }
            "queue:remove" -> { Store.queueRemove(msg.optString("id"), msg.optBoolean("music")); queueChanged(role, msg.optBoolean("music")) }
            "queue:set" -> { Store.queueSet(msg.optJSONArray("items") ?: JSONArray(), msg.optBoolean("music")); queueChanged(role, msg.optBoolean("music")) }
            "queue:play" -> onQueuePlay?.invoke(msg.optString("id"), msg.optBoolean("music"))
            "sb" -> sponsorSegments(msg.optString("id"), role)
            "share" -> if (ctx is Activity) ShareSheet.open(ctx, msg.optString("title"), msg.optString("text"),
                msg.optString("url"), null) {}
            "saveMusic" -> MusicCache.saveFile(msg.optString("id"), msg.optString("title"), msg.optString("artist"))
            "notifyChannel" -> post(role, JSONObject().put("type", "notifyChannel").put("id", msg.optString("id"))
                .put("on", NewVideos.toggle(ctx, msg.optString("id"), msg.optString("name"))))
            "openSettings" -> ctx.startActivity(Intent(ctx, SettingsActivity::class.java)
                .apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
    }

    private fun queueChanged(role: String, music: Boolean) {
        val changed = onQueueChanged
        if (changed != null) changed() else command("queue", JSONObject().put("items", Store.queue(music)).put("music", music), role)
    }

    private fun onMedia(ctx: Context, o: JSONObject, role: String) {
        val m = Media(
            state = o.optString("state", "none"), music = o.optBoolean("music"), playing = o.optBoolean("playing"),
            title = o.optString("title"), artist = o.optString("artist"), duration = o.optDouble("duration", 0.0),
            position = o.optDouble("position", 0.0), rate = o.optDouble("rate", 1.0), at = System.currentTimeMillis(),
            videoId = o.optString("videoId").ifEmpty { null }, artwork = o.optString("artwork").ifEmpty { null },
            repeat = o.optString("repeat", "off"), liked = o.optBoolean("liked"), ad = o.optBoolean("ad"),
            main = o.optBoolean("main", true),
        )
        // Only the page's main player becomes the app's media; previews and inline players don't.
        if (!m.main) return
        mediaRole = role
        musicMode = m.music
        setMedia(m)
        val s = Store.settings()
        if (m.playing && !m.ad && (s.optBoolean("enabled") && s.optBoolean("background") || audioOnly)
            && !PlaybackService.running) PlaybackService.start(ctx)
    }

    private fun onProgress(o: JSONObject) {
        val id = o.optString("id")
        if (id.isEmpty()) return
        val t = o.optDouble("t", 0.0).toInt(); val d = o.optDouble("d", 0.0).toInt()
        val title = o.optString("title")
        Store.historySave(id, t, d, title)
        if (Store.bool("resume")) Store.resumeSave(id, t, d, title)
        // Watched for the recommendations once 30 s (or a whole short video) have played.
        if (t >= minOf(30, d.coerceAtLeast(1))) Store.recWatched(id, title, o.optString("ch"))
    }

    /** SponsorBlock segments of a video for the sbCategories setting, cached, replied as {type:"sb"}. */
    private fun sponsorSegments(id: String, role: String) {
        if (!id.matches(Regex("[\\w-]{11}")) || !Store.bool("sponsorBlock")) return
        val cats = Store.settings().optJSONArray("sbCategories") ?: JSONArray()
        val key = "$id:$cats"
        val reply = { segs: String -> post(role, JSONObject().put("type", "sb").put("id", id).put("segments", JSONArray(segs))) }
        sbCache.get(key)?.let { reply(it.second as String); return }
        io.execute {
            val segs = try {
                val url = "https://sponsor.ajay.app/api/skipSegments?videoID=$id&categories=" +
                    URLEncoder.encode(cats.toString(), "UTF-8")
                val con = URL(url).openConnection() as HttpURLConnection
                con.connectTimeout = 8000; con.readTimeout = 8000
                try {
                    when (con.responseCode) {
                        200 -> JSONArray(con.inputStream.bufferedReader().use { it.readText() }).toString()
                        404 -> "[]"   // the API's answer for a video without segments
                        else -> null
                    }
                } finally { con.disconnect() }
            } catch (e: Exception) { null }
            if (segs != null) main.post { sbCache.put(key, Pair(System.currentTimeMillis(), segs)); reply(segs) }
        }
    }
}
