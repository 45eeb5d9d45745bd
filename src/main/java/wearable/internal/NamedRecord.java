/*
 * Pairs an int id with a name and writes them as safe-parcel fields 2 and 3 for
 * NamedRecordCreator; WearableCallbacksStub delivers it to onNamedRecord under code 36.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NamedRecord extends AbstractSafeParcelable {
    public static final Parcelable.Creator<NamedRecord> CREATOR = new NamedRecordCreator();
    public final int id;
    public final String name;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, this.id);
        // A null name is left out of the parcel because the last argument is false.
        SafeParcelWriter.writeString(parcel, 3, this.name, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public NamedRecord(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
