package app.glide

import android.content.Context
import androidx.webkit.JavaScriptReplyProxy
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** A reply proxy that records what the app posts to a page. */
class RecordingReply : JavaScriptReplyProxy() {
    val sent = ArrayList<JSONObject>()
    override fun postMessage(message: String) { sent.add(JSONObject(message)) }
    override fun postMessage(message: ByteArray) {}
    override fun executeJavaScript(script: String, result: androidx.webkit.WebViewOutcomeReceiver<String, androidx.webkit.JavaScriptExecutionException>?) {}
}

val app: Context get() = RuntimeEnvironment.getApplication()

/** Begins behind the licence gate: a licence record stored the way License keeps a server's answer. */
fun storeLicence(kind: String = "vip") {
    Store.putString("license", JSONObject().put("kind", kind).put("name", "테스트").put("dev", License.devId(app)).toString())
}

/** A view and everything under it, in layout order. */
fun views(v: android.view.View): List<android.view.View> =
    listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The view that takes the tap on a label: the label's nearest clickable ancestor (a row, a cell), or itself. */
fun tapTarget(root: android.view.View, label: String): android.view.View =
    generateSequence(views(root).first { it is android.widget.TextView && it.text.toString() == label }) { it.parent as? android.view.View }
        .first { it.hasOnClickListeners() }

/** Runs the main looper until [done] holds: the app's worker threads post their results to it. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/** A fresh folder served by the remote servers' stand-in (stubs/remote/RemoteStub). */
fun remoteFolder(): java.io.File =
    java.nio.file.Files.createTempDirectory("remote").toFile().also { remote.RemoteStub.install(it) }

/** Puts a file where the stand-in serves https://[path]. */
fun java.io.File.serve(path: String, body: ByteArray) = java.io.File(this, path).run { parentFile!!.mkdirs(); writeBytes(body) }
fun java.io.File.serve(path: String, body: String) = serve(path, body.toByteArray())

/* MP4 boxes for the media files built in tests. */
fun box(type: String, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0)) { a, b -> a + b }
    return java.nio.ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
}
fun ints(vararg v: Int) = java.io.ByteArrayOutputStream().also { o -> java.io.DataOutputStream(o).run { v.forEach { writeInt(it) } } }.toByteArray()
fun longs(vararg v: Long) = java.io.ByteArrayOutputStream().also { o -> java.io.DataOutputStream(o).run { v.forEach { writeLong(it) } } }.toByteArray()

/** moof with mfhd(seq) and traf(tfhd with base-data-offset, tfdt v1 time). */
fun moof(seq: Int, time: Long, base: Long) = box("moof", box("mfhd", ints(0, seq)),
    box("traf", box("tfhd", ints(1, 1), longs(base)), box("tfdt", ints(0x01000000), longs(time))))

/** The callback on the app's media session, as a controller (headset, lock screen, car) reaches it. */
fun sessionCallback(): android.support.v4.media.session.MediaSessionCompat.Callback {
    val impl = android.support.v4.media.session.MediaSessionCompat::class.java.getDeclaredField("mImpl")
        .apply { isAccessible = true }.get(MediaHub.get(app))
    return impl.javaClass.getMethod("getCallback").invoke(impl) as android.support.v4.media.session.MediaSessionCompat.Callback
}
