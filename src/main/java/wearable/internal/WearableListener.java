/*
 * Listener calls carried over binder: WearableListenerProxy sends each one with a fixed
 * transaction code, and WearableListenerStub decodes it back into the same method. onRpcRequest is
 * the only call with two arguments, the second a callback passed as a binder.
 */
package wearable.internal;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public interface WearableListener extends IInterface {
    void onCapabilityChanged(CapabilityInfo capabilityInfo);

    void onConnectionEvent(ConnectionEvent connectionEvent);

    void onDataChanged(DataHolder dataHolder);

    void onEntityUpdate(AmsEntityUpdate amsEntityUpdate);

    void onMessageReceived(RpcRequest request);

    void onNotification(NotificationInfo notification);

    void onPeerConnected(PeerNode peer);

    void onPeerDisconnected(PeerNode peer);

    void onPeersListed(List<PeerNode> peerNodes);

    void onRpcRequest(RpcRequest rpcRequest, RpcResponseCallback rpcResponseCallback);
}
