/*
 * Parcelable that carries an IntentSender, an Intent and two int values. It writes the two objects
 * as parcelables and then the two ints.
 */
package androidx.activity.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import internal.Intrinsics;

public final class h_2 implements Parcelable {
    public static final Parcelable.Creator<h_2> CREATOR = new android.support.v4.media.a_2(5);
    public final IntentSender c;
    public final Intent h;
    public final int i;
    public final int j;

    public int describeContents() {
        return 0;
    }

    /**
     * The order is c, h, i, j. Whatever reads this Parcel back must consume the fields in exactly
     * this order, or the values land in the wrong fields.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.e("dest", parcel);
        parcel.writeParcelable(this.c, flags);
        parcel.writeParcelable(this.h, flags);
        parcel.writeInt(this.i);
        parcel.writeInt(this.j);
    }

    public h_2(IntentSender sender, Intent fillIntent, int flagsMask, int flagsValues) {
        this.c = sender;
        this.h = fillIntent;
        this.i = flagsMask;
        this.j = flagsValues;
    }
}
