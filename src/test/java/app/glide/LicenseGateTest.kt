package app.glide

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import remote.RemoteStub

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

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
        waitFor { texts(a.window.decorView).contains("이 코드는 쓸 수 없어요") }
        assertNull(Store.getString("license"))
        assertNull(License.current(app))
        RemoteStub.offline(true)
        try {
            code.setText("ABCD123"); code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
            waitFor { texts(a.window.decorView).contains("인터넷 연결을 확인해 주세요") }
        } finally { RemoteStub.offline(false) }
    }

    @Test fun aBugReportNeedsTextAndIsRefusedByTheServer() {
        remoteFolder()
        storeLicence("vip")
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        BugReport.open(a)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val send = find(sheet, Button::class.java) { it.text == "보내기" }!!
        send.performClick()
        assertTrue(texts(sheet).contains("무슨 문제인지 적어 주세요"))
        find(sheet, EditText::class.java)!!.setText("노래가 멈춰요")
        send.performClick()
        waitFor { texts(sheet).contains("잠시 문제가 생겼어요. 조금 뒤 다시 보내 주세요") }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)       // kept open to try again
    }

    @Test fun adminScreenIsForOwnersOnly() {
        storeLicence("vip")
        assertTrue(Robolectric.buildActivity(AdminActivity::class.java).setup().get().isFinishing)
    }

    @Test fun anOwnerRecordShowsTheManagementRow() {
        storeLicence("owner")
        val owner = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(texts(owner.window.decorView).contains("초대 코드 관리"))
        storeLicence("vip")
        val guest = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse(texts(guest.window.decorView).contains("초대 코드 관리"))
    }
}
