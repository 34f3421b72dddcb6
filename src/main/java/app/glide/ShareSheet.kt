/*
 * Builds and shows a share panel for a piece of text. It has a title row, a horizontal row of
 * installed apps that accept plain-text ACTION_SEND, and a row of copy, optional save and more
 * actions. open() builds the views and the send intent on the calling thread and shows the dialog.
 * It then queries the package manager, ranks the results with order() and loads icons on a
 * background thread, and posts the app cells back to the main looper. Tapping an app stores its
 * "package/activity" key at the front of the shareRecent list, which rank() uses the next time the
 * panel opens.
 */
package app.glide

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 하단 공유 시트: 설치된 공유 대상 앱 목록과 [링크 복사] [파일로 저장] [더보기] 동작.
 * 앱을 고르면 바로 그 앱으로 공유하고, '더보기'는 시스템 Chooser를 연다.
 */
internal object ShareSheet {
    // 자주 쓰는 앱을 상위로. 앞에 있을수록 우선.
    private val PREFER = listOf(
        "com.kakao.talk", "com.whatsapp",
        "com.facebook.katana", "com.facebook.orca", "com.instagram.android",
        "com.google.android.gm", "com.samsung.android.messaging",
        "com.google.android.apps.messaging", "jp.naver.line.android",
        "org.telegram.messenger", "com.nhn.android.band",
        "com.discord", "com.twitter.android"
    )

    // Recently used first, then preferred packages, then everything else.
    private fun rank(order: List<String>, e: Pair<String, String>): Int {
        // Keys are "package/activity" strings. A key found in the recent list ranks by its
        // position there, and every write to that list keeps at most 8 entries.
        val i = order.indexOf(e.first)
        if (i >= 0) return i
        // Otherwise only the package part is matched against PREFER, offset by 100 so preferred
        // apps sort after recent ones. For example, a package at PREFER index 1 gets 101, and an
        // unlisted one gets 1000.
        val pr = PREFER.indexOf(e.first.substringBefore('/'))
        return if (pr >= 0) 100 + pr else 1000
    }

    /**
     * Sorts by rank, then by lowercased label, so all apps at rank 1000 appear alphabetically
     * regardless of case. Returns a new list and leaves apps unchanged.
     */
    fun order(apps: List<Pair<String, String>>, recent: List<String>): List<Pair<String, String>> =
        apps.sortedWith(compareBy({ rank(recent, it) }, { it.second.lowercase() }))

    /**
     * Builds views and shows the dialog, so it runs on the main thread. It returns the shown
     * dialog while the app row is still empty. onLeave runs before handing off to another app
     * (more, or an app cell) but not for copy.
     */
    fun open(
        act: Activity,
        title: String,
        body: String,
        url: String,
        onSave: (() -> Unit)?,
        onLeave: () -> Unit
    ): Dialog {
        val u = Ui(act)
        val dialog = BottomSheetDialog(act)

        val outer = u.vertical()
        val pad = u.dp(4)
        outer.setPadding(0, pad, 0, u.dp(16))

        // Title and subtitle
        val titleTv = u.text("공유", 18f, 700)
        titleTv.setPadding(u.dp(20), u.dp(4), u.dp(20), 0)
        outer.addView(titleTv)
        // The subtitle falls back to the url when the title is blank, and is left out when both
        // are blank.
        val subtitle = title.ifBlank { url }
        if (subtitle.isNotBlank()) {
            val sub = u.text(subtitle, 13f, 400, R.attr.colorOnSurfaceVariant)
            sub.setPadding(u.dp(20), u.dp(4), u.dp(20), 0)
            sub.maxLines = 1
            sub.ellipsize = android.text.TextUtils.TruncateAt.END
            outer.addView(sub)
        }

        // Share intent
        val sendIntent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, body)
        // Subject and title extras are added only for a non-blank title.
        if (title.isNotBlank()) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TITLE, title)
        }

        // App list, filled in once the apps are loaded
        val appPair = rowScroll(u, act)
        val appScroll = appPair.first
        val appRow = appPair.second
        // Keeps the app row at least 104dp tall while it is still empty during loading.
        appScroll.minimumHeight = u.dp(104)
        outer.addView(appScroll, u.lp(top = 10))

        // Action row: copy, save, more
        val actionPair = rowScroll(u, act)
        val actionScroll = actionPair.first
        val actionRow = actionPair.second

        actionRow.addView(cell(u, act, null, R.drawable.ic_copy, "링크 복사") {
            val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the url, or the body when the url is blank.
            cm.setPrimaryClip(ClipData.newPlainText("링크", url.ifBlank { body }))
            // Toast only below API 33
            if (Build.VERSION.SDK_INT < 33) Toast.makeText(act, "링크를 복사했어요", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        })
        if (onSave != null) {
            actionRow.addView(cell(u, act, null, R.drawable.ic_download, "파일로 저장") {
                dialog.dismiss()
                onSave()
            })
        }
        actionRow.addView(cell(u, act, null, R.drawable.ic_more_h, "더보기") {
            // The panel is dismissed first. If the chooser cannot start, the exception is
            // swallowed and nothing else happens.
            dialog.dismiss()
            onLeave()
            try {
                act.startActivity(Intent.createChooser(sendIntent, "공유"))
            } catch (e: Exception) {}
        })
        outer.addView(actionScroll, u.lp(top = 4))

        dialog.setContentView(outer)

        // Expand the sheet fully
        dialog.setOnShowListener {
            // Forces the sheet fully open and skips the collapsed state. If the dialog has no view
            // with the Material bottom-sheet id, the listener leaves it as it is.
            val sheet = dialog.findViewById<android.view.View>(
                com.google.android.material.R.id.design_bottom_sheet
            ) ?: return@setOnShowListener
            val behavior =
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(sheet)
            behavior.state =
                com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        }
        dialog.show()

        // Load apps asynchronously
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        // Package queries and icon loading run off the main thread. Only the finished entries list
        // is handed to the main looper through post.
        Thread {
            val pm = act.packageManager
            val me = act.packageName
            val resolved = try {
                // A failing query yields an empty list, which later hides the app row. Activities
                // from this app's own package are dropped.
                pm.queryIntentActivities(
                    Intent(Intent.ACTION_SEND).setType("text/plain"),
                    0
                ).asSequence()
                    .filter { it.activityInfo.packageName != me }
                    .toList()
            } catch (e: Exception) { emptyList() }

            // Keying by package and activity name gives one cell per share activity, even when a
            // package has several.
            val actByPkg = resolved.associateBy { "${it.activityInfo.packageName}/${it.activityInfo.name}" }
            // Read once here, and a missing value gives an empty list. The same snapshot is the
            // base when a tap rewrites the list.
            val recent = (Store.getString("shareRecent") ?: "").split(',').filter { it.isNotBlank() }
            // A null label falls back to the key itself.
            val all = actByPkg.map { (key, ri) ->
                key to (ri.loadLabel(pm)?.toString() ?: key)
            }
            val ordered = order(all, recent)

            // Icons are loaded here, before posting to the main thread
            val entries = ordered.map { (key, appLabel) ->
                val icon = try {
                    // A failed icon load gives null, so cell() draws the fallback drawable
                    // instead.
                    actByPkg[key]?.loadIcon(pm)
                } catch (e: Exception) { null }
                Triple(key, appLabel, icon)
            }

            main.post {
                // If the panel was dismissed before loading finished, no cells are added.
                if (!dialog.isShowing) return@post
                for ((key, appLabel, icon) in entries) {
                    appRow.addView(
                        cell(u, act, icon, R.drawable.ic_more_h, appLabel) {
                            // Keys built above always contain '/', so this splits them into
                            // package and activity class.
                            val cls = key.substringAfter('/', key); val pkgName = key.substringBefore('/')
                            dialog.dismiss()
                            onLeave()
                            Store.putString(
                                "shareRecent",
                                (listOf(key) + recent.filter { it != key }).take(8).joinToString(",")
                            )
                            try {
                                // Copies the send intent and targets the exact activity. If that
                                // fails, the system chooser is tried, and a second failure is
                                // ignored.
                                act.startActivity(Intent(sendIntent).setClassName(pkgName, cls))
                            } catch (e: Exception) {
                                try {
                                    act.startActivity(
                                        Intent.createChooser(sendIntent, "공유")
                                    )
                                } catch (e: Exception) {}
                            }
                        }
                    )
                }
                // With no apps, the whole app row is hidden rather than left as an empty 104dp
                // gap.
                if (entries.isEmpty()) appScroll.visibility = android.view.View.GONE
            }
        }.start()
        return dialog
    }

    /**
     * Returns the scroll view for the layout and the inner row that cells go into, with no
     * scrollbar or overscroll effect.
     */
    private fun rowScroll(u: Ui, activity: Activity): Pair<HorizontalScrollView, LinearLayout> {
        val row = u.horizontal()
        row.gravity = Gravity.TOP
        row.setPadding(u.dp(12), 0, u.dp(12), 0)
        val scroll = HorizontalScrollView(activity)
        scroll.isHorizontalScrollBarEnabled = false
        scroll.overScrollMode = android.view.View.OVER_SCROLL_NEVER
        scroll.addView(row)
        return scroll to row
    }

    /**
     * Builds one tappable column: a 52dp icon over a label of at most two lines and 68dp wide. The
     * label is the cell's content description, and both children are excluded from accessibility
     * so the label is announced once.
     */
    private fun cell(
        u: Ui,
        activity: Activity,
        icon: Drawable?,
        fallbackIcon: Int,
        label: String,
        action: () -> Unit
    ): LinearLayout {
        val cell = u.vertical()
        cell.gravity = Gravity.CENTER_HORIZONTAL
        cell.setPadding(u.dp(4), u.dp(8), u.dp(4), u.dp(6))
        cell.isClickable = true
        cell.isFocusable = true
        val outValue = android.util.TypedValue()
        // Resolves the theme's borderless selectable background to a resource id.
        activity.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        cell.setBackgroundResource(outValue.resourceId)
        cell.contentDescription = label
        cell.setOnClickListener { action() }

        // Icon (52dp), tinted on a rounded background when no app icon is given
        val iconSize = u.dp(52)
        val iconImg = android.widget.ImageView(activity)
        // An app icon is drawn as given. Otherwise the fallback resource is tinted and padded 14dp
        // inside a rounded background, leaving a 24dp glyph in the 52dp box.
        if (icon != null) {
            iconImg.setImageDrawable(icon)
        } else {
            iconImg.setImageResource(fallbackIcon)
            iconImg.setColorFilter(u.color(R.attr.colorOnSurface))
            iconImg.background = u.rounded(R.attr.colorSurfaceContainerHighest, 26)
            val p = u.dp(14)
            iconImg.setPadding(p, p, p, p)
        }
        iconImg.importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        cell.addView(iconImg, LinearLayout.LayoutParams(iconSize, iconSize))

        // Label
        val labelTv = u.text(label, 12f, 400)
        labelTv.gravity = Gravity.CENTER
        labelTv.maxLines = 2
        labelTv.ellipsize = android.text.TextUtils.TruncateAt.END
        labelTv.setLineSpacing(0f, 1.1f)
        labelTv.importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val labelP = LinearLayout.LayoutParams(u.dp(68), LinearLayout.LayoutParams.WRAP_CONTENT)
        labelP.topMargin = u.dp(6)
        cell.addView(labelTv, labelP)

        return cell
    }
}
