/*
 * Rebuilds an AckResult from its safe-parcel form. Field 2 becomes id and field 3 becomes
 * accepted, in any order, a repeated field keeps its last value, and any other id is skipped.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AckResultCreator implements Parcelable.Creator<AckResult> {
    @Override
    public final AckResult createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These are the defaults when a field is absent: accepted stays false and id stays 0.
        boolean accepted = false;
        int id = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                id = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                accepted = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        // ensureAtEnd checks that reading stopped exactly at the end offset from
        // validateObjectHeader, and throws otherwise.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AckResult(id, accepted);
    }

    @Override
    public final AckResult[] newArray(int i) {
        return new AckResult[i];
    }
}
