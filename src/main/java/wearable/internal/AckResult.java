/*
 * Holds an int id and an accepted flag, written as safe-parcel fields 2 and 3 in the layout that
 * AckResultCreator reads back; WearableCallbacksStub passes it to onAckResult under code 28.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AckResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AckResult> CREATOR = new AckResultCreator();
    public final int id;
    public final boolean accepted;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // beginObjectHeader returns the header's offset, and finishObjectHeader needs that offset
        // to fill in the object's size.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, this.id);
        SafeParcelWriter.writeBoolean(parcel, 3, this.accepted);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public AckResult(int id, boolean accepted) {
        this.id = id;
        this.accepted = accepted;
    }
}
