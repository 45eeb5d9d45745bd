package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BaseParcelable;
import parcel.ParcelWriter;

/**
 * Fields are public and final, and they are set once in the constructor.
 */
public final class DataEvent extends BaseParcelable {
    public static final Parcelable.Creator<DataEvent> CREATOR = new DataEventCreator();
    public final String path;
    public final String tag;
    public final long timestamp;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field ids 2, 3 and 4 must stay in step with DataEventCreator, which reads them back by
        // id.
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeString(parcel, 2, this.path, false);
        ParcelWriter.writeString(parcel, 3, this.tag, false);
        ParcelWriter.writeLong(parcel, 4, this.timestamp);
        ParcelWriter.finishObject(parcel, start);
    }

    public DataEvent(String path, String tag, long timestamp) {
        this.path = path;
        this.tag = tag;
        this.timestamp = timestamp;
    }
}
