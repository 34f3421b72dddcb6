/*
 * Verifies downloaded script bodies against a manifest. An ECDSA signature covers a text payload
 * made of the version and each file's sha256, and then each body's hash must match its listed
 * entry. check returns null on success or a reason string at the first failure, and sha256 is the
 * shared hashing rule.
 */
package app.glide

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import org.json.JSONObject

/**
 * 내려받은 스크립트들을 서명된 매니페스트의 sha256 목록과 대조해 검증해요.
 */
object ScriptSig {
    private val SIGNED = listOf("glide-core.js", "glide-plus.js", "glide-android.js", "filters.json")

    /** null = 통과 (서명이 매니페스트와 맞고, 내려받은 내용도 매니페스트 목록과 일치). 아니면 이유 문자열. */
    fun check(manifest: JSONObject, version: String, bodies: Map<String, String>,
              publicKey: String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETuT7RvUfjXtRsmN1AKC6ChPt8pBUNcEeL6qb/VU021mCbcOQxlWWR3vtkz6Qj0LbXCPkYy9foLLsZdfbMmAC/g=="): String? {
        val files = manifest.optJSONObject("files") ?: return "서명 목록이 없어요"
        if (manifest.optString("version") != version) return "서명 버전이 달라요"
        // The payload is a tag line, the version, then "name sha" for each file in SIGNED order,
        // each line ending in a newline; the signer must produce exactly these bytes.
        val payload = buildString {
            appendLine("glide-scripts-v1")
            appendLine(version)
            for (name in SIGNED) {
                val sha = files.optString(name)
                // optString gives "" for a missing name, so each entry must be exactly 64 hex
                // characters.
                if (sha.length != 64) return "서명 목록에 $name 이 없어요"
                appendLine("$name $sha")
            }
        }
        val valid = try {
            val pub = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub); update(payload.toByteArray()); verify(Base64.getDecoder().decode(manifest.optString("sig")))
            }
        } catch (e: Exception) {
            false
        }
        if (!valid) return "서명이 맞지 않아요"
        for (name in SIGNED) {
            val body = bodies[name] ?: return "$name 을 받지 못했어요"
            // The comparison is exact and case-sensitive, so an uppercase hex entry fails.
            if (sha256(body) != files.optString(name)) return "$name 내용이 서명과 달라요"
        }
        return null
    }

    /** CRLF→LF 로 바꾼 뒤의 sha256 (소문자 16진수). */
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.replace("\r\n", "\n").toByteArray())
            .joinToString("") { "%02x".format(it) }
}
