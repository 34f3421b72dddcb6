/*
 * Keeps the app's settings, counters, event log, watch history, queues and resume spots in two
 * private SharedPreferences files and one JSON file. init must run before any other call, because
 * the prefs and log file are lateinit. Settings are one JSON blob merged over DEFAULTS on every
 * read, and writes go through update so registered listeners see the new state. History, queues,
 * resume spots and rec history share the "glide_resume" file. Log entries build up in an in-memory
 * array on the main thread and are written to disk by a debounced flush.
 */
package app.glide

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Persists settings, stats, logs, watch history, queues and resume spots. */
object Store {

    /**
     * Every settings() call parses this text. A key missing from the saved blob falls back to the
     * value here, and saved keys not listed here are still returned.
     */
    private val DEFAULTS = """{"enabled":true,"prune":true,"network":true,"skip":true,"cosmetic":true,
 "background":true,"pip":true,"debug":false,"theme":"system",
 "quality":"auto","qualityWifi":"auto","qualityData":"auto",
 "sponsorBlock":true,"sbCategories":["sponsor","selfpromo","interaction","intro"],
 "channelSpeed":true,"defaultRate":1,"channelRates":{},
 "hideShorts":true,"hideWatched":true,"shortsAsVideo":true,"blockChannels":[],"blockKeywords":[],"hideTopics":[],"recQuality":"normal","hiddenVideos":[],"history":true,"hideHomePosts":true,"hideHomeMusic":true,"glideHome":true,"musicTab":true,"musicCacheMB":2048,"musicLyrics":true,"musicRadio":true,"musicFade":true,"musicPure":true,"musicOfficial":true,
 "peakButton":true,"remoteScripts":true,"breakMinutes":0,"bedtime":-1,"appStyle":true,"expOffline":false,"expLock":false,"bgSaver":true,"pullRefresh":true,"resume":true,"appLock":false,"feedPreviews":false,"volumePause":true,"listenSaver":false,"recTab":true,"recTopics":[],"recAuto":true,"recTrends":true,"recNewEvery":5,"notifyChannels":[],"dailyLimit":0,"autoBackup":true,"deArrow":"title","subGroups":[]}"""
    /**
     * Assigned in init; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var resumePrefs: SharedPreferences
    /**
     * Listeners stay registered until offSettings is given the same lambda instance, since removal
     * compares references.
     */
    private val settingsListeners = mutableListOf<(JSONObject) -> Unit>()
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("glide", Context.MODE_PRIVATE)
        logFile = File(ctx.filesDir, "logs.json")
        resumePrefs = ctx.getSharedPreferences("glide_resume", Context.MODE_PRIVATE)
    }

    /**
     * The merge is shallow: a saved nested value such as channelRates replaces the default whole.
     * Example: saved {"debug":true} yields every default with debug set to true. A corrupt blob
     * yields plain defaults.
     */
    fun settings(): JSONObject {
        val out = JSONObject(DEFAULTS)
        val saved = prefs.getString("settings", null) ?: return out
        val o = try { JSONObject(saved) } catch (_: Exception) { return out }
        for (k in o.keys()) out.put(k, o.get(k))
        return out
    }

    /** Read-modify-write of the settings blob, then notifies listeners with the result. */
    fun update(change: (JSONObject) -> Unit) {
        // Because settings() has already merged in the defaults, the blob written back holds every
        // default key. apply() writes in the background, but listeners get o straight away.
        // Listeners are called from a copy of the list, so one may call offSettings during
        // dispatch.
        val o = settings()
        change(o)
        prefs.edit().putString("settings", o.toString()).apply()
        settingsListeners.toList().forEach { it(o) }
    }

    fun onSettings(l: (JSONObject) -> Unit) { settingsListeners.add(l) }

    fun offSettings(l: (JSONObject) -> Unit) { settingsListeners.remove(l) }

    /** Replace the stored blob wholesale (import/reset). */
    fun replaceSettings(o: JSONObject) {
        // Listeners get settings() read back after the write, which is o merged over DEFAULTS
        // rather than o itself.
        prefs.edit().putString("settings", o.toString()).apply()
        val snap = settings()
        settingsListeners.toList().forEach { it(snap) }
    }

    /**
     * optBoolean gives false for a missing key and also accepts the string "true".
     */
    fun bool(key: String): Boolean = settings().optBoolean(key)

    /**
     * Gives "" for a missing key.
     */
    fun str(key: String): String = settings().optString(key)

    /**
     * Each call rewrites the whole blob and notifies every listener.
     */
    fun set(key: String, value: Any) = update { it.put(key, value) }

    /**
     * These raw accessors use the same "glide" file as the "settings" and "stats" blobs, so those
     * two keys must not be reused here.
     */
    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    // ---- Watch history ----
    @Synchronized fun historyList(): JSONArray =
        try { JSONArray(resumePrefs.getString("watchHistory", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }

    /**
     * Drops every entry with this id, along with any entries that are not JSON objects.
     */
    @Synchronized fun historyRemove(videoId: String) {
        val cur = historyList(); val nw = JSONArray()
        for (i in 0 until cur.length()) {
            val e = cur.optJSONObject(i) ?: continue
            if (e.optString("id") != videoId) nw.put(e)
        }
        resumePrefs.edit().putString("watchHistory", nw.toString()).apply()
    }

    /** Puts the entry first, dropping older entries with the same id (capped at 500). */
    @Synchronized fun historyImport(o: JSONObject) {
        // The cap check counts the imported entry. With 600 stored entries, the new one plus the
        // first 499 other-id entries are kept.
        val cur = historyList(); val nw = JSONArray().put(o)
        for (i in 0 until cur.length()) {
            val e = cur.optJSONObject(i) ?: continue
            if (e.optString("id") != o.optString("id") && nw.length() < 500) nw.put(e)
        }
        resumePrefs.edit().putString("watchHistory", nw.toString()).apply()
    }

    @Synchronized fun historyClear() { resumePrefs.edit().remove("watchHistory").apply() }

    /** Records/updates a watched video (most-recent first, capped). */
    @Synchronized fun historySave(videoId: String, positionSec: Int, durationSec: Int,
                                  title: String) {
        // With history off nothing is recorded, and the existing list is left as it is.
        if (!bool("history")) return
        val cur = historyList()
        // An empty title passed in keeps the title already stored for this id.
        val existTitle = (0 until cur.length()).asSequence()
            .mapNotNull { cur.optJSONObject(it) }
            .firstOrNull { it.optString("id") == videoId }?.optString("title") ?: ""
        val t = title.ifEmpty { existTitle }.take(150)
        val nw = JSONArray().put(JSONObject().put("id", videoId).put("title", t)
            .put("t", positionSec).put("d", durationSec)
            .put("at", System.currentTimeMillis()))
        // The new entry goes first, older copies of the id are dropped, and the 500 cap includes
        // the new entry.
        for (i in 0 until cur.length()) {
            val e = cur.optJSONObject(i) ?: continue
            if (e.optString("id") != videoId && nw.length() < 500) nw.put(e)
        }
        resumePrefs.edit().putString("watchHistory", nw.toString()).apply()
    }

    // ---- Watch queue ----
    private fun qKey(music: Boolean) = if (music) "musicQueue" else "queue"
    /**
     * Music and video queues are kept under separate keys and share the same rules.
     */
    @Synchronized fun queue(music: Boolean): JSONArray =
        try { JSONArray(resumePrefs.getString(qKey(music), "[]") ?: "[]") } catch (_: Exception) { JSONArray() }

    /**
     * Returns the resulting queue length, or -1 when the queue already holds 100 items.
     */
    @Synchronized fun queueAdd(id: String, title: String, ch: String, front: Boolean,
                               music: Boolean): Int {
        var q = queue(music)
        val exists = (0 until q.length()).any { q.optJSONObject(it)?.optString("id") == id }
        // Adding an id that is already queued to the back changes nothing and reports the current
        // length.
        if (exists && !front) return q.length()
        if (exists) {
            // bumping to front: strip the existing copy, it is re-added on top below
            val nodup = JSONArray()
            for (j in 0 until q.length()) q.optJSONObject(j)?.let {
                if (it.optString("id") != id) nodup.put(it) }
            q = nodup
        }
        // The cap is checked after the duplicate is removed. A full queue of 100 that contains the
        // id drops to 99 first, so bumping it to the front still works.
        if (q.length() >= 100) return -1
        val item = JSONObject().put("id", id).put("title", title.take(150))
            .put("ch", ch.take(60))
        if (front) {
            val nw = JSONArray().put(item)
            // Copies entries by index with get, so non-object entries survive here, unlike in
            // queueRemove.
            for (i in 0 until q.length()) nw.put(q.get(i))
            q = nw
        } else q.put(item)
        queueSet(q, music)
        return q.length()
    }
    @Synchronized fun queueRemove(id: String, music: Boolean) {
        val q = queue(music); val nw = JSONArray()
        for (i in 0 until q.length()) { val e = q.optJSONObject(i) ?: continue
            if (e.optString("id") != id) nw.put(e) }
        queueSet(nw, music)
    }

    /**
     * Overwrites the stored queue as given, without checking the 100-item cap.
     */
    @Synchronized fun queueSet(a: JSONArray, music: Boolean) {
        resumePrefs.edit().putString(qKey(music), a.toString()).apply()
    }
    fun watchedIds(): JSONArray {
        // Everything seen: active resume spots, watch history, rec history and the
        // ids held in a reset backup (at most 2000).
        val ids = LinkedHashSet<String>()
        resumeList().forEach { ids.add(it.first) }
        for (src in arrayOf(historyList(), recHistory())) {
            for (i in 0 until src.length()) src.optJSONObject(i)?.optString("id")
                ?.let { if (it.isNotEmpty()) ids.add(it) }
        }
        val bakIds = recHistoryBakIds()
        for (i in 0 until bakIds.length()) bakIds.optString(i).let(ids::add)
        return JSONArray(ids.take(2000))
    }

    /** Current saved spot in seconds (0 if none). */
    @Synchronized fun resumeGet(videoId: String): Int {
        // A missing or corrupt "resume" blob counts as no saved spot.
        val m = try { JSONObject(resumePrefs.getString("resume", "{}") ?: "{}") }
            catch (_: Exception) { JSONObject() }
        return m.optJSONObject(videoId)?.optInt("t", 0) ?: 0
    }

    /** Save spot; clears it if basically finished or too early to bother. */
    @Synchronized fun resumeSave(videoId: String, positionSec: Int, durationSec: Int, title: String) {
        val m = try { JSONObject(resumePrefs.getString("resume", "{}") ?: "{}") }
            catch (_: Exception) { JSONObject() }
        // Example: duration 600 and position 585 is past 580, so the spot is removed. With
        // duration 0 only the under-15-seconds rule applies.
        if (positionSec < 15 || (durationSec > 0 && positionSec > durationSec - 20)) {
            m.remove(videoId)
        } else {
            m.put(videoId, JSONObject().put("t", positionSec).put("d", durationSec)
                .put("title", title.take(120))
                .put("at", System.currentTimeMillis()))
        }
        // keep at most 300 entries (drop oldest)
        if (m.length() > 300) {
            // Entries with no "at" count as 0, so they are dropped first. With 301 entries, the
            // single oldest is removed.
            val byAge = m.keys().asSequence()
                .map { k -> k to (m.optJSONObject(k)?.optLong("at") ?: 0L) }
                .sortedBy { it.second }.take(m.length() - 300).map { it.first }.toList()
            byAge.forEach { m.remove(it) }
        }
        resumePrefs.edit().putString("resume", m.toString()).apply()
    }

    /**
     * Reads any key in the resume file, including the ones managed above.
     */
    fun resumeRaw(key: String): String? = resumePrefs.getString(key, null)

    fun putResumeRaw(key: String, value: String?) {
        // A null value removes the key instead of storing null.
        resumePrefs.edit().also { if (value == null) it.remove(key) else it.putString(key, value) }.apply()
    }

    fun resumeClear() { resumePrefs.edit().remove("resume").apply() }
    fun resumeList(): List<Pair<String, JSONObject>> {
        val m = try { JSONObject(resumePrefs.getString("resume", "{}") ?: "{}") }
            catch (_: Exception) { JSONObject() }
        return m.keys().asSequence()
            .mapNotNull { k -> m.optJSONObject(k)?.let { k to it } }
            .sortedByDescending { it.second.optLong("at") }.toList()
    }
    /**
     * History is newest first, so the !out.has check keeps each id's latest history entry. Resume
     * spots are applied afterwards and override history for the same id.
     */
    @Synchronized fun progressMap(): JSONObject {
        val out = JSONObject()
        val src = historyList()
        for (i in 0 until src.length()) {
            val e = src.optJSONObject(i) ?: continue
            val id = e.optString("id"); val d = e.optInt("d")
            // Entries with no known duration are left out.
            if (id.isNotEmpty() && !out.has(id) && d > 0)
                out.put(id, JSONArray().put(e.optInt("t")).put(d))
        }
        resumeList().forEach { (id, o) ->
            val d = o.optInt("d"); if (d > 0) out.put(id, JSONArray().put(o.optInt("t")).put(d))
        }
        return out
    }

    // ---- Smart recommendations: learning history of WATCHED ids ----
    @Synchronized fun recHistory(): JSONArray =
        try { JSONArray(resumePrefs.getString("recHistory", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }

    /**
     * Works like historySave but with an 80-entry cap, and it is recorded even when the history
     * setting is off.
     */
    @Synchronized fun recWatched(videoId: String, title: String, channel: String) {
        val cur = recHistory()
        val nw = JSONArray().put(JSONObject().put("id", videoId).put("title", title.take(150))
            .put("ch", channel.take(60)).put("at", System.currentTimeMillis()))
        for (i in 0 until cur.length()) {
            val e = cur.optJSONObject(i) ?: continue
            if (e.optString("id") != videoId && nw.length() < 80) nw.put(e)
        }
        resumePrefs.edit().putString("recHistory", nw.toString()).apply()
    }

    fun recClear() { resumePrefs.edit().remove("recHistory").apply() }

    /** Clears the rec history, backing it up first, and records the reset time. */
    @Synchronized fun homeReset() {
        // One edit both saves the backup and removes the live history, so both changes are applied
        // together.
        val ed = resumePrefs.edit()
        // An existing backup is not overwritten while a reset is still undoable.
        if (!homeResetActive())
            // The raw string is copied as stored; a missing history is backed up as "[]".
            ed.putString("recHistoryBak", resumePrefs.getString("recHistory", "[]"))
        ed.remove("recHistory").apply()
        set("homeResetAt", System.currentTimeMillis())
    }
    /** Whether a reset can still be undone (within 30 days and a backup exists). */
    fun homeResetActive(): Boolean =
        settings().optLong("homeResetAt").let { it > 0 &&
            System.currentTimeMillis() - it < 30L * 86_400_000 } &&
            resumePrefs.contains("recHistoryBak")
    /**
     * Current entries come first, so watches recorded after the reset win over backup copies of
     * the same id. homeResetAt is cleared even when there is no backup.
     */
    @Synchronized fun homeResetUndo() {
        val bak = resumePrefs.getString("recHistoryBak", null)
        if (bak != null) {
            // Start from watches recorded after the reset, then add backup entries
            // whose ids are not already present (capped at 80).
            val seen = HashSet<String>()
            val merged = JSONArray()
            val current = recHistory()
            val backup = try { JSONArray(bak) } catch (_: Exception) { JSONArray() }
            for (set in arrayOf(current, backup)) for (i in 0 until set.length()) {
                val e = set.optJSONObject(i) ?: continue
                val id = e.optString("id")
                if (id.isNotEmpty() && seen.add(id) && merged.length() < 80) merged.put(e)
            }
            resumePrefs.edit().putString("recHistory", merged.toString()).remove("recHistoryBak").apply()
        }
        set("homeResetAt", 0L)
    }
    /**
     * Gives an empty array when there is no backup or it fails to parse.
     */
    @Synchronized fun recHistoryBakIds(): JSONArray {
        // Non-empty ids held in the reset backup.
        val bak = try { JSONArray(resumePrefs.getString("recHistoryBak", "[]") ?: "[]") }
            catch (_: Exception) { JSONArray() }
        val ids = JSONArray()
        for (i in 0 until bak.length()) bak.optJSONObject(i)?.optString("id")
            ?.let { if (it.isNotEmpty()) ids.put(it) }
        return ids
    }

    // ---- Stats (today + lifetime) ----
    private fun today(): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date())

    /**
     * Stays null until the first loadLogs, then holds the live array that flushes write out.
     */
    private var logs: JSONArray? = null
    private lateinit var logFile: File
    /**
     * Set by every change and cleared just before a write, so flushLogs does nothing unless
     * something changed.
     */
    private var logDirty = false
    /**
     * Both the debounced flush and addLog's hop run on the main thread, which keeps access to logs
     * on one thread.
     */
    private val flusher = Handler(Looper.getMainLooper())
    private val flushTask = Runnable { flushLogs() }

    /**
     * A missing or corrupt file loads as an empty array, which replaces the file at the next
     * flush.
     */
    private fun loadLogs(): JSONArray {
        logs?.let { return it }
        val a = try {
            if (logFile.exists()) JSONArray(logFile.readText()) else JSONArray()
        } catch (_: Exception) { JSONArray() }
        logs = a
        return a
    }

    /**
     * Writes on the calling thread. A failed write is ignored, and because logDirty is already
     * cleared it is not retried until the next change.
     */
    fun flushLogs() {
        if (!logDirty) return
        logDirty = false
        try { logFile.writeText(loadLogs().toString()) } catch (_: Exception) {}
    }

    /**
     * Writes the empty log to disk at once instead of waiting for the delayed flush.
     */
    fun clearLogs() {
        logs = JSONArray(); logDirty = true; flushLogs()
    }

    /**
     * Returns the cached array itself, so changes made by the caller are written at the next
     * flush.
     */
    fun logs(): JSONArray = loadLogs()

    /** App-owned, on-device-only event log. Debug-verbose adds info noise;
     *  warn/error always land so failures stay visible by default. */
    fun addLog(level: String, area: String, msg: String, page: String = "") {
        // Off the main thread, hop to it before touching the log.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // Re-posts the same call, so log entries from other threads land in the order they
            // were posted.
            flusher.post { addLog(level, area, msg, page) }
            return
        }
        // Each bool() call parses the settings again.
        if (!bool("debug") && level != "warn" && level != "error") return
        if (bool("debug")) android.util.Log.println(
            when (level) {
                "error" -> android.util.Log.ERROR
                "warn" -> android.util.Log.WARN
                else -> android.util.Log.INFO
            }, "Glide", "[$area] $msg" + if (page.isNotEmpty()) "  @$page" else "")
        val arr = loadLogs()
        // Messages are clipped to 2000 characters.
        val clipped = if (msg.length > 2000) msg.take(2000) + "…" else msg
        arr.put(JSONObject().put("t", System.currentTimeMillis()).put("level", level)
            .put("area", area).put("msg", clipped).put("page", page))
        // Cap by entries, not bytes.
        while (arr.length() > 600) arr.remove(0)
        logDirty = true
        // Every new entry pushes the write back another 5 seconds, so steady logging delays the
        // write until a 5-second gap.
        flusher.removeCallbacks(flushTask)
        flusher.postDelayed(flushTask, 5000)
    }

    /**
     * When the day has changed, today is reset only in the returned object; the reset is saved on
     * the next addStat. The day string uses the device's default time zone.
     */
    fun stats(): JSONObject {
        var s = prefs.getString("stats", null)?.let {
            try { JSONObject(it) } catch (_: Exception) { null }
        } ?: JSONObject().put("day", today()).put("today", emptyBucket()).put("total", emptyBucket())
        if (s.optString("day") != today()) s = s.put("day", today()).put("today", emptyBucket())
        return s
    }

    /**
     * Example: addStat("skip", 1, 12.5) adds 1 to ads, 12.5 to seconds and 1 to skipped, in both
     * today and total. Unknown kinds count only as ads and seconds.
     */
    fun addStat(kind: String, count: Int, seconds: Double) {
        val s = stats()
        for (bucket in arrayOf("today", "total")) {
            val b = s.getJSONObject(bucket)
            when (kind) {
                "request" -> b.put("requests", b.optInt("requests") + count)
                "warn" -> b.put("warns", b.optInt("warns") + count)
                "sponsor" -> {
                    b.put("sponsor", b.optInt("sponsor") + count)
                    b.put("seconds", b.optDouble("seconds", 0.0) + seconds)
                }
                else -> {
                    b.put("ads", b.optInt("ads") + count)
                    b.put("seconds", b.optDouble("seconds", 0.0) + seconds)
                    val key = when (kind) {
                        "pruned" -> "pruned"; "skip" -> "skipped"; "feed" -> "feed"
                        else -> null
                    }
                    if (key != null) b.put(key, b.optInt(key) + count)
                }
            }
        }
        prefs.edit().putString("stats", s.toString()).apply()
    }

    /**
     * Builds a new object on every call, so buckets never share state.
     */
    private fun emptyBucket() = JSONObject(
        """{"ads":0,"seconds":0,"requests":0,"warns":0,"pruned":0,"skipped":0,"feed":0,"sponsor":0}"""
    )
}
