/*
 * Saves a video to watch without internet. The page starts one job at a time (off:begin with the
 * id, title, channel and number of streams), sends each stream's chunks as binary frames
 * [4, stream, bytes…] or base64 messages (offb64), then off:end or off:cancel. Chunks go to .part
 * files in the app's private folder; at the end each fragmented stream is normalised with Fmp4,
 * two streams are muxed into one MP4, and a JSON record is written beside it. Work runs on one io
 * thread in arrival order.
 */
package app.glide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.json.JSONObject

/** 오프라인 저장. 한 번에 하나씩 받아 앱 안 폴더에 MP4 로 둔다. */
object Offline {
    class Job(val id: String, val title: String, val channel: String, val parts: List<File>, val outs: List<FileOutputStream>)
    data class Item(val id: String, val title: String, val channel: String, val file: File, val size: Long, val saved: Long)

    @Volatile var job: Job? = null; private set
    private lateinit var app: Context
    private val io = Executors.newSingleThreadExecutor()
    private val VID = Regex("[\\w-]{11}")
    private const val CHANNEL = "offline"
    private const val NOTIF_ID = 41

    fun init(ctx: Context) {
        app = ctx.applicationContext
        io.execute { dir().listFiles { f -> f.name.endsWith(".part") || f.name.endsWith(".tmp") }?.forEach { it.delete() } }
    }

    fun dir(): File = File(app.filesDir, "offline").apply { mkdirs() }

    /** Finished saves, newest first. */
    fun list(): List<Item> = (dir().listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()).mapNotNull { f ->
        try {
            val o = JSONObject(f.readText()); val video = File(dir(), o.optString("id") + ".mp4")
            if (video.exists()) Item(o.optString("id"), o.optString("title"), o.optString("ch"), video, video.length(), o.optLong("saved")) else null
        } catch (_: Exception) { null }
    }.sortedByDescending { it.saved }

    fun delete(item: Item) { item.file.delete(); File(dir(), item.id + ".json").delete() }

    fun onMessage(type: String, msg: JSONObject) {
        when (type) {
            "off:begin" -> io.execute { begin(msg) }
            "offb64" -> {
                val bytes = runCatching { Base64.decode(msg.optString("d"), Base64.DEFAULT) }.getOrNull() ?: return
                val s = msg.optInt("s"); io.execute { write(s, bytes, 0, bytes.size) }
            }
            "off:end" -> { val id = msg.optString("id"); io.execute { finish(id) } }
            "off:cancel" -> io.execute { drop("취소했어요") }
        }
    }

    /** A binary frame: byte 0 is 4, byte 1 the stream index, the rest its bytes. */
    fun onBinary(bytes: ByteArray) {
        if (bytes.size > 2) io.execute { write(bytes[1].toInt(), bytes, 2, bytes.size - 2) }
    }

    private fun begin(msg: JSONObject) {
        job?.let { drop(null) }
        val id = msg.optString("id")
        val n = msg.optInt("streams", 1)
        if (!VID.matches(id) || n !in 1..2) return
        val parts = (0 until n).map { File(dir(), "$id.$it.part") }
        job = Job(id, msg.optString("title"), msg.optString("ch"), parts, parts.map { FileOutputStream(it) })
        notify("저장 중", msg.optString("title").ifEmpty { id }, true)
    }

    private fun write(stream: Int, b: ByteArray, off: Int, len: Int) {
        val j = job ?: return
        val out = j.outs.getOrNull(stream) ?: return
        try { out.write(b, off, len) } catch (_: Exception) { drop("저장하지 못했어요") }
    }

    /** Ends the job without a file; a null note ends it silently. */
    private fun drop(note: String?) {
        val j = job ?: return
        job = null
        j.outs.forEach { runCatching { it.close() } }
        j.parts.forEach { it.delete() }
        if (note != null) notify(note, j.title.ifEmpty { j.id }, false)
    }

    private fun finish(id: String) {
        val j = job ?: return
        if (j.id != id) { drop("저장하지 못했어요"); return }
        job = null
        j.outs.forEach { runCatching { it.close() } }
        val norm = j.parts.mapIndexed { i, _ -> File(dir(), "$id.$i.norm.tmp") }
        val out = File(dir(), "$id.mp4.tmp")
        try {
            if (j.parts.any { it.length() == 0L }) throw IllegalArgumentException("빈 스트림")
            j.parts.forEachIndexed { i, p -> Fmp4.normalize(p, norm[i]) }
            if (norm.size == 1) norm[0].copyTo(out, true) else mux(norm, out)
            val video = File(dir(), "$id.mp4")
            video.delete()
            if (!out.renameTo(video)) throw IllegalStateException("파일 이름 바꾸기 실패")
            File(dir(), "$id.json").writeText(JSONObject().put("id", id).put("title", j.title).put("ch", j.channel)
                .put("saved", System.currentTimeMillis()).toString())
            Store.addLog("info", "android", "영상 저장: ${j.title.ifEmpty { id }} (${"%.1f".format(video.length() / 1048576.0)}MB)")
            notify("저장했어요", j.title.ifEmpty { id }, false)
        } catch (e: Exception) {
            Store.addLog("warn", "android", "영상 저장 실패 [$id]: ${e.message ?: e.javaClass.simpleName}")
            notify("저장하지 못했어요", j.title.ifEmpty { id }, false)
        } finally { j.parts.forEach { it.delete() }; norm.forEach { it.delete() }; out.delete() }
    }

    /** Copies every track of the normalised streams into one MP4 without re-encoding. */
    private fun mux(inputs: List<File>, output: File) {
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val extractors = inputs.map { f -> MediaExtractor().apply { setDataSource(f.path) } }
        try {
            val tracks = extractors.map { ex -> (0 until ex.trackCount).map { t -> ex.selectTrack(t); muxer.addTrack(ex.getTrackFormat(t)) } }
            muxer.start()
            val buf = ByteBuffer.allocate(2 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            extractors.forEachIndexed { i, ex ->
                while (true) {
                    val size = ex.readSampleData(buf, 0)
                    if (size < 0) break
                    info.set(0, size, ex.sampleTime, ex.sampleFlags)
                    muxer.writeSampleData(tracks[i][ex.sampleTrackIndex], buf, info)
                    ex.advance()
                }
            }
            muxer.stop()
        } finally { runCatching { muxer.release() }; extractors.forEach { it.release() } }
    }

    private fun notify(title: String, text: String, ongoing: Boolean) {
        val nm = app.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "영상 저장", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(app, CHANNEL).setSmallIcon(R.drawable.ic_stat_glide)
            .setContentTitle(title).setContentText(text).setOngoing(ongoing).setColor(app.getColor(R.color.brand_cobalt))
            .apply { if (ongoing) setProgress(0, 0, true) }.build()
        try { NotificationManagerCompat.from(app).notify(NOTIF_ID, n) } catch (_: SecurityException) {}
    }
}
