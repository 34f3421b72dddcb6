/*
 * Registers two plain-text ACTION_SEND targets with the shadow package manager, marks one as
 * recently used, and opens ShareSheet on a SettingsActivity. Recent apps must come first. Tapping
 * an app must send the text to that exact component, call the closing callback and move the app to
 * the front of shareRecent. The copy entry must use the link, and the save entry the save
 * callback.
 */
package app.glide

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareSheetTest {
    @Test fun recentAppsComeFirstAndAPickedAppGetsTheLink() {
        for ((pkg, label) in listOf("com.alpha" to "알파", "com.beta" to "베타")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Share" }; nonLocalizedLabel = label
            })
        }
        // Entries are "package/activity" names; the comma-separated value checked at the end lists
        // the newest first.
        Store.putString("shareRecent", "com.beta/com.beta.Share")
        storeLicence()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        var left = false
        val sheet = ShareSheet.open(a, "영상", "영상 https://youtu.be/abcdefghijk", "https://youtu.be/abcdefghijk", null) { left = true }
        val root = sheet.window!!.decorView
        // The app list is filled in later, so the looper runs until a label shows.
        waitFor { views(root).any { it is TextView && it.text == "알파" } }
        val labels = views(root).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(labels.indexOf("베타") < labels.indexOf("알파"))

        tapTarget(root, "알파").performClick()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals("com.alpha.Share", sent.component!!.className)
        assertEquals("영상 https://youtu.be/abcdefghijk", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(left)
        assertEquals("com.alpha/com.alpha.Share,com.beta/com.beta.Share", Store.getString("shareRecent"))

        var saved = false
        val again = ShareSheet.open(a, "영상", "본문", "https://youtu.be/abcdefghijk", { saved = true }) {}
        tapTarget(again.window!!.decorView, "링크 복사").performClick()
        assertEquals("https://youtu.be/abcdefghijk", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // A sheet with an empty link still offers "파일로 저장", which calls the save callback.
        tapTarget(ShareSheet.open(a, "영상", "본문", "", { saved = true }) {}.window!!.decorView, "파일로 저장").performClick()
        assertTrue(saved)
    }
}
