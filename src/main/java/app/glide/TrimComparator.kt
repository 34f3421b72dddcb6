/*
 * Compares two vids by the played time in the given index. A missing entry or field counts as 0,
 * so it sorts first.
 */
package app.glide

import java.util.Comparator

import org.json.JSONObject

/** 오래 안 들은 곡부터 지우는 순서. */
class TrimComparator(val ix: JSONObject) : Comparator<String> {
    override fun compare(x: String, y: String): Int {
        val px = ix.optJSONObject(x)?.optLong("played") ?: 0L
        val py = ix.optJSONObject(y)?.optLong("played") ?: 0L
        return px.compareTo(py)
    }
}
