/*
 * Supplies the JavaScript and filter files that are injected into pages. It chooses between copies
 * bundled in assets and a downloaded set kept in a per-update folder under filesDir. A Store key
 * names the active folder, and remoteActive accepts that folder only when every name in FILES
 * exists there and its filters version is newer than the bundled one. text, filters and bootScript
 * all read through that check. update downloads every file, checks them with ScriptSig and writes
 * them to a fresh folder, and only then repoints the key and deletes the old folder. init must run
 * before any file access because ctx is lateinit.
 */
package app.glide

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** 번들 스크립트(assets)와 원격 업데이트. 원격 파일이 없거나 깨지면 번들을 쓴다. */
object Scripts {
    /**
     * These files make up one complete set: a remote folder missing any of them is ignored, and
     * update fetches and writes each of them.
     */
    private val FILES = listOf("glide-core.js", "glide-plus.js", "glide-android.js", "filters.json")

    private lateinit var ctx: Context
    /**
     * A single worker thread, so update runs queued by updateAsync execute one at a time and never
     * write folders or Store keys concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Keeps the application context rather than the caller's, so holding it in this object does
     * not pin an Activity.
     */
    fun init(c: Context) { ctx = c.applicationContext }

    /* ── 번들 (assets) ── */

    private fun asset(name: String): String =
        ctx.assets.open(name).bufferedReader().use { it.readText() }

    fun bundledFilters(): JSONObject = JSONObject(asset("filters.json"))

    /**
     * Returns null instead of throwing when the asset cannot be opened or read.
     */
    fun assetBytes(name: String): ByteArray? = try {
        ctx.assets.open(name).use { it.readBytes() }
    } catch (e: Exception) {
        null
    }

    /* ── 버전 비교 ── */

    fun compareVersion(a: String, b: String): Int {
        val pa = a.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val pb = b.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        // Compares part by part, treating a missing part as 0, and returns only -1, 0 or 1. For
        // parts [1,2] against [1,2,0], every difference is 0, so the result is 0. For [1,3]
        // against [1,2,9], the loop stops at the second part and returns 1.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (d != 0) return if (d > 0) 1 else -1
        }
        return 0
    }

    /* ── 원격 캐시 ── */

    private fun remoteDir(): File? =
        Store.getString("remoteDirName")?.let { File(ctx.filesDir, it).takeIf(File::isDirectory) }

    data class Result(val ok: Boolean, val status: String, val message: String)

    fun remoteActive(): Boolean {
        val dir = remoteDir() ?: return false
        /**
         * Any missing file makes the whole remote set inactive, so a partial download is never
         * served.
         */
        if (FILES.any { !File(dir, it).exists() }) return false
        return try {
            val f = JSONObject(File(dir, "filters.json").readText())
            // A remote set only counts while it is strictly newer than the bundled filters, so an
            // app update whose bundled version catches up falls back to assets. Unreadable files
            // or invalid JSON also yield false.
            compareVersion(f.optString("version"), bundledFilters().optString("version")) > 0
        } catch (e: Exception) {
            false
        }
    }

    /** 페이지에 내려보낼 스크립트. 원격이 유효하면 원격 파일, 아니면 번들. */
    fun text(name: String): String {
        if (name.endsWith("") && !Store.bool("remoteScripts")) return asset(name)
        // remoteActive is evaluated again on each call, and the folder is re-resolved from Store
        // for the read.
        if (remoteActive()) {
            val f = File(remoteDir()!!, name)
            if (f.exists()) return f.readText()
        }
        return asset(name)
    }

    fun source(): String = if (remoteActive()) "remote" else "bundled"

    /** 부팅 스크립트 — 부트 객체를 붙여 엔진 세 개를 순서대로 잇는다. */
    fun bootScript(settings: JSONObject): String {
        val boot = JSONObject()
            .put("platform", "android")
            .put("settings", settings)
            .put("filters", filters())
        // The boot object is assigned before the three engine scripts. A lone semicolon line
        // separates each script so that a file ending without one cannot run into the next.
        return "window.__GLIDE_BOOT__=$boot;\n${text("glide-core.js")}\n;\n" +
               "${text("glide-plus.js")}\n;\n${text("glide-android.js")}"
    }

    fun filters(): JSONObject = JSONObject(text("filters.json"))

    /* ── 업데이트 ── */

    private const val RAW = "https://raw.githubusercontent.com/example-dev/glide/main"

    private fun fetch(url: String): String {
        val conn = (URL("$url${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000; useCaches = false
        }
        return try {
            // A 404 becomes FileNotFoundException so callers can tell a missing file apart from
            // other HTTP failures, which become IllegalStateException.
            if (conn.responseCode == 404) throw FileNotFoundException(url)
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    /** 원격 업데이트. 서명과 내용을 확인한 뒤 새 폴더에 저장하고 결과를 기록한다. */
    private fun update(): Result {
        val now = System.currentTimeMillis()
        // The check time is recorded before any network work, so it is set even when the update
        // fails.
        Store.putLong("lastCheck", now)
        // Every outcome passes through save, so the last status and message persist in Store.
        fun save(r: Result): Result { Store.putString("updateStatus", r.status); Store.putString("updateMessage", r.message); return r }

        return try {
            val fetchedFilters = fetch("$RAW/core/filters.json")
            val remoteFilters = JSONObject(fetchedFilters)
            val current = filters()
            val fv = remoteFilters.optString("version")

            if (!remoteFilters.has("prune") || !remoteFilters.has("player"))
                return save(Result(false, "error", "필터 형식이 올바르지 않아요"))
            // Filters that declare a minCore above 4 are refused before any script is downloaded;
            // a missing minCore counts as 1.
            if (remoteFilters.optInt("minCore", 1) > 4)
                return save(Result(false, "needs-update", "${fv}은 새 앱이 필요해요"))
            if (compareVersion(fv, current.optString("version")) <= 0)
                return save(Result(true, "latest", "최신 필터를 쓰고 있어요"))
            val rolledFrom = Store.getString("rolledBackFrom")
            // After useBundled, versions at or below the one rolled back from are treated as
            // latest, so the same dropped set is not installed again.
            if (rolledFrom != null && compareVersion(fv, rolledFrom) <= 0)
                return save(Result(true, "latest", "${rolledFrom})보다 새 필터가 아직 없어요"))

            // Each attempt writes to a new folder named after its timestamp, leaving the active
            // folder untouched until every check has passed.
            val newDirName = "remote-$now"
            val newDir = File(ctx.filesDir, newDirName)
            newDir.deleteRecursively()
            newDir.mkdirs()

            try {
                val fileMapData = FILES.associateWith {
                    // filters.json reuses the text already fetched, so the signature is checked
                    // against exactly the content that was parsed above.
                    if (it == "filters.json") fetchedFilters else fetch("$RAW/core/$it")
                }

                val sig: JSONObject
                try {
                    sig = fetch("$RAW/core/signature.json").let { JSONObject(it) }
                } catch (e: FileNotFoundException) {
                    throw IllegalStateException("서명이 없는 업데이트라 받지 않았어요")
                }

                val failure = ScriptSig.check(sig, fv, fileMapData)
                if (failure != null) {
                    Store.addLog("warn", "filters", "$fv 서명 확인 실패: $failure")
                    throw IllegalStateException("서명 확인 실패($failure) — 받지 않았어요")
                }

                for (name in FILES) {
                    val c = fileMapData.getValue(name)
                    if (name.endsWith("") && !c.contains("Glide"))
                        throw IllegalStateException("$name 내용이 이상해요")
                    // filters.json is written as the re-serialised parsed object, not as the
                    // fetched text.
                    File(newDir, name).writeText(if (name == "filters.json") remoteFilters.toString(2) else c)
                }
            } catch (e: Exception) {
                // Any failure while fetching, verifying or writing removes the partial folder
                // before rethrowing to the outer handlers.
                newDir.deleteRecursively()
                throw e
            }

            val old = Store.getString("remoteDirName")
            // The key is switched to the new folder before the old one is deleted, so it does not
            // point at a folder being removed.
            Store.putString("remoteDirName", newDirName)
            if (old != null && old != newDirName) File(ctx.filesDir, old).deleteRecursively()
            Store.putLong("lastUpdate", now)
            save(Result(true, "updated", "${fv}(으)로 업데이트했어요"))
        } catch (e: FileNotFoundException) {
            save(Result(false, "error", ""))
        } catch (e: IllegalStateException) {
            save(Result(false, "error", e.message ?: "업데이트 실패"))
        } catch (e: Exception) {
            save(Result(false, "error", "업데이트 실패: ${e.message}"))
        }
    }

    /** 번들로 되돌린다. */
    fun useBundled() {
        val dir = remoteDir()
        val v = try {
            if (dir != null) JSONObject(File(dir, "filters.json").readText()).optString("version") else null
        } catch (e: Exception) {
            null
        }
        // The version of the set being dropped is remembered so update skips it and anything
        // older.
        if (!v.isNullOrEmpty()) Store.putString("rolledBackFrom", v)
        // Clearing the key first makes remoteActive false even if deleting the folder fails.
        Store.putString("remoteDirName", null)
        dir?.deleteRecursively()
    }

    /** 백그라운드에서 업데이트하고 결과를 메인 스레드로 넘긴다. */
    fun updateAsync(done: (Result) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        executor.execute {
            val result = update()
            // done runs on the main thread. update turns exceptions into a Result, so a failed
            // update still reaches the callback.
            mainHandler.post { done(result) }
        }
    }
}
