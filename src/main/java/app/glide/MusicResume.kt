/*
 * Resumes music for a caller-supplied reason by trying three routes in a fixed order: resume the
 * current music track, hand the last saved track's vid to the open app, or start headless
 * playback. Each outcome is logged with the reason. The last track is read from the "glide_widget"
 * preferences, and play() returns true as soon as one route starts.
 */
package app.glide

import android.content.Context
import java.util.regex.Pattern

/**
 * 음악 자동 이어켜기 로직.
 */
object MusicResume {
    data class Last(val vid: String, val title: String, val artist: String)

    private val REGEX_VID = Pattern.compile("[\\w-]{11}")

    /**
     * Returns null unless the stored vid is exactly 11 word or hyphen characters and a title is
     * present; a missing artist becomes an empty string.
     */
    fun last(context: Context): Last? {
        val sp = context.getSharedPreferences("glide_widget", Context.MODE_PRIVATE)
        val vid = sp.getString("vid", "") ?: ""
        val title = sp.getString("title", "") ?: ""
        if (!REGEX_VID.matcher(vid).matches() || title.isEmpty()) return null
        return Last(vid, title, sp.getString("artist", "") ?: "")
    }

    /**
     * @return 재생을 시작했거나 이미 재생 중이면 true.
     */
    fun play(context: Context, why: String): Boolean {
        val media = PlayerBridge.media

        // 헤드리스 재생 중에는 새 곡 선택 안 함
        if (Headless.active && media.state == "none") return true

        // 1) 듣던 음악 트랙이 살아 있으면 재개만
        if (media.state != "none" && media.music) {
            PlayerBridge.command("play")
            if (!PlaybackService.running) PlaybackService.start(context)
            Store.addLog("info", "bgplay", "$why: 듣던 노래 재생")
            return true
        }

        if (!Store.settings().optBoolean("musicTab", true)) return false  // 음악 설정 끔 → 위 1)만 허용
        val last = last(context)
        if (last == null) {
            Store.addLog("info", "bgplay", "$why: 마지막에 들은 노래가 없음")
            return false
        }

        // 2) 앱이 살아 있으면 웹에 마지막 곡 vid만 넘긴다.
        val resume = PlayerBridge.onWidgetResume
        if (resume != null) {
            PlaybackService.startOpening(context)
            resume(last.vid)
            Store.addLog("info", "bgplay", "$why: 마지막 노래부터 (앱이 엶) [${last.vid}]")
            return true
        }

        // 3) 플레이어가 없고 헤드리스 재생 설정이 켜져 있으면: 화면 없이 재생
        if (!PlayerBridge.has("player") && Store.settings().optBoolean("headlessPlay", true)) {
            PlaybackService.startHeadless(context, last.vid)
            Store.addLog("info", "bgplay", "$why: 앱이 꺼져 있어 화면 없이 마지막 노래부터 [${last.vid}]")
            return true
        }
        Store.addLog("info", "bgplay", "$why: 재생할 수 없음 (앱 상태)")
        return false
    }
}
