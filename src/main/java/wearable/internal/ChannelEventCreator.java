/*
 * Turns the safe-parcel form of a ChannelEvent back into an object. A missing int stays 0, a
 * missing Channel stays null, and a repeated field keeps its last value.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a ChannelEvent from field 2, an int, and field 3, a Channel. Fields may arrive in any
 * order, and other ids go to skipUnknownField.
 */
public final class ChannelEventCreator implements Parcelable.Creator<ChannelEvent> {
    @Override
    public final ChannelEvent createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int i = 0;
        Channel channel = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    // The nested Channel goes through its own constructor, so a Channel parcel
                    // lacking its token, nodeId or path fails here.
                    channel = SafeParcelReader.createParcelable(parcel, header, Channel.CREATOR);
                }
            } else {
                i = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Throws if reading did not finish exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ChannelEvent(i, channel);
    }

    @Override
    public final ChannelEvent[] newArray(int i) {
        return new ChannelEvent[i];
    }
}
