/*
 * The invite-code licence. A licence server answers JSON over HTTPS; each call runs on a worker
 * thread and hands its result to the main thread. The server's answer (kind, name, device, revoked
 * flag, admin URL) is kept in Store under "license", and current/revoked/adminUrl read it back.
 */
package app.glide

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/** 초대 코드 라이선스. 서버 답을 Store 에 두고 읽는다. */
object License {
    data class Lic(val kind: String, val name: String, val dev: String)

    private const val API = "https://license.example-dev.workers.dev/v1"
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** The gate is on whenever a licence server is set. */
    fun configured(): Boolean = API.isNotEmpty()

    private fun record(): JSONObject? = Store.getString("license")?.let { try { JSONObject(it) } catch (_: Exception) { null } }

    /** The stored licence of this device; a record made for another device does not count. */
    fun current(ctx: Context): Lic? {
        val r = record() ?: return null
        val lic = Lic(r.optString("kind"), r.optString("name"), r.optString("dev"))
        return if (lic.kind.isNotEmpty() && lic.dev == devId(ctx)) lic else null
    }

    fun revoked(): Boolean = record()?.optBoolean("revoked") == true
    fun adminUrl(): String? = record()?.optString("admin")?.ifEmpty { null }

    fun devId(ctx: Context): String =
        Store.getString("devId") ?: UUID.randomUUID().toString().also { Store.putString("devId", it) }

    /** 8 upper-case characters, enough to tell devices apart when reading them out. */
    fun shortDev(dev: String): String = dev.replace("-", "").take(8).uppercase()

    fun model(ctx: Context): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun appVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /** POST body to API/path; the server's JSON, or {ok:false,error:"network"} when it can't be reached. */
    private fun call(path: String, body: JSONObject): JSONObject = try {
        val con = URL("$API/$path").openConnection() as HttpURLConnection
        con.connectTimeout = 10_000; con.readTimeout = 15_000
        con.requestMethod = "POST"; con.doOutput = true
        con.setRequestProperty("Content-Type", "application/json")
        try {
            con.outputStream.use { it.write(body.toString().toByteArray()) }
            val stream = if (con.responseCode < 400) con.inputStream else con.errorStream
            JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
        } finally { con.disconnect() }
    } catch (_: Exception) { JSONObject().put("ok", false).put("error", "network") }

    private fun async(path: String, body: JSONObject, done: (JSONObject) -> Unit) {
        io.execute { val r = call(path, body); main.post { done(r) } }
    }

    /** Keeps the server's licence answer so current/revoked/adminUrl read it back. */
    private fun save(ctx: Context, r: JSONObject): Lic? {
        if (!r.optBoolean("ok") || r.optString("kind").isEmpty()) return null
        Store.putString("license", JSONObject().put("kind", r.optString("kind")).put("name", r.optString("name"))
            .put("dev", devId(ctx)).put("revoked", r.optBoolean("revoked")).put("admin", r.optString("admin")).toString())
        return current(ctx)
    }

    private fun ident(ctx: Context) = JSONObject().put("dev", devId(ctx)).put("model", model(ctx)).put("app", appVersion(ctx))

    /** Redeems an invite code: (licence, null) or (null, error code). */
    fun redeemAsync(ctx: Context, code: String, done: (Lic?, String?) -> Unit) =
        async("redeem", ident(ctx).put("code", code)) { r -> val lic = save(ctx, r); done(lic, if (lic == null) r.optString("error", "denied") else null) }

    /** Asks the owner to approve this device; null means the request was taken. */
    fun requestAsync(ctx: Context, name: String, note: String, done: (String?) -> Unit) =
        async("request", ident(ctx).put("name", name).put("note", note)) { r -> done(if (r.optBoolean("ok")) null else r.optString("error", "denied")) }

    /** This device's status on the server: (licence, null) once granted, else (null, code such as "pending"). */
    fun statusAsync(ctx: Context, done: (Lic?, String?) -> Unit) =
        async("status", ident(ctx)) { r -> val lic = save(ctx, r); done(lic, if (lic == null) r.optString("error", "denied") else null) }

    /** Sends a bug report; null means sent, else a code ("too_many", "no_license", "no_text", "network", …). */
    fun reportAsync(payload: JSONObject, done: (String?) -> Unit) =
        async("report", payload) { r -> done(if (r.optBoolean("ok")) null else r.optString("error", "denied")) }
}
