/*
 * Turns a possibly missing JSONArray into a list of its string values, which Blocker uses to read
 * its domain and filter lists.
 */
package app.glide;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public abstract class BlockerKt {
    // non-empty strings of the array, or an empty list for a missing array
    public static final List<String> strings(JSONArray array) {
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        int length = array.length();
        IntRange range = RangesKt.until(0, length);
        Collection values = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator it = range.iterator();
        while (true) {
            if (it.hasNext()) {
                // Every index is read with optString, so number or boolean elements arrive as
                // their text form.
                values.add(array.optString(((IntProgressionIterator) it).nextInt()));
            } else {
                Collection arrayList = new ArrayList();
                for (Object value : values) {
                    String s = (String) value;
                    Intrinsics.checkNotNull(s);
                    // Empty strings are dropped in a second pass, so the elements "a", "" and "b"
                    // yield the list [a, b].
                    if (s.length() > 0) {
                        arrayList.add(s);
                    }
                }
                return (List) arrayList;
            }
        }
    }
}
