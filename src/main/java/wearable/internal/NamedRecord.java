package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BaseParcelable;
import parcel.ParcelWriter;

public final class NamedRecord extends BaseParcelable {
    public static final Parcelable.Creator<NamedRecord> CREATOR = new NamedRecordCreator();
    public final int id;
    public final String name;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.beginObject(parcel);
        // Field ids 2 and 3 are the wire contract, and any reader of NamedRecord must use the same
        // ids.
        ParcelWriter.writeInt(parcel, 2, this.id);
        ParcelWriter.writeString(parcel, 3, this.name, false);
        ParcelWriter.finishObject(parcel, start);
    }

    public NamedRecord(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
