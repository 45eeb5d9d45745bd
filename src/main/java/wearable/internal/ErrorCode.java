package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BaseParcelable;
import parcel.ParcelWriter;

public final class ErrorCode extends BaseParcelable {
    public static final Parcelable.Creator<ErrorCode> CREATOR = new ErrorCodeCreator();
    public final int code;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.beginObject(parcel);
        // Field id 2 is the only one ErrorCodeCreator reads, so a parcel without it rebuilds as
        // code 0.
        ParcelWriter.writeInt(parcel, 2, this.code);
        ParcelWriter.finishObject(parcel, start);
    }

    public ErrorCode(int code) {
        this.code = code;
    }
}
