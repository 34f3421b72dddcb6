/*
 * Drives DetailActivity, whose content is chosen by the "mode" extra: "logs", "changes", "rates"
 * or "block". Each test opens one mode and reads every TextView in the decor tree. It then clicks
 * chips, toolbar items, dialog rows or editor actions, and checks the values saved in Store and
 * the text shown afterwards.
 */
package app.glide

import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.glide.BlockerKt.strings
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private fun open(mode: String) = Robolectric.buildActivity(DetailActivity::class.java,
        Intent(app, DetailActivity::class.java).putExtra("mode", mode)).setup().get()
    /**
     * Gathers the text of every TextView under the window, so an assert can look for a string
     * anywhere on screen.
     */
    private fun texts(a: DetailActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Takes the most recent dialog as an AlertDialog, so tests can press its buttons or list rows.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test fun logsFilterAndClear() {
        Store.addLog("warn", "net", "서버 경고"); Store.addLog("error", "data", "데이터 오류")
        val a = open("logs")
        assertTrue(texts(a).containsAll(listOf("서버 경고", "데이터 오류")))
        // The "서버" filter chip keeps the log added with source "net" and hides the one with source
        // "data".
        views(a.window.decorView).filterIsInstance<Chip>().first { it.text == "서버" }.performClick()
        assertTrue("서버 경고" in texts(a) && "데이터 오류" !in texts(a))
        val bar = views(a.window.decorView).filterIsInstance<MaterialToolbar>().single()
        // The toolbar item with id 2 asks for confirmation; after the positive button,
        // Store.logs() is empty and the empty-state text appears.
        bar.menu.performIdentifierAction(2, 0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(0, Store.logs().length())
        assertTrue(texts(a).any { it.startsWith("로그가 없어요") })
    }

    @Test fun changesListTheBundledChangelog() {
        assertTrue("v0.1.0" in texts(open("changes")))
    }

    @Test fun ratesSetTheDefaultAndForgetAChannel() {
        Store.set("channelRates", JSONObject().put("UCa", JSONObject().put("name", "가 채널").put("rate", 1.5)))
        val a = open("rates")
        assertTrue("1.5x" in texts(a))
        tapTarget(a.window.decorView, "기본 배속").performClick(); idle()
        // Picking row 3 of the rate list stores 1.5 as "defaultRate".
        dialog().listView.performItemClick(null, 3, 0); idle()
        assertEquals(1.5, Store.settings().getDouble("defaultRate"), 0.0)
        // The delete button is found by its content description, which starts with the channel's
        // saved name. Pressing it empties "channelRates" and shows the empty-list text.
        views(a.window.decorView).filterIsInstance<ImageButton>().single { it.contentDescription?.startsWith("가 채널") == true }.performClick(); idle()
        assertEquals(0, Store.settings().getJSONObject("channelRates").length())
        assertTrue("아직 기억된 채널이 없어요." in texts(a))
    }

    @Test fun blockListsAddRemoveAndTopics() {
        val a = open("block")
        // The keyword entry is the second EditText on the screen.
        fun field(i: Int) = views(a.window.decorView).filterIsInstance<EditText>()[i]
        field(1).setText("스포일러"); field(1).onEditorAction(EditorInfo.IME_ACTION_DONE); idle()
        // The same word with a trailing space is entered again; the list must still hold it only
        // once.
        field(1).setText("스포일러 "); field(1).onEditorAction(EditorInfo.IME_ACTION_DONE); idle()   // same word again
        assertEquals(listOf("스포일러"), strings(Store.settings().optJSONArray("blockKeywords")))
        val chip = views(a.window.decorView).filterIsInstance<Chip>().first { it.text == "스포일러" }
        // Closing the word's chip removes it from "blockKeywords".
        chip.performCloseIconClick(); idle()
        assertTrue(strings(Store.settings().optJSONArray("blockKeywords")).isEmpty())
        // Checking the "게임" topic chip stores "games" in "hideTopics" at once, without any extra
        // save step.
        views(a.window.decorView).filterIsInstance<Chip>().first { it.text == "게임" }.isChecked = true
        assertEquals(listOf("games"), strings(Store.settings().optJSONArray("hideTopics")))
        assertFalse(a.isFinishing)
    }
}
