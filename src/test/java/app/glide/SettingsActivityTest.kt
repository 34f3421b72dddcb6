/*
 * Drives SettingsActivity the way a user does. Rows are found by their visible title and tapped,
 * and the list dialogs, buttons, started activities, toasts and clipboard that follow are checked
 * against what Store holds afterwards. Every helper that clicks also idles the main looper, so
 * posted work finishes before the assertions run; slower work is awaited with waitFor. Tests that
 * seed Store before reading a row's text build a fresh activity, because the @Before one was built
 * before the seeding.
 */
package app.glide

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.materialswitch.MaterialSwitch
import app.glide.BlockerKt.strings
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private lateinit var a: SettingsActivity

    @Before fun open() {
        // The licence record is stored before the activity is built, since the screen starts
        // behind the licence gate.
        storeLicence()
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun views(): List<View> = views(a.window.decorView)
    private fun label(text: String) = views().first { it is TextView && it.text.toString() == text }
    /** The row that holds a title, as a user taps it. */
    private fun row(title: String): View = tapTarget(a.window.decorView, title)
    private fun tap(title: String) { row(title).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The row's value is the last non-empty TextView inside it that is not the title, for example
     * "1시간마다" under "휴식 알림". A row that is not a ViewGroup throws.
     */
    private fun valueOf(title: String) = (row(title) as ViewGroup).let { r -> views(r).filterIsInstance<TextView>().last { it.text.isNotEmpty() && it.text != title } }.text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Positions are zero-based indexes into the latest dialog's list.
     */
    private fun pick(item: Int) { dialog().listView.performItemClick(null, item, 0); shadowOf(Looper.getMainLooper()).idle() }
    private fun press(button: Int) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Each call takes the next recorded start off the shadow's queue, so a second call returns the
     * following one.
     */
    private fun started() = shadowOf(a).nextStartedActivity

    @Test fun switchesFollowTheMasterSwitchAndWriteTheirKeys() {
        val before = Store.bool("network")
        tap("광고 서버 차단")
        assertEquals(!before, Store.bool("network"))
        // Setting isChecked goes through the switch's checked-change path rather than a click.
        // With the master switch off, the status text starts with "꺼짐" and the rows are dimmed.
        views().filterIsInstance<MaterialSwitch>().first { it.contentDescription == "Glide 전체 켜기" }.isChecked = false
        assertFalse(Store.bool("enabled"))
        assertTrue(views().any { it is TextView && it.text.startsWith("꺼짐") })
        assertFalse(row("광고 서버 차단").isEnabled)
        tap("광고 서버 차단")                                         // a dimmed row ignores taps
        assertEquals(!before, Store.bool("network"))
    }

    @Test fun choosersStoreTheChoiceAndTheRowSaysIt() {
        // Each pick is a list index: index 2 here pins 60 minutes and the summary "1시간마다", so
        // reordering the choices breaks these asserts.
        tap("휴식 알림"); pick(2)
        assertEquals(60, Store.settings().getInt("breakMinutes"))
        assertEquals("1시간마다", valueOf("휴식 알림"))
        tap("와이파이 화질"); pick(4)
        assertEquals("1080", Store.str("qualityWifi"))
        tap("낚시 제목 바꾸기"); pick(2)
        assertEquals("both", Store.str("deArrow"))
        (label("다크") as View).performClick()
        assertEquals("dark", Store.str("theme"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // With only "sponsor" chosen, tapping its chip would leave no category at all. A toast
        // asks for at least one instead, and the stored list stays as it was.
        Store.set("sbCategories", JSONArray().put("sponsor")); Store.set("sponsorBlock", true)
        (label("협찬") as View).performClick()                        // the last category stays
        assertEquals("적어도 한 가지는 골라 주세요", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("sponsor"), strings(Store.settings().optJSONArray("sbCategories")))
    }

    @Test fun rowsOpenTheirScreens() {
        Store.set("channelSpeed", true)
        for ((title, target) in listOf("시청 기록" to HistoryActivity::class.java, "저장한 영상" to OfflineActivity::class.java)) {
            tap(title); assertEquals(target.name, started().component!!.className)
        }
        for ((title, mode) in listOf("보기 싫은 채널·키워드·주제" to "block", "업데이트 내역" to "changes", "기억된 채널 0개 · 기본 1x" to "rates", "로그 보기 0" to "logs")) {
            // The log row's title carries a number after "로그 보기", so it is found by prefix and its
            // own label is clicked.
            if (title.startsWith("로그")) views().first { it is TextView && it.text.startsWith("로그 보기") }.performClick() else tap(title)
            val next = started()
            assertEquals(DetailActivity::class.java.name, next.component!!.className)
            assertEquals(mode, next.getStringExtra("mode"))
        }
    }

    @Test fun musicCacheSizeAndClear() {
        tap("음악 저장"); pick(0)
        // The first choice stores a size in MB equal to MusicCache.limitBytes() divided by
        // 1048576. For example, 2048 MB is 2147483648 bytes.
        assertEquals(MusicCache.limitBytes() / 1048576, Store.settings().getLong("musicCacheMB"))
        java.io.File(MusicCache.dir(), "abcdefghijk.m4a").writeBytes(ByteArray(10))
        // Neutral clears and positive confirms. The file is not gone at once, so the test waits
        // for MusicCache.has to turn false.
        tap("음악 저장"); press(AlertDialog.BUTTON_NEUTRAL); press(AlertDialog.BUTTON_POSITIVE)
        waitFor { !MusicCache.has("abcdefghijk") }
    }

    @Test fun homeResetCanBeUndone() {
        Store.set("glideHome", true)
        Store.recWatched("abcdefghijk", "본 영상", "채널")
        tap("홈 추천 새로 시작"); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, Store.recHistory().length())
        assertEquals("오늘", valueOf("홈 추천 새로 시작"))
        tap("홈 추천 새로 시작"); press(AlertDialog.BUTTON_POSITIVE)   // offered again: undo
        assertEquals("abcdefghijk", Store.recHistory().getJSONObject(0).getString("id"))
    }

    @Test fun notifyChannelsCanBeDropped() {
        Store.set("notifyChannels", JSONArray().put(JSONObject().put("id", "UC" + "a".repeat(22)).put("name", "가"))
            .put(JSONObject().put("id", "UC" + "b".repeat(22)).put("name", "나")))
        // Rebuilt so the row counts the two seeded channels. Clicking list item 0 drops "가", and
        // the positive button saves, leaving "나" and "1개".
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("2개", valueOf("새 영상 알림 채널"))
        tap("새 영상 알림 채널")
        dialog().listView.performItemClick(null, 0, 0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("나"), (0 until NewVideos.channels().length()).map { NewVideos.channels().getJSONObject(it).getString("name") })
        assertEquals("1개", valueOf("새 영상 알림 채널"))
    }

    @Test fun aBackupFileIsMadeAndRestoredAfterAConfirm() {
        PlayerBridge.forget("player"); PlayerBridge.forget("browse")    // no page open
        Store.set("hideShorts", false)
        // The backup is written only after the CREATE_DOCUMENT result hands back a file Uri, here
        // a plain file under the cache dir. Restoring asks again before applying, and hideShorts
        // returns to the false it held when the file was made.
        tap("백업 파일 만들기"); press(AlertDialog.BUTTON_POSITIVE)
        val create = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        val file = File(app.cacheDir, "backup.json")
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(Backup.valid(JSONObject(file.readText())))
        Store.set("hideShorts", true)
        tap("백업에서 불러오기")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(Store.bool("hideShorts"))
    }

    @Test fun theUpdateNotificationOpensTheInstallDialog() {
        remoteFolder().serve("raw.githubusercontent.com/example-owner/glide/main/app.json", JSONObject().put("versionCode", 2)
            .put("versionName", "0.2.0").put("apk", "https://raw.githubusercontent.com/example-owner/glide/main/glide.apk")
            .put("sha256", "0".repeat(64)).toString())
        // With the installUpdate extra and app.json served, the install dialog appears only after
        // its fetch completes, hence waitFor.
        Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra("installUpdate", true)).setup().get()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("설치", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }

    @Test fun theStatsCardCountsAndTheLogIsCopied() {
        // A "pruned" stat of 3 with 45.0 seconds shows on the card as "오늘 45초 절약". The activity is
        // rebuilt so the card and the log read the new entries.
        Store.addStat("pruned", 3, 45.0)
        Store.addLog("warn", "android", "기록 한 줄")
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(views().any { it is TextView && it.text == "오늘 45초 절약" })
        views().first { it is TextView && it.text == "로그 복사" }.performClick()
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("기록 한 줄"))
    }
}
