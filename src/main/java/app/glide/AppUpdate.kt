/*
 * Checks a remote JSON manifest for a newer build of this app, stores it, notifies the user once
 * per version, and on request downloads, verifies and hands the APK to PackageInstaller.
 * checkAsync and install both queue work on one single-thread executor, so a check and an install
 * never overlap. Each posts its logs, notifications and callbacks back to the main looper. The
 * stored manifest text is the shared state: checkInBackground writes it, and available reads it
 * and compares it with the installed version code. An install runs download, then verify, then
 * commit; the first throw stops the rest and is reported as a message, and the final outcome
 * arrives later in StatusReceiver.
 */
package app.glide

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/** 앱(APK) 업데이트 — app.json 매니페스트로 새 버전을 확인해 알리고, APK를 받아 검증한 뒤 설치 세션으로 넘긴다. */
object AppUpdate {
    /**
     * Parsed manifest entry. sha256 is held as lowercase hex, and a size of 0 means the manifest
     * gave none, which turns off the size check and the progress fallback.
     */
    data class Info(
        val code: Long,
        val name: String,
        val apk: String,
        val sha256: String,
        val size: Long,
        val notes: List<String>,
    )

    /**
     * Set while an install's background work runs; install returns at once while it is true, so
     * repeated taps are ignored. It is written only in install and in the result posted to main.
     */
    @Volatile var busy = false
        private set
    /**
     * One worker thread, so checks and installs run one at a time in call order.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * longVersionCode is read on API 28 and later; older releases only expose the int versionCode.
     */
    fun currentCode(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    private const val MANIFEST =
        "https://raw.githubusercontent.com/example-owner/glide/main/app.json"

    /** 매니페스트를 백그라운드에서 받아 저장하고, 결과(새 버전·오류)는 메인 스레드 콜백으로 알린다.
     *  [notify] 가 true 면 새 버전마다 한 번 알림을 띄운다. */
    fun checkAsync(ctx: Context, notify: Boolean, onResult: ((Info?, String?) -> Unit)? = null) {
        // The application context is captured so the queued task keeps no Activity alive.
        val app = ctx.applicationContext
        io.execute { checkInBackground(app, notify, onResult) }
    }

    /** 매니페스트를 받아 저장한 뒤, 로그·알림·콜백은 메인 스레드에서 처리한다. */
    private fun checkInBackground(app: Context, notify: Boolean, onResult: ((Info?, String?) -> Unit)?) {
        var error: String? = null
        try {
            // Network and HTTP errors land in the catch below and leave the previously stored
            // manifest untouched.
            val raw = JSONObject(fetchText(MANIFEST))
            // parse throws when versionCode, versionName, apk or sha256 is missing, so a malformed
            // manifest never replaces the stored one.
            parse(raw) // 파싱으로 형식만 검증하고 원문을 저장한다
            Store.putString("appUpdate", raw.toString())
            Store.putLong("appUpdateCheck", System.currentTimeMillis())
        } catch (e: Exception) {
            error = "앱 업데이트 확인 실패: " + (e.message ?: e.javaClass.simpleName)
        }
        // Read whether or not the fetch failed, so an update known from an earlier successful
        // check is still reported.
        val info = available(app)
        main.post {
            val msg = error
            if (msg != null) {
                Store.addLog("warn", "android", msg)
            }
            if (info != null && notify) {
                // Keyed on versionName: another check for the same name posts nothing, while any
                // different name notifies again.
                if (Store.getString("appUpdateNotified") != info.name) {
                    Store.putString("appUpdateNotified", info.name)
                    notifyAvailable(app, info)
                    Store.addLog("info", "android", "새 앱 버전 ${info.name} 있음")
                }
            }
            onResult?.invoke(info, error)
        }
    }

    private fun notifyAvailable(context: Context, info: Info) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel("updates", "앱 업데이트", NotificationManager.IMPORTANCE_DEFAULT)
        channel.setShowBadge(true)
        nm.createNotificationChannel(channel)
        // Tapping opens SettingsActivity with installUpdate set; FLAG_IMMUTABLE keeps these extras
        // fixed.
        val open = PendingIntent.getActivity(
            context, 21,
            Intent(context, SettingsActivity::class.java)
                .putExtra("installUpdate", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Example: notes ["Faster sync","Fixes"] become two bullet lines. With no notes, both the
        // short and the expanded text fall back to the tap-to-install prompt.
        val notes = info.notes.joinToString("\n") { "• $it" }
        val notification = NotificationCompat.Builder(context, "updates")
            .setSmallIcon(R.drawable.ic_stat_glide)
            .setContentTitle("Glide ${info.name} 업데이트")
            .setContentText(info.notes.firstOrNull() ?: "눌러서 설치")
            .setStyle(NotificationCompat.BigTextStyle().bigText(if (notes.isNotEmpty()) notes else "눌러서 설치"))
            .setColor(context.getColor(R.color.brand_cobalt))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A fixed id means a newer announcement replaces the old one. Without notification
        // permission, notify throws SecurityException, which is dropped so the check still
        // completes.
        try {
            NotificationManagerCompat.from(context).notify(11, notification)
        } catch (_: SecurityException) {
        }
    }

    /** 설치 세션의 결과를 받아 확인 화면을 띄우거나 로그로 남긴다. */
    class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status defaults to STATUS_FAILURE, so it falls through to the generic
            // failure log.
            val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE,
            )
            // The system wants user confirmation, and the app must launch the wrapped intent
            // itself. NEW_TASK is required because a receiver context has no task.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                val confirm: Intent? =
                    if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    try {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(confirm)
                    } catch (e: Exception) {
                        Store.addLog(
                            "warn", "android",
                            "설치 확인 화면을 열지 못함: ${e.message}",
                        )
                    }
                }
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                Store.addLog("info", "android", "앱 업데이트 설치 완료")
            } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                Store.addLog("info", "android", "앱 업데이트 설치를 취소함")
            } else {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Store.addLog("warn", "android", "앱 업데이트 설치 실패 ($status): $msg")
            }
        }
    }

    /** 저장해 둔 매니페스트에서 현재보다 새 버전, 없으면 null (오프라인 안전). */
    fun available(ctx: Context): Info? {
        // Returns null if no manifest was ever saved or if the stored text no longer parses.
        val raw = Store.getString("appUpdate") ?: return null
        val info = try {
            parse(JSONObject(raw))
        } catch (_: Exception) {
            return null
        }
        // Example: a stored code of 42 with 41 installed returns the Info; a stored 41 or lower
        // returns null.
        return if (info.code > currentCode(ctx)) info else null
    }

    /** 새 버전을 받아 설치 세션으로 넣는다 — 진행 상황과 결과 문구는 Main 에서 [progress] 로 알린다.
     *  설치 허용이 없으면 설정 화면으로 보낸다. */
    fun install(activity: Activity, info: Info, progress: (String) -> Unit) {
        if (busy) return
        // Without the unknown-sources permission, the user is sent to that settings page and must
        // tap again afterwards. busy stays false, so the retry is accepted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            progress("설치 허용이 필요해요: 다음 화면에서 '이 출처 허용'을 켜고 돌아와 다시 눌러 주세요")
            try {
                activity.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.packageName),
                ))
            } catch (_: Exception) {
                progress("설정 → 애플리케이션 → Glide → '출처를 알 수 없는 앱 설치'를 허용해 주세요")
            }
            return
        }
        // Set before the task is queued, so an immediate second tap already sees it.
        busy = true
        progress("받는 중…")
        val app = activity.applicationContext
        io.execute { installInBackground(app, info, progress) }
    }

    /** 다운로드·검증·설치 커밋은 네트워크 I/O 라 백그라운드에서만 수행한다 — 진행/결과는 Main 으로. */
    private fun installInBackground(app: Context, info: Info, onResult: (String) -> Unit) {
        // The file name carries versionName, and download deletes every other file in this folder,
        // so at most one APK stays cached.
        val apk = File(app.cacheDir, "update/glide-${info.name}.apk")
        val error = try {
            // Progress arrives on the worker thread and is reposted so the callback always runs on
            // main.
            download(info, apk) { p ->
                main.post { onResult("받는 중… $p%") }
            }
            verify(app, info, apk)
            main.post { onResult("설치 준비 중…") }
            commit(app, apk)
            // Once commit returns, the session holds its own copy of the bytes. Success here only
            // means the session was committed; the real outcome goes to StatusReceiver.
            apk.delete()
            null
        } catch (e: Exception) {
            // Any failure, including a partial download or a failed check, removes the file.
            apk.delete()
            e.message ?: e.javaClass.simpleName
        }
        main.post {
            // Cleared before reporting so the callback can offer a retry.
            busy = false
            if (error != null) {
                Store.addLog("warn", "android", "앱 업데이트 실패: $error")
                onResult("업데이트 실패: $error")
            } else {
                onResult("설치 화면을 확인해 주세요")
            }
        }
    }

    // ── 내부 ─────────────────────────────────────────────────────────
    private const val MAX_APK_BYTES = 200L shl 20 // 200MB를 넘는 파일은 받지 않음
    /**
     * Up to five redirect hops are followed; a sixth 3xx ends the loop and fails below with its
     * HTTP code.
     */
    private const val MAX_REDIRECTS = 5

    /**
     * Only versionCode, versionName, apk and sha256 are required; size defaults to 0 and missing
     * notes to an empty list.
     */
    private fun parse(o: JSONObject): Info = Info(
        code = o.getLong("versionCode"),
        name = o.getString("versionName"),
        apk = o.getString("apk"),
        sha256 = o.getString("sha256").lowercase(),
        size = o.optLong("size", 0),
        notes = o.optJSONArray("notes")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList(),
    )

    private fun fetchText(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Any status but 200 throws with the code, and finally still disconnects.
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun download(info: Info, dest: File, onProgress: (Int) -> Unit) {
        dest.parentFile?.mkdirs()
        // 이전에 받아 둔 APK는 지금 받는 파일만 남기고 치운다
        dest.parentFile?.listFiles()?.forEach { f -> if (f != dest) f.delete() }
        var conn = URL(info.apk).openConnection() as HttpURLConnection
        // Automatic following is off so every hop passes the https check in the loop.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 20000
        conn.readTimeout = 30000
        var hops = 0
        // 리다이렉트는 직접 따라가며 https 만 허용한다
        while (conn.responseCode in 300..399 && hops++ < MAX_REDIRECTS) {
            val next = conn.getHeaderField("Location")
                ?: throw IllegalStateException("이동 주소 없음")
            conn.disconnect()
            // A relative Location is resolved against the current URL, and a hop that leaves https
            // throws before connecting.
            val nextUrl = URL(conn.url, next).also {
                if (it.protocol != "https") throw IllegalStateException("안전하지 않은 주소")
            }
            conn = nextUrl.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 20000
            conn.readTimeout = 30000
        }
        if (conn.responseCode != 200) {
            conn.disconnect()
            throw IllegalStateException("HTTP ${conn.responseCode}")
        }
        try {
            // The server's length is used first and the manifest size second; if neither is known,
            // no progress is reported.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.size
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var written = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        // Checked after each write, so the file can pass the 209,715,200-byte
                        // limit by at most one 64 KB buffer before the throw; the caller then
                        // deletes it.
                        if (written > MAX_APK_BYTES) {
                            throw IllegalStateException("파일이 너무 큼")
                        }
                        if (total > 0) {
                            // Example: total 10,000,000 and written 65,536 give 0. onProgress
                            // fires only when the whole percent changes, so at most about 101
                            // posts.
                            val pct = (written * 100 / total).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun verify(context: Context, info: Info, file: File) {
        // The cheapest check comes first; a manifest size of 0 skips it.
        if (info.size > 0 && file.length() != info.size) {
            throw IllegalStateException("파일 크기가 다름")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, matching the lowercased manifest value.
        val got = digest.digest().joinToString("") { "%02x".format(it) }
        if (got != info.sha256) {
            throw IllegalStateException("파일 확인값이 다름 (받다가 손상됐을 수 있음)")
        }
        val pm = context.packageManager
        // GET_SIGNING_CERTIFICATES fills signingInfo on API 28+, and GET_SIGNATURES fills
        // signatures on older releases; signatures reads the matching field.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val newInfo = pm.getPackageArchiveInfo(file.path, flags)
            ?: throw IllegalStateException("APK를 읽을 수 없음")
        if (newInfo.packageName != context.packageName) {
            throw IllegalStateException("다른 앱의 파일")
        }
        val newCode = if (Build.VERSION.SDK_INT >= 28) newInfo.longVersionCode
        else @Suppress("DEPRECATION") newInfo.versionCode.toLong()
        // Rejects an APK whose own version code is not above the installed one, whatever the
        // manifest claimed.
        if (newCode <= currentCode(context)) {
            throw IllegalStateException("이미 최신 버전")
        }
        // 서명 키가 같아야만 설치된다(PackageInstaller 기본 동작) — 여기서 미리 걸러 낸다.
        val installed = pm.getPackageInfo(context.packageName, flags)
        val a = signatures(installed)
        // 새 APK 서명을 못 읽었으면 GET_SIGNATURES 로 다시 읽는다
        val b = signatures(newInfo).ifEmpty {
            @Suppress("DEPRECATION")
            signatures(pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: newInfo)
        }
        // Sets compare by content, so the order of signers does not matter.
        if (b.isNotEmpty() && a.isNotEmpty() && a != b) {
            throw IllegalStateException("서명 키가 다름")
        }
    }

    /**
     * Each signer certificate becomes a SHA-256 hex string; missing signer data gives an empty
     * set.
     */
    private fun signatures(pi: PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= 28) {
            pi.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") pi.signatures
        } ?: return emptySet()
        return sigs.map { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    private fun commit(context: Context, apk: File) {
        val pi = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            // Limits the session to this app's own package.
            setAppPackageName(context.packageName)
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31+ the system may finish the update without a prompt; otherwise
                // StatusReceiver gets PENDING_USER_ACTION.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = pi.createSession(params)
        try {
            pi.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // fsync flushes the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
                // On API 31+ FLAG_MUTABLE is needed because the installer adds status extras to
                // this intent when it fires.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) {
                    @Suppress("WrongConstant")
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                })
                // Using the session id as the request code gives each session its own
                // PendingIntent.
                val intent = PendingIntent.getBroadcast(
                    context, sessionId,
                    Intent(context, StatusReceiver::class.java).setAction("app.glide.UPDATE_STATUS"),
                    flags,
                )
                session.commit(intent.intentSender)
            }
        } catch (e: Exception) {
            // Abandoning releases the half-written session; its own failure is ignored so the
            // original error reaches installInBackground.
            try { pi.abandonSession(sessionId) } catch (_: Exception) {}
            throw e
        }
    }

}
