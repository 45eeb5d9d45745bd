/*
 * Immutable identifier of a channel: a token, a node id and a path, none of them null, sent as
 * safe-parcel string fields 2, 3 and 4 and read back by ChannelCreator. equals compares all three
 * strings, while hashCode uses the token alone, which stays consistent because equal channels
 * share a token. toString shortens long tokens for display.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import api.ChannelService;
import api.WearableChannel;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.Objects;

public final class Channel extends AbstractSafeParcelable implements WearableChannel, ChannelService.Handle {
    public static final Parcelable.Creator<Channel> CREATOR = new ChannelCreator();
    private final String token;
    private final String nodeId;
    private final String path;

    public Channel(String token, String nodeId, String path) {
        // ChannelCreator passes null for any field missing from the parcel, and each value goes
        // through Preconditions.checkNotNull here.
        this.token = Preconditions.checkNotNull(token);
        this.nodeId = Preconditions.checkNotNull(nodeId);
        this.path = Preconditions.checkNotNull(path);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Channel)) {
            return false;
        }
        Channel channel = (Channel) obj;
        return this.token.equals(channel.token) && Objects.equal(channel.nodeId, this.nodeId) && Objects.equal(channel.path, this.path);
    }

    @Override
    public final String toString() {
        // The sum is taken over the untrimmed token, and it is shown only when the token gets
        // shortened.
        char[] chars = this.token.toCharArray();
        int sum = 0;
        for (int i = 0; i < chars.length; i++) {
            sum += chars[i];
        }
        String shown = this.token.trim();
        int length = shown.length();
        // Long tokens are shortened to their ends plus the sum of their characters.
        if (length > 25) {
            // A trimmed token of exactly 25 chars is shown whole. Example: thirty 'a' chars sum to
            // 2910 and show as ten a's, then "...", then ten a's and "::2910".
            int tailStart = length - 10;
            String head = shown.substring(0, 10);
            String tail = shown.substring(tailStart, length);
            // 16 reserves 3 chars for "...", 2 for "::" and 11 for the longest int.
            StringBuilder builder = new StringBuilder(((String.valueOf(head).length() + 16) + String.valueOf(tail).length()));
            builder.append(head);
            builder.append("...");
            builder.append(tail);
            builder.append("::");
            builder.append(sum);
            shown = builder.toString();
        }
        String nodeId = this.nodeId;
        String path = this.path;
        // 31 is the fixed text: 14 chars for "Channel{token=", 9 for ", nodeId=", 7 for ", path="
        // and 1 for "}".
        StringBuilder result = new StringBuilder(((String.valueOf(shown).length() + 31) + String.valueOf(nodeId).length()) + String.valueOf(path).length());
        result.append("Channel{token=");
        result.append(shown);
        result.append(", nodeId=");
        result.append(nodeId);
        result.append(", path=");
        result.append(path);
        result.append("}");
        return result.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, this.token, false);
        SafeParcelWriter.writeString(parcel, 3, this.nodeId, false);
        SafeParcelWriter.writeString(parcel, 4, this.path, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public final int hashCode() {
        return this.token.hashCode();
    }
}
