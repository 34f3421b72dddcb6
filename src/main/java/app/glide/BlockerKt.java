/*
 * Turns a possibly missing JSONArray into a list of its string values, which Blocker uses to read
 * its domain and filter lists.
 */
package app.glide;

import collections.Iterables;
import collections.EmptyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import internal.Intrinsics;

import ranges.IndexIterator;
import ranges.IndexRange;

import bounds.Clamps;

public abstract class BlockerKt {
    // non-empty strings of the array, or an empty list for a missing array
    public static final List<String> strings(JSONArray array) {
        if (array == null) {
            return EmptyList.INSTANCE;
        }
        int length = array.length();
        IndexRange range = Clamps.until(0, length);
        Collection values = new ArrayList(Iterables.sizeHint(range));
        Iterator it = range.iterator();
        while (true) {
            if (it.hasNext()) {
                // Every index is read with optString, so number or boolean elements arrive as
                // their text form.
                values.add(array.optString(((IndexIterator) it).nextInt()));
            } else {
                Collection arrayList = new ArrayList();
                for (Object value : values) {
                    String s = (String) value;
                    Intrinsics.b(s);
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
