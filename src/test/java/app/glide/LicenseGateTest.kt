/*
 * Tests the licence screen, the approval-request sheet, the bug-report panel and the owner-only
 * admin screen against a remote stub that refuses. Two recursive helpers walk the view tree: one
 * collects the text of every TextView, and one finds the first view of a type that passes a check.
 * Network failure is simulated with RemoteStub.offline and always switched back in a finally
 * block. Stored licence records decide whether the admin screen and the management row are
 * offered.
 */
package app.glide

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import remote.RemoteStub

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    /**
     * Depth-first, parents before children; views that are neither TextView nor ViewGroup add
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Checks the view itself before its children, so the outermost match in tree order is
     * returned; the result is null if nothing matches.
     */
    private fun <T : View> find(v: View, type: Class<T>, match: (T) -> Boolean = { true }): T? = when {
        type.isInstance(v) && match(type.cast(v)!!) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type, match) }
        else -> null
    }

    @Test fun theLicenceServerRefusesACodeAndAFailedNetworkIsNamed() {
        remoteFolder()
        val a = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        val code = find(a.window.decorView, EditText::class.java)!!
        code.setText("ABCD1234")                                     // a full code is sent at once
        // The stub refuses the code, so neither Store nor License.current holds a licence
        // afterwards.
        waitFor { texts(a.window.decorView).contains("이 코드는 쓸 수 없어요") }
        assertNull(Store.getString("license"))
        assertNull(License.current(app))
        RemoteStub.offline(true)
        try {
            // Seven characters are not sent on typing alone; the Done editor action sends them,
            // and the offline stub makes that attempt fail with the connection message.
            code.setText("ABCD123"); code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
            waitFor { texts(a.window.decorView).contains("인터넷 연결을 확인해 주세요") }
        } finally { RemoteStub.offline(false) }
    }

    @Test fun anApprovalRequestIsRefusedAndBackLeavesTheApp() {
        remoteFolder()
        val a = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        // This button opens a sheet dialog; the sheet's own decor view is then searched for its
        // fields.
        find(a.window.decorView, Button::class.java) { it.text == "코드가 없어요 · 승인 요청" }!!.performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        find(sheet, EditText::class.java)!!.setText("테스트")
        find(sheet, Button::class.java) { it.text == "요청 보내기" }!!.performClick()
        // The stub refuses the request, and the refusal is shown inside the sheet.
        waitFor { texts(sheet).contains("요청이 거절됐어요") }
        // Back on the licence screen finishes it and does not go past it.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun aBugReportNeedsTextAndIsRefusedByTheServer() {
        remoteFolder()
        storeLicence("vip")
        // In the preview, the bracketed topic and the account must both be replaced by "(지움)".
        Store.addLog("warn", "page", "추천 탭: 발라드 [내 주제] · 계정 someone@example.com")
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        BugReport.open(a)
        val panel = ShadowDialog.getLatestDialog()
        val sheet = panel.window!!.decorView
        // The preview opens in its own dialog, which is dismissed to return to the sheet.
        find(sheet, Button::class.java) { it.text == "보낼 내용 보기" }!!.performClick()
        val preview = texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")
        assertTrue(preview, preview.contains("추천 탭: 발라드 [(지움)] · 계정 (지움)"))
        ShadowDialog.getLatestDialog().dismiss()
        val send = find(sheet, Button::class.java) { it.text == "보내기" }!!
        // With no text, sending shows a prompt to describe the problem and nothing is sent.
        send.performClick()
        assertTrue(texts(sheet).contains("무슨 문제인지 적어 주세요"))
        find(sheet, EditText::class.java)!!.setText("노래가 멈춰요")
        send.performClick()
        // The server refusal turns into a retry message.
        waitFor { texts(sheet).contains("잠시 문제가 생겼어요. 조금 뒤 다시 보내 주세요") }
        assertTrue(panel.isShowing)                                   // kept open to try again
    }

    @Test fun theOwnersAdminPageOpensInTheAppAndStaysOnItsHost() {
        val url = "https://admin.example-dev.workers.dev/panel"
        // An owner record for this device's id that carries an admin address, so the screen loads
        // it without asking the server.
        Store.putString("license", JSONObject().put("kind", "owner").put("name", "운영자").put("dev", License.devId(app)).put("admin", url).toString())
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val web = find(a.window.decorView, WebView::class.java)!!
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Asks the WebViewClient whether to take over a main-frame navigation; false means the
        // WebView keeps loading it.
        fun leaves(to: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(to); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // A path on the same host stays in the WebView, while a different host is handed off.
        assertFalse(leaves("$url/codes"))
        assertTrue(leaves("https://elsewhere.example.com/"))
    }

    @Test fun withoutAnAdminAddressTheOwnerIsToldAndTheScreenCloses() {
        remoteFolder()
        storeLicence("owner")
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // With no stored admin address, the screen tries to fetch one; after the stub fails, it
        // shows a toast and closes.
        waitFor { a.isFinishing }
        assertEquals("관리 화면 주소를 받지 못했어요. 인터넷 연결을 확인해 주세요", ShadowToast.getTextOfLatestToast())
    }

    @Test fun adminScreenIsForOwnersOnly() {
        storeLicence("vip")
        // A "vip" record finishes the admin screen straight from setup.
        assertTrue(Robolectric.buildActivity(AdminActivity::class.java).setup().get().isFinishing)
    }

    @Test fun anOwnerRecordShowsTheManagementRow() {
        storeLicence("owner")
        val owner = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Only an "owner" record adds the management row to the settings screen.
        assertTrue(texts(owner.window.decorView).contains("초대 코드 관리"))
        storeLicence("vip")
        val guest = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse(texts(guest.window.decorView).contains("초대 코드 관리"))
    }
}
