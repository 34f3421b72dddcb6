/*
 * Runs the jobs that fetch from remote hosts against a local folder whose files are served by URL
 * path. The cases are signed script updates with rollback to the bundled scripts, the app update
 * from announcement through hash check to an installer session, new-video notices from a channel
 * feed, the music notification's artwork and cached segment lookups. Results are awaited with
 * waitFor because these jobs report back asynchronously.
 */
package app.glide

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.pm.PackageInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs that talk to remote servers, run against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    /**
     * root.serve(path, body) publishes a response at that path, and deleting File(root, path)
     * withdraws it.
     */
    private val root = remoteFolder()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Starts an update and blocks until its callback delivers the result.
     */
    private fun update(): Scripts.Result {
        var r: Scripts.Result? = null
        Scripts.updateAsync { r = it }
        waitFor { r != null }
        return r!!
    }

    @Test fun scriptUpdateNeedsTheMakersSignatureAndRollbackReturnsToTheBundle() {
        // The served scripts and filters.json at version "2" have correct sha256 entries in
        // signature.json, but sig is 70 arbitrary bytes, so verification must fail and the source
        // stays bundled.
        val core = "raw.githubusercontent.com/example-dev/glide/main/core"
        val bodies = mapOf("glide-core.js" to "// Glide core", "glide-plus.js" to "// Glide plus",
            "glide-android.js" to "// Glide android", "filters.json" to Scripts.bundledFilters().put("version", "2").toString())
        bodies.forEach { (name, body) -> root.serve("$core/$name", body) }
        val files = JSONObject().apply { bodies.forEach { (name, body) -> put(name, ScriptSig.sha256(body)) } }
        root.serve("$core/signature.json", JSONObject().put("version", "2").put("files", files)
            .put("sig", Base64.getEncoder().encodeToString(ByteArray(70) { it.toByte() })).toString())
        val refused = update()
        assertEquals("error", refused.status)
        assertTrue(refused.message, refused.message.contains("서명이 맞지 않아요"))
        assertEquals("bundled", Scripts.source())

        // Once the served filters.json carries version "0", below the bundled "1", update reports
        // latest instead of an error.
        root.serve("$core/filters.json", Scripts.bundledFilters().put("version", "0").toString())
        assertEquals("latest", update().status)

        // A folder that an earlier update left is used until the user rolls back.
        val dir = File(app.filesDir, "remote-1").apply { mkdirs() }
        bodies.forEach { (name, body) -> File(dir, name).writeText(body) }
        // Pointing remoteDirName at a prepared remote-1 folder makes Scripts read filters version
        // "2" from it.
        Store.putString("remoteDirName", "remote-1")
        assertEquals("2", Scripts.filters().getString("version"))
        // Rolling back returns to the bundled version "1" and deletes the remote folder.
        Scripts.useBundled()
        assertEquals("bundled", Scripts.source())
        assertEquals("1", Scripts.filters().getString("version"))
        assertFalse(dir.exists())
        root.serve("$core/filters.json", bodies.getValue("filters.json"))
        assertEquals("latest", update().status)                     // not offered again after a rollback
    }

    @Test fun appUpdateIsAnnouncedAndOnlyAVerifiedApkReachesTheInstaller() {
        val apk = ByteArray(5000) { (it * 7).toByte() }
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val manifest = JSONObject().put("versionCode", 2).put("versionName", "0.2.0").put("size", apk.size)
            .put("apk", "https://raw.githubusercontent.com/example-owner/glide/main/glide.apk").put("notes", JSONArray().put("빨라졌어요"))
        // The first manifest carries a sha256 that does not match the served APK.
        root.serve("raw.githubusercontent.com/example-owner/glide/main/app.json", manifest.put("sha256", "0".repeat(64)).toString())
        root.serve("raw.githubusercontent.com/example-owner/glide/main/glide.apk", apk)
        storeLicence()
        // Starting MainActivity runs the update check, which must post notification 11 titled with
        // versionName.
        Robolectric.buildActivity(MainActivity::class.java).use { it.setup() }     // the app checks at start
        waitFor { notifications.getNotification(11) != null }
        assertEquals("Glide 0.2.0 업데이트", notifications.getNotification(11).extras.getString("android.title"))
        val info = AppUpdate.available(app)
        assertEquals(listOf("빨라졌어요"), info!!.notes)

        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val said = ArrayList<String>()
        // With a mismatching hash, install reports a check-value failure and leaves the update
        // cache directory empty.
        AppUpdate.install(activity, info) { said.add(it) }
        waitFor { !AppUpdate.busy }
        assertTrue(said.last(), said.last().startsWith("업데이트 실패: 파일 확인값이 다름"))
        assertTrue(File(app.cacheDir, "update").list()!!.isEmpty())

        val good = info.copy(sha256 = sha)
        // The shadow archive info at the download path names this package with versionCode 2,
        // matching the manifest.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "update/glide-0.2.0.apk").path,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = 2 })
        AppUpdate.install(activity, good) { said.add(it) }
        waitFor { !AppUpdate.busy }
        assertEquals("설치 화면을 확인해 주세요", said.last())
        // A verified APK ends in exactly one installer session and a prompt to check the install
        // screen.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun newVideosNotifyOnlyWhatTheChannelAddedSinceItWasSeen() {
        val ch = "UC" + "a".repeat(22)
        val feed = "www.youtube.com/feeds/videos.xml?channel_id=$ch"
        // Entries are stamped with the current time so they count as recent.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
        fun entry(id: String, title: String) =
            "<entry><yt:videoId>$id</yt:videoId><title>$title</title><author><name>채널</name></author><published>$iso</published></entry>"
        root.serve(feed, "<feed>${entry("AAAAAAAAAAA", "옛 영상")}</feed>")
        // Turning the bell on returns true. The first feed read records its entry as seen and
        // schedules job 7301 with NewVideosJob.
        assertTrue(NewVideos.toggle(app, ch, "채널"))
        waitFor { Store.getString("nvSeen") != null }
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(7301)
        assertEquals(NewVideosJob::class.java.name, job!!.service.className)

        root.serve(feed, "<feed>${entry("BBBBBBBBBBB", "새 영상 &amp; 이야기")}${entry("AAAAAAAAAAA", "옛 영상")}</feed>")
        // Only BBBBBBBBBBB is new, so one notice is posted, with the &amp; in its title decoded.
        assertEquals(1, NewVideos.checkNow(app))
        val n = notifications.allNotifications.single()
        assertEquals("새 영상 & 이야기", n.extras.getString("android.text"))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("https://m.youtube.com/watch?v=BBBBBBBBBBB", open.dataString)
        // Tapping the notice opens MainActivity at the video's watch URL with the glideNotice
        // extra.
        assertTrue(open.getBooleanExtra("glideNotice", false))
        // A second check finds nothing new.
        assertEquals(0, NewVideos.checkNow(app))
    }

    @Test fun musicNotificationGetsTheTracksArt() {
        val img = java.awt.image.BufferedImage(640, 360, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val jpg = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "jpg", it) }.toByteArray()
        // Only maxresdefault.jpg is served while the message names hqdefault.jpg, yet the
        // notification must still get a large icon.
        root.serve("i.ytimg.com/vi/abcdefghijk/maxresdefault.jpg", jpg)
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        PlayerBridge.handle(app, """{"type":"media","state":"playing","playing":true,"music":true,"title":"노래","videoId":"abcdefghijk",
            "artwork":"https://i.ytimg.com/vi/abcdefghijk/hqdefault.jpg","main":true}""", RecordingReply(), "player")
        try {
            waitFor { notifications.getNotification(PlaybackService.NOTIF_ID)?.getLargeIcon() != null }
        } finally { service.destroy(); PlayerBridge.clearMedia() }
    }

    @Test fun sponsorSegmentsAreFetchedOnceAndRepliedToThePage() {
        Store.set("sponsorBlock", true); Store.set("sbCategories", JSONArray().put("sponsor"))
        // categories is the URL-encoded JSON array ["sponsor"].
        val path = "sponsor.ajay.app/api/skipSegments?videoID=abcdefghijk&categories=%5B%22sponsor%22%5D"
        root.serve(path, """[{"segment":[10.0,30.5],"category":"sponsor"}]""")
        val page = RecordingReply()
        fun ask(id: String) = PlayerBridge.handle(app, """{"type":"sb","id":"$id"}""", page, "player")
        ask("abcdefghijk")
        waitFor { page.sent.isNotEmpty() }
        assertEquals(30.5, page.sent.last().getJSONArray("segments").getJSONObject(0).getJSONArray("segment").getDouble(1), 0.0)
        // With the served file deleted, the second ask is answered at once without waiting,
        // bringing the reply count to 2.
        File(root, path).delete()
        ask("abcdefghijk")                                             // answered from the cache
        assertEquals(2, page.sent.size)
        ask("zzzzzzzzzzz")                                             // the API's 404: no segments
        waitFor { page.sent.size == 3 }
        // A missing video yields a reply with an empty segments array.
        assertEquals(0, page.sent.last().getJSONArray("segments").length())
        PlayerBridge.forget("player")
    }
}
