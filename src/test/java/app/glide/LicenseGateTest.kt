package app.glide

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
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
