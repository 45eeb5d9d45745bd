/*
 * Carries a path, a tag and a timestamp across a Parcel as safe-parcel fields 2, 3 and 4, which
 * DataEventCreator maps back in the same order.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class DataEvent extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DataEvent> CREATOR = new DataEventCreator();
    public final String path;
    public final String tag;
    public final long timestamp;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With the last argument false, a null path or tag is left out of the parcel instead of
        // being written as null, and the reader then leaves that field null.
        SafeParcelWriter.writeString(parcel, 2, this.path, false);
        SafeParcelWriter.writeString(parcel, 3, this.tag, false);
        SafeParcelWriter.writeLong(parcel, 4, this.timestamp);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public DataEvent(String path, String tag, long timestamp) {
        this.path = path;
        this.tag = tag;
        this.timestamp = timestamp;
    }
}
