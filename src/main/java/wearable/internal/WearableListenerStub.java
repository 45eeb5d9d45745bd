/*
 * Receiving side of the listener interface. zza reads a transaction sent by WearableListenerProxy,
 * decodes its argument and calls the matching WearableListener method on the subclass. Codes 1 to
 * 9 and 13 are handled, and any other code returns false. Nothing is written to reply, which fits
 * the proxy's one-way calls that pass no reply parcel.
 */
package wearable.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;

public abstract class WearableListenerStub extends com.google.android.gms.internal.wearable.zzb implements WearableListener {
    public WearableListenerStub() {
        // This is the same descriptor string as WearableListenerProxy's DESCRIPTOR, so both sides
        // name the same interface.
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                onDataChanged(com.google.android.gms.internal.wearable.zzc.zzb(data, DataHolder.CREATOR));
                break;
            case 2:
                onMessageReceived(com.google.android.gms.internal.wearable.zzc.zzb(data, RpcRequest.CREATOR));
                break;
            case 3:
                onPeerDisconnected(com.google.android.gms.internal.wearable.zzc.zzb(data, PeerNode.CREATOR));
                break;
            case 4:
                onPeerConnected(com.google.android.gms.internal.wearable.zzc.zzb(data, PeerNode.CREATOR));
                break;
            case 5:
                // Matches the proxy's writeTypedList: a typed list with no presence flag of its
                // own, decoded with PeerNode.CREATOR.
                onPeersListed(data.createTypedArrayList(PeerNode.CREATOR));
                break;
            case 6:
                onNotification(com.google.android.gms.internal.wearable.zzc.zzb(data, NotificationInfo.CREATOR));
                break;
            case 7:
                onCapabilityChanged(com.google.android.gms.internal.wearable.zzc.zzb(data, CapabilityInfo.CREATOR));
                break;
            case 8:
                onConnectionEvent(com.google.android.gms.internal.wearable.zzc.zzb(data, ConnectionEvent.CREATOR));
                break;
            case 9:
                onEntityUpdate(com.google.android.gms.internal.wearable.zzc.zzb(data, AmsEntityUpdate.CREATOR));
                break;
            default:
                switch (code) {
                    case 13: {
                        RpcRequest request = com.google.android.gms.internal.wearable.zzc.zzb(data, RpcRequest.CREATOR);
                        // Read after the request, in the order the proxy writes them. A null
                        // binder gives a null callback.
                        IBinder binder = data.readStrongBinder();
                        RpcResponseCallback callback;
                        if (binder == null) {
                            callback = null;
                        } else {
                            // Use the local callback directly when the binder lives in this process.
                            IInterface local = binder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                            // Otherwise a new RpcResponseCallback is built around the remote
                            // binder.
                            callback = local instanceof RpcResponseCallback ? (RpcResponseCallback) local : new RpcResponseCallback(binder);
                        }
                        onRpcRequest(request, callback);
                        break;
                    }
                    default:
                        return false;
                }
        }
        // Returned without writing to reply, unlike WearableCallbacksStub, which writes a
        // no-exception marker.
        return true;
    }
}
