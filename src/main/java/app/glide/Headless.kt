/*
 * Plays music from a YouTube watch page in a WebView that is never shown on screen. start builds
 * the view and sends main-frame page messages to MusicCache (binary) or PlayerBridge (text). Its
 * client serves cached audio and filters requests. start then injects a boot script and loads the
 * page. open swaps songs on the same view, and stop tears it all down. The shared state is the web
 * reference, which also marks the player as active. There are also queue handlers: hook installs
 * them only into empty PlayerBridge slots, and unhook removes them only if they are still its own.
 */
package app.glide

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.ScriptHandler
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * 화면 없는 음악 재생. 숨김 WebView 로 미디어 재생만 담당한다.
 * 플레이어 역할("player")로 PlayerBridge 를 쓰고, 큐 연동도 여기서 한다.
 */
object Headless {

    /** 숨김 웹뷰가 떠 있는지. */
    val active: Boolean get() = web != null
    /**
     * Non-null exactly while a hidden view exists. The queue handlers check it, so once stop nulls
     * it they no longer push the queue.
     */
    @Volatile private var web: WebView? = null
    /**
     * Last song requested through start or open. stop leaves it as it is.
     */
    @Volatile var vid: String? = null; private set
    // 시작 대기 표시 — start 가 치우고, 바깥에서 세운다.
    @Volatile var pending = false
    private var script: ScriptHandler? = null
    private var blocker: Blocker? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pages whose messages are accepted and that receive the document-start script.
     */
    private val ORIGINS = setOf("https://m.youtube.com", "https://www.youtube.com", "https://youtube.com", "https://music.youtube.com")

    @SuppressLint("SetJavaScriptEnabled")
    fun start(ctx: Context, videoId: String): Boolean {
        // Cleared on every call, even when the view already exists or the id is rejected.
        pending = false  // 다시 불려도 직전 대기 표시는 치운다
        // An existing view wins: the new id is ignored and vid is unchanged, so callers switch
        // songs through open instead.
        if (web != null) { return true }
        // Exactly eleven word characters or hyphens. A 10-character id, or one containing a space,
        // returns false before anything is built.
        if (!videoId.matches(Regex("[\\w-]{11}"))) return false
        val app = ctx.applicationContext
        return try {
            // This toggle is process-wide and affects every WebView in the app, not just this one.
            WebView.setWebContentsDebuggingEnabled(Store.bool("debug"))
            val w = WebView(app)
            w.settings.apply {
                javaScriptEnabled = true; domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false   // 손짓 없이 시작
                // Drops the "; wv" token and the "Version/x.y " segment from the default string.
                // userAgentMetadata later reads the Chrome version from this edited string.
                userAgentString = userAgentString.replace("; wv", "").replace(Regex("Version/[\\d.]+ "), "")
                // Devices without darkening support throw here, and that is ignored.
                try { WebSettingsCompat.setAlgorithmicDarkeningAllowed(this, true) } catch (_: Exception) {}
            }
            CookieManager.getInstance().apply { setAcceptCookie(true); setAcceptThirdPartyCookies(w, true) }
            userAgentMetadata(w)
            // 차단 필터 — 숨김 웹뷰도 설정의 ON/OFF 를 따른다.
            blocker = try {
                // Falls back to bundled filters, then to no blocker. With a null blocker, only the
                // fixed rules below apply.
                Blocker(Scripts.filters())
            } catch (e: Exception) {
                // 필터를 못 만들면 번들 필터로, 그것도 실패하면 필터 없이.
                try { Blocker(Scripts.bundledFilters()) } catch (_: Exception) { null }
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                WebViewCompat.addWebMessageListener(w, PlayerBridge.JS_OBJECT, ORIGINS) { _, msg, _, isMainFrame, reply ->
                    // 메인 프레임 메시지만: 배열버퍼(첫 바이트 3)는 MusicCache 로, 문자열은 브릿지로.
                    if (isMainFrame) {
                        // Only main-frame messages are handled. Binary data needs its own feature
                        // check, so without it every message takes the text path.
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)
                            && msg.type == WebMessageCompat.TYPE_ARRAY_BUFFER) {
                            val bb = msg.arrayBuffer
                            // Only non-empty buffers whose first byte is 3 reach MusicCache; other
                            // buffers are dropped.
                            if (bb.isNotEmpty() && bb[0] == 3.toByte()) MusicCache.onBinary(bb)
                        } else {
                            // The reply handle goes with the text so PlayerBridge can answer the
                            // page under the player role.
                            msg.data?.let { PlayerBridge.handle(app, it, reply, "player") }
                        }
                    }
                }
            w.webViewClient = object : WebViewClient() {
                // 로컬 캐시 제공 + 추적·광고 차단.
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? {
                    // A URL without a host is left to normal loading.
                    val h = r.url.host ?: return null
                    val path = r.url.encodedPath ?: ""
                    // glide-local/ = 앱의 로컬 캐시. Range 헤더는 대소문자 무시로 찾는다.
                    MusicCache.serveLocal(r)?.let { return it }
                    // 로컬 재생 중에는 googlevideo 영상 스트림을 403 으로 막는다.
                    if (MusicCache.localVid != null && h.endsWith(".googlevideo.com") && path.startsWith("/videoplayback")) return empty(403)
                    // glide-quiet 는 빈 응답(204).
                    if (h == "m.youtube.com" && path == "/glide-quiet") return empty(204)
                    // /watch 는 MusicCache 가 대신 응답할 수 있다.
                    if (h == "m.youtube.com" && path == "/watch") {
                        // Uses the WebView's default user agent, not the edited string above. A
                        // null result from anonPage falls through to the later rules.
                        val ua = WebSettings.getDefaultUserAgent(v.context)
                        MusicCache.anonPage(r, ua)?.let { return it }
                    }
                    // 통계·추적 요청은 빈 응답.
                    if (h.endsWith("youtube.com") && (path.startsWith("/api/stats/") || path.startsWith("/ptracking") || path.startsWith("/youtubei/v1/log_event")))
                        return empty(204)
                    // null lets the WebView fetch the request itself.
                    return blocked(blocker, h, path)
                }
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    val u = r.url
                    val h = u.host ?: return true
                    // Only youtube.com hosts at "/watch" or "/" may navigate, and everything else
                    // is cancelled. For example, a link to "/channel/x" returns true and the view
                    // stays put.
                    return !(h.endsWith("youtube.com") && (u.path == "/watch" || u.path == "/"))
                }
            }
            // Assigned before the script and load steps, so if they throw, stop in the catch block
            // still finds and destroys the view.
            web = w
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                // 부트 JS 를 문서 시작 때 주입한다(플레이어 역할 설정 포함).
                script = WebViewCompat.addDocumentStartJavaScript(w, Scripts.bootScript(PlayerBridge.pageSettings(app, "player")), ORIGINS)
            vid = videoId
            hook(app)
            // Music mode and the cache decision are set before the load they affect.
            PlayerBridge.musicMode = true
            MusicCache.decide(videoId, true)
            w.loadUrl("https://m.youtube.com/watch?v=$videoId&glide_music=1")
            Store.addLog("info", "bgplay", "화면 없이 노래 재생 시작 [$videoId] (앱이 꺼져 있어 위젯 ▶)")
            true
        } catch (e: Exception) {
            Store.addLog("warn", "bgplay", "화면 없는 재생을 시작하지 못함: ${e.message}")
            stop("시작 실패")
            false
        }
    }

    /** 이 곡을 숨김 웹뷰에서 연다(로드는 메인 스레드로 보낸다). */
    fun open(id: String) {
        val w = web ?: return
        if (!id.matches(Regex("[\\w-]{11}"))) return
        vid = id
        // vid changes at once, while the cache decision and load run later on the main looper, in
        // that order.
        main.post { MusicCache.decide(id, true); w.loadUrl("https://m.youtube.com/watch?v=$id&glide_music=1") }
    }

    fun stop(why: String) {
        val w = web ?: return
        // Cleared first, so a second stop call returns early.
        web = null
        unhook()
        // 브릿지에서 플레이어 역할을 지우고 미디어 정보를 정리한다.
        PlayerBridge.forget("player"); PlayerBridge.clearMedia()
        try { script?.remove() } catch (_: Exception) {}
        script = null
        // The view is blanked and destroyed on the main looper. Errors there are swallowed because
        // nothing else holds the view anymore.
        main.post { try { w.stopLoading(); w.loadUrl("about:blank"); w.destroy() } catch (_: Exception) {} }
        Store.addLog("info", "bgplay", "화면 없는 재생 끝: $why")
    }

    // 큐 연동 — 다른 쪽이 핸들러를 걸어 두지 않았을 때만 건다.
    private var hHello: ((String) -> Unit)? = null
    private var hChanged: (() -> Unit)? = null
    private var hPlay: ((String, Boolean) -> Unit)? = null
    private var hAdd: ((JSONObject) -> Unit)? = null

    private fun hook(ctx: Context) {
        // Each slot is filled only if empty, and the handler is kept so unhook can recognise it.
        // The hello handler refills the page queue when the player role announces itself.
        if (PlayerBridge.onHello == null) { hHello = { role -> if (role == "player" && web != null) pushQueue() }; PlayerBridge.onHello = hHello }
        if (PlayerBridge.onQueueChanged == null) { hChanged = { if (web != null) pushQueue() }; PlayerBridge.onQueueChanged = hChanged }
        // The picked song is removed from the queue, the shortened queue is pushed, and then the
        // song is opened.
        if (PlayerBridge.onQueuePlay == null) { hPlay = { id, _ -> Store.queueRemove(id, true); pushQueue(); open(id) }; PlayerBridge.onQueuePlay = hPlay }
        if (PlayerBridge.onQueueAdd == null) {
            hAdd = { d ->
                val id = d.optString("id")
                if (id.matches(Regex("[\\w-]{11}"))) {
                    // Added only after the id passes the same eleven-character check. The front
                    // flag comes from the message and defaults to false when missing.
                    Store.queueAdd(id, d.optString("title"), d.optString("ch"), d.optBoolean("front"), true)
                    pushQueue()
                }
            }
            PlayerBridge.onQueueAdd = hAdd
        }
    }
    private fun unhook() {
        // Identity comparison means a handler installed by someone else after hook is left in
        // place.
        if (hHello != null && PlayerBridge.onHello === hHello) PlayerBridge.onHello = null
        if (hChanged != null && PlayerBridge.onQueueChanged === hChanged) PlayerBridge.onQueueChanged = null
        if (hPlay != null && PlayerBridge.onQueuePlay === hPlay) PlayerBridge.onQueuePlay = null
        if (hAdd != null && PlayerBridge.onQueueAdd === hAdd) PlayerBridge.onQueueAdd = null
        hHello = null; hChanged = null; hPlay = null; hAdd = null
    }

    /**
     * Sends the music queue to the player role. hold is true only when sleepMode is "end".
     */
    private fun pushQueue() {
        // sleepMode 가 end 면 hold.
        PlayerBridge.command("queue", JSONObject()
            .put("items", Store.queue(true))
            .put("music", true)
            .put("hold", PlayerBridge.sleepMode == "end"),
            "player")
    }

    // UA 메타데이터를 UA 문자열의 Chrome 버전에 맞춘다.
private fun userAgentMetadata(w: WebView) {
    // USER_AGENT_METADATA 기능이 있을 때만 UA메타 세팅
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) return
    try {
        val ua = w.settings.userAgentString
        val m = Pattern.compile("Chrome/([\\d.]+)").matcher(ua)
        // With no Chrome token, the function returns and the default metadata stays.
        val chromeVer = if (m.find()) m.group(1) else return
        // For example, "120.0.6099.43" gives major "120", which both Chrome brands use.
        val major = chromeVer.substringBefore('.')
        val brands = listOf(
            UserAgentMetadata.BrandVersion.Builder().setBrand("Chromium").setMajorVersion(major).setFullVersion(chromeVer).build(),
            UserAgentMetadata.BrandVersion.Builder().setBrand("Google Chrome").setMajorVersion(major).setFullVersion(chromeVer).build(),
            UserAgentMetadata.BrandVersion.Builder().setBrand("Not_A Brand").setMajorVersion("24").setFullVersion("24.0.0.0").build()
        )
        // Full version, OS release and device model go alongside the brand list.
        val meta = UserAgentMetadata.Builder()
            .setBrandVersionList(brands)
            .setFullVersion(chromeVer)
            .setPlatformVersion(Build.VERSION.RELEASE)
            .setModel(Build.MODEL)
            .build()
        WebSettingsCompat.setUserAgentMetadata(w.settings, meta)
    } catch (_: Exception) { /* 실패하면 기본 UA 메타 그대로 */ }
}



    /**
     * The blocking rules' answer while blocking is on: empty (204) or the bundled stand-in script.
     * MainActivity's pages use it too.
     */
    internal fun blocked(blocker: Blocker?, h: String, path: String): WebResourceResponse? {
        val st = Store
        if (!st.bool("enabled") || !st.bool("network")) return null
        // An empty path is treated as "/". A Redirect whose asset is missing, and any other
        // action, fall through to normal loading.
        return when (val a = blocker?.match(h, if (path.isEmpty()) "/" else path)) {
            is Blocker.Action.Block -> empty(204)
            is Blocker.Action.Redirect -> Scripts.assetBytes(a.resource)?.let { WebResourceResponse("application/javascript", "utf-8", ByteArrayInputStream(it)) }
            else -> null
        }
    }

    /**
     * Builds a bodiless response. Only 204 gets the "No Content" reason phrase, and any other code
     * is labelled "Forbidden".
     */
    private fun empty(code: Int): WebResourceResponse {
        val msg = if (code == 204) "No Content" else "Forbidden"
        return WebResourceResponse("text/plain", "utf-8", code, msg, emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }
}
