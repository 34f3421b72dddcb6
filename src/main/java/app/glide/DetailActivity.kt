/*
 * Shows one of four screens picked by the "mode" intent extra: the log viewer, the changelog,
 * remembered per-channel playback speeds, or the lists of hidden channels, keywords and topics.
 * onCreate builds a toolbar and a scrolling column once, and render() then empties that column and
 * rebuilds it for the current mode. Editing controls never change views directly; they write
 * through Store.set or Store.update. The screen is redrawn when the settings listener registered
 * in onCreate fires, until onDestroy removes it. Only the log screen calls render() itself, after
 * a filter chip is tapped or the logs are cleared.
 */
package app.glide

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.glide.BlockerKt.strings

/**
 * Any mode string other than the four known ones falls back to the log screen, both for the title
 * and in render(). logFilter is kept between renders, so the chosen chip stays selected when the
 * list redraws.
 */
class DetailActivity : AppCompatActivity() {
    private val ui by lazy { Ui(this) }
    private lateinit var bar: MaterialToolbar
    private lateinit var content: LinearLayout
    private var mode = "logs"; private var logFilter = "all"

    /**
     * Kept in a field so that onDestroy passes offSettings the same lambda object that onSettings
     * received; a new lambda there would not match the registered one.
     */
    private val listener: (JSONObject) -> Unit = { render() }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        mode = intent.getStringExtra("mode") ?: "logs"
        // Drawing edge to edge puts content under the system bars, which is why the insets
        // listener below pads the root.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val root = ui.vertical()
        root.setBackgroundColor(ui.color(com.google.android.material.R.attr.colorSurface))

        bar = MaterialToolbar(this).apply {
            title = when (mode) {
                "logs" -> "로그"
                "changes" -> "업데이트 내역"
                "rates" -> "채널별 배속"
                "block" -> "보기 싫은 영상"
                else -> "로그"
            }
            setNavigationIcon(R.drawable.ic_back)
            setNavigationIconTint(ui.color(com.google.android.material.R.attr.colorOnSurface))
            setNavigationOnClickListener { finish() }
        }
        // The numeric ids 1 and 2 given here are the ones the click handler's when branches match
        // on.
        if (mode == "logs") {
            bar.menu.add(0, 1, 0, "복사").setIcon(R.drawable.ic_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            bar.menu.add(0, 2, 1, "지우기").setIcon(R.drawable.ic_trash).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            for (i in 0 until bar.menu.size())
                bar.menu.getItem(i).icon?.setTint(ui.color(com.google.android.material.R.attr.colorOnSurfaceVariant))
            bar.setOnMenuItemClickListener { m ->
                when (m.itemId) {
                    1 -> SettingsActivity.copyLogs(this)
                    // The count in the message is read when the dialog opens. The confirm button
                    // calls render() directly because clearing logs goes through Store.clearLogs
                    // rather than a settings write.
                    2 -> MaterialAlertDialogBuilder(this)
                        .setMessage("로그 ${Ui.num(Store.logs().length())}줄을 모두 지울까요?")
                        .setPositiveButton("지우기") { _, _ -> Store.clearLogs(); render() }
                        .setNegativeButton("취소", null).show()
                }
                true
            }
        }
        root.addView(bar)

        val sv = NestedScrollView(this)
        content = ui.vertical()
        content.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(32))
        sv.addView(content)
        // Width -1 with height 0 and weight 1 lets the scroll view take all the height left below
        // the toolbar.
        root.addView(sv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The IME insets are added to the system bar insets so the bottom padding grows when the
        // keyboard opens and the text fields stay visible. The insets are returned unchanged, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i ->
            val bi = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            v.setPadding(bi.left, bi.top, bi.right, bi.bottom); i
        }
        // Subscribing happens before the first render, so a settings change from that point on is
        // not missed.
        Store.onSettings(listener)
        render()
    }
    /**
     * AppLock.guard runs on every return to the foreground, not only at creation.
     */
    override fun onResume() { super.onResume(); AppLock.guard(this) }
    override fun onDestroy() { Store.offSettings(listener); super.onDestroy() }

    private fun render() {
        // Each render starts from an empty column, so the render functions only add views and
        // never need to find or update old ones.
        content.removeAllViews()
        when (mode) {
            "logs" -> renderLogs()
            "changes" -> renderChanges()
            "rates" -> renderRates()
            "block" -> renderBlock()
            else -> renderLogs()
        }
    }

    // 배속 표시 (정수면 소수점 없이, 뒤에 x)
    private fun fmt(d: Double) = (if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()) + "x"

    /**
     * With single selection and required selection, exactly one filter chip is always checked. Its
     * checked state comes from logFilter on every rebuild.
     */
    private fun renderLogs() {
        val cg = ChipGroup(this)
        cg.isSingleSelection = true; cg.isSelectionRequired = true; cg.chipSpacingHorizontal = ui.dp(6)
        listOf("all" to "전체", "warn" to "경고·오류", "data" to "데이터", "net" to "서버", "skip" to "스킵",
               "start" to "시작", "plus" to "편의").forEach { (k, t) ->
            val ch = ui.chip(t); ch.isChecked = logFilter == k
            ch.setOnClickListener { logFilter = k; render() }
            cg.addView(ch)
        }
        content.addView(cg, ui.lp(bottom = 8))

        val arr = Store.logs()
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
        var shown = 0
        // Entries are read from the end of the array backwards, and at most 400 of them are shown.
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.getJSONObject(i)
            val level = o.optString("level"); val area = o.optString("area")
            // The "warn" filter keeps warn and error levels from any area. Every filter other than
            // "all" and "warn" matches the area exactly, so "net" keeps only entries whose area is
            // "net". "all" passes both checks.
            if (logFilter == "warn" && level != "warn" && level != "error") continue
            if (logFilter !in listOf("all", "warn") && area != logFilter) continue
            val blockView = ui.vertical().apply {
                background = ui.rounded(when (level) { "error" -> com.google.android.material.R.attr.colorErrorContainer
                                                       "warn" -> com.google.android.material.R.attr.colorTertiaryContainer
                                                       else -> com.google.android.material.R.attr.colorSurfaceContainerLow }, 10)
                setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(9))
            }
            val head = ui.horizontal()
            head.addView(ui.text(sdf.format(Date(o.optLong("t"))), 11.5f, 500, com.google.android.material.R.attr.colorOnSurfaceVariant))
            // Area codes missing from SettingsActivity.AREA are shown raw.
            head.addView(ui.text(SettingsActivity.AREA[area] ?: area, 11f, 700, com.google.android.material.R.attr.colorOnSurfaceVariant).apply {
                background = ui.rounded(com.google.android.material.R.attr.colorSurfaceContainerHighest, 4)
                setPadding(ui.dp(6), ui.dp(1), ui.dp(6), ui.dp(1))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = ui.dp(8) })
            blockView.addView(head)
            blockView.addView(ui.text(o.optString("msg"), 13f, 400,
                when (level) { "error" -> com.google.android.material.R.attr.colorOnErrorContainer
                               "warn" -> com.google.android.material.R.attr.colorOnTertiaryContainer
                               else -> com.google.android.material.R.attr.colorOnSurface }
            ).apply { setTextIsSelectable(true) }, ui.lp(top = 5))
            content.addView(blockView, ui.lp(bottom = 6))
            if (++shown >= 400) break
        }
        // The empty message also appears when logs exist but none of them pass the current filter.
        if (shown == 0) content.addView(ui.text("로그가 없어요. 디버그 모드를 켜고 유튜브 화면을 새로고침해 보세요.", 13f, 400, com.google.android.material.R.attr.colorOnSurfaceVariant).apply { gravity = Gravity.CENTER; setPadding(ui.dp(24), ui.dp(40), ui.dp(24), 0) })
    }

    // ── 업데이트 내역 ──
    private fun renderChanges() {
        // A missing or unparsable changelog becomes an empty array, so the screen stays blank
        // instead of crashing.
        val json = try {
            assets.open("changelog.json").bufferedReader().use { it.readText() }.let { org.json.JSONArray(it) }
        } catch (_: Exception) { org.json.JSONArray() }
        for (i in 0 until json.length()) {
            val o = json.getJSONObject(i)
            val card = ui.card().apply { setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14)) }
            card.addView(ui.horizontal().apply {
                addView(ui.text("v" + o.optString("version"), 16f, 700), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ui.text(o.optString("date"), 12f, 500, com.google.android.material.R.attr.colorOnSurfaceVariant))
            })
            strings(o.optJSONArray("items")).forEach { item ->
                card.addView(ui.text("•  " + item, 13.5f, 400, com.google.android.material.R.attr.colorOnSurfaceVariant), ui.lp(top = 6))
            }
            content.addView(card, ui.lp(top = 4, bottom = 8))
        }
    }

    // ── 채널별 배속 ──
    private fun renderRates() {
        val s = Store.settings()
        // 기본 배속
        val rand = ui.linkRow(R.drawable.ic_speed, "기본 배속", "기억된 배속이 없는 채널은 이 배속으로 시작해요") {
            val rates = listOf(0.75, 1.0, 1.25, 1.5, 1.75, 2.0)
            // The saved rate is compared with a 0.001 tolerance so that doubles read back from
            // JSON still match. A saved 1.25 preselects index 2; a rate not in the list, such as
            // 1.1, gives -1, which falls back to index 1 (1.0).
            var cur = rates.indexOfFirst { kotlin.math.abs(it - Store.settings().optDouble("defaultRate", 1.0)) < 0.001 }.let { if (it < 0) 1 else it }
            MaterialAlertDialogBuilder(this).setTitle("기본 배속")
                .setSingleChoiceItems(rates.map { fmt(it) }.toTypedArray(), cur) { d, w ->
                    Store.set("defaultRate", rates[w]); d.dismiss() }
                .setNegativeButton("취소", null).show()
        }
        // The row value is read from the snapshot s taken at the start of this render. After
        // Store.set, it changes only when the settings listener triggers a new render.
        rand.value.text = fmt(s.optDouble("defaultRate", 1.0))
        content.addView(ui.cardOf(rand.view), ui.lp(top = 4))
        content.addView(ui.text("영상을 보다가 배속을 바꾸면 그 채널의 배속으로 기억해요.", 12.5f, 400, com.google.android.material.R.attr.colorOnSurfaceVariant).apply { setPadding(ui.dp(6), ui.dp(10), ui.dp(6), ui.dp(10)) })

        // 채널 목록
        val rawCh = s.optJSONObject("channelRates") ?: JSONObject()
        // Channels are sorted by stored name, falling back to the key when the entry has no
        // object. An entry whose name is empty sorts as the empty string.
        val keys = rawCh.keys().asSequence().toList().sortedBy { rawCh.optJSONObject(it)?.optString("name") ?: it }
        // Returning early leaves out the card, so no empty card is drawn.
        if (keys.isEmpty()) {
            content.addView(ui.text("아직 기억된 채널이 없어요.", 13f, 400, com.google.android.material.R.attr.colorOnSurfaceVariant).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(24), 0, 0) })
            return
        }
        val list = ui.card()
        keys.forEachIndexed { index, key ->
            val o = rawCh.optJSONObject(key) ?: JSONObject()
            // Dividers go between rows only, never above the first one.
            if (index > 0) list.addView(ui.divider())
            val r = ui.horizontal().apply { setPadding(ui.dp(16), ui.dp(10), ui.dp(8), ui.dp(10)); minimumHeight = ui.dp(60) }
            val col = ui.vertical()
            col.addView(ui.text(o.optString("name").ifEmpty { key }, 15f, 600))
            // When no timestamp was stored (t is zero or missing), the second line shows the
            // channel key instead of a date.
            val t = o.optLong("t"); col.addView(ui.text(if (t > 0) "기억한 날 " + SimpleDateFormat("yyyy. M. d.", Locale.KOREA).format(Date(t)) else key, 12f, 400, com.google.android.material.R.attr.colorOnSurfaceVariant), ui.lp(top = 3))
            r.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            r.addView(ui.text(fmt(o.optDouble("rate", 1.0)), 15f, 700, com.google.android.material.R.attr.colorPrimary))
            r.addView(ImageButton(this).apply {
                setImageResource(R.drawable.ic_close)
                imageTintList = ColorStateList.valueOf(ui.color(com.google.android.material.R.attr.colorOnSurfaceVariant))
                background = ui.ripple(); contentDescription = o.optString("name") + " 배속 기억 지우기"
                // This only removes the key from channelRates; no render() call follows, so the
                // row disappears only if the settings listener fires.
                setOnClickListener { Store.update { set -> set.optJSONObject("channelRates")?.remove(key) } }
            }, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)).apply { marginStart = ui.dp(4) })
            list.addView(r)
        }
        content.addView(list)
    }

    // ── 보기 싫은 영상 ──
    private fun renderBlock() {
        content.addView(ui.text("여기 넣은 채널과 키워드가 들어간 영상은 홈, 추천, 검색에서 아예 빠져요. 바뀐 내용은 다음에 불러오는 목록부터 적용돼요.", 13f, 400, com.google.android.material.R.attr.colorOnSurfaceVariant), ui.lp(top = 4, bottom = 8))
        topicPacks()
        listEditor("blockChannels", "채널", "@핸들, 채널 이름 또는 UC로 시작하는 ID")
        listEditor("blockKeywords", "키워드", "예: 스포일러")
    }

    // ── 주제 묶음 ──
    private fun topicPacks() {
        // With no topicPacks array, or an empty one, the whole topic section and its heading are
        // left out.
        val packs = Scripts.filters().optJSONArray("topicPacks") ?: return
        if (packs.length() == 0) return
        content.addView(ui.section("주제"))
        content.addView(ui.text("고른 주제의 영상은 홈·추천 탭·영상 아래 추천에서 빠져요. 직접 검색한 결과에는 그대로 나와요.", 12.5f, 400, com.google.android.material.R.attr.colorOnSurfaceVariant), ui.lp(bottom = 4))
        val hidden = strings(Store.settings().optJSONArray("hideTopics")).toSet()
        var chips: ChipGroup? = null
        var lastGroup: String? = null
        for (i in 0 until packs.length()) {
            val pack = packs.optJSONObject(i) ?: continue
            val id = pack.optString("id")
            if (id.isEmpty()) continue
            val block = pack.optString("group")
            // 묶음이 바뀌면 제목과 함께 새 칩 줄로
            if (chips == null || block != lastGroup) {
                if (block.isNotEmpty()) content.addView(ui.text(block, 12.5f, 600, com.google.android.material.R.attr.colorOnSurfaceVariant), ui.lp(top = 10))
                chips = ChipGroup(this).apply {
                    chipSpacingHorizontal = ui.dp(6); chipSpacingVertical = ui.dp(8)
                }
                content.addView(chips, ui.lp(top = 2))
                lastGroup = block
            }
            val chip = Chip(this, null)
            // The Material 3 filter chip style is applied through createFromAttributes because the
            // chip is built in code with no style argument.
            chip.setChipDrawable(ChipDrawable.createFromAttributes(chip.context, null, 0, com.google.android.material.R.style.Widget_Material3_Chip_Filter))
            chip.text = pack.optString("name"); chip.typeface = ui.font
            chip.isCheckedIconVisible = true; chip.setEnsureMinTouchTargetSize(false); chip.isCheckable = true
            // Checked state is set before the listener is attached, so setting it does not write
            // back to settings.
            chip.isChecked = id in hidden
            chip.contentDescription = pack.optString("name") + " · " + pack.optString("desc")
            // The id is always removed first and added back only when checked, so hideTopics never
            // holds the same id twice, whatever the previous state.
            chip.setOnCheckedChangeListener { _: CompoundButton, on: Boolean ->
                Store.update { set ->
                    set.put("hideTopics", JSONArray(strings(set.optJSONArray("hideTopics")).filter { it != id }.let { l ->
                        if (on) l + id else l
                    }))
                }
            }
            chips.addView(chip)
        }
    }

    /**
     * Shared by the channel and keyword lists. The key names a JSON string array in settings, and
     * label and hint are display text only.
     */
    private fun listEditor(key: String, label: String, hint: String) {
        content.addView(ui.section(label))
        val row = ui.horizontal()
        val field = TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
            this.hint = hint
            addView(TextInputEditText(context, null).apply {
                inputType = InputType.TYPE_CLASS_TEXT; imeOptions = EditorInfo.IME_ACTION_DONE; isSingleLine = true
                typeface = ui.font
            })
        }
        row.addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(8) })
        fun submit() {
            // Surrounding spaces are trimmed, and an empty or all-space entry is ignored without
            // clearing the field.
            val v = ((field.editText?.text?.toString() ?: "").trim())
            if (v.isEmpty()) return
            Store.update { set ->
                val cur = strings(set.optJSONArray(key))
                // The duplicate check ignores case, so "Spoiler" is not added when "spoiler" is
                // already there. The field is still cleared in that case.
                if (cur.none { it.equals(v, true) }) set.put(key, JSONArray(cur + v))
            }
            field.editText?.setText("")
        }
        row.addView(ui.tonalButton("추가") { submit() })
        // The handler ignores the action id and the key event, so any editor action submits and is
        // reported as handled.
        field.editText?.setOnEditorActionListener { _, _, _ -> submit(); true }
        content.addView(row)
        // 칩 목록 (X를 누르면 삭제)
        val grid = ChipGroup(this).apply { chipSpacingHorizontal = ui.dp(6) }
        // The chips come from the settings as they are at render time. Adding or removing an entry
        // changes only the stored array.
        val items = strings(Store.settings().optJSONArray(key))
        items.forEach { item ->
            grid.addView(Chip(this, null).apply {
                text = item; typeface = ui.font
                isCloseIconVisible = true
                // Removal keeps every stored string that is not exactly equal to this chip's text.
                // The comparison is case-sensitive, unlike the duplicate check when adding.
                setOnCloseIconClickListener { Store.update { set -> set.put(key, strings(set.optJSONArray(key)).filter { it != item }.let { JSONArray(it) }) } }
            })
        }
        if (items.isEmpty()) grid.addView(ui.text("아직 없어요", 12.5f, 400, com.google.android.material.R.attr.colorOnSurfaceVariant))
        content.addView(grid, ui.lp(top = 8))
    }
}
