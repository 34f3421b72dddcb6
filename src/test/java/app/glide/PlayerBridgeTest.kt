/*
 * Tests PlayerBridge.handle as the entry point for page messages, with one RecordingReply per page
 * role. Media updates reach listeners, may start PlaybackService and decide mediaRole, which later
 * commands default to. Progress, stat, set and log messages land in Store; queue messages echo the
 * queue back and interact with Headless and the sleep timer; UI messages open settings or a share
 * sheet; and the boot script assembled from pageSettings is parsed to check its contents and
 * script order. tearDown forgets both roles and clears media.
 */
package app.glide

import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerBridgeTest {
    private val player = RecordingReply()
    private val browse = RecordingReply()

    @After fun tearDown() { PlayerBridge.forget("player"); PlayerBridge.forget("browse"); PlayerBridge.clearMedia() }

    private fun send(json: String, reply: RecordingReply = player, role: String = "player") = PlayerBridge.handle(app, json, reply, role)

    @Test fun mediaUpdateReachesListenersAndStartsBackgroundPlayback() {
        // The listener is registered only around this one send and removed in finally, so a
        // failing send cannot leave it installed.
        var heard: PlayerBridge.Media? = null
        val l: (PlayerBridge.Media) -> Unit = { heard = it }
        PlayerBridge.mediaListeners.add(l)
        try {
            send("""{"type":"media","state":"playing","playing":true,"title":"노래","artist":"가수","duration":200,"position":5,"videoId":"abcdefghijk","main":true}""")
        } finally { PlayerBridge.mediaListeners.remove(l) }
        assertEquals("노래", heard!!.title)
        assertEquals("player", PlayerBridge.mediaRole)
        // With background left at its default, a playing main media update starts PlaybackService.
        val started: Intent = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component!!.className)
    }

    @Test fun adsAndBackgroundOffDoNotStartTheService() {
        send("""{"type":"media","state":"playing","playing":true,"ad":true,"main":true}""")
        Store.set("background", false)
        send("""{"type":"media","state":"playing","playing":true,"main":true}""")
        // Null here means neither the ad update nor the update sent with background off started
        // the service.
        assertNull(shadowOf(app as android.app.Application).nextStartedService)
        send("""{"type":"media","state":"playing","playing":true,"main":false,"title":"미리보기"}""")
        // A main-false update is ignored entirely, so the media title stays empty.
        assertTrue(PlayerBridge.media.title.isEmpty())             // inline previews are not the app's media
    }

    @Test fun progressSavesHistoryAndResumeSpotAndAnswersResume() {
        // One progress message at 95 of 600 seconds feeds three stores: history, the resume spot
        // and recHistory.
        send("""{"type":"progress","id":"abcdefghijk","t":95,"d":600,"title":"영상","ch":"채널"}""")
        assertEquals("영상", Store.historyList().getJSONObject(0).getString("title"))
        assertEquals(95, Store.resumeGet("abcdefghijk"))
        assertEquals("abcdefghijk", Store.recHistory().getJSONObject(0).getString("id"))
        send("""{"type":"resume","id":"abcdefghijk"}""")
        // The resume request is answered on the same reply with the saved t.
        assertEquals(95, player.sent.last().getInt("t"))
    }

    @Test fun statsLogsAndSettingsFromThePage() {
        send("""{"type":"stat","kind":"skip","count":1,"seconds":15}""")
        send("""{"type":"stat","kind":"sponsor","count":2,"seconds":30}""")
        val today = Store.stats().getJSONObject("today")
        // Both stat messages add their seconds to today's total, 15 + 30 = 45, while skip and
        // sponsor counts are kept apart.
        assertEquals(1, today.getInt("skipped")); assertEquals(2, today.getInt("sponsor")); assertEquals(45.0, today.getDouble("seconds"), 0.01)
        send("""{"type":"set","key":"hideShorts","value":false}""")
        assertEquals(false, Store.bool("hideShorts"))
        send("""{"type":"log","level":"warn","area":"page","msg":"깨짐"}""")
        assertEquals("깨짐", Store.logs().getJSONObject(Store.logs().length() - 1).getString("msg"))
        send("not json")                                          // ignored
    }

    @Test fun commandsGoToTheMediaRoleOrTheNamedOne() {
        // A hello from the browse page registers its reply channel under "browse".
        send("""{"type":"hello"}""", browse, "browse")
        // A main media update from the player page makes "player" the media role, which command
        // uses when no role is named.
        send("""{"type":"media","state":"paused","main":true}""")
        assertTrue(PlayerBridge.command("seekBy", 10.0))
        // A command reaches the page as {cmd, arg}.
        assertEquals(JSONObject().put("cmd", "seekBy").put("arg", 10.0).toString(), player.sent.last().toString())
        PlayerBridge.command("queue", JSONObject().put("items", 0), "browse")
        assertEquals("queue", browse.sent.last().getString("cmd"))
        PlayerBridge.forget("player")
        // With the media role's page forgotten, command returns false.
        assertTrue(!PlayerBridge.command("play"))
    }

    @Test fun theQueueGoesBackToThePageAndTheHeadlessPlayerPlaysFromIt() {
        send("""{"type":"queue:add","id":"aaaaaaaaaaa","title":"첫 곡","music":true}""")
        assertEquals("queue", player.sent.last().getString("cmd"))
        // queue:add pushes the queue back as a queue command whose arg holds the items, here one.
        assertEquals(1, player.sent.last().getJSONObject("arg").getJSONArray("items").length())
        try {
            assertTrue(Headless.start(app, "bbbbbbbbbbb"))
            send("""{"type":"sleep","mode":"end"}""")                  // the sleep timer holds the queue
            send("""{"type":"queue:add","id":"ccccccccccc","title":"둘째 곡","music":true}""")
            val pushed = player.sent.last().getJSONObject("arg")
            // While the sleep timer holds the queue, each push carries hold true alongside both
            // items.
            assertTrue(pushed.getBoolean("hold"))
            assertEquals(2, pushed.getJSONArray("items").length())
            send("""{"type":"queue:play","id":"aaaaaaaaaaa","music":true}""")
            // Playing aaaaaaaaaaa takes it out of the music queue, leaving only ccccccccccc.
            assertEquals(listOf("ccccccccccc"), (0 until Store.queue(true).length()).map { Store.queue(true).getJSONObject(it).getString("id") })
        } finally { Headless.stop("테스트"); send("""{"type":"sleep","mode":"off"}""") }
    }

    @Test fun pageButtonsReachTheChannelBellSettingsAndShare() {
        // A channel id of "UC" plus 22 characters, 24 in all.
        val ch = "UC" + "a".repeat(22)
        send("""{"type":"notifyChannel","id":"$ch","name":"채널"}""")
        // The bell reply reports on true, and NewVideos now follows the channel.
        assertEquals(true, player.sent.last().getBoolean("on"))
        assertTrue(NewVideos.has(ch))
        send("""{"type":"openSettings"}""")
        assertEquals(SettingsActivity::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity.component!!.className)
        storeLicence()
        val a = org.robolectric.Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Given an Activity as context, the share message shows a dialog sheet.
        PlayerBridge.handle(a, """{"type":"share","title":"영상","text":"보세요","url":"https://youtu.be/abcdefghijk"}""", player, "player")
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        sheet.dismiss()
    }

    @Test fun theBootScriptCarriesThePagesRoleAndProgressBeforeTheThreeEngines() {
        send("""{"type":"progress","id":"abcdefghijk","t":95,"d":600,"title":"영상"}""")
        val boot = Scripts.bootScript(PlayerBridge.pageSettings(app, "player"))
        // The boot object is the JSON between "window.__GLIDE_BOOT__=" and the first ";\n".
        val obj = JSONObject(boot.substringAfter("window.__GLIDE_BOOT__=").substringBefore(";\n"))
        assertEquals("player", obj.getJSONObject("settings").getString("role"))
        // Resume progress is sent as a map from id to an array whose first element is the saved
        // seconds.
        assertEquals(95, obj.getJSONObject("settings").getJSONObject("progress").getJSONArray("abcdefghijk").getInt(0))
        assertEquals("abcdefghijk", obj.getJSONObject("settings").getJSONArray("recHistory").getJSONObject(0).getString("id"))
        // With no update applied, the filters are the bundled ones at version "1".
        assertEquals("1", obj.getJSONObject("filters").getString("version"))
        val core = boot.indexOf(Scripts.text("glide-core.js")); val plus = boot.indexOf(Scripts.text("glide-plus.js"))
        // core must come after index 0, so the boot object is first, and the scripts follow in the
        // order core, plus, android.
        assertTrue(core in 1 until plus && plus < boot.indexOf(Scripts.text("glide-android.js")))
    }
}
