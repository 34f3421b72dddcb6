/*
 * Tests the Backup round trip through a fake page. A "progress" message fills resume and history,
 * and Backup.pageLocal asks the page for its local data with a "localDump" command. That data
 * comes back in a "local" message and is built into a document, written to a file, read back,
 * validated, described and restored; the restore is pushed to the page as "localRestore". It also
 * checks that foreign documents are refused and that pageLocal answers null when there is no page
 * or the page stays silent. Finally, it checks that autoNow writes into the Documents media folder
 * and stamps "autoBackupAt".
 */
package app.glide

import android.content.ContentUris
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Collects every message the app sends to the fake page; the tests read its last entry to see
     * which command went out.
     */
    private val page = RecordingReply()

    /**
     * Removes the "player" page before and after each test, so a page registered elsewhere cannot
     * answer pageLocal.
     */
    @Before fun noPage() { PlayerBridge.forget("player") }
    @After fun tearDown() { PlayerBridge.forget("player") }

    @Test fun aBackupFileGivesBackSettingsResumeHistoryAndThePagesData() {
        // Gives resume position 95 and a history entry titled "영상", which must come back after the
        // wipe and restore below.
        PlayerBridge.handle(app, """{"type":"progress","id":"abcdefghijk","t":95,"d":600,"title":"영상","ch":"채널"}""", page, "player")
        Store.set("hideShorts", false)
        var local: JSONObject? = null
        // The callback receives the page's answer, which is the JSONObject carried by the "local"
        // message sent two lines below.
        Backup.pageLocal { local = it }
        assertEquals("localDump", page.sent.last().getString("cmd"))
        PlayerBridge.handle(app, """{"type":"local","local":{"playlists":["목록"]}}""", page, "player")
        val file = Uri.fromFile(File(app.cacheDir, "backup.json"))
        Backup.write(app, file, Backup.build(local, true))

        // Wipes settings, history and resume first, so the asserts after restore can only pass
        // through data read from the file.
        Store.replaceSettings(JSONObject()); Store.historyClear(); Store.putResumeRaw("resume", "{}")
        val doc = Backup.read(app, file)!!
        assertTrue(Backup.valid(doc))
        // The description names each part found: settings, one resume entry, one history entry and
        // the page's playlists.
        assertEquals("설정 · 이어보기 1개 · 시청 기록 1개 · 플레이리스트", Backup.describe(doc))
        Backup.restore(doc)
        assertFalse(Store.bool("hideShorts"))
        assertEquals(95, Store.resumeGet("abcdefghijk"))
        assertEquals("영상", Store.historyList().getJSONObject(0).getString("title"))
        assertEquals("localRestore", page.sent.last().getString("cmd"))
        assertEquals("목록", page.sent.last().getJSONObject("arg").getJSONArray("playlists").getString(0))
    }

    @Test fun foreignDocumentsAreRefusedAndASilentPageGivesNoData() {
        // Refused: it has the right app name but no settings. The next document has settings but a
        // different app name.
        assertFalse(Backup.valid(JSONObject().put("app", "glide").put("created", 1)))
        assertFalse(Backup.valid(JSONObject().put("app", "other").put("settings", JSONObject()).put("created", 1)))
        var answered = false
        PlayerBridge.forget("browse")
        // No page is registered, so the callback answers null at once without any waiting.
        Backup.pageLocal { assertNull(it); answered = true }              // no page open
        assertTrue(answered)
        // "hello" registers the page, but it never answers "localDump"; advancing the clock two
        // seconds must let the wait give up with null.
        PlayerBridge.handle(app, """{"type":"hello"}""", page, "player")
        answered = false
        Backup.pageLocal { assertNull(it); answered = true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(answered)
    }

    @Test fun theAutomaticBackupGoesToDocumentsAndIsRecorded() {
        val resolver = shadowOf(app.contentResolver)
        val out = ByteArrayOutputStream()
        // The shadow's first insert is id 1.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), out)
        var ok: Boolean? = null
        Backup.autoNow(app) { ok = it }
        // autoNow reports through a callback rather than returning, so the test waits until the
        // result arrives.
        waitFor { ok != null }
        assertTrue(ok!!)
        // The last MediaStore insert must carry "Documents/Glide/" as its relative path, and the
        // bytes written to the registered stream must form a valid backup.
        assertEquals("Documents/Glide/", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(Backup.valid(JSONObject(out.toString("UTF-8"))))
        assertTrue(Store.getLong("autoBackupAt") > 0)
    }
}
