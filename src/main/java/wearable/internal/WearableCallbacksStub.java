/*
 * Receiving side of the callbacks interface. zza gets a transaction code and its data parcel,
 * decodes one parcelable with the CREATOR that code calls for, and passes it to the matching
 * WearableCallbacks method, which subclasses implement. Each of the 30 interface methods has
 * exactly one code. Handled calls then write a no-exception marker to reply, while unhandled codes
 * return false without touching reply.
 */
package wearable.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public abstract class WearableCallbacksStub extends com.google.android.gms.internal.wearable.zzb implements WearableCallbacks {
    public WearableCallbacksStub() {
        // Binds this stub to the callbacks interface descriptor, which is a different string from
        // the listener descriptor that WearableListenerStub uses.
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 2:
                onChannelOpened(com.google.android.gms.internal.wearable.zzc.zzb(data, ChannelOpenInfo.CREATOR));
                break;
            case 3:
                onMessageInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, MessageInfo.CREATOR));
                break;
            case 4:
                onTransferProgress(com.google.android.gms.internal.wearable.zzc.zzb(data, TransferProgress.CREATOR));
                break;
            case 5:
                // The decoded DataHolder is handed over as is, and the stub does not close it
                // afterwards.
                onDataHolderReceived(com.google.android.gms.internal.wearable.zzc.zzb(data, DataHolder.CREATOR));
                break;
            case 6:
                onNodeInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, NodeInfo.CREATOR));
                break;
            case 7:
                onMessageDelivered(com.google.android.gms.internal.wearable.zzc.zzb(data, MessageDelivery.CREATOR));
                break;
            case 8:
                onAssetInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, AssetInfo.CREATOR));
                break;
            case 9:
                onPeerInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, PeerInfo.CREATOR));
                break;
            case 10:
                onNodeListChanged(com.google.android.gms.internal.wearable.zzc.zzb(data, NodeList.CREATOR));
                break;
            case 11:
                // Code 11 uses Status.CREATOR and code 5 uses DataHolder.CREATOR, both common API
                // types rather than types from this package.
                onOperationStatus(com.google.android.gms.internal.wearable.zzc.zzb(data, Status.CREATOR));
                break;
            case 12:
                onSubscription(com.google.android.gms.internal.wearable.zzc.zzb(data, Subscription.CREATOR));
                break;
            case 13:
                onSessionInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, SessionInfo.CREATOR));
                break;
            case 14:
                onChannelEvent(com.google.android.gms.internal.wearable.zzc.zzb(data, ChannelEvent.CREATOR));
                break;
            case 15:
                // Codes 15 and 16 decode the same ConnectionInfo type and differ in which method
                // they call.
                onConnectionInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, ConnectionInfo.CREATOR));
                break;
            case 16:
                onConnectionInfoUpdated(com.google.android.gms.internal.wearable.zzc.zzb(data, ConnectionInfo.CREATOR));
                break;
            case 17:
                onPeerHandshake(com.google.android.gms.internal.wearable.zzc.zzb(data, PeerHandshake.CREATOR));
                break;
            case 18:
                onFdPayload(com.google.android.gms.internal.wearable.zzc.zzb(data, FdPayload.CREATOR));
                break;
            case 19:
                onErrorCode(com.google.android.gms.internal.wearable.zzc.zzb(data, ErrorCode.CREATOR));
                break;
            case 20:
                onSyncStateChanged(com.google.android.gms.internal.wearable.zzc.zzb(data, SyncState.CREATOR));
                break;
            // Any code above 20 or below 2 falls into the nested switches, which pick up the later
            // codes that are not contiguous.
            default:
                switch (code) {
                    case 22:
                        onCredential(com.google.android.gms.internal.wearable.zzc.zzb(data, Credential.CREATOR));
                        break;
                    case 23:
                        onChannelStateChanged(com.google.android.gms.internal.wearable.zzc.zzb(data, ChannelState.CREATOR));
                        break;
                    default:
                        switch (code) {
                            case 26:
                                onCodeValue(com.google.android.gms.internal.wearable.zzc.zzb(data, CodeValue.CREATOR));
                                break;
                            case 27:
                                onMetadataInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, MetadataInfo.CREATOR));
                                break;
                            case 28:
                                // Example: code 28 is not in 2-20 or 22-23, so it matches here in
                                // the third switch, decodes an AckResult, calls onAckResult and
                                // then breaks out to writeNoException.
                                onAckResult(com.google.android.gms.internal.wearable.zzc.zzb(data, AckResult.CREATOR));
                                break;
                            case 29:
                                onEventBatch(com.google.android.gms.internal.wearable.zzc.zzb(data, EventBatch.CREATOR));
                                break;
                            case 30:
                                onFlaggedResult(com.google.android.gms.internal.wearable.zzc.zzb(data, FlaggedResult.CREATOR));
                                break;
                            default:
                                switch (code) {
                                    case 34:
                                        onAuthToken(com.google.android.gms.internal.wearable.zzc.zzb(data, AuthToken.CREATOR));
                                        break;
                                    case 35:
                                        onDataItemInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, DataItemInfo.CREATOR));
                                        break;
                                    case 36:
                                        onNamedRecord(com.google.android.gms.internal.wearable.zzc.zzb(data, NamedRecord.CREATOR));
                                        break;
                                    case 37:
                                        onStatusInfo(com.google.android.gms.internal.wearable.zzc.zzb(data, StatusInfo.CREATOR));
                                        break;
                                    default:
                                        // Returning false here, before writeNoException, leaves
                                        // reply untouched for codes this stub does not know.
                                        return false;
                                }
                        }
                }
                // Reached after any nested case handles its code, so those codes also get the
                // reply marker below.
                break;
        }
        // Written only after the callback returns, so an exception thrown by the callback never
        // reaches this line.
        reply.writeNoException();
        return true;
    }
}
