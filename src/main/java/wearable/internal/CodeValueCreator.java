/*
 * Reads a CodeValue from a safe parcel whose only known field is 2, an int. A parcel without that
 * field yields 0, and other ids are skipped so they do not break reading.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CodeValueCreator implements Parcelable.Creator<CodeValue> {
    @Override
    public final CodeValue createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int value = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                // If field 2 appears twice, the later value wins.
                value = SafeParcelReader.readInt(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new CodeValue(value);
    }

    @Override
    public final CodeValue[] newArray(int i) {
        return new CodeValue[i];
    }
}
