/*
 * Rebuilds a FlaggedResult from an int in field 2 and two booleans in fields 3 and 4, and passes
 * them to the constructor in that order. Fields may come in any order, a missing one keeps 0 or
 * false, and unknown ids are skipped.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FlaggedResultCreator implements Parcelable.Creator<FlaggedResult> {
    @Override
    public final FlaggedResult createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean firstFlag = false;
        boolean secondFlag = false;
        int i = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                i = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 3) {
                firstFlag = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                secondFlag = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        // ensureAtEnd checks that reading ended exactly at the offset validateObjectHeader
        // returned, and throws otherwise.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FlaggedResult(i, firstFlag, secondFlag);
    }

    @Override
    public final FlaggedResult[] newArray(int i) {
        return new FlaggedResult[i];
    }
}
