/*
 * Decodes an FdPayload and passes the int and the file descriptor to its constructor. An absent
 * descriptor field leaves null, and an absent int leaves 0.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads field 2 as an int and field 3 as a ParcelFileDescriptor, and other ids go to
 * skipUnknownField.
 */
public final class FdPayloadCreator implements Parcelable.Creator<FdPayload> {
    @Override
    public final FdPayload createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int i = 0;
        ParcelFileDescriptor parcelFileDescriptor = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    // createParcelable hands the bytes of field 3 to ParcelFileDescriptor.CREATOR,
                    // which reads the file descriptor carried in the parcel.
                    parcelFileDescriptor = SafeParcelReader.createParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
                }
            } else {
                i = SafeParcelReader.readInt(parcel, header);
            }
        }
        // A mismatch between where reading stopped and the end offset throws here.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FdPayload(i, parcelFileDescriptor);
    }

    @Override
    public final FdPayload[] newArray(int i) {
        return new FdPayload[i];
    }
}
