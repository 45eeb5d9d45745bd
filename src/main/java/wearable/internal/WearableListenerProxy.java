package wearable.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

/**
 * Sends each listener call to the binder with the code and layout WearableListenerStub reads: the
 * interface token, then a presence flag and the object. The calls are one-way, as the stub writes
 * no reply.
 */
public final class WearableListenerProxy extends com.google.android.gms.internal.wearable.zza implements WearableListener {
    /**
     * The descriptor must equal the one WearableListenerStub passes to its superclass.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.wearable.internal.IWearableListener";

    WearableListenerProxy(IBinder binder) {
        super(binder, DESCRIPTOR);
    }

    @Override
    public final void onDataChanged(DataHolder dataHolder) {
        send(1, dataHolder);
    }

    @Override
    public final void onMessageReceived(RpcRequest request) {
        send(2, request);
    }

    @Override
    public final void onPeerDisconnected(PeerNode peer) {
        send(3, peer);
    }

    @Override
    public final void onPeerConnected(PeerNode peer) {
        send(4, peer);
    }

    @Override
    public final void onPeersListed(List<PeerNode> peerNodes) {
        // Code 5 carries a typed list rather than a single object.
        Parcel data = obtain();
        data.writeTypedList(peerNodes);
        transact(5, data);
    }

    @Override
    public final void onNotification(NotificationInfo notification) {
        send(6, notification);
    }

    @Override
    public final void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        send(7, capabilityInfo);
    }

    @Override
    public final void onConnectionEvent(ConnectionEvent connectionEvent) {
        send(8, connectionEvent);
    }

    @Override
    public final void onEntityUpdate(AmsEntityUpdate amsEntityUpdate) {
        send(9, amsEntityUpdate);
    }

    @Override
    public final void onRpcRequest(RpcRequest rpcRequest, RpcResponseCallback rpcResponseCallback) {
        Parcel data = obtain();
        write(data, rpcRequest);
        // After the request, as the stub reads it; a null callback goes as a null binder.
        data.writeStrongBinder(rpcResponseCallback == null ? null : rpcResponseCallback.asBinder());
        transact(13, data);
    }

    private static Parcel obtain() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    /** A presence flag, then the object, as zzc.zzb reads it on the stub's side. */
    private static void write(Parcel data, Parcelable value) {
        if (value == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        }
    }

    private void send(int code, Parcelable value) {
        Parcel data = obtain();
        write(data, value);
        transact(code, data);
    }

    private void transact(int code, Parcel data) {
        try {
            asBinder().transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }
}
