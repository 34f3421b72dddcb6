/*
 * Receives a track's audio as a begin message, raw or Base64 chunks, then an end message, and
 * writes it to a .part file. It then converts that file into a plain M4A in the app's private
 * music folder and records it in a JSON index with title, artist, size and last-played time. The
 * index drives eviction by oldest play time once the configured size limit is passed. Saved tracks
 * can be served to a WebView with byte ranges, or tagged and exported to the shared Music folder.
 * Receive state and index writes all run on the single io thread, so work for one track is handled
 * in the order it was queued.
 */
package app.glide

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * 받은 음악 바이트를 내부 저장소에 M4A로 저장해 두고, 로컬 재생용으로 응답하거나
 * 음악 폴더로 내보낸다.
 */
object MusicCache {

    @Volatile var localVid: String? = null

    /**
     * One receive in progress. bytes counts every chunk offered, even ones dropped after bad is
     * set. bad is set on passing 40 MiB or on a write error, and finishRecv then rejects the whole
     * file.
     */
    class Recv(val vid: String, val meta: JSONObject, val file: File, val out: FileOutputStream) {
        var bytes = 0L
        var bad = false
    }

    /**
     * Set by init. Anything that calls dir() before init throws.
     */
    private lateinit var app: Context
    /**
     * A single thread runs receive, write, finish and index updates one at a time in submission
     * order, which is why recv and the index need no locking.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Exactly 11 letters, digits, underscores or hyphens, so a vid that passes can never hold a
     * path separator when it is used in a file name.
     */
    private val VID = "^[A-Za-z0-9_-]{11}$".toRegex()
    /**
     * Holds vids the user asked to export before their download finished. finishRecv removes the
     * entry, exporting on success or showing a toast on failure.
     */
    private val want = ConcurrentHashMap<String, Want>()
    class Want(val title: String, val artist: String)
    /**
     * At most one receive exists at a time; a new begin discards the previous one.
     */
    private var recv: Recv? = null

    data class Summary(val count: Int, val bytes: Long)

    /**
     * The cleanup is queued on io, so it runs before any receive work queued after init.
     */
    fun init(context: Context) {
        app = context.applicationContext
        io.execute {
            // 중간에 끊긴 임시 파일 정리
            for (f in dir().listFiles { f -> f.name.endsWith(".tmp") || f.name.endsWith(".part") } ?: emptyArray()) f.delete()
        }
    }

    /**
     * Creates the folder on every call if it is missing.
     */
    fun dir(): File = File(app.filesDir, "music").apply { mkdirs() }
    private val mainLazy = lazy { mainHandler() }
    private fun indexFile() = File(dir(), "index.json")

    fun enabled(): Boolean = limitBytes() > 0L
    /**
     * The setting is in megabytes with a default of 2048, which gives 2,147,483,648 bytes.
     * Negative values clamp to 0, and enabled() then reports false.
     */
    fun limitBytes(): Long = (Store.settings().optLong("musicCacheMB", 2048L).coerceAtLeast(0L)) * 1024L * 1024L
    fun localOn(): Boolean = Store.settings().optBoolean("musicLocal", true) && enabled()

    /**
     * Returns false for any id that fails the regex, so file() never builds a path from an invalid
     * id.
     */
    fun has(vid: String): Boolean = VID.matches(vid) && File(dir(), "$vid.m4a").exists()
    fun file(vid: String): File? = if (has(vid)) File(dir(), "$vid.m4a") else null

    /**
     * Local playback is chosen only for persistent requests with a cached file and local playback
     * on. Every other call resets localVid to null.
     */
    fun decide(vid: String?, persistent: Boolean): String? {
        localVid = if (persistent && vid != null && localOn() && has(vid)) vid else null
        return localVid
    }

    /**
     * The first byte is skipped, so a message of 0 or 1 byte has no payload and is dropped without
     * being queued.
     */
    fun onBinary(bytes: ByteArray) {
        if (bytes.size > 1) io.execute { onBinaryChunk(bytes) }
    }
    /**
     * Deletes everything in the folder, index.json included.
     */
    fun clear() = io.execute { for (f in dir().listFiles() ?: emptyArray()) f.delete(); Store.addLog("info", "android", "음악 저장: 모두 지움") }
    fun trimNow() = io.execute { trim(0L) }

    /**
     * Sums the sizes recorded in the index, not actual file lengths, and reads the index on the
     * caller's thread.
     */
    fun summary(): Summary {
        val ix = index()
        val total = ix.keys().asSequence().sumOf { ix.optJSONObject(it)?.optLong("bytes") ?: 0L }
        return Summary(ix.length(), total)
    }

    /**
     * Begin and end are queued on io so they stay in order with the chunks. Base64 is decoded on
     * the caller's thread, and a chunk that fails to decode is dropped silently.
     */
    fun onMessage(type: String, msg: JSONObject) {
        when (type) {
            "mc:begin" -> {
                val vid = msg.optString("vid")
                io.execute { beginRecv(vid, msg) }
            }
            "mc:end" -> {
                val vid = msg.optString("vid")
                io.execute { finishRecv(vid) }
            }
            "mc:touch" -> touch(msg.optString("vid"))
            "mcb64" -> {
                val bytes = runCatching { Base64.decode(msg.optString("d"), Base64.DEFAULT) }.getOrNull()
                if (bytes != null) io.execute { writeChunk(bytes) }
            }
        }
    }

    /**
     * Closes and deletes any unfinished earlier receive first. It leaves recv null when the id is
     * invalid, the cache is off, the track is already cached (only played is refreshed), free
     * space is under 1 GiB, or the .part file cannot be opened. writeRaw then ignores the chunks
     * that follow.
     */
    private fun beginRecv(vid: String, meta: JSONObject) {
        recv?.let { runCatching { it.out.close() }; it.file.delete() }
        recv = null
        if (!VID.matches(vid) || !enabled()) return
        if (has(vid)) { touch(vid); return }
        if (freeBytes() < 1024L * 1024L * 1024L) {
            Store.addLog("info", "android", "음악 저장: 폰 저장 공간이 1GB보다 적어 저장 안 함")
            return
        }
        val tmp = File(dir(), "$vid.part")
        recv = runCatching { Recv(vid, meta, tmp, tmp.outputStream()) }.getOrNull()
    }

    // 바이너리 메시지는 첫 바이트를 건너뛰고 쓴다.
    private fun onBinaryChunk(bytes: ByteArray) = writeRaw(bytes, 1, bytes.size - 1)
    private fun writeChunk(bytes: ByteArray) = writeRaw(bytes, 0, bytes.size)

    /**
     * len is added before the limit check, so the chunk that passes 41,943,040 bytes is not
     * written. Example: after 40,000,000 bytes, a 2,000,000-byte chunk makes 42,000,000 and marks
     * the receive bad.
     */
    private fun writeRaw(bytes: ByteArray, off: Int, len: Int) {
        val r = recv ?: return
        if (r.bad) return
        r.bytes += len
        if (r.bytes > 40L * 1024L * 1024L) { r.bad = true; return }
        try { r.out.write(bytes, off, len) } catch (_: Exception) { r.bad = true }
    }

    /**
     * Clearing recv first means chunks arriving after this point are ignored. The finally block
     * removes the .part and both temp files whether conversion succeeds or fails.
     */
    private fun finishRecv(vid: String) {
        val r = recv ?: run { if (want.remove(vid) != null) say("이 곡은 파일로 만들지 못했어요"); return }
        recv = null
        runCatching { r.out.close() }
        val frag = File(dir(), "$vid.norm.tmp")
        val m4a = File(dir(), "$vid.m4a.tmp")
        try {
            // An end whose vid differs from the one begun discards the receive entirely.
            if (r.vid != vid || r.bad || r.file.length() <= 0L) throw IllegalArgumentException("받은 데이터가 맞지 않음")
            // normalize writes frag, and muxAudio rewrites only its audio samples into m4a.tmp.
            val result = Fmp4.normalize(r.file, frag)
            muxAudio(frag, m4a)
            val out = File(dir(), "$vid.m4a")
            // The old file is deleted first because File.renameTo is not guaranteed to replace an
            // existing target.
            out.delete()
            if (!m4a.renameTo(out)) throw IllegalArgumentException("파일 이름 바꾸기 실패")
            val now = System.currentTimeMillis()
            val ix = index()
            // The index entry is written only after the rename, so every indexed vid has a final
            // .m4a behind it.
            ix.put(vid, JSONObject()
                .put("title", r.meta.optString("title"))
                .put("artist", r.meta.optString("artist"))
                .put("duration", r.meta.optDouble("duration", 0.0))
                .put("bytes", out.length()).put("saved", now).put("played", now))
            saveIndex(ix)
            Store.addLog("info", "android", "음악 저장: ${r.meta.optString("title").ifEmpty { vid }} (${"%.1f".format(out.length() / 1048576.0)}MB, 조각 ${result.fragments}개)")
            // The new entry has played set to now, so older tracks are evicted before it.
            trim(0L)
            // A pending export request is served only after the file and its index entry exist.
            want.remove(vid)?.let { export(vid, it.title, it.artist) }
        } catch (e: Exception) {
            Store.addLog("info", "android", "음악 저장 실패 [$vid]: ${e.message ?: e.javaClass.simpleName}")
            if (want.remove(vid) != null) say("이 곡은 파일로 만들지 못했어요")
        } finally { r.file.delete(); frag.delete(); m4a.delete() }
    }

    /**
     * A blank title falls back to the indexed title, then to the vid; a blank artist falls back to
     * the indexed artist. The whole file is tagged in memory before anything is written.
     */
    private fun export(vid: String, title: String, artist: String) {
        val src = file(vid) ?: return
        val meta = index().optJSONObject(vid)
        val t = title.ifBlank { meta?.optString("title").orEmpty() }.ifBlank { vid }
        val a = artist.ifBlank { meta?.optString("artist").orEmpty() }
        var pending: Uri? = null
        try {
            val bytes = M4aTag.INSTANCE.write(src.readBytes(), t, a, coverJpeg(vid))
            val name = fileName(t, a)
            val rel = Environment.DIRECTORY_MUSIC + "/Glide/"
            val res = app.contentResolver
            val coll = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // Earlier rows with the same name and folder are deleted, so a new export replaces
            // them instead of adding duplicates.
            res.query(coll, arrayOf(MediaStore.Audio.Media._ID),
                "${MediaStore.Audio.Media.DISPLAY_NAME}=? AND ${MediaStore.Audio.Media.RELATIVE_PATH}=?",
                arrayOf(name, rel), null)?.use { c -> while (c.moveToNext()) {
                runCatching { res.delete(ContentUris.withAppendedId(coll, c.getLong(0)), null, null) }
            } }
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, name)
                put(MediaStore.Audio.Media.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a") ?: "audio/mp4")
                put(MediaStore.Audio.Media.RELATIVE_PATH, rel)
                // The row stays pending while its bytes are written and is made visible only by
                // the update below.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            val uri = res.insert(coll, values) ?: throw IllegalStateException("저장할 자리를 만들지 못함")
            pending = uri
            res.openOutputStream(uri, "w")?.use { it.write(bytes) } ?: throw IllegalStateException("파일을 열지 못함")
            res.update(uri, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
            // pending is cleared once the row is published, so a later failure in logging does not
            // delete a finished file.
            pending = null
            Store.addLog("info", "android", "노래 파일 저장: 음악/Glide/$name (${"%.1f".format(bytes.size / 1048576.0)}MB)")
            say("음악 › Glide 폴더에 저장했어요")
        } catch (e: Exception) {
            // Deletes a half-written row so no partial file stays visible.
            pending?.let { runCatching { app.contentResolver.delete(it, null, null) } }
            Store.addLog("warn", "android", "노래 파일 저장 실패 [$vid]: ${e.message ?: e.javaClass.simpleName}")
            say("파일로 저장하지 못했어요")
        }
    }

    /**
     * Tries maxresdefault, then hqdefault. A non-200 reply, a failed decode or any exception moves
     * on to the next name. The return inside runCatching leaves coverJpeg, and null means the
     * export carries no cover.
     */
    private fun coverJpeg(vid: String): ByteArray? {
        for (name in listOf("maxresdefault", "hqdefault")) {
            runCatching {
                val con = (URL("https://i.ytimg.com/vi/$vid/$name.jpg").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 6000
                }
                try {
                    if (con.responseCode != 200) return@runCatching
                    val src = con.inputStream.use { BitmapFactory.decodeStream(it) } ?: return@runCatching
                    val out = ByteArrayOutputStream()
                    ArtCrop.cover(src, true).compress(Bitmap.CompressFormat.JPEG, 90, out)
                    return out.toByteArray()
                } finally { con.disconnect() }
            }
        }
        return null
    }

    /**
     * Copies the first audio track's samples into a new MPEG-4 file without decoding them. Every
     * sample is flagged as a key frame.
     */
    private fun muxAudio(fragmented: File, output: File) {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(fragmented.path)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("소리 트랙을 읽지 못함")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outputTrack = muxer.addTrack(format)
            muxer.start()
            // Each sample is read into this buffer at offset 0 and overwritten on the next pass.
            val input = ByteBuffer.allocate(1024 * 1024)
            val info = MediaCodec.BufferInfo()
            // 같은 시각의 샘플은 한 번만 쓴다.
            val seen = HashSet<Long>()
            var samples = 0
            while (true) {
                val size = extractor.readSampleData(input, 0)
                if (size < 0) break
                val time = extractor.sampleTime
                if (seen.add(time)) {
                    info.set(0, size, time, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                    muxer.writeSampleData(outputTrack, input, info)
                    samples++
                }
                extractor.advance()
            }
            // Throws before stop, so the caller never publishes an empty file. finally releases
            // the muxer and extractor on every path.
            if (samples <= 0) throw IllegalArgumentException("쓸 수 있는 데이터가 없어요")
            muxer.stop()
        } finally {
            runCatching { muxer?.release() }
            extractor.release()
        }
    }

    /**
     * Needs API 29 for the MediaStore columns used by export. On io it exports a cached track at
     * once. If the same music track is playing now, it records the request in want for finishRecv.
     * Otherwise it only shows a toast.
     */
    fun saveFile(vid: String, title: String, artist: String) {
        if (Build.VERSION.SDK_INT < 29) { say("안드로이드 10 이상에서 저장할 수 있어요"); return }
        if (!VID.matches(vid)) return
        io.execute {
            val media = PlayerBridge.media
            if (has(vid)) export(vid, title, artist)
            else if (!enabled()) say("설정 › 뮤직 › 음악 저장을 켜야 파일로 저장할 수 있어요")
            else if (media.videoId == vid && media.music) {
                want[vid] = Want(title, artist)
                say("이 곡을 끝까지 들으면 음악 › Glide 폴더에 저장돼요")
            } else say("한 번 끝까지 들은 곡만 파일로 저장할 수 있어요")
        }
    }

    /**
     * Example: artist "A/B" and title "Song?" give "A/B - Song?". The / and ? become spaces, runs
     * of spaces collapse and the ends are trimmed, giving "A B - Song.m4a". Trailing dots are
     * dropped, the base is cut to 100 characters, and an empty base gets the default name.
     */
    fun fileName(title: String, artist: String): String {
        val base = (if (artist.isBlank()) title else "$artist - $title")
            .replace(Regex("""[\\/:*?"<>|\x00-\x1f]"""), " ")
            .replace(Regex("\\s+"), " ").trim().trimEnd('.').trim().take(100)
        return (if (base.isBlank()) "Glide 노래" else base) + ".m4a"
    }

    /**
     * Updates only entries already in the index. An unknown vid causes no write.
     */
    fun touch(vid: String) {
        if (!VID.matches(vid)) return
        io.execute {
            val ix = index()
            val entry = ix.optJSONObject(vid) ?: return@execute
            entry.put("played", System.currentTimeMillis())
            saveIndex(ix)
        }
    }

    /**
     * First deletes .m4a files with no index entry and drops entries whose file is gone. It then
     * adds reserve and evicts the oldest-played entries until the total fits. Example: limit 100
     * MB, entries 60, 30 and 30 MB played in that order, total 120: the 60 MB entry goes and 60
     * fits. The return@forEach only skips the remaining items.
     */
    private fun trim(reserve: Long) {
        val ix = index()
        for (f in dir().listFiles { f -> f.name.endsWith(".m4a") } ?: emptyArray())
            if (!ix.has(f.name.substringBeforeLast('.'))) f.delete()
        val gone = ix.keys().asSequence().filter { !File(dir(), "$it.m4a").exists() }.toList()
        gone.forEach(ix::remove)
        val limit = limitBytes()
        var total = ix.keys().asSequence().sumOf { ix.optJSONObject(it)?.optLong("bytes") ?: 0L } + reserve
        var removed = 0
        if (total > limit) ix.keys().asSequence().sortedWith(TrimComparator(ix)).forEach { vid ->
            if (total <= limit) return@forEach
            total -= ix.optJSONObject(vid)?.optLong("bytes") ?: 0L
            File(dir(), "$vid.m4a").delete()
            ix.remove(vid)
            removed++
        }
        if (removed > 0 || gone.isNotEmpty()) saveIndex(ix)
        if (removed > 0) Store.addLog("info", "android", "음악 저장: 용량 한도라 오래 안 들은 곡 ${removed}개 지움")
    }

    /**
     * Handles only GET m.youtube.com/watch with pbj=1 and glide_music=1. It refetches that URL
     * without login headers or redirects and serves the body only when the status is 200 and
     * playability is OK. Any other outcome, or any exception, returns null so the WebView loads
     * the page normally.
     */
    fun anonPage(req: WebResourceRequest, ua: String): WebResourceResponse? {
        val uri = req.url
        if (req.method != "GET" || uri.host != "m.youtube.com" || uri.path != "/watch" ||
            uri.getQueryParameter("pbj") != "1" || uri.getQueryParameter("glide_music") != "1") return null
        val vid = uri.getQueryParameter("v") ?: return null
        runCatching {
            val obj = Scripts.filters().optJSONObject("android")
            // This return leaves anonPage, so the request goes through untouched when musicAnon is
            // off.
            if (obj != null && !obj.optBoolean("musicAnon", true)) return null
        }
        runCatching {
            val con = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 8000; instanceFollowRedirects = false
                // Accept-Encoding is also left out, so HttpURLConnection handles compression
                // itself and the regex reads plain text.
                for ((k, v) in req.requestHeaders) if (!k.matches(LOGIN_H)) setRequestProperty(k, v)
                if (req.requestHeaders.keys.none { it.equals("User-Agent", true) }) setRequestProperty("User-Agent", ua)
            }
            val body = try { if (con.responseCode == 200) con.inputStream.use { it.readBytes() } else null } finally { con.disconnect() }
            if (body != null && PLAY_OK.containsMatchIn(String(body, Charsets.UTF_8))) {
                // Logs once per vid and stops recording after 500 ids, which bounds the set's
                // size.
                if (anonSaid.size < 500 && anonSaid.add(vid))
                    Store.addLog("info", "android", "곡 화면 정보 로그인 없이 받음 [$vid]")
                return WebResourceResponse("application/json", "utf-8", 200, "OK", mapOf("Cache-Control" to "no-store"), body.inputStream())
            }
            Store.addLog("warn", "android", "곡 화면: 로그인 없이는 재생 정보를 못 받음 → 로그인한 채로 [$vid]")
        }
        return null
    }

    /**
     * Applied with matches(), so the whole header name must equal one of these, ignoring case.
     */
    private val LOGIN_H = "(?i)cookie|authorization|x-goog-authuser|x-goog-pageid|x-youtube-identity-token|accept-encoding".toRegex()
    private val PLAY_OK = "\"playabilityStatus\"\\s*:\\s*\\{\\s*\"status\"\\s*:\\s*\"OK\"".toRegex()
    private val anonSaid = HashSet<String>()

    /**
     * A page request for the local cache (m.youtube.com/glide-local/…), or null for any other.
     * Header names are matched case-insensitively. The value is null when the request has no
     * Range, so serve gets the whole-file case.
     */
    fun serveLocal(r: WebResourceRequest): WebResourceResponse? {
        val path = r.url.encodedPath ?: ""
        if (r.url.host != "m.youtube.com" || !path.startsWith("/glide-local/")) return null
        return serve(path, r.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value)
    }

    /**
     * The vid is the path after /glide-local/ up to the last dot, and a missing file gives 404.
     * Example: total 1000 with "bytes=200-" gives start 200, end 999, length 800. A start past the
     * end resets to 0, and an end past the file or before start becomes the last byte. Any Range
     * header present yields 206.
     */
    fun serve(path: String, range: String?): WebResourceResponse {
        val file = file(path.substringAfter("/glide-local/").substringBeforeLast('.'))
            ?: return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), "".byteInputStream())
        val total = file.length()
        var start = 0L
        var end = total - 1L
        Regex("bytes=([0-9]*)-([0-9]*)").find(range ?: "")?.let {
            start = it.groupValues[1].toLongOrNull() ?: 0L
            end = it.groupValues[2].toLongOrNull() ?: (total - 1L)
            if (start >= total) start = 0L
            if (end >= total || end < start) end = total - 1L
        }
        val length = end - start + 1L
        val input = BoundedStream(length, FileInputStream(file).apply { channel.position(start) })
        return WebResourceResponse("audio/mp4", null, if (range != null) 206 else 200,
            if (range != null) "Partial Content" else "OK", linkedMapOf(
                "Accept-Ranges" to "bytes", "Content-Length" to length.toString(),
                "Content-Range" to "bytes $start-$end/$total", "Cache-Control" to "no-store",
            ), input)
    }

    private fun mainHandler() = Handler(Looper.getMainLooper())
    /**
     * Toasts are posted to the main looper because callers run on io.
     */
    private fun say(s: String) = getMain().post { Toast.makeText(app, s, Toast.LENGTH_SHORT).show() }
    private fun getMain() = mainLazy.value

    /**
     * A missing or unreadable index yields an empty object, and the next trim then deletes every
     * .m4a as unindexed.
     */
    private fun index(): JSONObject = runCatching { JSONObject(indexFile().readText()) }.getOrDefault(JSONObject())
    /**
     * Writes a temp file and renames it, so a partial write never replaces the index.
     */
    private fun saveIndex(index: JSONObject) {
        val tmp = File(dir(), "index.json.tmp")
        tmp.writeText(index.toString())
        tmp.renameTo(indexFile())
    }
    /**
     * If StatFs fails, space is treated as unlimited, so the 1 GiB check in beginRecv does not
     * block saving.
     */
    private fun freeBytes(): Long = runCatching {
        StatFs(app.filesDir.path).availableBytes
    }.getOrDefault(Long.MAX_VALUE)
}
