/*
 * Tests Blocker on a "network" JSON section. Domain blocks match a host or any subdomain, compared
 * case-insensitively and by whole labels. "||host/path" filters block or redirect, and allow
 * filters override them. The config also holds an empty domain, a bare "||", text without "||" and
 * a non-object redirect entry; none of these stop the valid rules from matching. An empty config
 * matches nothing.
 */
package app.glide

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BlockerTest {
    private val blocker = Blocker(JSONObject("""{"network":{
        "blockDomains":["DoubleClick.net",""],
        "blockUrlFilters":["||youtube.com/api/stats/ads","||","not-a-filter"],
        "allowUrlFilters":["||youtube.com/api/stats/ads/keep"],
        "redirects":[{"urlFilter":"||imasdk.googleapis.com/js","resource":"noop.js"},"x"]}}"""))

    @Test fun blocksAdHostsAndLetsOthersThrough() {
        // The rule was written "DoubleClick.net" and the host is upper-cased, yet it matches, and
        // the Block action reports the domain in lower case.
        assertEquals(Blocker.Action.Block("doubleclick.net"), blocker.match("ad.g.DOUBLECLICK.net", "/pagead"))
        assertNull(blocker.match("m.youtube.com", "/watch"))
    }

    @Test fun rulesApplyInOrderAndMatchWholeLabels() {
        assertNull(blocker.match("xdoubleclick.net", "/"))                                       // not a subdomain
        // The query string after the filter's path does not prevent a match, so the filter acts as
        // a prefix of host plus path.
        assertEquals(Blocker.Action.Block("||youtube.com/api/stats/ads"), blocker.match("www.youtube.com", "/api/stats/ads?x=1"))
        assertNull(blocker.match("www.youtube.com", "/api/stats/ads/keep"))                     // allow wins
        // The host part ignores case, but "/API" does not match "/api".
        assertNull(blocker.match("www.youtube.com", "/API/stats/ads"))                          // paths keep their case
        // Redirect carries both the filter text and the resource named in its rule.
        assertEquals(Blocker.Action.Redirect("||imasdk.googleapis.com/js", "noop.js"),
            blocker.match("imasdk.googleapis.com", "/js/sdkloader/ima3.js"))
        assertNull(Blocker(JSONObject("{}")).match("doubleclick.net", "/"))
    }
}
