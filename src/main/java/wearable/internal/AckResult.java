package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BaseParcelable;
import parcel.ParcelWriter;

public final class AckResult extends BaseParcelable {
    public static final Parcelable.Creator<AckResult> CREATOR = new AckResultCreator();
    public final int id;
    public final boolean accepted;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.beginObject(parcel);
        // Ids 2 and 3 must match AckResultCreator. That reader loops over ids, so the order in
        // which fields are written doesn't matter.
        ParcelWriter.writeInt(parcel, 2, this.id);
        ParcelWriter.writeBoolean(parcel, 3, this.accepted);
        ParcelWriter.finishObject(parcel, start);
    }

    public AckResult(int id, boolean accepted) {
        this.id = id;
        this.accepted = accepted;
    }
}
