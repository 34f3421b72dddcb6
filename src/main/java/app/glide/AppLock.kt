/*
 * Keeps app-lock state for the whole process and decides when the phone's own lock must be
 * checked. needed combines the stored appLock setting, the device's ability to authenticate, and
 * the last unlock and background times. confirm shows the system prompt and reports the result
 * through done, and guard closes the activity when that result is false. Callers record times
 * through onBackground and unlockedNow, and init should come first so that needed can check
 * availability.
 */
package app.glide

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.util.concurrent.Executor

// 앱 잠금. 켜져 있으면 처음 들어올 때, 그리고 백그라운드에서 1분이 지난 뒤 복귀할 때 폰 잠금(생체·PIN)으로 확인한다.
// 켜져 있어도 기기에서 폰 잠금을 쓸 수 없으면 잠그지 않고 로그만 남긴다.
object AppLock {
    /**
     * 0 means this process has never unlocked, which makes needed return true.
     */
    @Volatile private var unlockedAt = 0L
    @Volatile private var backgroundAt = 0L
    @Volatile var prompting = false      // 시스템 확인창이 떠 있는 동안 재진입 방지
        /**
         * Only confirm and its callback change this flag.
         */
        private set
    /**
     * While this is null, needed skips the availability check.
     */
    private var appCtx: Context? = null

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    // 이 기기가 지금 생체 또는 기기 자격(PIN 등)을 하나라도 쓸 수 있는 상태인가.
    // 33023 = 약한 생체(0xFF) | 기기 자격(0x8000), 0 = 사용 가능.
    fun available(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(33023) == 0

    // 잠금이 필요한 순간인가(들어올 때 / 오래 백그라운드 뒤 복귀 때).
    fun needed(): Boolean {
        if (!Store.bool("appLock")) return false
        appCtx?.let { if (!available(it)) {
            Store.addLog("warn", "android", "앱 잠금: 폰 잠금(지문·PIN)을 쓸 수 없어 잠그지 않음")
            return false
        } }
        if (unlockedAt == 0L) return true                              // 이 프로세스에서 아직 한 번도 안 풂
        // Example: with unlockedAt = 1000, backgroundAt = 5000 and now = 70_000, the gap is 65_000
        // > 60_000, so it locks. If backgroundAt is older than unlockedAt, it never locks.
        return backgroundAt > unlockedAt && System.currentTimeMillis() - backgroundAt > 60_000 // 1분 넘게 떠 있었음
    }

    fun onBackground() { backgroundAt = System.currentTimeMillis() }
    fun unlockedNow() { unlockedAt = System.currentTimeMillis() }

    // 인증창을 띄운다. 성공 → done(true), 실패·취소 → done(false). 확인 수단 자체가 없으면 done(true).
    fun confirm(activity: FragmentActivity, title: String, done: (Boolean) -> Unit) {
        // A second call while a prompt is open returns without ever calling its done.
        if (prompting) return
        prompting = true
        val executor: Executor? = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                prompting = false; unlockedNow(); done(true)
            }
            override fun onAuthenticationError(code: Int, errString: CharSequence) {
                prompting = false
                // 이 기기에서 확인 자체가 불가능한 상태면 그냥 열어 둔다.
                // (그대로 두면 잠그지도·열지도 못한 채 묶인다.) 일시적 잠김(너무 많은 시도·잠김)은 안 푼다.
                // 14 = 기기 자격 없음, 11 = 등록된 생체 없음, 12 = 하드웨어 없음, 1 = 하드웨어 사용 불가
                val impossible = code == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL ||
                    code == BiometricPrompt.ERROR_NO_BIOMETRICS ||
                    code == BiometricPrompt.ERROR_HW_NOT_PRESENT ||
                    code == BiometricPrompt.ERROR_HW_UNAVAILABLE
                if (impossible) {
                    Store.addLog("warn", "android", "앱 잠금: 확인 수단 없음($code) → 열어 줌")
                    unlockedNow()                       // 이 프로세스 동안은 묻지 않는다
                }
                // Cancel, lockout and other errors give false. Example: code 11 logs a warning,
                // marks the process unlocked and gives true.
                done(impossible)
            }
        }
        if (executor == null) throw IllegalArgumentException("Executor must not be null.")
        // The executor and callback are attached before the prompt is shown, so its result reaches
        // this callback.
        val prompt = BiometricPrompt(activity, executor, callback)
        // If showing the prompt throws, prompting is reset and done(false) is called, so guard
        // closes the activity.
        try {
            val info = BiometricPrompt.PromptInfo.Builder()
            info.setTitle(title)
            info.setSubtitle("Glide")
            // Uses the same mask as available, so the prompt accepts exactly the means that were
            // checked.
            info.setAllowedAuthenticators(33023)
            prompt.authenticate(info.build())
        } catch (e: Exception) { prompting = false; Store.addLog("warn", "android", "앱 잠금 확인 창을 띄우지 못함: ${e.message}"); done(false) }
    }

    // 켜져 있고 지금 잠금이 필요하면 확인창을 띄우고, 실패하거나 취소하면 대상(activity)을 닫는다.
    fun guard(activity: FragmentActivity) {
        // Skipping while prompting keeps repeated resumes from stacking prompts.
        if (!needed() || prompting) return
        confirm(activity, "Glide 잠금 해제") { ok -> if (!ok) activity.finish() }
    }
}
