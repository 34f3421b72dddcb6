/*
 * Builds URL filter rules from a JSON object and decides, for a host and path, whether a request
 * is redirected or blocked. The constructor reads the network section's blockDomains,
 * blockUrlFilters, allowUrlFilters and redirects lists. It keeps only filters of the ||host/path
 * form that parse can read. match then checks allow rules, redirects, blocked domains and block
 * rules in that order and returns the first hit as an Action. It returns null when an allow rule
 * matches or nothing applies. The lists are built once in the constructor and only read
 * afterwards.
 */
package app.glide;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class Blocker {
    /**
     * Rules that exempt a request from every later check, whatever redirect, domain or block rule
     * would also match.
     */
    private final List<UrlRule> allows;
    private final List<UrlRule> blocks;
    /**
     * Lower-cased blocked domains; each one also covers all of its subdomains.
     */
    private final List<String> domains;
    /**
     * Each Pair pairs a parsed UrlRule as first with the resource string from the same redirects
     * entry as second.
     */
    private final List<Pair> redirects;

    /**
     * Result type of match: Block names the domain or raw filter that matched, and Redirect names
     * the raw filter together with its resource.
     */
    public static abstract class Action {

        public static final class Block extends Action {
            private final String rule;

            public Block(String rule) {
                super(null);
                Intrinsics.checkNotNullParameter(rule, "rule");
                this.rule = rule;
            }

            public final String getRule() {
                return this.rule;
            }

            public String toString() {
                return "Block(rule=" + this.rule + ")";
            }

            /**
             * Equality and the hash use only the rule string, so two blocks from the same filter
             * or domain compare equal.
             */
            public int hashCode() {
                return this.rule.hashCode();
            }

            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Block)) {
                    return false;
                }
                Block block = (Block) other;
                if (!Intrinsics.areEqual(this.rule, block.rule)) {
                    return false;
                }
                return true;
            }
        }

        public static final class Redirect extends Action {
            private final String resource;
            private final String rule;

            public Redirect(String rule, String resource) {
                super(null);
                Intrinsics.checkNotNullParameter(rule, "rule");
                Intrinsics.checkNotNullParameter(resource, "resource");
                this.rule = rule;
                this.resource = resource;
            }

            public final String getResource() {
                return this.resource;
            }

            public final String getRule() {
                return this.rule;
            }

            public String toString() {
                return "Redirect(rule=" + this.rule + ", resource=" + this.resource + ")";
            }

            /**
             * The hash combines rule and resource with factor 31, in step with equals, which
             * compares both fields.
             */
            public int hashCode() {
                return (this.rule.hashCode() * 31) + this.resource.hashCode();
            }

            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Redirect)) {
                    return false;
                }
                Redirect redirect = (Redirect) other;
                if (!Intrinsics.areEqual(this.rule, redirect.rule)) {
                    return false;
                }
                if (!Intrinsics.areEqual(this.resource, redirect.resource)) {
                    return false;
                }
                return true;
            }
        }

        /**
         * The nested subclasses reach the private constructor through this one and pass null as
         * the marker.
         */
        public Action(DefaultConstructorMarker marker) {
            this();
        }

        private Action() {
        }
    }

    /**
     * A parsed filter: a lower-cased host, a path prefix that starts with '/', and raw, the
     * original filter text that is reported in actions.
     */
    public static final class UrlRule {
        private final String host;
        private final String path;
        private final String raw;

        public UrlRule(String host, String path, String raw) {
            Intrinsics.checkNotNullParameter(host, "host");
            Intrinsics.checkNotNullParameter(path, "path");
            Intrinsics.checkNotNullParameter(raw, "raw");
            this.host = host;
            this.path = path;
            this.raw = raw;
        }

        public final String getHost() {
            return this.host;
        }

        public final String getPath() {
            return this.path;
        }

        public final String getRaw() {
            return this.raw;
        }

        public String toString() {
            String host = this.host;
            String path = this.path;
            return new StringBuilder("UrlRule(host=").append(host).append(", path=").append(path).append(", raw=").append(this.raw).append(")").toString();
        }

        public int hashCode() {
            return (((this.host.hashCode() * 31) + this.path.hashCode()) * 31) + this.raw.hashCode();
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof UrlRule)) {
                return false;
            }
            UrlRule urlRule = (UrlRule) other;
            if (!Intrinsics.areEqual(this.host, urlRule.host)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.path, urlRule.path)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.raw, urlRule.raw)) {
                return false;
            }
            return true;
        }
    }

    public Blocker(JSONObject filters) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        JSONObject network = filters.optJSONObject("network");
        // A missing network object is treated as empty, which leaves every rule list empty and
        // makes match always return null.
        if (network == null) {
            network = new JSONObject();
        }
        Iterable iterable = BlockerKt.strings(network.optJSONArray("blockDomains"));
        Collection domainList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            // Lower-casing with Locale.ROOT makes the result independent of the device locale;
            // match lower-cases the host the same way.
            String lowerCase = ((String) it.next()).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            domainList.add(lowerCase);
        }
        this.domains = (List) domainList;
        Iterable<String> blockFilters = BlockerKt.strings(network.optJSONArray("blockUrlFilters"));
        Collection blockList = new ArrayList();
        for (String filter : blockFilters) {
            // Filters that parse cannot read are dropped one by one rather than failing the whole
            // load.
            UrlRule rule = parse(filter);
            if (rule != null) {
                blockList.add(rule);
            }
        }
        this.blocks = (List) blockList;
        Iterable<String> allowFilters = BlockerKt.strings(network.optJSONArray("allowUrlFilters"));
        Collection allowList = new ArrayList();
        for (String filter : allowFilters) {
            UrlRule rule = parse(filter);
            if (rule != null) {
                allowList.add(rule);
            }
        }
        this.allows = (List) allowList;
        JSONArray redirectArray = network.optJSONArray("redirects");
        // Covers positions 0 to length-1; a missing redirects array gives an empty range, so the
        // loop body never runs with a null array.
        IntRange range = RangesKt.until(0, (redirectArray != null ? redirectArray.length() : 0));
        Collection redirectList = new ArrayList();
        IntProgressionIterator positions = (IntProgressionIterator) range.iterator();
        while (true) {
            if (!positions.hasNext()) {
                break;
            }
            int position = positions.nextInt();
            Intrinsics.checkNotNull(redirectArray);
            Pair redirect = null;
            // Entries that are not objects, or whose urlFilter does not parse, add nothing to the
            // list.
            JSONObject entry = redirectArray.optJSONObject(position);
            if (entry != null) {
                String optString = entry.optString("urlFilter");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                UrlRule rule = parse(optString);
                if (rule != null) {
                    // optString yields an empty string when resource is absent, so such a redirect
                    // still matches but carries an empty resource.
                    redirect = new Pair(rule, entry.optString("resource"));
                }
            }
            if (redirect != null) {
                redirectList.add(redirect);
            }
        }
        this.redirects = (List) redirectList;
    }

    // allow rules win, then redirects, then blocked domains, then block rules
    public final Action match(String host, String path) {
        boolean allowed;
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(path, "path");
        // Only the host is lower-cased; the path is compared case-sensitively against rule paths.
        String h = host.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(h, "toLowerCase(...)");
        if (this.allows == null || !this.allows.isEmpty()) {
            Iterator it = this.allows.iterator();
            while (true) {
                if (!it.hasNext()) {
                    allowed = false;
                    break;
                }
                if (matches((UrlRule) it.next(), h, path)) {
                    allowed = true;
                    break;
                }
            }
            // A matching allow rule ends the check with null, so allowed requests are never
            // redirected or blocked.
            if (allowed) {
                return null;
            }
        }
        Pair redirect = null;
        // Redirects are tried in array order, and the first match wins.
        for (Pair candidate : this.redirects) {
            if (matches((UrlRule) candidate.getFirst(), h, path)) {
                redirect = candidate;
                break;
            }
        }
        if (redirect != null) {
            // For example, rule ||a.b/js with a matching host x.a.b and path /js/c.js yields
            // Redirect(rule=||a.b/js, resource=the entry's resource).
            return new Action.Redirect(((UrlRule) redirect.getFirst()).getRaw(), (String) redirect.getSecond());
        }
        String domain = null;
        for (String d : this.domains) {
            // A domain matches itself or a host ending in a dot plus the domain, so d = b.c covers
            // b.c and a.b.c but not xb.c.
            if (h.equals(d) || StringsKt.endsWith(h, "." + d, false)) {
                domain = d;
                break;
            }
        }
        if (domain != null) {
            // Here the Block reports the domain string itself, not a filter.
            return new Action.Block(domain);
        }
        for (UrlRule rule : this.blocks) {
            if (matches(rule, h, path)) {
                return new Action.Block(rule.getRaw());
            }
        }
        // Null means no rule of any kind matched.
        return null;
    }

    private final boolean matches(UrlRule rule, String host, String path) {
        // The host must equal the rule host or be a subdomain of it, and the path must start with
        // the rule path. A rule written without a path has '/', so it matches every path that
        // begins with '/'.
        if ((Intrinsics.areEqual(host, rule.getHost()) || StringsKt.endsWith(host, "." + rule.getHost(), false)) && StringsKt.startsWith(path, rule.getPath(), false)) {
            return true;
        }
        return false;
    }

    // only filters of the form ||host/path are understood
    private final UrlRule parse(String filter) {
        UrlRule urlRule;
        String substring;
        if (StringsKt.startsWith(filter, "||", false)) {
            String pat = StringsKt.removePrefix(filter, (CharSequence) "||");
            // The first slash splits host from path, so ||a.b/x/y gives host a.b and path /x/y.
            int idx = pat.indexOf('/');
            if (idx < 0) {
                substring = pat;
            } else {
                substring = pat.substring(0, idx);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            }
            String h = substring.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(h, "toLowerCase(...)");
            // Without a slash the path defaults to '/'.
            String pth = idx < 0 ? "/" : pat.substring(idx);
            Intrinsics.checkNotNullExpressionValue(pth, "substring(...)");
            // A filter that is just || or starts with ||/ has an empty host and is rejected with
            // null.
            if (h.length() == 0) {
                return null;
            }
            urlRule = new UrlRule(h, pth, filter);
        } else {
            urlRule = null;
        }
        return urlRule;
    }
}
