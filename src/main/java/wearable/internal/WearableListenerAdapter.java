/*
 * Listener stub whose callbacks all do nothing, except onDataChanged, which closes the DataHolder
 * it receives. Because it extends WearableListenerStub, incoming transactions for every listener
 * code land on these empty bodies.
 */
package wearable.internal;

import android.content.IntentFilter;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public final class WearableListenerAdapter<T> extends WearableListenerStub {

    @Override
    public final void onConnectionEvent(ConnectionEvent connectionEvent) {
    }

    @Override
    public final void onDataChanged(DataHolder dataHolder) {
        // DataHolder is Closeable and holds data that needs releasing, so closing it here keeps an
        // ignored change set from being left open.
        dataHolder.close();
    }

    @Override
    public final void onEntityUpdate(AmsEntityUpdate update) {
    }

    @Override
    public final void onMessageReceived(RpcRequest request) {
    }

    @Override
    public final void onNotification(NotificationInfo notification) {
    }

    @Override
    public final void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }

    @Override
    public final void onPeerConnected(PeerNode peer) {
    }

    @Override
    public final void onPeerDisconnected(PeerNode peer) {
    }

    @Override
    public final void onPeersListed(List<PeerNode> peers) {
    }

    @Override
    public final void onRpcRequest(RpcRequest request, RpcResponseCallback response) {
    }
    private IntentFilter[] intentFilters;
    private String action;
    public final IntentFilter[] getIntentFilters() {
        return intentFilters;
    }


    public final String getAction() {
        return action;
    }
}
