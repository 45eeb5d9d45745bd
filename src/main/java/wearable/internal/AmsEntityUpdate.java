/*
 * Immutable value for an entity update made of two byte ids and a string, handed to
 * WearableListener.onEntityUpdate. writeToParcel writes the bytes as fields 2 and 3 and the string
 * as field 4, and equals, hashCode and toString all work on those three fields.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import api.EntityUpdate;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AmsEntityUpdate extends AbstractSafeParcelable implements EntityUpdate {
    public static final Parcelable.Creator<AmsEntityUpdate> CREATOR = new AmsEntityUpdateCreator();
    private final byte entityId;
    private final byte attributeId;
    private final String value;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // This compares the exact class, not instanceof. equals and hashCode both call methods on
        // value, so they expect a non-null value.
        if (obj == null || AmsEntityUpdate.class != obj.getClass()) {
            return false;
        }
        AmsEntityUpdate amsEntityUpdate = (AmsEntityUpdate) obj;
        return this.entityId == amsEntityUpdate.entityId && this.attributeId == amsEntityUpdate.attributeId && this.value.equals(amsEntityUpdate.value);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeByte(parcel, 2, this.entityId);
        SafeParcelWriter.writeByte(parcel, 3, this.attributeId);
        SafeParcelWriter.writeString(parcel, 4, this.value, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public AmsEntityUpdate(byte entityId, byte attributeId, String value) {
        this.entityId = entityId;
        this.attributeId = attributeId;
        this.value = value;
    }

    @Override
    public final int hashCode() {
        // Example: entityId 1, attributeId 2 and value "a" (hash 97) give (32 * 31 + 2) * 31 + 97
        // = 30911.
        return (((this.entityId + 31) * 31) + this.attributeId) * 31 + this.value.hashCode();
    }

    @Override
    public final String toString() {
        byte entityId = this.entityId;
        byte attributeId = this.attributeId;
        String value = this.value;
        // 73 is the 65 chars of fixed text plus room for two bytes of at most four chars each,
        // such as -128. String.valueOf keeps a null value from throwing while sizing.
        StringBuilder builder = new StringBuilder((String.valueOf(value).length() + 73));
        builder.append("AmsEntityUpdateParcelable{");
        builder.append(", mEntityId=");
        builder.append((int) entityId);
        builder.append(", mAttributeId=");
        builder.append((int) attributeId);
        builder.append(", mValue='");
        builder.append(value);
        builder.append("'}");
        return builder.toString();
    }
}
