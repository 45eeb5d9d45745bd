package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads fields 2, 3 and 4 as token, nodeId and path, matching Channel.writeToParcel. Other ids go
 * to skipUnknownField.
 */
public final class ChannelCreator implements Parcelable.Creator<Channel> {

    @Override
    public final Channel createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String token = null;
        String nodeId = null;
        String path = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    token = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    nodeId = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    path = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Any field absent from the parcel arrives here as null and passes through Preconditions.checkNotNull
        // in the constructor.
        return new Channel(token, nodeId, path);
    }

    @Override
    public final Channel[] newArray(int i) {
        return new Channel[i];
    }
}
