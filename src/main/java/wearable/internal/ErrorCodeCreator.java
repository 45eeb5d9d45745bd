/*
 * Rebuilds an ErrorCode from field 2, the only id it keeps. Other ids are skipped, and a parcel
 * without field 2 gives code 0.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ErrorCodeCreator implements Parcelable.Creator<ErrorCode> {
    @Override
    public final ErrorCode createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int code = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                code = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Throws when the fields read do not end exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ErrorCode(code);
    }

    @Override
    public final ErrorCode[] newArray(int i) {
        return new ErrorCode[i];
    }
}
