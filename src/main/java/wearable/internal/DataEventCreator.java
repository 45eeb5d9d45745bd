package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Fields 2, 3 and 4 map to path, tag and timestamp, mirroring DataEvent.writeToParcel. Other ids
 * go to w.
 */
public final class DataEventCreator implements Parcelable.Creator<DataEvent> {
    @Override
    public final DataEvent createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        long timestamp = 0;
        String path = null;
        String tag = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId == 2) {
                path = SafeParcelReader.e(parcel, header);
            } else if (fieldId == 3) {
                tag = SafeParcelReader.e(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.w(parcel, header);
            } else {
                timestamp = SafeParcelReader.t(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        // Absent fields give null strings and timestamp 0, and a repeated id keeps its last value.
        return new DataEvent(path, tag, timestamp);
    }

    @Override
    public final DataEvent[] newArray(int i) {
        return new DataEvent[i];
    }
}
