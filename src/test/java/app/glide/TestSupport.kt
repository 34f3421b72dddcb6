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
