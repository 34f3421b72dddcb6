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
