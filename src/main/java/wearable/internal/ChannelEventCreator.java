package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a ChannelEvent from field 2, an int, and field 3, a Channel. Fields may arrive in any
 * order, and other ids go to w.
 */
public final class ChannelEventCreator implements Parcelable.Creator<ChannelEvent> {
    @Override
    public final ChannelEvent createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int i = 0;
        // Stays null, and i stays 0, when the parcel lacks that field. A repeated id overwrites
        // the earlier value.
        Channel channel = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    SafeParcelReader.w(parcel, header);
                } else {
                    channel = SafeParcelReader.d(parcel, header, Channel.CREATOR);
                }
            } else {
                i = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new ChannelEvent(i, channel);
    }

    @Override
    public final ChannelEvent[] newArray(int i) {
        return new ChannelEvent[i];
    }
}
