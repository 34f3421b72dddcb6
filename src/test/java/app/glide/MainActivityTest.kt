package app.glide

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun webViews(a: MainActivity): List<GlideWebView> {
        val out = ArrayList<GlideWebView>()
        fun walk(v: android.view.View) { if (v is GlideWebView) out.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.window.decorView)
        return out
    }

    @Test fun withALicenceItBuildsBothPagesAndLoadsTheStart() {
        storeLicence()
        Robolectric.buildActivity(MainActivity::class.java).use { c ->
            val views = webViews(c.setup().get())
            assertEquals(listOf("browse", "player"), views.map { it.role })
            assertEquals(MainActivity.START, shadowOf(views[0]).lastLoadedUrl)
            assertTrue(views.all { it.settings.javaScriptEnabled && it.settings.domStorageEnabled })
        }
    }

    @Test fun aViewIntentOpensItsWatchPageInThePlayer() {
        storeLicence()
        val url = "https://m.youtube.com/watch?v=abcdefghijk"
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).use { c ->
            assertEquals(url, shadowOf(webViews(c.setup().get())[1]).lastLoadedUrl)
        }
    }

    @Test fun withoutALicenceOnlyTheLicenceScreenOpens() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(a.isFinishing)
        assertEquals(LicenseActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
