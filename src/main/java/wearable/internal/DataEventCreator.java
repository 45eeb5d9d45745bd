/*
 * Decodes a DataEvent and leaves any field the parcel lacks at its default: null for the strings
 * and 0 for the timestamp. A repeated field keeps its last value.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Fields 2, 3 and 4 map to path, tag and timestamp, mirroring DataEvent.writeToParcel. Other ids
 * go to skipUnknownField.
 */
public final class DataEventCreator implements Parcelable.Creator<DataEvent> {
    @Override
    public final DataEvent createFromParcel(Parcel parcel) {
        // validateObjectHeader reads the object header and returns the offset where this object's
        // fields end, and the loop reads up to that offset.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        long timestamp = 0;
        String path = null;
        String tag = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                path = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 3) {
                tag = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                timestamp = SafeParcelReader.readLong(parcel, header);
            }
        }
        // Fails if the last field ran past that offset or stopped short of it.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new DataEvent(path, tag, timestamp);
    }

    @Override
    public final DataEvent[] newArray(int i) {
        return new DataEvent[i];
    }
}
