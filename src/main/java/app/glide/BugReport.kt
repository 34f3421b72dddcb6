/*
 * Builds and runs a bottom-sheet bug report form: a symptom field restored from and saved back to
 * a stored draft, an optional single-choice "since when" chip, a log toggle with a preview, and a
 * send button. On send, the trimmed text, the chosen chip label, device and version fields and the
 * optional scrubbed log go into one JSON object handed to License.reportAsync. Its callback gets a
 * null code on success or an error code otherwise. scrub and logPayload are shared by sending and
 * previewing, so the preview shows the log that would be sent, apart from its own tighter length
 * cut.
 */
package app.glide

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * 버그 제보 바텀시트.
 *
 * 증상 입력, 언제부터(선택), 로그 동봉 여부와 보낼 내용 미리보기로 이루어진다. 보낼 때는
 * 기기 모델/안드로이드/앱 버전/필터 버전/기기 번호를 함께 담아 License.reportAsync 로 보낸다.
 */
object BugReport {

    /**
     * Matches tokens shaped like an email address: a run of letters, digits and ._%+- then @, a
     * domain, a dot and a final part of two or more letters, bounded by word edges.
     */
    private val SEARCH = Regex("\\b[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}\\b")
    /**
     * Group 1 keeps the "추천 탭: " label and the text up to the first [ on the same line; the
     * bracketed part after it is what gets replaced.
     */
    private val REC_TOPIC =
        Regex("(추천 탭: [^\\[\\n]*)\\[[^\\]\\n]*\\]")

    /** 보내는 로그에서 검색어와 추천 탭 항목을 지운다. */
    fun scrub(s: String): String {
        var out = SEARCH.replace(s, "(지움)")
        // For example "추천 탭: 발라드 [abc]" becomes "추천 탭: 발라드 [(지움)]"; a bracket on a later line is
        // not matched because both character classes exclude newlines.
        out = REC_TOPIC.replace(out) { it.groupValues[1] + "[(지움)]" }
        return out
    }

    /** 전송되는 로그 그대로(미리보기/전송 공용 — 최대 200000자, 넘으면 뒤쪽만). */
    fun logPayload(activity: Activity): String {
        val out = scrub(SettingsActivity.logText(activity))
        // The cut keeps the newest end: a 250000-character log becomes the marker line plus its
        // last 200000 characters, so the result can exceed 200000 by the marker's length.
        return if (out.length > 200000) "… (앞부분 생략)\n" + out.takeLast(200000) else out
    }

    /**
     * All form state lives in locals captured by the listeners below, so each call builds a fresh,
     * independent sheet.
     */
    fun open(activity: Activity) {
        val ui = Ui(activity)
        val panel = BottomSheetDialog(activity)
        val body = ui.vertical()
        body.setPadding(ui.dp(22), ui.dp(6), ui.dp(22), ui.dp(20))
        val scroller = ScrollView(activity)
        scroller.addView(body)
        body.addView(ui.text("버그 제보", 20f, 800))
        body.addView(ui.text("어떤 문제가 있었는지 적어 주세요. 운영자에게 바로 전달돼요.", 13.5f, 400, R.attr.colorOnSurfaceVariant),
            ui.lp(topMargin = 6))

        // 증상 입력.
        val inpL = TextInputLayout(activity, null, R.attr.textInputOutlinedStyle)
        inpL.hint = "무슨 문제인가요?"
        inpL.isCounterEnabled = true
        inpL.counterMaxLength = 2000
        val input = TextInputEditText(inpL.context, null)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        input.minLines = 4
        input.maxLines = 8
        input.gravity = Gravity.TOP or Gravity.START
        // The LengthFilter enforces the same 2000 limit the counter shows, so typing or pasting
        // cannot go past it.
        input.filters = arrayOf(InputFilter.LengthFilter(2000))
        input.typeface = ui.font
        inpL.addView(input)
        // Restores an unsent draft saved by the dismiss listener; the chip choice and log toggle
        // are not part of the draft and start fresh each time.
        Store.getString("bugDraft")?.let { input.setText(it) }
        body.addView(inpL, ui.lp(topMargin = 16))
        val ex = ui.text("예: 노래 듣다가 앱에 들어가면 처음부터 다시 나와요", 12f, 400, R.attr.colorOnSurfaceVariant)
        ex.setPadding(ui.dp(4), 0, ui.dp(4), 0)
        body.addView(ex)

        // 언제부터 (선택 — 초안에 안 넣는다).
        body.addView(ui.text("언제부터 그랬나요? (선택)", 13.5f, 600), ui.lp(topMargin = 16))
        val chips = ChipGroup(activity)
        chips.isSingleSelection = true
        chips.setChipSpacingHorizontal(ui.dp(8))
        for (opt in listOf("방금", "오늘", "며칠 전부터")) chips.addView(ui.chip(opt))
        body.addView(chips, ui.lp(topMargin = 4))

        // 로그 동봉 + 미리보기 — 미리보기 버튼은 체크박스 줄의 오른쪽 끝에 둔다(누르면 안 보내고 확인만).
        val logCb = MaterialCheckBox(activity, null).apply {
            text = "로그 함께 보내기"
            isChecked = true
            typeface = ui.font
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        val logRow = ui.horizontal().apply {
            addView(logCb, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(MaterialButton(activity, null, R.attr.borderlessButtonStyle).apply {
                text = "보낼 내용 보기"
                isAllCaps = false
                typeface = ui.font
                // Reads the checkbox at click time, so the preview matches what a send right now
                // would include; it sends nothing.
                setOnClickListener { preview(activity, ui, logCb.isChecked) }
            })
        }
        body.addView(logRow, ui.lp(topMargin = 10))
        body.addView(ui.text("로그는 문제를 찾는 데 큰 도움이 돼요. 검색어는 빼고 보내요.\n기기 모델·안드로이드 버전·앱 버전이 함께 가요.", 12f, 400, R.attr.colorOnSurfaceVariant).apply {
            setPadding(ui.dp(4), 0, ui.dp(4), 0)
        })

        // 오류 표시 + 보내기.
        val errorText = ui.text("", 13f, 600, R.attr.colorError).apply { visibility = View.GONE }
        body.addView(errorText, ui.lp(topMargin = 10))
        val sendBtn = MaterialButton(activity, null).apply {
            text = "보내기"
            isAllCaps = false
            typeface = ui.font
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        body.addView(sendBtn, ui.lp(height = ui.dp(54), topMargin = 14))

        // sending blocks repeat taps while a request is out; sent tells the dismiss listener not
        // to save the text back as a draft.
        var sending = false
        var sent = false
        fun errMsg(code: String?): String = when (code) {
            "too_many" -> "제보를 여러 번 보냈어요. 잠시 뒤에 다시 보내 주세요"
            "no_license" -> "초대 코드가 등록된 기기에서만 보낼 수 있어요"
            "no_text" -> "무슨 문제인지 적어 주세요"
            "network" -> "인터넷 연결을 확인해 주세요"
            else -> "잠시 문제가 생겼어요. 조금 뒤 다시 보내 주세요"
        }
        sendBtn.setOnClickListener {
            if (sending) return@setOnClickListener
            // Only the trimmed text is checked and sent, so input of just spaces or newlines
            // counts as empty and shows the no_text message.
            val trimmed = (input.text?.toString()?.trim() ?: "")
            if (trimmed.isEmpty()) {
                errorText.text = errMsg("no_text")
                errorText.visibility = View.VISIBLE
                input.requestFocus()
                return@setOnClickListener
            }
            errorText.visibility = View.GONE
            sending = true
            sendBtn.isEnabled = false
            sendBtn.text = "보내는 중…"
            val cid = chips.checkedChipId
            // checkedChipId is -1 when no chip is chosen, giving an empty since; otherwise the
            // chosen chip's label, such as "오늘", is sent as text.
            val since = (if (cid == -1) null else cid)?.let { chips.findViewById<View>(it) as? TextView }
                ?.text?.toString() ?: ""
            val payload = JSONObject()
                .put("dev", License.devId(activity))
                .put("text", trimmed)
                .put("since", since)
                .put("app", License.appVersion(activity))
                .put("filters", Scripts.filters().optString("version"))
                .put("model", License.model(activity))
                .put("os", "Android " + Build.VERSION.RELEASE)
                .put("log", if (logCb.isChecked) logPayload(activity) else "")
            // A null code means success; any other code goes through errMsg, with unknown codes
            // falling to the generic message. The button is re-enabled first either way so a
            // failed send can be retried.
            License.reportAsync(payload) { code ->
                sending = false
                sendBtn.isEnabled = true
                sendBtn.text = "보내기"
                if (code == null) {
                    // sent is set before dismiss so the dismiss listener, which also runs for this
                    // dismiss, leaves the cleared draft empty.
                    sent = true
                    Store.putString("bugDraft", null)
                    Store.addLog("info", "android", "버그 제보 보냄")
                    panel.dismiss()
                    Toast.makeText(activity, "보냈어요. 고마워요!", Toast.LENGTH_SHORT).show()
                } else {
                    errorText.text = errMsg(code)
                    errorText.visibility = View.VISIBLE
                }
            }
        }

        // 내리면 초안 보존(보냈으면 비운다).
        panel.setOnDismissListener {
            // Blank text stores null, which clears any older draft instead of saving an empty one.
            if (!sent) Store.putString("bugDraft", input.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        }
        panel.setContentView(scroller)
        // 열리면 시트를 끝까지 펼친다.
        panel.setOnShowListener {
            val sheet = panel.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (sheet != null) {
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With skipCollapsed, dragging the sheet down hides it instead of stopping at the
                // collapsed height.
                behavior.skipCollapsed = true
            }
        }
        // Resizing for the keyboard lets the scroll view shrink, so the input and send button can
        // still be scrolled into view.
        panel.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        panel.show()
    }

    /// 보낼 본문을 그대로 보여 준다(정보 블록 + 로그 — 검색어는 이미 빠진 상태).
    private fun preview(activity: Activity, ui: Ui, withLog: Boolean) {
        // The header shows the short device number from License.shortDev rather than the full
        // devId that the payload carries.
        val text = "기기: " + License.model(activity) + " · Android " + Build.VERSION.RELEASE +
            "\n앱 " + License.appVersion(activity) + " · 필터 " + Scripts.filters().optString("version") +
            "\n기기 번호 " + License.shortDev(License.devId(activity)) + "\n\n" +
            if (withLog) logPayload(activity).let {
                // This second cut only limits what is shown: a 150000-character log is displayed
                // as its last 60000 characters, while sending still allows up to 200000.
                if (it.length > 60000) "… (화면에는 뒤쪽만 보여요)\n" + it.takeLast(60000) else it
            } else "(로그는 보내지 않아요)"
        val tv = TextView(activity).apply {
            this.text = text
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setTextColor(ui.color(R.attr.colorOnSurfaceVariant))
            setPadding(ui.dp(22), ui.dp(8), ui.dp(22), ui.dp(8))
        }
        val sv = ScrollView(activity).apply { addView(tv) }
        val p = MaterialAlertDialogBuilder(activity)
        p.setTitle("보낼 내용")
        p.setView(sv)
        // A null listener means the close button only dismisses the dialog.
        p.setPositiveButton("닫기", null)
        p.show()
    }
}
