/*
 * Shows an owner-only admin page inside a full-screen WebView and closes at once for anyone whose
 * license kind is not "owner". onCreate builds the layout and fits the WebView to system insets
 * with margins. It then loads the admin URL, either from License right away or after an async
 * status check. open records the admin host, and the WebViewClient uses that host to refuse
 * navigation anywhere else. Back presses first ask the page to close an open sheet, and Bridge
 * gives page script clipboard and share access.
 */
package app.glide

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

// 소유자 전용 관리 화면을 앱 안의 WebView로 연다.
class AdminActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var spin: ProgressBar
    /**
     * Set only by open. It stays null until the first load, and every navigation is compared
     * against it.
     */
    private var host: String? = null

    /**
     * Reads the host before loading so that the URL filter already knows it when the page's first
     * navigation happens.
     */
    private fun open(url: String) {
        host = Uri.parse(url).host
        web.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // 소유자가 아니면 조용히 닫는다.
        if (License.current(this)?.kind != "owner") { finish(); return }

        // ── ① 시스템 바 뒤까지 그리고, 시스템 바는 어두운 배경용으로 ─────────────────────────
        val dark = 0xFF0B0D18.toInt(); val lightIcon = 0xFFDDF46A.toInt()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.setAppearanceLightStatusBars(false)
        insetsController.setAppearanceLightNavigationBars(false)
        window.decorView.setBackgroundColor(dark)

        // ── ② 관리자 WebView ────────────────────────────────────────────────────────────
        val root = FrameLayout(this).apply { setBackgroundColor(dark) }
        web = WebView(this).apply {
            setBackgroundColor(dark)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportZoom(false)
            // 시스템 글꼴 크기와 상관없이 화면을 일정하게.
            settings.textZoom = 100
            overScrollMode = View.OVER_SCROLL_NEVER
            addJavascriptInterface(Bridge(), "GlideAdmin") // 클립보드 + 기기 공유창
            webViewClient = object : WebViewClient() {
                // Runs after every page load. The spinner is only hidden here and never shown
                // again.
                override fun onPageFinished(view: WebView, url: String) { spin.visibility = View.GONE }
                // 같은 관리자 호스트만 통과. 외부 링크는 열지 않음(이탈 방지).
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    // Returning true cancels the navigation, so a link with a different host, or
                    // with no host, is dropped silently instead of being opened elsewhere.
                    return req.url.host != host
                }
            }
        }
        root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // 로딩 스피너(로드 완료까지 가운데).
        spin = ProgressBar(this).apply {
            isIndeterminate = true
            indeterminateTintList = android.content.res.ColorStateList.valueOf(lightIcon)
        }
        val d = resources.displayMetrics.density
        // Size is 36 dp converted to pixels. For example, at density 2.75 it becomes (36 ×
        // 2.75).toInt() = 99 px per side.
        root.addView(spin, FrameLayout.LayoutParams((36 * d).toInt(), (36 * d).toInt(), Gravity.CENTER))
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, ins ->
            val sb = ins.getInsets(647)
            val ime = ins.getInsets(8)
            // WebView 패딩은 0으로 두고 시스템 인셋은 마진으로 준다.
            web.setPadding(0, 0, 0, 0)
            // 아래쪽은 시스템 바와 IME 중 큰 쪽만큼 비운다.
            val lp = web.layoutParams as FrameLayout.LayoutParams
            // The four inset values become the left, top, right and bottom margins in that order.
            // For the bottom, if the bar value is 48 and the IME value is 800, the margin is 800,
            // so the open keyboard never covers the page.
            lp.setMargins(sb.left, sb.top, sb.right, maxOf(sb.bottom, ime.bottom))
            web.requestLayout()
            WindowInsetsCompat.CONSUMED
        }
        setContentView(root)

        // ── ③ 뒤로가기: 바텀시트(.scrim)가 열려 있으면 먼저 닫고, 아니면 화면 종료 ──
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val w = web
                val activity = this@AdminActivity
                // The callback gets the script result as a JSON string. Only "1" means a sheet was
                // closed; a missing sheet, an unloaded page or a failed script all end the
                // activity.
                w.evaluateJavascript(
                    "(function(){var s=document.querySelector('.scrim');if(s){s.click();return 1}return 0})()"
                ) { r ->
                    if (r != "1") activity.finish()
                }
            }
        })

        // ── ④ 주소 로드 — 이미 있으면 바로, 없으면 상태 확인 뒤 연다 ──
        val cached = License.adminUrl()
        if (cached != null) { open(cached); return }
        License.statusAsync(this) { _, _ ->
            if (isFinishing) return@statusAsync
            val u = License.adminUrl()
            if (u != null) open(u)
            else {
                Toast.makeText(this, "관리 화면 주소를 받지 못했어요. 인터넷 연결을 확인해 주세요", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        // WebView 메모리 누수 방지 — 붙어 있던 부모에서 떼고 파기.
        if (::web.isInitialized) {
            (web.parent as? ViewGroup)?.removeView(web)
            // The isInitialized check matters because the non-owner path finishes before web is
            // ever assigned.
            web.destroy()
        }
        super.onDestroy()
    }

    // ── 관리 화면에서 쓰는 네이티브 브리지 ─────────────────────────────────────
    inner class Bridge {
        /**
         * Always returns true, so page script can check whether the bridge is present.
         */
        @JavascriptInterface fun inApp(): Boolean = true
        @JavascriptInterface
        fun paste(): String = try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this@AdminActivity)?.toString() ?: ""
        } catch (_: Exception) { "" }
        @JavascriptInterface
        fun copy(text: String) {
            // JavascriptInterface methods run off the UI thread, so the clipboard write is posted
            // to it.
            runOnUiThread {
                val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                cm.setPrimaryClip(android.content.ClipData.newPlainText("Glide", text))
            }
        }
        @JavascriptInterface
        fun share(text: String) {
            // Any failure to start the chooser is ignored, and the page gets no signal.
            runOnUiThread {
                try {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    startActivity(Intent.createChooser(send, "초대 코드 보내기"))
                } catch (_: Exception) { }
            }
        }
    }
}
