/*
 * Invite-code entry. A code is sent when the keyboard's done key is pressed or when it reaches
 * CODE_LEN characters; a paste button fills it from the clipboard. The approval sheet sends a
 * request and then polls the status until the owner grants it. After a successful redeem a welcome
 * step opens MainActivity. When not dismissible, back leaves the app instead of returning to it.
 */
package app.glide

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

class LicenseActivity : AppCompatActivity() {
    private val ui by lazy { Ui(this) }
    private lateinit var code: EditText
    private lateinit var error: TextView
    private lateinit var body: LinearLayout
    private var busy = false
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val dismissible = intent.getBooleanExtra("dismissible", false)
        body = ui.vertical().apply { setPadding(ui.dp(24), ui.dp(48), ui.dp(24), ui.dp(24)) }
        setContentView(ScrollView(this).apply { addView(body) })
        body.addView(ui.text("초대 코드", 24f, 700))
        body.addView(ui.text("받은 초대 코드를 넣어 주세요", 14f, 400, R.attr.colorOnSurfaceVariant), ui.lp(top = 8))
        code = EditText(this).apply {
            hint = "코드 ${CODE_LEN}자리"; isSingleLine = true; gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, action, _ -> if (action == EditorInfo.IME_ACTION_DONE) { submit(); true } else false }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                override fun afterTextChanged(s: Editable?) { if (clean().length == CODE_LEN) submit() }
            })
        }
        body.addView(code, ui.lp(top = 24))
        error = ui.text("", 13f, 500, R.attr.colorError).apply { visibility = View.GONE }
        body.addView(error, ui.lp(top = 8))
        body.addView(ui.outlinedButton("붙여넣기", R.drawable.ic_copy) {
            val clip = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            clip?.getItemAt(0)?.coerceToText(this)?.let { code.setText(it.toString().trim()) }
        }, ui.lp(top = 12))
        body.addView(ui.tonalButton("코드가 없어요 · 승인 요청") { requestSheet() }, ui.lp(top = 8))
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (dismissible) finish() else finishAffinity() }
        })
    }

    private fun clean() = code.text.toString().trim().uppercase()

    private fun showError(s: String) { error.text = s; error.visibility = View.VISIBLE }

    private fun submit() {
        val c = clean()
        if (busy || c.isEmpty()) return
        busy = true; error.visibility = View.GONE
        License.redeemAsync(this, c) { lic, err ->
            busy = false
            if (isDestroyed) return@redeemAsync
            if (lic != null) welcome(lic) else showError(errText(err))
        }
    }

    private fun welcome(lic: License.Lic) {
        body.removeAllViews()
        body.addView(ui.text("환영해요!", 24f, 700))
        body.addView(ui.text((if (lic.name.isNotBlank()) lic.name + " · " else "") + "이 기기에서 Glide 를 쓸 수 있어요",
            15f, 400, R.attr.colorOnSurfaceVariant), ui.lp(top = 8))
        body.addView(ui.tonalButton("시작하기") {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }, ui.lp(top = 24))
    }

    private fun requestSheet() {
        val sheet = BottomSheetDialog(this)
        val col = ui.vertical().apply { setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(24)) }
        col.addView(ui.text("승인 요청", 18f, 700))
        val name = EditText(this).apply { hint = "이름 (운영자가 알아볼 수 있게)"; isSingleLine = true }
        col.addView(name, ui.lp(top = 12))
        val state = ui.text("", 13f, 500, R.attr.colorOnSurfaceVariant)
        col.addView(state, ui.lp(top = 8))
        col.addView(ui.tonalButton("요청 보내기") {
            state.text = "보내는 중…"
            License.requestAsync(this, name.text.toString().trim(), "") { err ->
                if (err != null) { state.text = if (err == "network" || err == "too_many") errText(err) else "요청이 거절됐어요"; return@requestAsync }
                state.text = "요청했어요. 승인되면 바로 열려요"
                poll(sheet, state)
            }
        }, ui.lp(top = 12))
        sheet.setContentView(col)
        sheet.show()
    }

    /** Asks the server every 10 s while the sheet is open; a granted licence opens the welcome step. */
    private fun poll(sheet: BottomSheetDialog, state: TextView) {
        if (!sheet.isShowing || isDestroyed) return
        License.statusAsync(this) { lic, err ->
            when {
                lic != null -> { sheet.dismiss(); welcome(lic) }
                err == "pending" -> main.postDelayed({ poll(sheet, state) }, 10_000)
                else -> state.text = errText(err)
            }
        }
    }

    private fun errText(code: String?): String = when (code) {
        "network" -> "인터넷 연결을 확인해 주세요"
        "used" -> "이미 다른 기기에서 쓴 코드예요"
        "too_many" -> "여러 번 시도했어요. 잠시 뒤에 다시 해 주세요"
        "pending" -> "아직 승인되지 않았어요"
        else -> "이 코드는 쓸 수 없어요"
    }

    companion object { const val CODE_LEN = 8 }
}
