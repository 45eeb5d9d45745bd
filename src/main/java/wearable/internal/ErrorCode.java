/*
 * Wraps a single int code as safe-parcel field 2; ErrorCodeCreator reads it back, and
 * WearableCallbacksStub delivers it to onErrorCode under code 19.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ErrorCode extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ErrorCode> CREATOR = new ErrorCodeCreator();
    public final int code;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // finishObjectHeader needs the offset from beginObjectHeader to write the object's size.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, this.code);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public ErrorCode(int code) {
        this.code = code;
    }
}
