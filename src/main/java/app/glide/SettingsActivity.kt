/*
 * Builds the settings screen entirely in code: a toolbar above a scroll view that holds a tab
 * strip and three panes (video, music, app), all filled by build(). Every row registers a closure
 * in refreshers that reads its current value from Store, and refresh() runs them all. refresh() is
 * called after build, on resume, from the listener registered with Store.onSettings, and after
 * actions that change data. Row callbacks write through Store.set, and dialog helpers such as
 * choose and editMusicCache each edit one key. Backup and restore go through two activity-result
 * launchers, and the companion formats the log for the clipboard.
 */
package app.glide

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import app.glide.BlockerKt.strings

/** 설정 화면. 동영상·음악·앱 세 탭으로 나뉘고, 설정이 바뀔 때마다 refreshers로 다시 그린다. */
class SettingsActivity : AppCompatActivity() {
    /**
     * Points at the note under the app-version card once build() has run. Before that it is null,
     * and every write uses ?., so startAppUpdate messages sent earlier are simply dropped.
     */
    private var appUpdMsg: TextView? = null
    /**
     * Holds the document built by makeBackup while the system save picker is open. createBackupDoc
     * takes it and clears it whether or not a destination comes back.
     */
    private var pendingBackup: JSONObject? = null
    /**
     * Created on first access, which happens inside onCreate, so Ui(this) gets an activity that
     * already exists.
     */
    private val ui by lazy { Ui(this) }

    // 설정이 바뀌거나 화면으로 돌아올 때 각 행의 표시를 다시 맞춘다
    private val refreshers = ArrayList<() -> Unit>()

    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the activity is started. The document is taken and cleared first, so a cancelled
     * picker (null uri) leaves nothing stale. On success the backupAt timestamp is saved, and the
     * backup row's refresher shows it as the last backup time.
     */
    private val createBackupDoc = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        val doc = pendingBackup
        pendingBackup = null
        if (uri != null && doc != null) {
            try {
                Backup.write(this, uri, doc)
                Store.putLong("backupAt", System.currentTimeMillis())
                Toast.makeText(this, "백업 파일을 만들었어요", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "백업 파일을 만들지 못했어요", Toast.LENGTH_SHORT).show()
            }
            // Runs only when both a destination and a document existed, whether the write
            // succeeded or failed.
            refresh()
        }
    }

    /**
     * A null uri means the user cancelled the picker, and nothing happens. Otherwise validation
     * and the confirm dialog are left to askRestore.
     */
    private val openBackupDoc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) askRestore(uri)
    }

    /**
     * Kept as a field so the very same instance can be passed to Store.offSettings in onDestroy.
     * The settings object it receives is ignored, and every row re-reads Store itself.
     */
    private val listener: (JSONObject) -> Unit = { refresh() }

    /**
     * Music cache limits in MB mapped to labels, where 0 means off. Insertion order is the order
     * shown in the dialog. A stored limit not in the map, such as 3000, has no label: the
     * refresher shows "3000MB" and the dialog preselects the first entry.
     */
    private val MC_SIZES = linkedMapOf(0L to "끄기", 500L to "500MB", 1024L to "1GB", 2048L to "2GB", 5120L to "5GB")

    private fun getTabNow() = Store.settings().optInt("settingsTab", 0)
    /**
     * Writes only when the index really changes, so re-selecting the current tab stores nothing.
     */
    private fun setTabNow(i: Int) { if (i != Store.settings().optInt("settingsTab", 0)) Store.set("settingsTab", i) }

    /**
     * Runs the closures in the order build() registered them. Nothing is ever removed, and build()
     * runs once per activity instance.
     */
    private fun refresh() { refreshers.forEach { it() } }

    /**
     * The lock guard runs before the rows are refreshed. The refresh also picks up anything
     * changed while the user was in another screen, such as the overlay permission or a detail
     * page.
     */
    override fun onResume() { super.onResume(); AppLock.guard(this); refresh() }
    /**
     * Removes the same listener instance that onCreate passed to Store.onSettings.
     */
    override fun onDestroy() { Store.offSettings(listener); super.onDestroy() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the system bars. The insets listener below then pads the
        // root so nothing sits under them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val root = ui.vertical()
        root.setBackgroundColor(ui.color(R.attr.colorSurface))

        val bar = MaterialToolbar(this).apply {
            title = "설정"
            setNavigationIcon(R.drawable.ic_back)
            setNavigationIconTint(ui.color(R.attr.colorOnSurface))
            setNavigationOnClickListener { finish() }
        }
        root.addView(bar)

        val scroll = NestedScrollView(this)
        val content = ui.vertical().also { it.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(32)) }
        scroll.addView(content)
        // -1 is MATCH_PARENT. A height of 0 with weight 1 lets the scroll view take all the
        // vertical space left below the toolbar.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // 화면 끝까지 그리므로 시스템 바·컷아웃 인셋만큼 안쪽 여백을 준다
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(519)
            // Padding the root, rather than the scroll content, keeps both the toolbar and the
            // scroll area clear of the bars. The insets are returned unconsumed.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        // The order matters. build() creates the rows and their refreshers, the listener is then
        // registered, and the first refresh() fills in every value, since build itself sets none.
        build(content)
        Store.onSettings(listener)
        refresh()

        // This flag opens the update flow straight away. Removing the extra first means later
        // reads of this intent no longer see the flag.
        if (intent.getBooleanExtra("installUpdate", false)) {
            intent.removeExtra("installUpdate")
            startAppUpdate()
        }
    }

    /**
     * Handles the same flag when the activity is already running and is brought forward with a new
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("installUpdate", false)) {
            startAppUpdate()
        }
    }

    /**
     * Creates every view once and registers one or more refreshers per row. Children appear in the
     * order they are added, with one exception: the theme section is moved to the top of the app
     * pane afterwards. Some rows, such as lockRow and musicSaved, are created in one place and
     * added to a pane further down.
     */
    private fun build(content: LinearLayout) {
        // ── 머리말: 로고 + 이름 + 전체 켜기 스위치 ──
        val head = ui.horizontal().apply { setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(12)) }
        head.addView(ImageView(this).apply { setImageResource(R.drawable.ic_logo) },
            LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)).apply { marginEnd = ui.dp(12) })
        val titles = ui.vertical()
        titles.addView(ui.text("Glide", 22f, 800))
        val sub = ui.text("", 13f, 400, R.attr.colorOnSurfaceVariant)
        titles.addView(sub, ui.lp(top = 4))
        head.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Its checked state mirrors the "enabled" key, and each toggle() row uses that key to
        // decide whether it is enabled.
        val master = com.google.android.material.materialswitch.MaterialSwitch(this).apply { contentDescription = "Glide 전체 켜기" }
        // 새로고침으로 스위치를 맞출 때는 저장하지 않는다
        var masterSilent = false
        master.setOnCheckedChangeListener { _, c -> if (!masterSilent) Store.set("enabled", c) }
        head.addView(master)
        content.addView(head)
        // Raises masterSilent around the programmatic isChecked assignment so the change listener
        // does not write the value straight back. The subtitle text follows the same stored flag.
        refreshers.add {
            val on = Store.bool("enabled")
            masterSilent = true
            master.isChecked = on
            masterSilent = false
            sub.text = if (on) "유튜브 광고 차단 중" else "꺼짐 — 광고 차단·화면 꺼도 소리·작은 창이 모두 멈춰요"
        }

        // ── 탭 ──
        val panes = List(3) { ui.vertical() }
        // Single selection with selection required means exactly one tab button is checked at all
        // times, so exactly one pane is visible.
        val tabs = MaterialButtonToggleGroup(this).apply {
            isSingleSelection = true; isSelectionRequired = true
        }
        val tabIds = ArrayList<Int>()
        for (name in listOf("동영상", "뮤직", "앱")) {
            val button = MaterialButton(this, null, R.attr.materialButtonOutlinedStyle).apply {
                text = name; isAllCaps = false; id = View.generateViewId()
            }
            // The button id's position in tabIds is the index of the pane it shows.
            tabIds.add(button.id)
            tabs.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Only the "checked" event is handled. It shows the pane at the matching index, hides the
        // others with GONE so they take no space, and stores the index for the next visit.
        tabs.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                val index = tabIds.indexOf(checkedId)
                panes.forEachIndexed { i, pane -> pane.visibility = if (i == index) View.VISIBLE else View.GONE }
                setTabNow(index)
            }
        }
        content.addView(tabs, ui.lp(bottom = 4))
        panes.forEach { content.addView(it) }
        // The "tab" extra wins over the stored tab, and coerceIn clamps it, so 7 becomes 2 and -1
        // becomes 0. The listener is attached before this call, so the initial selection sets pane
        // visibility through the same path.
        tabs.check(tabIds[intent.getIntExtra("tab", getTabNow()).coerceIn(0, 2)])

        // ── 통계 ──
        fun stat(parent: LinearLayout, label: String): TextView {
            // Each cell shows a large number over a caption and has weight 1, so three cells split
            // the row evenly. The value view is returned so the refresher can update it.
            val cell = ui.vertical()
            cell.gravity = Gravity.CENTER_HORIZONTAL
            val value = ui.text("0", 24f, 800, R.attr.colorOnPrimaryContainer)
            value.gravity = Gravity.CENTER
            cell.addView(value)
            val caption = ui.text(label, 12f, 500, R.attr.colorOnPrimaryContainer)
            caption.alpha = .8f
            caption.gravity = Gravity.CENTER
            cell.addView(caption, ui.lp(top = 4))
            parent.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            return value
        }

        val stats = ui.vertical().apply {
            background = ui.rounded(R.attr.colorPrimaryContainer, 24)
            setPadding(ui.dp(8), ui.dp(16), ui.dp(8), ui.dp(14))
        }
        val row = ui.horizontal()
        val vBlocked = stat(row, "오늘 차단")
        val vTotal = stat(row, "누적 차단")
        val vSaved = stat(row, "아낀 시간")
        stats.addView(row)
        val vVer = ui.text("", 12f, 400, R.attr.colorOnPrimaryContainer).apply {
            gravity = Gravity.CENTER; alpha = .8f }
        stats.addView(vVer, ui.lp(top = 10))
        panes[0].addView(stats, ui.lp(top = 12))
        // getJSONObject throws if Store.stats() lacks "today" or "total", so both objects must be
        // present. Example: today seconds 90 and requests 3 give two notes joined with " · ". With
        // no notes, the message depends on whether any ad was ever blocked in total.
        refreshers.add {
            val all = Store.stats()
            val today = all.getJSONObject("today")
            val total = all.getJSONObject("total")
            vBlocked.text = Ui.num(today.optInt("ads"))
            vTotal.text = Ui.num(total.optInt("ads"))
            vSaved.text = Ui.duration(total.optDouble("seconds", 0.0))
            val notes = ArrayList<String>()
            if (today.optDouble("seconds", 0.0) > 0.0) {
                notes.add("오늘 " + Ui.duration(today.optDouble("seconds", 0.0)) + " 절약")
            }
            if (today.optInt("requests") > 0) {
                notes.add("광고 서버 요청 " + Ui.num(today.optInt("requests")) + "건 차단")
            }
            vVer.text = if (notes.isEmpty()) {
                if (total.optInt("ads") > 0) "오늘은 아직 차단한 광고가 없어요" else "아직 차단한 광고가 없어요"
            } else notes.joinToString(" · ")
        }

        // ── 동영상 탭 ──
        val pad = panes[0]
        val music = panes[1]
        val appPane = panes[2]
        pad.addView(ui.section("차단 기능"))
        // Each toggle() call registers its own refresher, so these rows need no extra wiring.
        pad.addView(ui.cardOf(
            toggle("prune", R.drawable.ic_data, "광고 데이터 제거", "영상 정보에서 광고 항목을 지워 처음부터 안 뜨게").view,
            toggle("network", R.drawable.ic_net, "광고 서버 차단", "광고·추적 서버와 연결하지 않음").view,
            toggle("skip", R.drawable.ic_skip, "자동 스킵 · 16배속", "새어 나온 광고를 음소거하고 바로 넘김").view,
            toggle("cosmetic", R.drawable.ic_hide, "화면 광고 숨김", "배너, 추천 광고, 프로모션 숨기기").view))
        pad.addView(ui.section("재생"))
        val hdQuality = ui.linkRow(R.drawable.ic_hd, "와이파이 화질", "영상을 열 때 이 화질로 맞춰요") { chooseQuality("qualityWifi", "와이파이 화질") }
        val cellQuality = ui.linkRow(R.drawable.ic_hd, "모바일 데이터 화질", "데이터를 아끼려면 낮게") { chooseQuality("qualityData", "모바일 데이터 화질") }
        refreshers.add {
            // Any stored value that is not a QUALITY key shows as "자동", and chooseQuality
            // preselects that first entry too.
            hdQuality.value.text = QUALITY[Store.str("qualityWifi")] ?: "자동"
            cellQuality.value.text = QUALITY[Store.str("qualityData")] ?: "자동"
        }
        val alert = ui.linkRow(R.drawable.ic_bell, "휴식 알림", "연달아 오래 보면 쉬어 가라고 알려 줘요") {
            choose("휴식 알림", listOf("끄기" to 0, "30분마다" to 30, "1시간마다" to 60, "1시간 30분마다" to 90, "2시간마다" to 120), "breakMinutes")
        }
        val nightMsg = ui.linkRow(R.drawable.ic_moon, "취침 시간 알림", "이 시각이 지나서 보고 있으면 한 번 알려 줘요") {
            // Values are hours of the day. -1 means off and 0 means midnight. The refresher
            // converts them back to labels.
            choose("취침 시간 알림", listOf("끄기" to -1, "밤 10시" to 22, "밤 11시" to 23, "자정" to 0, "새벽 1시" to 1), "bedtime")
        }
        val listens = ui.linkRow(R.drawable.ic_play, "시청 시간", "오늘·최근 7일·많이 본 채널 (이 폰에만 기록)") { showWatchTime() }
        val alertDaily = ui.linkRow(R.drawable.ic_bell, "하루 시청 한도", "오늘 본 시간이 넘으면 한 번 알려 줘요 (멈추지는 않아요)") {
            choose("하루 시청 한도", listOf("끄기" to 0, "30분" to 30, "1시간" to 60, "1시간 30분" to 90, "2시간" to 120, "3시간" to 180), "dailyLimit")
        }
        // Reads today's watch seconds and the daily limit. A limit of 0 or below is shown as off.
        refreshers.add {
            listens.value.text = "오늘 " + WatchTime.label(WatchTime.todaySeconds())
            val limit = Store.settings().optInt("dailyLimit", 0)
            alertDaily.value.text = if (limit > 0) Reminders.label(limit) else "끄기"
        }
        refreshers.add {
            val minutes = Store.settings().optInt("breakMinutes", 0)
            alert.value.text = if (minutes > 0) Reminders.label(minutes) + "마다" else "끄기"
            val hour = Store.settings().optInt("bedtime", -1)
            // With the offered options, -1 gives "끄기", 0 gives "자정", 1 gives "새벽 1시", and 22 and
            // 23 go to the else branch, where 23 - 12 = 11 gives "밤 11시".
            nightMsg.value.text = when {
                hour == -1 -> "끄기"
                hour == 0 -> "자정"
                hour in 1..5 -> "새벽 ${hour}시"
                else -> "밤 ${hour - 12}시"
            }
        }
        // Opens the system screen for this package's overlay permission. If that screen cannot be
        // started, the exception is swallowed and nothing happens.
        val pipRow = ui.linkRow(R.drawable.ic_pip, "동그라미 모드", "작은 창의 ⭕를 누르면 다른 앱 위에 작은 원으로 계속 들어요. '다른 앱 위에 표시' 허용이 필요해요") {
            try {
                startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:$packageName")))
            } catch (e: Exception) {
            }
        }
        // Re-checks the permission on every refresh. Because onResume refreshes, a grant made in
        // the system screen shows up as soon as the user comes back.
        refreshers.add { pipRow.value.text = if (Bubble.canShow(this)) "허용됨" else "허용 필요" }
        pad.addView(ui.cardOf(
            toggle("background", R.drawable.ic_moon, "화면 꺼도 소리 계속", "화면을 끄거나 다른 앱을 써도 재생이 이어져요. 끄면 화면을 끌 때 멈춰요").view,
            pipRow.view,
            toggle("pip", R.drawable.ic_pip, "화면 속 화면", "영상 재생 중 홈으로 나가면 작은 창으로 계속 봐요 (음악은 작은 창 없이 소리만)").view,
            toggle("recTab", R.drawable.ic_play, "추천 탭", "아래 메뉴에 '추천': 내가 고른 주제·많이 본 영상과 비슷한 영상·트렌드만 모아 보기 (주제는 추천 탭의 ⚙에서, 기록은 폰에만)").view,
            toggle("feedPreviews", R.drawable.ic_play, "피드 미리보기", "홈·구독 목록의 영상이 소리 없이 저절로 재생돼요. 켜면 스크롤이 가끔 걸리고 데이터를 더 써요").view,
            toggle("listenSaver", R.drawable.ic_moon, "듣기 모드 (데이터 절약)", "화면이 꺼져 있거나 소리만 들을 때 새로 시작하는 영상은 240p로 받아요. 지금 나오는 영상의 화질은 바꾸지 않아요").view,
            toggle("volumePause", R.drawable.ic_moon, "볼륨 연타로 멈춤", "재생 중 볼륨 내림 버튼을 빠르게 3번 누르거나 0으로 하면 멈춰요. 화면이 꺼져 있어도 돼요 (꾹 누르거나 막대를 끌어 줄이는 것은 0이 될 때만)").view,
            hdQuality.view,
            cellQuality.view))
        pad.addView(ui.section("시청 관리"))
        pad.addView(ui.cardOf(listens.view, alertDaily.view, alert.view, nightMsg.view))
        pad.addView(ui.section("저장·기록"))
        // Opens the offline list. The count shown comes from Offline.list() on each refresh.
        val saved = ui.linkRow(R.drawable.ic_download, "저장한 영상", "인터넷 없이 보기. 저장은 영상 아래 ⬇ 버튼 또는 Glide 메뉴 → 저장") {
            startActivity(Intent(this, OfflineActivity::class.java))
        }
        val savedCard = ui.cardOf(saved.view)
        refreshers.add {
            val list = Offline.list()
            saved.value.text = if (list.isEmpty()) "없음" else "${list.size}개"
            savedCard.visibility = View.VISIBLE
        }
        pad.addView(savedCard, ui.lp(bottom = 12))
        // Created here so the video-pane refresher can fill it in, and added to the music pane
        // further down.
        val musicSaved = ui.linkRow(R.drawable.ic_download, "음악 저장", "음악 탭에서 끝까지 들은 곡의 소리를 이 폰에 보관해요. 가득 차면 오래 안 들은 곡부터 지워요") { editMusicCache() }
        refreshers.add {
            // The limit defaults to 2048 MB when unset, and 0 or below shows "끔". Example: 12
            // songs taking 314,572,800 bytes with limit 1024 give "12곡 · 300MB / 1GB".
            val limit = Store.settings().optLong("musicCacheMB", 2048L)
            val summary = MusicCache.summary()
            musicSaved.value.text = if (limit <= 0L) "끔"
                else "${summary.count}곡 · ${fmtMb(summary.bytes)} / ${MC_SIZES[limit] ?: "${limit}MB"}"
        }

        // ── 음악 탭 ──
        music.addView(ui.section("음악 탭"))
        music.addView(ui.cardOf(toggle("musicTab", R.drawable.ic_music, "음악 탭", "아래 메뉴에 Glide Music: 차트·시대별·장르·내 플레이리스트").view))
        val musicNote = ui.text("음악을 들을 때는 홈으로 나가도 작은 창(PIP) 없이 소리만 이어져요.", 12.5f, 400, R.attr.colorOnSurfaceVariant).apply { setPadding(ui.dp(6), ui.dp(8), ui.dp(6), 0) }
        music.addView(musicNote)
        music.addView(ui.section("듣기"))
        music.addView(ui.cardOf(
            toggle("musicOfficial", R.drawable.ic_music, "공식 음원 먼저", "뮤직비디오 대신 원곡 음원으로 들어요. 같은 곡이 여러 개면 가수·기획사가 올린 것만 남기고, 공식본이 없는 곡은 그대로").view,
            toggle("musicPure", R.drawable.ic_music, "음원만",
                "검색·장르·최신·가수·믹스에서 라이브·콘서트·무대·커버·리믹스 영상을 빼요. 뮤직비디오는 곡 메뉴의 ‘뮤직비디오 보기’로").view,
            toggle("musicLyrics", R.drawable.ic_script, "가사 미리보기",
                "재생 화면에 지금 부르는 가사. 곡이 바뀌면 제목·가수로 공개 가사 서비스(LRCLIB)에서 찾아요").view,
            toggle("musicRadio", R.drawable.ic_music, "끝나면 비슷한 곡 이어 듣기", "검색에서 고른 곡이나 듣던 목록(반복 끔)이 끝나면 비슷한 곡을 이어서 들어요. 끄면 마지막 곡에서 멈춰요").view,
            toggle("musicFade", R.drawable.ic_music, "곡 사이 부드럽게", "곡 끝 4초 동안 소리를 줄이고 다음 곡을 조금 일찍 시작해 1.5초 동안 키워요").view))
        music.addView(ui.section("저장·데이터"))
        music.addView(ui.cardOf(musicSaved.view))
        val musicDataNote = ui.text("소리는 원래 음질 그대로, 영상은 가장 낮은 화질(144p)로만 받아요. 저장된 곡은 데이터 없이 재생돼요.", 12.5f, 400, R.attr.colorOnSurfaceVariant).apply { setPadding(ui.dp(6), ui.dp(8), ui.dp(6), 0) }
        music.addView(musicDataNote)

        // ── 이어보기·시청 기록 ──
        val hist = ui.card()
        hist.addView(toggle("resume", R.drawable.ic_play, "이어보기", "본 위치를 이 폰에만 기억해 다음에 이어서 재생 (유튜브 시청 기록에는 안 남아요)").view)
        // Asks for confirmation, clears the stored positions, then refreshes so the count drops to
        // "없음".
        val clearRow = ui.linkRow(null, "이어보기 기록 지우기", null) {
            MaterialAlertDialogBuilder(this)
                .setMessage("이 폰에 저장된 본 위치를 모두 지울까요?")
                .setPositiveButton("지우기") { _, _ ->
                    Store.resumeClear()
                    Toast.makeText(this, "지웠어요", Toast.LENGTH_SHORT).show()
                    refresh()
                }
                .setNegativeButton("취소", null)
                .show()
        }.apply {
            // The larger start padding and smaller height indent this row under the toggle above
            // it.
            view.setPadding(ui.dp(52), ui.dp(4), ui.dp(16), ui.dp(12))
            view.minimumHeight = ui.dp(44)
        }
        refreshers.add {
            val size = Store.resumeList().size
            clearRow.value.text = if (size > 0) "${size}개" else "없음"
        }
        hist.addView(clearRow.view)
        hist.addView(ui.divider())
        val historyRow = ui.linkRow(R.drawable.ic_list, "시청 기록", "Glide에서 본 영상과 본 위치 (이 폰에만, 지문·PIN 확인 뒤 보기)") {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        refreshers.add {
            // Shows the number of entries in Store.historyList(), or "없음" when there are none.
            val length = Store.historyList().length()
            historyRow.value.text = if (length > 0) "${length}개" else "없음"
        }
        hist.addView(historyRow.view)
        hist.addView(toggle("history", R.drawable.ic_list, "시청 기록 남기기", "끄면 새로 보는 영상은 기록에 남지 않아요").view)
        // There are four cases. Turning the lock on needs a device credential: without one, a
        // toast appears and refresh flips the row back, since nothing was stored. With one,
        // "appLock" is written only after a successful confirmation. Turning it off skips
        // confirmation only when no credential exists anymore. Every branch refreshes, so the row
        // always ends up matching the stored value.
        val lockRow = ui.switchRow(R.drawable.ic_lock, "앱 잠금", "Glide를 열 때 지문·얼굴·PIN으로 확인 (재생 중 소리는 계속)") { on ->
            if (on && !AppLock.available(this)) {
                Toast.makeText(this, "폰에 화면 잠금(지문·PIN 등)을 먼저 설정해 주세요", Toast.LENGTH_LONG).show()
                refresh()
            } else if (on) {
                AppLock.confirm(this, "앱 잠금 켜기") { ok ->
                    if (ok) {
                        Store.set("appLock", true)
                        AppLock.unlockedNow()
                    }
                    refresh()
                }
            } else if (!AppLock.available(this)) {
                Store.set("appLock", false)
                refresh()
            } else {
                AppLock.confirm(this, "앱 잠금 끄기") { ok ->
                    if (ok) Store.set("appLock", false)
                    refresh()
                }
            }
        }
        // The row is placed later in the security card of the app pane, in both License branches.
        refreshers.add { lockRow.set(Store.bool("appLock")) }
        pad.addView(hist, ui.lp(bottom = 12))

        // ── 편의 기능 ──
        pad.addView(ui.section("편의 기능"))
        val convenience = ui.card()
        convenience.addView(toggle("sponsorBlock", R.drawable.ic_scissors, "협찬·인트로 건너뛰기", "사용자들이 표시한 구간을 자동으로 넘겨요").view)
        val sbChips = ChipGroup(this).apply {
            setPadding(ui.dp(52), 0, ui.dp(16), ui.dp(12))
            setChipSpacingHorizontal(ui.dp(6))
            setChipSpacingVertical(ui.dp(2))
        }
        // One chip per category, in SB_CATS order. Each chip also registers its own refresher for
        // its checked state.
        for ((key, label) in SB_CATS) {
            val chip = ui.chip(label)
            chip.setOnClickListener {
                // Reads the saved set, then adds the clicked key or removes it if it was already
                // there.
                val selected = LinkedHashSet(strings(Store.settings().optJSONArray("sbCategories")))
                if (key in selected) selected.remove(key) else selected.add(key)
                // 하나도 안 고르면 저장하지 않고 되돌린다
                if (selected.isEmpty()) {
                    Toast.makeText(this, "적어도 한 가지는 골라 주세요", Toast.LENGTH_SHORT).show()
                    refresh()
                    return@setOnClickListener
                }
                // The keys are saved in SB_CATS order, not click order. Choosing "intro" and then
                // "sponsor" stores ["sponsor","intro"].
                Store.set("sbCategories", JSONArray(SB_CATS.keys.filter { it in selected }))
            }
            sbChips.addView(chip)
            refreshers.add { chip.isChecked = strings(Store.settings().optJSONArray("sbCategories")).contains(key) }
        }
        convenience.addView(sbChips)
        // The category chips are shown only while the feature toggle is on.
        refreshers.add { sbChips.visibility = if (Store.bool("sponsorBlock")) View.VISIBLE else View.GONE }
        convenience.addView(ui.divider())
        val titleModes = listOf("off" to "끄기", "title" to "제목만", "both" to "제목+썸네일")
        val titleRow = ui.linkRow(R.drawable.ic_tune, "낚시 제목 바꾸기", "사람들이 고친 제목으로 보여 줘요") {
            // An unknown or missing stored mode preselects index 1, "title". This matches the
            // refresher's "제목만" fallback.
            var checked = titleModes.indexOfFirst { it.first == Store.str("deArrow") }
            if (checked < 0) checked = 1
            MaterialAlertDialogBuilder(this)
                .setTitle("낚시 제목 바꾸기")
                .setSingleChoiceItems(titleModes.map { it.second }.toTypedArray(), checked) { dialog, which ->
                    Store.set("deArrow", titleModes[which].first)
                    dialog.dismiss()
                    refresh()
                }
                .setNegativeButton("닫기", null)
                .show()
        }
        refreshers.add {
            titleRow.value.text = titleModes.firstOrNull { it.first == Store.str("deArrow") }?.second ?: "제목만"
        }
        convenience.addView(titleRow.view)
        convenience.addView(ui.divider())
        convenience.addView(toggle("channelSpeed", R.drawable.ic_speed, "채널별 배속 기억", "채널마다 마지막으로 고른 배속으로 시작해요").view)
        // Opens DetailActivity in "rates" mode. The refresher below hides the row while
        // per-channel speed is off.
        val speedRow = ui.linkRow(null, "기억된 채널", null) { open("rates") }.apply {
            view.setPadding(ui.dp(52), ui.dp(4), ui.dp(16), ui.dp(12))
            view.minimumHeight = ui.dp(44)
        }
        refreshers.add {
            val settings = Store.settings()
            speedRow.view.visibility = if (settings.optBoolean("channelSpeed")) View.VISIBLE else View.GONE
            // Example: three saved channel rates and defaultRate 1.0 give "기억된 채널 3개 · 기본 1x".
            speedRow.title.text = "기억된 채널 " + (settings.optJSONObject("channelRates")?.length() ?: 0) +
                "개 · 기본 " + fmtRate(settings.optDouble("defaultRate", 1.0))
        }
        convenience.addView(speedRow.view)
        convenience.addView(ui.divider())
        convenience.addView(toggle("hideShorts", R.drawable.ic_shorts, "쇼츠 숨기기", "홈·검색·메뉴에서 쇼츠를 안 보이게 해요").view)
        convenience.addView(ui.divider())
        convenience.addView(toggle("glideHome", R.drawable.ic_sync, "새 홈", "유튜브 홈에 내 주제·본 영상과 비슷한 새 영상을 절반 섞고, 같은 채널·같은 이야기는 띄워요. 새로고침하면 지난번에 본 영상은 빠져요").view)
        val homeRow = ui.linkRow(null, "홈 추천 새로 시작", null) { askHomeReset() }.apply {
            view.setPadding(ui.dp(52), ui.dp(4), ui.dp(16), ui.dp(12))
            view.minimumHeight = ui.dp(44)
        }
        // Days are whole days since the reset, using 86,400,000 ms per day. A reset 50 hours ago
        // gives 2, shown as "2일 전", and 0 shows "오늘". A missing reset (-1) or 30 days and more
        // leaves the value empty.
        refreshers.add {
            val settings = Store.settings()
            val at = settings.optLong("homeResetAt")
            val days = if (at > 0L) ((System.currentTimeMillis() - at) / 86400000L).toInt() else -1
            homeRow.view.visibility = if (settings.optBoolean("glideHome")) View.VISIBLE else View.GONE
            homeRow.value.text = if (days in 0..29) (if (days == 0) "오늘" else "${days}일 전") else ""
        }
        convenience.addView(homeRow.view)
        convenience.addView(toggle("hideHomeMusic", R.drawable.ic_music, "홈에서 노래 빼기", "뮤직비디오·노래 영상·재생목록·믹스를 홈에서 빼요. 검색하면 그대로 나와요").view)
        convenience.addView(toggle("hideWatched", R.drawable.ic_play, "다 본 영상 숨기기", "거의 끝까지 본 영상(빨간 막대 90% 넘음)을 홈·구독·영상 아래 추천에서 빼요. 검색·채널·기록 화면에는 그대로 보여요").view)
        convenience.addView(ui.divider())
        convenience.addView(toggle("shortsAsVideo", R.drawable.ic_play, "쇼츠를 일반 플레이어로 열기", "쇼츠 링크를 열면 일반 영상 화면으로 바꿔요").view)
        convenience.addView(ui.divider())
        val blockRow = ui.linkRow(R.drawable.ic_block, "보기 싫은 채널·키워드·주제",
            "추천과 검색에서 안 보이게 해요") { open("block") }
        refreshers.add {
            val settings = Store.settings()
            val channels = settings.optJSONArray("blockChannels")?.length() ?: 0
            val keywords = settings.optJSONArray("blockKeywords")?.length() ?: 0
            val topics = settings.optJSONArray("hideTopics")?.length() ?: 0
            // Topics appear only when there are some, while channels and keywords are always
            // listed once any total is above zero. Example: 0 topics, 2 channels and 0 keywords
            // give "채널 2개 · 키워드 0개".
            blockRow.desc?.text = if (channels + keywords + topics > 0)
                listOfNotNull(if (topics > 0) "주제 ${topics}개" else null, "채널 ${channels}개", "키워드 ${keywords}개").joinToString(" · ")
            else "추천과 검색에서 안 보이게 해요"
        }
        convenience.addView(blockRow.view)
        convenience.addView(ui.divider())
        val notifyRow = ui.linkRow(R.drawable.ic_bell, "새 영상 알림 채널",
            "영상 화면 채널 이름 옆 🔔로 고른 채널의 새 영상을 알려 줘요 (2시간마다 확인)") { editNotifyChannels() }
        refreshers.add {
            // Shows how many channels NewVideos.channels() holds, which editNotifyChannels can
            // shrink.
            val length = NewVideos.channels().length()
            notifyRow.value.text = if (length > 0) "${length}개" else "없음"
        }
        convenience.addView(notifyRow.view)
        pad.addView(convenience)

        // ── 보안 ──
        appPane.addView(ui.section("보안"))
        // Without License configured, the security card holds only the lock row. With it, the card
        // adds the code row, and an owner device also gets the management row. The owner check
        // runs once here, so a change of kind appears only after the activity is created again.
        if (License.configured()) {
            val keyRow = ui.linkRow(R.drawable.ic_lock, "초대 코드", "") { showLicense() }
            if (License.current(this)?.kind == "owner") {
                val manageRow = ui.linkRow(R.drawable.ic_gear, "초대 코드 관리", "운영자 전용 · 코드 만들기 · 요청 승인 · 폐지") {
                    startActivity(Intent(this, AdminActivity::class.java))
                }
                appPane.addView(ui.cardOf(lockRow.view, keyRow.view, manageRow.view))
            } else appPane.addView(ui.cardOf(lockRow.view, keyRow.view))
            refreshers.add {
                val lic = License.current(this)
                // The order sets priority. No license shows unregistered, and an owner stays "운영자"
                // even when License.revoked() is true.
                keyRow.value.text = when {
                    lic == null -> "등록 안 됨"
                    lic.kind == "owner" -> "운영자"
                    License.revoked() -> "해제됨"
                    else -> "등록됨"
                }
                keyRow.desc?.text = "기기 번호 " + License.shortDev(License.devId(this))
            }
        } else appPane.addView(ui.cardOf(lockRow.view))

        // ── 필터 ──
        appPane.addView(ui.section("필터"))
        val filters = ui.card()
        // This row is built by hand instead of with linkRow because it needs a trailing button
        // next to the title and subtitle.
        val updRow = ui.horizontal().apply { setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12)); minimumHeight = ui.dp(64) }
        updRow.addView(ui.icon(R.drawable.ic_sync))
        val updCol = ui.vertical()
        val updTitle = ui.text("", 15f, 600)
        val updSub = ui.text("", 12.5f, 400, R.attr.colorOnSurfaceVariant)
        updCol.addView(updTitle)
        updCol.addView(updSub, ui.lp(top = 3))
        updRow.addView(updCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // "지금 업데이트"는 긴 글자라 좁은 폰에선 짧게 쓴다
        val narrow = resources.configuration.screenWidthDp < 360
        updTitle.setSingleLine(true)
        updTitle.ellipsize = TextUtils.TruncateAt.END
        val updBtn = ui.tonalButton(if (narrow) "업데이트" else "지금 업데이트") { }
        updRow.addView(updBtn)
        filters.addView(updRow)
        val rollback = ui.linkRow(null, "앱 내장 버전으로 되돌리기", "받아 온 필터에 문제가 있을 때") {
            MaterialAlertDialogBuilder(this)
                .setTitle("앱 내장 버전으로 되돌릴까요?")
                .setMessage("받아 온 스크립트와 필터를 지우고 앱에 들어 있는 버전을 써요. 유튜브 화면을 새로고침하면 적용돼요.")
                .setNegativeButton("취소", null)
                .setPositiveButton("되돌리기") { _, _ ->
                    Scripts.useBundled()
                    Store.update { }
                    refresh()
                }
                .show()
        }
        filters.addView(ui.divider())
        // Writes "remoteScripts" on every user change. The refresher at 528 sets the row from the
        // stored value.
        val remoteRow = ui.switchRow(null, "스크립트도 원격으로 받기", "끄면 필터만 받고 차단 스크립트는 앱에 들어 있는 것만 써요. 보안을 더 중시하면 끄세요") { on ->
            Store.set("remoteScripts", on)
        }
        refreshers.add { remoteRow.set(Store.bool("remoteScripts")) }
        filters.addView(remoteRow.view)
        filters.addView(ui.divider())
        filters.addView(rollback.view)
        appPane.addView(filters)
        val filterNote = ui.text("", 12.5f, 400, R.attr.colorOnSurfaceVariant).apply { setPadding(ui.dp(6), ui.dp(8), ui.dp(6), 0) }
        appPane.addView(filterNote)
        // The button is disabled while the check runs and restored in the callback. The callback
        // first checks isDestroyed, since it can arrive after the activity has closed.
        updBtn.setOnClickListener {
            updBtn.isEnabled = false
            updBtn.text = "확인 중"
            Scripts.updateAsync { result ->
                if (!isDestroyed) {
                    updBtn.isEnabled = true
                    updBtn.text = if (narrow) "업데이트" else "지금 업데이트"
                    if (result.status == "updated") Store.update { }
                    refresh()
                }
            }
        }
        refreshers.add {
            // Wide screens put the filter version in the title. Narrow ones show only "필터" there
            // and move the version to the start of the subtitle.
            updTitle.text = if (narrow) "필터" else "필터 " + Scripts.filters().optString("version")
            val parts = ArrayList<String>()
            if (narrow) parts.add(Scripts.filters().optString("version"))
            // When Ui.ago yields null for lastUpdate, the subtitle names the current filter source
            // instead.
            parts.add(Ui.ago(Store.getLong("lastUpdate"))?.let { "마지막 업데이트 $it" }
                ?: if (Scripts.source() == "remote") "원격 필터" else "내장 필터 사용 중")
            Ui.ago(Store.getLong("lastCheck"))?.let { parts.add("확인 $it") }
            updSub.text = parts.joinToString(" · ")
            val message = Store.getString("updateMessage")
            filterNote.text = message ?: ""
            // The note is shown only when there is a non-empty message and the last check was less
            // than 21,600,000 ms (six hours) ago. It is colored as an error when updateStatus is
            // "error" or "needs-update".
            filterNote.visibility = if (!message.isNullOrEmpty() &&
                System.currentTimeMillis() - Store.getLong("lastCheck") < 21600000L) View.VISIBLE else View.GONE
            filterNote.setTextColor(ui.color(
                if (listOf<String?>("error", "needs-update").contains(Store.getString("updateStatus"))) R.attr.colorError
                else R.attr.colorOnSurfaceVariant))
            rollback.view.visibility = if (Scripts.source() == "remote") View.VISIBLE else View.GONE
        }

        // ── 화면 (테마) ──
        val firstThemeChild = appPane.childCount
        appPane.addView(ui.section("화면"))
        val themeGroup = MaterialButtonToggleGroup(this).apply {
            isSingleSelection = true
            isSelectionRequired = true
        }
        val themeButtons = LinkedHashMap<String, Int>()
        listOf(Pair("system", "시스템"), Pair("light", "라이트"), Pair("dark", "다크")).forEach { (key, label) ->
            MaterialButton(this, null, R.attr.materialButtonOutlinedStyle).apply {
                text = label
                isAllCaps = false
                id = View.generateViewId()
                typeface = ui.font
                themeButtons[key] = id
                themeGroup.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        // 새로고침으로 버튼을 맞출 때는 테마를 바꾸지 않는다
        var themeSilent = false
        // Ignores unchecks and the refresher's own check() call. It stores and applies a theme
        // only when the chosen key differs from the stored one, so re-selecting the current theme
        // does nothing.
        themeGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked && !themeSilent) {
                // first() throws if nothing matches. Every button id in this group comes from
                // themeButtons, so a match always exists.
                val key = themeButtons.entries.first { it.value == checkedId }.key
                if (key != Store.str("theme")) {
                    Store.set("theme", key)
                    GlideApp.Companion.applyTheme(key)
                }
            }
        }
        refreshers.add {
            themeSilent = true
            // A stored theme with no button leaves the current selection as it is.
            themeButtons[Store.str("theme")]?.let { themeGroup.check(it) }
            themeSilent = false
        }
        appPane.addView(themeGroup, ui.lp())
        appPane.addView(ui.cardOf(toggle("appStyle", R.drawable.ic_list, "목록 간격 넓게", "영상 목록 사이를 유튜브 앱처럼 넉넉하게 띄워요").view), ui.lp(top = 12))

        // 방금 만든 화면 섹션을 앱 탭 맨 위로 옮긴다
        val moved = (firstThemeChild until appPane.childCount).map { appPane.getChildAt(it) }
        moved.forEachIndexed { index, view ->
            appPane.removeView(view)
            appPane.addView(view, index)
        }

        // ── 실험 기능 ──
        pad.addView(ui.section("실험 기능"))
        // The warning text goes in the video pane, above its only experimental toggle.
        pad.addView(ui.text("아직 실제 폰에서 충분히 확인하지 못한 기능이에요. 켜서 써 보고 문제가 있으면 디버그 로그를 보내 주세요.",
            12.5f, 400, R.attr.colorOnSurfaceVariant).apply { setPadding(ui.dp(6), 0, ui.dp(6), ui.dp(8)) })
        pad.addView(ui.cardOf(toggle("expLock", R.drawable.ic_lock, "전체화면 화면 잠금", "전체화면에서 자물쇠 버튼으로 실수 터치를 막아요").view))

        // ── 백업 ──
        appPane.addView(ui.section("백업"))
        val backup = ui.linkRow(R.drawable.ic_download, "백업 파일 만들기", "플레이리스트·설정·이어보기") { makeBackup() }
        val restore = ui.linkRow(R.drawable.ic_sync, "백업에서 불러오기", "플레이리스트는 합쳐져요") {
            try {
                // Several MIME types are accepted so backup files that the picker labels as plain
                // text or generic binary can still be picked. If the picker cannot open, a toast
                // appears.
                openBackupDoc.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
            } catch (e: Exception) {
                Toast.makeText(this, "파일 고르는 창을 열지 못했어요", Toast.LENGTH_SHORT).show()
            }
        }
        // Turning the switch on saves the setting and runs Backup.autoNow at once. A failure only
        // shows a toast, and the stored setting stays on.
        val autoBackupRow = ui.switchRow(R.drawable.ic_timer, "매주 자동 백업", "문서 › Glide 폴더") { on ->
            Store.set("autoBackup", on)
            if (on) {
                Backup.autoNow(this) { ok ->
                    if (!isDestroyed) {
                        if (!ok) Toast.makeText(this, "자동 백업 파일을 만들지 못했어요", Toast.LENGTH_SHORT).show()
                        refresh()
                    }
                }
            }
        }
        refreshers.add {
            backup.desc?.text = Ui.ago(Store.getLong("backupAt"))?.let { "마지막 백업 $it" } ?: "플레이리스트·설정·이어보기"
            // When Backup.autoSupported() is false, the row never shows as on, whatever
            // "autoBackup" holds.
            autoBackupRow.set(Store.bool("autoBackup") && Backup.autoSupported(), Backup.autoSupported())
            autoBackupRow.desc?.text = if (!Backup.autoSupported()) "안드로이드 10 이상에서만"
                else Ui.ago(Store.getLong("autoBackupAt"))?.let { "문서 › Glide · $it" } ?: "문서 › Glide 폴더"
        }
        appPane.addView(ui.cardOf(backup.view, restore.view, autoBackupRow.view))

        // ── 문제 해결 ──
        appPane.addView(ui.section("문제 해결"))
        // This row is added only when License is configured, matching the security section's
        // condition.
        if (License.configured()) appPane.addView(ui.cardOf(ui.linkRow(R.drawable.ic_report, "버그 제보",
            "문제를 운영자에게 알려요 · 로그를 함께 보낼 수 있어요") { BugReport.open(this) }.view), ui.lp(bottom = 12))
        val diag = ui.card()
        // Only stores the flag. The toast tells the user a page reload is needed for it to take
        // effect.
        val bugRow = ui.switchRow(R.drawable.ic_bug, "디버그 모드", "광고 처리 과정을 로그로 남겨요") { on ->
            Store.set("debug", on)
            Toast.makeText(this, if (on) "디버그 모드를 켰어요. 유튜브 화면을 새로고침하세요." else "디버그 모드를 껐어요", Toast.LENGTH_SHORT).show()
        }
        refreshers.add { bugRow.set(Store.bool("debug")) }
        diag.addView(bugRow.view)
        val logActions = ui.horizontal().apply { setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(12)) }
        val logOpen = ui.outlinedButton("로그 보기", R.drawable.ic_list) { open("logs") }
        logActions.addView(logOpen, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(8) })
        logActions.addView(ui.outlinedButton("로그 복사", R.drawable.ic_copy) { copyLogs(this) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        diag.addView(logActions)
        appPane.addView(diag)
        val logNote = ui.text("", 12.5f, 400, R.attr.colorOnSurfaceVariant).apply { setPadding(ui.dp(6), ui.dp(8), ui.dp(6), 0) }
        appPane.addView(logNote)
        refreshers.add {
            val all = Store.stats()
            logNote.text = "광고 차단 감지 경고: 오늘 " + all.getJSONObject("today").optInt("warns") +
                "회 · 누적 " + all.getJSONObject("total").optInt("warns") + "회"
            // On screens narrower than 360dp the log count is dropped from the button label to
            // save space.
            logOpen.text = if (resources.configuration.screenWidthDp < 360) "로그 보기"
                else "로그 보기 " + Ui.num(Store.logs().length())
        }

        // ── 정보 ──
        appPane.addView(ui.section("정보"))
        // Read once at build time for the version line.
        val ver = packageManager.getPackageInfo(packageName, 0).versionName
        val about = ui.card()
        val aboutRow = ui.horizontal().apply { setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12)); minimumHeight = ui.dp(64) }
        aboutRow.addView(ui.icon(R.drawable.ic_info))
        val aboutCol = ui.vertical()
        val appSub = ui.text("", 12.5f, 400, R.attr.colorOnSurfaceVariant)
        aboutCol.addView(ui.text("앱 버전 " + ver, 15f, 600))
        aboutCol.addView(appSub, ui.lp(top = 3))
        aboutRow.addView(aboutCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // startAppUpdate decides between checking for an update and showing the install dialog.
        // The refresher relabels the button "설치" once an update is known.
        val appBtn = ui.tonalButton(if (narrow) "확인" else "업데이트 확인") { startAppUpdate() }
        aboutRow.addView(appBtn)
        about.addView(aboutRow)
        about.addView(ui.divider())
        about.addView(ui.linkRow(R.drawable.ic_list, "업데이트 내역", null) { open("changes") }.view)
        appPane.addView(about)
        val aboutNote = ui.text("", 12.5f, 400, R.attr.colorOnSurfaceVariant).apply { setPadding(ui.dp(6), ui.dp(8), ui.dp(6), 0) }
        // Shared with startAppUpdate, which writes progress and result messages here.
        appUpdMsg = aboutNote
        appPane.addView(aboutNote)
        refreshers.add {
            // When AppUpdate.available returns info, the button reads "설치" and the subtitle names
            // the new version. Otherwise the subtitle shows when the app was last checked.
            val info = AppUpdate.available(this)
            appBtn.text = if (info != null) "설치"
                else if (resources.configuration.screenWidthDp < 360) "확인" else "업데이트 확인"
            appSub.text = if (info != null) "새 버전 " + info.name + " 있음"
                else Ui.ago(Store.getLong("appUpdateCheck"))?.let { "최신 버전 · 확인 $it" }
                    ?: "개인용 · 자동으로 새 버전을 확인해요"
        }
    }

    /**
     * There are two paths, chosen by Store.homeResetActive(). If a reset is already running, the
     * dialog offers only an undo. Otherwise it confirms a new reset, then shows a snackbar with an
     * undo action for 5000 ms, and either undo path calls refresh so the row's "N일 전" text
     * updates.
     */
    private fun askHomeReset() {
        if (Store.homeResetActive()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("홈 추천을 새로 시작했어요")
                .setMessage("새로 보는 영상에 맞춰 홈을 다시 채우는 중이에요. 예전 추천이 더 좋았다면 되돌릴 수 있어요.")
                .setPositiveButton("되돌리기") { _, _ ->
                    Store.homeResetUndo()
                    refresh()
                    Toast.makeText(this, "예전 추천으로 되돌렸어요", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("닫기", null)
                .show()
        } else {
            MaterialAlertDialogBuilder(this)
                .setTitle("홈 추천을 새로 시작할까요?")
                .setMessage("지금까지 본 영상으로 고른 추천을 비우고 처음부터 다시 맞춰요. 구독 채널과 관심 주제는 그대로예요.\n\n한동안은 홈에 새로운 영상이 더 많이 나오고, 새로 보는 영상에 맞춰 차츰 채워져요.")
                .setPositiveButton("새로 시작") { _, _ ->
                    Store.homeReset()
                    refresh()
                    Snackbar.make(findViewById(android.R.id.content), "홈 추천을 새로 시작했어요", 5000)
                        .setAction("되돌리기") {
                            Store.homeResetUndo()
                            refresh()
                        }
                        .show()
                }
                .setNegativeButton("취소", null)
                .show()
        }
    }

    /**
     * A read that throws is treated like an invalid document, and both show the "not a backup"
     * toast. After a restore the stored theme is applied again, since the restored settings may
     * hold a different theme.
     */
    private fun askRestore(uri: Uri) {
        val doc = try { Backup.read(this, uri) } catch (e: Exception) { null }
        if (doc != null && Backup.valid(doc)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("이 백업을 불러올까요?")
                .setMessage(Backup.stamp(doc.optLong("created")) + " 백업 · " + Backup.describe(doc) +
                    "\n\n지금 설정은 백업 내용으로 바뀌고, 플레이리스트는 합쳐져요.")
                .setNegativeButton("취소", null)
                .setPositiveButton("불러오기") { _, _ ->
                    Backup.restore(doc)
                    GlideApp.Companion.applyTheme(Store.str("theme"))
                    Toast.makeText(this, "백업을 불러왔어요", Toast.LENGTH_SHORT).show()
                    refresh()
                }
                .show()
            return
        }
        Toast.makeText(this, "Glide 백업 파일이 아니에요", Toast.LENGTH_SHORT).show()
    }

    /**
     * Preselects the option whose value equals the stored int, using the first option's value when
     * the key is missing. A stored value not offered, such as breakMinutes 45, finds no match and
     * falls back to index 0. Choosing an item writes its value and closes the dialog.
     */
    private fun choose(title: String, options: List<Pair<String, Int>>, key: String) {
        var checked = options.indexOfFirst { it.second == Store.settings().optInt(key, options[0].second) }
        if (checked < 0) checked = 0
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setSingleChoiceItems(options.map { it.first }.toTypedArray(), checked) { dialog, which ->
                Store.set(key, options[which].second)
                dialog.dismiss()
            }
            .setNegativeButton("취소", null)
            .show()
    }

    /**
     * Works like choose but with string keys. The dialog lists QUALITY's labels in key order, so
     * "which" indexes keys directly.
     */
    private fun chooseQuality(key: String, title: String) {
        val keys = QUALITY.keys.toList()
        val index = keys.indexOf(Store.str(key))
        val checked = if (index < 0) 0 else index
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setSingleChoiceItems(QUALITY.values.toTypedArray(), checked) { dialog, which ->
                Store.set(key, keys[which])
                dialog.dismiss()
            }
            .setNegativeButton("취소", null)
            .show()
    }

    /**
     * summary is taken once when the dialog opens, so the title and the delete prompt show counts
     * from that moment. Picking a size stores it and trims the cache at once. Both actions post
     * refresh() 400 ms later on the decor view instead of running it right away.
     */
    private fun editMusicCache() {
        val sizes = MC_SIZES.keys.toList()
        val index = sizes.indexOf(Store.settings().optLong("musicCacheMB", 2048L))
        val checked = if (index < 0) 0 else index
        val summary = MusicCache.summary()
        MaterialAlertDialogBuilder(this)
            .setTitle("음악 저장 용량 (지금 " + summary.count + "곡 · " + fmtMb(summary.bytes) + ")")
            .setSingleChoiceItems(MC_SIZES.values.toTypedArray(), checked) { dialog, which ->
                Store.set("musicCacheMB", sizes[which])
                MusicCache.trimNow()
                dialog.dismiss()
                window.decorView.postDelayed({ refresh() }, 400L)
            }
            .setNeutralButton("모두 지우기") { _, _ ->
                MaterialAlertDialogBuilder(this)
                    .setMessage("저장된 곡 " + summary.count + "개를 모두 지울까요?")
                    .setPositiveButton("지우기") { _, _ ->
                        MusicCache.clear()
                        Toast.makeText(this, "지웠어요", Toast.LENGTH_SHORT).show()
                        window.decorView.postDelayed({ refresh() }, 400L)
                    }
                    .setNegativeButton("취소", null)
                    .show()
            }
            .setNegativeButton("닫기", null)
            .show()
    }

    /**
     * With no channels, it only explains how to add one. Otherwise every channel starts checked,
     * and keep is changed in place by the dialog. Saving writes the kept entries in their original
     * order, so unchecking everything stores an empty array, and then reschedules with
     * NewVideos.schedule.
     */
    private fun editNotifyChannels() {
        val channels = NewVideos.channels()
        if (channels.length() == 0) {
            MaterialAlertDialogBuilder(this)
                .setTitle("새 영상 알림")
                .setMessage("아직 고른 채널이 없어요. 영상 화면에서 채널 이름 옆 🔔를 누르면 그 채널에 새 영상이 올라올 때 알려 드려요")
                .setPositiveButton("확인", null)
                .show()
            return
        }
        val names = Array(channels.length()) { i ->
            channels.optJSONObject(i)?.optString("name")?.ifEmpty { null } ?: "채널"
        }
        // 처음에는 모두 체크된 상태에서 뺄 채널만 끈다
        val keep = BooleanArray(channels.length()) { true }
        MaterialAlertDialogBuilder(this)
            .setTitle("새 영상 알림 채널")
            .setMultiChoiceItems(names, keep) { _, which, isChecked -> keep[which] = isChecked }
            .setPositiveButton("저장") { _, _ ->
                val picked = JSONArray()
                for (i in 0 until channels.length()) {
                    if (keep[i]) picked.put(channels.get(i))
                }
                Store.set("notifyChannels", picked)
                NewVideos.schedule(this)
                refresh()
            }
            .setNegativeButton("취소", null)
            .show()
    }

    /**
     * Values of 1 GiB and up show one decimal in GB; smaller values show whole MB, rounded down.
     * Examples: 1,610,612,736 gives "1.5GB", 314,572,800 gives "300MB", and 500,000 gives "0MB".
     */
    private fun fmtMb(b: Long) = if (b >= 1 shl 30) "%.1fGB".format(b / (1024.0 * 1024 * 1024)) else "${b / (1 shl 20)}MB"

    /**
     * Whole rates drop the decimal: 1.0 gives "1x", while 1.25 gives "1.25x".
     */
    private fun fmtRate(rate: Double) = (if (rate % 1.0 == 0.0) rate.toInt().toString() else rate.toString()) + "x"

    /**
     * DetailActivity chooses its page from the "mode" extra: "rates", "block", "logs" or "changes"
     * here.
     */
    private fun open(mode: String) = startActivity(Intent(this, DetailActivity::class.java).putExtra("mode", mode))

    /**
     * all is a one-element array so the dialog's item listener can change it. Including history
     * requires AppLock.confirm first. Then Backup.pageLocal supplies local data, the document is
     * built into pendingBackup, and the save picker opens. If launching throws, pendingBackup is
     * cleared so nothing stays behind.
     */
    private fun makeBackup() {
        val all = booleanArrayOf(false)
        MaterialAlertDialogBuilder(this)
            .setTitle("백업 파일 만들기")
            .setMultiChoiceItems(arrayOf("시청 기록도 넣기"), all) { _, _, isChecked -> all[0] = isChecked }
            .setNegativeButton("취소", null)
            .setPositiveButton("만들기") { _, _ ->
                val start: (Boolean) -> Unit = { withHistory ->
                    Backup.pageLocal { local ->
                        if (!isDestroyed) {
                            pendingBackup = Backup.build(local, withHistory)
                            try {
                                createBackupDoc.launch("Glide 백업 " + Backup.stamp() + ".json")
                            } catch (e: Exception) {
                                pendingBackup = null
                                Toast.makeText(this, "파일 저장 창을 열지 못했어요", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                // 시청 기록을 넣을 때는 잠금 확인을 거친다
                if (all[0]) {
                    AppLock.confirm(this, "시청 기록 백업") { ok -> if (ok) start(true) }
                } else {
                    start(false)
                }
            }
            .show()
    }

    /**
     * The info dialog appears when a license exists that is either not revoked or an owner. Every
     * other case, including no license, opens LicenseActivity with "dismissible" set.
     */
    private fun showLicense() {
        val lic = License.current(this)
        if (lic != null && (!License.revoked() || lic.kind == "owner")) {
            val label = when (lic.kind) {
                "vip" -> "특별 코드"
                "grant" -> "요청 승인"
                "owner" -> "운영자 기기"
                else -> "초대 코드"
            }
            // A blank name is left out. Example: name "A" with kind "vip" gives "A · 특별 코드", then
            // the short device number and the model on the next lines.
            val message = (if (!lic.name.isBlank()) lic.name + " · " else "") + label +
                "\n기기 번호 " + License.shortDev(lic.dev) + "\n" + License.model(this)
            val builder = MaterialAlertDialogBuilder(this)
                .setTitle("초대 코드 등록됨")
                .setMessage(message)
                .setPositiveButton("닫기", null)
            if (lic.kind == "owner") {
                builder.setNeutralButton("코드 관리") { _, _ -> startActivity(Intent(this, AdminActivity::class.java)) }
            }
            builder.show()
            return
        }
        startActivity(Intent(this, LicenseActivity::class.java).putExtra("dismissible", true))
    }

    /**
     * Adds up the seven day totals, then divides by 7 with integer division for the average: 4,200
     * seconds give 600. Each day label is parsed as yyyy-MM-dd and shown as "M/d (E)"; a label
     * that fails to parse is shown as it is. Only the first five channels are listed, in the order
     * WatchTime returns them.
     */
    private fun showWatchTime() {
        val summary = WatchTime.summary(7)
        val days = summary.first
        val channels = summary.second
        var week = 0
        for (day in days) week += day.second
        val parse = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val show = SimpleDateFormat("M/d (E)", Locale.KOREAN)
        val sb = StringBuilder("오늘  ")
        sb.append(WatchTime.label(WatchTime.todaySeconds()))
        sb.append("\n최근 7일  ")
        sb.append(WatchTime.label(week))
        sb.append("  (하루 평균 ")
        sb.append(WatchTime.label(week / 7))
        sb.append(")\n\n")
        for (day in days) {
            var label = day.first
            val seconds = day.second
            try {
                label = show.format(parse.parse(label)!!)
            } catch (e: Exception) {
            }
            sb.append(label)
            sb.append("   ")
            sb.append(if (seconds > 0) WatchTime.label(seconds) else "-")
            sb.append('\n')
        }
        if (channels.isNotEmpty()) {
            sb.append("\n많이 본 채널 (7일)\n")
            channels.take(5).forEachIndexed { i, channel ->
                sb.append("${i + 1}. ")
                sb.append(channel.first)
                sb.append("  ")
                sb.append(WatchTime.label(channel.second))
                sb.append('\n')
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("시청 시간")
            .setMessage(sb.toString().trimEnd())
            .setPositiveButton("닫기", null)
            .setNeutralButton("기록 지우기") { _, _ ->
                MaterialAlertDialogBuilder(this)
                    .setMessage("이 폰에 저장된 시청 시간 기록을 모두 지울까요?")
                    .setPositiveButton("지우기") { _, _ ->
                        WatchTime.clear()
                        refresh()
                    }
                    .setNegativeButton("취소", null)
                    .show()
            }
            .show()
    }

    /**
     * With no known update, it shows "확인 중…" and starts a check. When the check finds something it
     * calls itself again, which goes to the dialog once AppUpdate.available reports the update.
     * When nothing is found, the checker's message or "최신 버전이에요" is shown.
     */
    private fun startAppUpdate() {
        val info = AppUpdate.available(this)
        if (info == null) {
            appUpdMsg?.text = "확인 중…"
            AppUpdate.checkAsync(this, false) { found, message ->
                if (!isDestroyed) {
                    if (found != null) {
                        startAppUpdate()
                    } else {
                        appUpdMsg?.text = message ?: "최신 버전이에요"
                        refresh()
                    }
                }
            }
            return
        }
        // Release notes become bullet lines. trim() removes the leading blank lines when there are
        // no notes.
        MaterialAlertDialogBuilder(this)
            .setTitle("Glide " + info.name + "로 업데이트할까요?")
            .setMessage((info.notes.joinToString("\n") { "• $it" } +
                "\n\n설치하는 동안 앱이 잠깐 닫혀요. 로그인·설정은 그대로예요.").trim())
            .setNegativeButton("나중에", null)
            .setPositiveButton("설치") { _, _ ->
                AppUpdate.install(this, info) { msg -> appUpdMsg?.text = msg }
            }
            .show()
    }

    /** 설정 키 하나에 묶인 스위치 행. needsMaster면 전체 켜기가 꺼져 있을 때 비활성으로 보인다. */
    private fun toggle(key: String, icon: Int?, title: String, desc: String, needsMaster: Boolean = true): Ui.SwitchRow {
        // Each call adds a refresher that sets the checked state from the key and the enabled
        // state from "enabled". Every call in this class uses the default needsMaster, so all
        // these rows follow the master control.
        val row = ui.switchRow(icon, title, desc) { on -> Store.set(key, on) }
        refreshers.add {
            val settings = Store.settings()
            row.set(settings.optBoolean(key), !needsMaster || settings.optBoolean("enabled"))
        }
        return row
    }

    /**
     * QUALITY and SB_CATS are linked maps because their insertion order is the order shown in
     * dialogs and chips.
     */
    companion object {
        private val QUALITY = linkedMapOf("auto" to "자동", "highest" to "최고 화질", "2160" to "2160p (4K)",
            "1440" to "1440p", "1080" to "1080p", "720" to "720p", "480" to "480p")
        private val SB_CATS = linkedMapOf("sponsor" to "협찬", "selfpromo" to "자기 홍보",
            "interaction" to "구독·좋아요 요청", "intro" to "인트로", "outro" to "아웃트로",
            "preview" to "미리보기", "filler" to "잡담", "music_offtopic" to "음악 외 구간")
        val AREA: Map<String, String> = mapOf("data" to "데이터", "net" to "서버", "skip" to "스킵",
            "detect" to "감지", "core" to "코어", "filters" to "필터", "start" to "시작", "plus" to "편의",
            "trace" to "기록", "page" to "페이지", "quality" to "화질", "timer" to "타이머",
            "android" to "앱", "bgplay" to "백그라운드")

        /**
         * It lives in the companion and takes a Context, so it can be called without this
         * activity. Text longer than 400,000 characters is cut to its last 400,000, after a marker
         * line. Example: 500,000 characters become the marker plus the last 400,000. The toast
         * counts entries in Store.logs(), not the lines that were copied.
         */
        fun copyLogs(ctx: Context) {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 클립보드는 너무 큰 데이터를 넘기지 못하므로 뒤쪽 400,000자만 남긴다
            val max = 400_000
            val text = logText(ctx)
            val tail = if (text.length > max) "… (앞부분 생략)\n" + text.takeLast(max) else text
            try {
                cm.setPrimaryClip(ClipData.newPlainText("Glide 로그", tail))
            } catch (e: Exception) {
                Toast.makeText(ctx, "로그가 너무 길어 복사하지 못했어요", Toast.LENGTH_SHORT).show()
                return
            }
            Toast.makeText(ctx, "로그 " + Ui.num(Store.logs().length()) + "줄을 복사했어요", Toast.LENGTH_SHORT).show()
        }

        fun logText(ctx: Context): String {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val settings = Store.settings()
            val sb = StringBuilder("# Glide 로그 (")
            sb.append(format.format(Date()))
            sb.append(")\n앱 ")
            sb.append(info.versionName)
            sb.append(" · 필터 ")
            sb.append(Scripts.filters().optString("version"))
            sb.append(" (")
            sb.append(Scripts.source())
            sb.append(") · Android ")
            sb.append(Build.VERSION.RELEASE)
            sb.append(" · ")
            sb.append(Build.MODEL)
            sb.append("\n설정: ")
            // 중첩된 객체·배열 값은 빼고 단순 값만 적는다
            sb.append(settings.keys().asSequence()
                .filter { settings.opt(it) !is JSONObject && settings.opt(it) !is JSONArray }
                .joinToString(" ") { "$it=${settings.opt(it)}" })
            sb.append("\n통계(오늘): ")
            sb.append(Store.stats().optJSONObject("today"))
            sb.append("\n\n")
            val logs = Store.logs()
            for (i in 0 until logs.length()) {
                val entry = logs.getJSONObject(i)
                sb.append(format.format(Date(entry.optLong("t"))))
                sb.append(" [")
                sb.append(entry.optString("level"))
                sb.append("] [")
                sb.append(entry.optString("area"))
                sb.append("] ")
                sb.append(entry.optString("msg"))
                if (entry.optString("page").isNotEmpty()) {
                    sb.append("  @")
                    sb.append(entry.optString("page"))
                }
                sb.append('\n')
            }
            return sb.toString()
        }
    }
}
