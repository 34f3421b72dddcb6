/*
 * Builds Material 3 Android views in code from one Context, without XML layouts. Sizes are
 * converted from dp, colors are resolved from theme attributes at build time, and text gets the
 * Pretendard face at a chosen weight. linkRow and switchRow share rowBase, and cardOf stacks
 * finished rows with dividers between them. SwitchRow's binding flag keeps programmatic updates
 * from reaching the caller's callback. The companion object formats numbers, durations and
 * relative times as Korean text.
 */
package app.glide

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.materialswitch.MaterialSwitch

// 코드로 만드는 글라이드(GLIDE) UI 프리미티브.
//   Material 3 위젯(MaterialButton/Chip)에 Pretendard 폰트를 얹고,
//   라운드 카드·설정 행·한국어 표기 도우미를 제공합니다. 색은 테마 속성에서 가져옵니다.
class Ui(private val ctx: Context) {

    // Pretendard 폰트 리소스. 제한된 컨텍스트면 null(기본 폰트로 폴백).
    val font: Typeface? by lazy {
        // The font loads on first access only, and each Ui instance keeps its own copy.
        ResourcesCompat.getFont(ctx, R.font.pretendard)
    }

    // 두께별 페이스. API 28 미만에서는 두께 지정 없이 같은 페이스를 쓴다.
    private fun face(weight: Int): Typeface? = font?.let {
        if (Build.VERSION.SDK_INT >= 28) Typeface.create(it, weight, false) else it
    }

    /**
     * The result is truncated, not rounded. At density 2.625, dp(1) is 2.625, which becomes 2 px.
     */
    fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
    fun dpf(v: Float): Float = v * ctx.resources.displayMetrics.density

    fun color(attr: Int): Int {
        val tv = TypedValue()
        ctx.theme.resolveAttribute(attr, tv, true)
        // With resolveRefs true, an attribute that points at a color resource yields a resourceId,
        // which getColor reads. A literal color has no resource, so it arrives in tv.data. An
        // attribute that does not resolve leaves both fields at 0, which gives transparent.
        return if (tv.resourceId != 0) ctx.getColor(tv.resourceId) else tv.data
    }

    // ---- 컨테이너 ----
    // 둥근 모서리 카드: surfaceContainerLow 면 + 16dp 라운드. 아웃라인 대신 톤으로 계층을 만들고
    // setClipToOutline 으로 하위 뷰도 같은 라운드로 잘라 낸다.
    fun card(): LinearLayout = vertical().apply {
        background = rounded(R.attr.colorSurfaceContainerLow, 16)
        clipToOutline = true
    }

    // 카드 안에 행들을 넣고, 행 사이에 구분선을 끼운다.
    fun cardOf(vararg rows: View): LinearLayout = card().apply {
        // Dividers go only before rows after the first, so 3 rows get 2 dividers and the edges get
        // none. With no rows, the card is empty.
        rows.forEachIndexed { i, v ->
            if (i > 0) addView(divider())
            addView(v)
        }
    }

    fun vertical(pad: Int = 0): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        if (pad > 0) dividerPadding = pad   // (겸용: 구분선 여백)
    }
    fun horizontal(): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    // ---- 칩(필터·태그 등 전역 토글) ----
    fun chip(label: String, checkable: Boolean = true): Chip {
        // 토글형은 Filter 칩 스타일을 쓰고, 선택 시 secondaryContainer 배경, 미선택은 투명.
        val c = Chip(ctx, null, 0)
        if (checkable) {
            c.setChipDrawable(ChipDrawable.createFromAttributes(ctx, null, 0, R.style.Widget_Material3_Chip_Filter))
            val sc = TypedValue().also { ctx.theme.resolveAttribute(R.attr.colorSecondaryContainer, it, true) }.data
            // ColorStateList takes the first state set that matches. A checked chip gets sc; any
            // other state falls through to the empty set, which matches everything and gives 0, so
            // the order of the two sets matters.
            c.chipBackgroundColor = android.content.res.ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(sc, 0)
            )
        }
        c.text = label
        c.typeface = face(600)
        c.isCheckable = checkable
        // Only toggle chips show the check icon; plain chips stay non-checkable.
        c.isCheckedIconVisible = checkable
        return c
    }

    // ---- 아이콘 ----
    // 단색 아이콘: colorOnSurfaceVariant 틴트, 오른쪽 14dp 여백.
    fun icon(res: Int, sizeDp: Int = 22): ImageView = ImageView(ctx).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(color(R.attr.colorOnSurfaceVariant))
        // These are always LinearLayout.LayoutParams, and linkRow's cast of the chevron's params
        // depends on that.
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply { marginEnd = dp(14) }
    }

    // ---- 버튼 ----
    fun outlinedButton(label: String, icon: Int?, onClick: () -> Unit): MaterialButton =
        MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = label; typeface = face(600); isAllCaps = false
            if (icon != null) { setIconResource(icon); iconSize = dp(18) }
            setMaxLines(1); ellipsize = TextUtils.TruncateAt.END   // 넘치는 라벨은 '…'로 줄여 한 줄 유지
            // 좌우 여백을 12dp로 좁혀 라벨 공간 확보.
            setPadding(dp(12), paddingTop, dp(12), paddingBottom)
            setOnClickListener { onClick() }
        }

    fun tonalButton(label: String, onClick: () -> Unit): MaterialButton =
        MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonTonalStyle).apply {
            text = label; typeface = face(600); isAllCaps = false
            setOnClickListener { onClick() }
        }

    // ---- 텍스트 ----
    fun text(s: CharSequence, sp: Float = 14f, style: Int = 400, attr: Int = R.attr.colorOnSurface): TextView =
        TextView(ctx).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            typeface = face(style)
            setTextColor(color(attr))
            // 폰트 상하 여백 제거.
            includeFontPadding = false
            setLineSpacing(0f, 1.25f)   // 줄 간격 1.25배
        }

    /**
     * Section headers reuse text() and add 20dp above and 8dp below, so they sit apart from the
     * card above them.
     */
    fun section(title: String): TextView = text(title, 13f, 700, R.attr.colorPrimary).apply {
        setPadding(dp(4), dp(20), dp(4), dp(8))
    }

    // ---- 설정 행 ----
    fun linkRow(icon: Int?, title: String, desc: String?, onClick: () -> Unit): LinkRow {
        // The title and description views go back to the caller inside LinkRow, so it can change
        // their text later.
        val (row, titleView, d) = rowBase(icon, title, desc)
        // The value label starts empty and is added after the text block but before the chevron.
        // It therefore sits at the trailing edge, just left of the arrow.
        val value = text("", 14f, 700, R.attr.colorPrimary).apply {
            row.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
        }
        // The cast works because icon() always sets LinearLayout.LayoutParams. The chevron's
        // default 14dp end margin becomes 0, with a 4dp start gap instead.
        row.addView(icon(R.drawable.ic_chev, 18).also {
            (it.layoutParams as LinearLayout.LayoutParams).apply { marginEnd = 0; marginStart = dp(4) }
        })
        row.isClickable = true
        row.background = ripple()
        // 행 전체가 탭 영역.
        row.setOnClickListener { onClick() }
        return LinkRow(row, titleView, d, value)
    }
    /**
     * LinkRow holds the row and its three text views for later updates.
     */
    class LinkRow(val view: LinearLayout, val title: TextView, val desc: TextView?, val value: TextView)

    fun switchRow(icon: Int?, title: String, desc: String?, onChange: (Boolean) -> Unit): SwitchRow {
        val (row, _, d) = rowBase(icon, title, desc)
        val sw = MaterialSwitch(ctx)
        row.addView(sw, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(12) })
        /**
         * r must exist before the listener is attached, because the listener reads r.binding each
         * time it fires.
         */
        val r = SwitchRow(row, sw, d)
        sw.setOnCheckedChangeListener { _, on -> if (!r.binding) onChange(on) }   // 코드로 맞출 땐 신호 없이
        row.isClickable = true; row.background = ripple()
        // 행 전체 탭으로 스위치 토글(비활성 상태면 무시).
        row.setOnClickListener { if (sw.isEnabled) sw.toggle() }
        sw.contentDescription = title   // TalkBack 이 스위치를 제목으로 읽도록
        return r
    }

    // 스위치 행. set() 으로 코드에서 상태를 맞출 때는 onChange 를 부르지 않는다.
    class SwitchRow(val view: View, private val sw: MaterialSwitch, val desc: TextView?) {
        /**
         * Other code in the module can read binding, but only set() changes it.
         */
        internal var binding = false
            private set

        fun set(on: Boolean, enabled: Boolean = true) {
            // The listener runs synchronously inside the isChecked assignment, so binding must be
            // true before it and false after. A disabled row is dimmed to 0.45 alpha, and its
            // click handler ignores taps because the switch is disabled.
            binding = true; sw.isChecked = on; binding = false
            sw.isEnabled = enabled; view.isEnabled = enabled; view.alpha = if (enabled) 1f else 0.45f
        }
    }

    // 스위치/링크 행 공용: [아이콘] [제목(+설명)] 좌측은 꽉 채우고, [값+>] 리딩은 우측 끝에.
    // icon 이 null 이면 아이콘 열 생략(text 블록이 가용 폭 전체를 차지).
    private fun rowBase(icon: Int?, label: String, desc: String?): Triple<LinearLayout, TextView, TextView?> {
        val row = horizontal().apply {
            minimumHeight = dp(64)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        if (icon != null) row.addView(icon(icon))
        val container = vertical()
        val title = text(label, 15f, 600)
        container.addView(title)
        // The description gets a 3dp top margin through lp(), and its width matches the text
        // column.
        val d = if (desc != null) text(desc, 12.5f, 400, R.attr.colorOnSurfaceVariant).also { container.addView(it, lp(top = 3)) } else null
        // With width 0 and weight 1, the text column takes whatever width is left after the icon
        // and any trailing views are measured.
        row.addView(container, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return Triple(row, title, d)
    }

    // ---- 레이아웃 도우미 ----
    fun lp(width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, weight: Float = 0f, top: Int = 0, bottom: Int = 0, topMargin: Int = top) =
        LinearLayout.LayoutParams(width, height, weight).apply { this.topMargin = dp(topMargin); bottomMargin = dp(bottom) }

    /**
     * The corner radius is converted to fractional px, and the fill color is resolved once, at
     * creation time.
     */
    fun rounded(attr: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable().apply { cornerRadius = dpf(radiusDp.toFloat()); setColor(color(attr)) }

    fun ripple(): Drawable? {
        val tv = TypedValue()
        ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        // The theme's selectableItemBackground gives the standard touch feedback for clickable
        // rows.
        return ctx.getDrawable(tv.resourceId)
    }

    // 카드 안 행 사이 구분선: 두께 0.5dp(최소 1px), 좌우 16dp 들여쓰기.
    fun divider(): View = View(ctx).apply {
        setBackgroundColor(color(R.attr.colorOutlineVariant))
        // The line is half a dp thick, but at least 1 px. At density 1, dp(1)/2 is 0, so it
        // becomes 1 px; at density 4 it is 2 px.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2))
            .apply { marginStart = dp(16); marginEnd = dp(16) }
    }

    companion object {
        // 천 단위 구분(한국 로케일).
        private val nf = java.text.NumberFormat.getInstance(java.util.Locale.KOREA)
        fun num(n: Number): String = nf.format(n)

        // 초 → 한글. 60초 미만은 N초, 60분 미만은 N분, 그 이상은 N시간 M분.
        fun duration(sec: Double): String {
            // Seconds and minutes are each rounded from the original value. 59.6 s rounds to 60,
            // so it falls to minutes: round(0.99) is 1, giving "1분". 5430 s gives m = 91, which
            // becomes "1시간 31분". 7200 s gives m = 120, which becomes "2시간".
            val s = Math.round(sec)
            if (s < 60) return "${s}초"
            val m = Math.round(sec / 60)
            if (m < 60) return "${m}분"
            val h = m / 60; val r = m % 60
            return if (r > 0) "${h}시간 ${r}분" else "${h}시간"
        }

        // epoch ms → 상대시간. 0 이하면 null.
        // 1분 미만=방금, 1시간 미만=N분 전, 1일 미만=N시간 전, 그 외 날짜.
        fun ago(epochMs: Long): String? {
            if (epochMs <= 0) return null
            // diff is in whole seconds, truncated. A timestamp in the future gives a negative
            // diff, which the first branch reports as "방금".
            val diff = (System.currentTimeMillis() - epochMs) / 1000
            // For example, 150 s gives "2분 전", and 86399 s gives "23시간 전". Anything older shows
            // month and day in the device's default time zone.
            return when {
                diff < 60 -> "방금"
                diff < 3600 -> "${diff / 60}분 전"
                diff < 86400 -> "${diff / 3600}시간 전"
                else -> java.text.SimpleDateFormat("M월 d일", java.util.Locale.KOREA).format(java.util.Date(epochMs))
            }
        }
    }
}
