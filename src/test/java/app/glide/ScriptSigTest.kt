/*
 * Builds a manifest signed with a freshly generated EC key and checks that ScriptSig.check returns
 * null for it. Each mismatch gets its own message: a changed body, a key other than the signing
 * one, another version, or a missing file.
 */
package app.glide

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScriptSigTest {
    private val bodies = mapOf("glide-core.js" to "core", "glide-plus.js" to "plus",
        "glide-android.js" to "android", "filters.json" to "{}")
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    /**
     * Passed to check as the X.509-encoded public key in Base64.
     */
    private val pub = Base64.getEncoder().encodeToString(keys.public.encoded)

    private fun manifest(version: String): JSONObject {
        val files = JSONObject()
        // The signed text is a fixed header line, then the version line, then one "name hash" line
        // per file in the map's insertion order. Changing any body or the version therefore
        // changes what was signed.
        val payload = StringBuilder("glide-scripts-v1\n$version\n")
        for ((name, body) in bodies) {
            files.put(name, ScriptSig.sha256(body)); payload.append("$name ${ScriptSig.sha256(body)}\n")
        }
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private); update(payload.toString().toByteArray()); sign()
        }
        return JSONObject().put("version", version).put("files", files).put("sig", Base64.getEncoder().encodeToString(sig))
    }

    @Test fun signedPayloadPassesAndTamperingIsRefused() {
        val m = manifest("7")
        assertNull(ScriptSig.check(m, "7", bodies, pub))
        assertEquals("glide-plus.js 내용이 서명과 달라요", ScriptSig.check(m, "7", bodies + ("glide-plus.js" to "evil"), pub))
        assertEquals("서명이 맞지 않아요", ScriptSig.check(m, "7", bodies))             // the maker's key did not sign it
        assertEquals("서명 버전이 달라요", ScriptSig.check(m, "8", bodies, pub))
        assertEquals("filters.json 을 받지 못했어요", ScriptSig.check(m, "7", bodies - "filters.json", pub))
    }
}
