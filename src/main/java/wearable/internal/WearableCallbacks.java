/*
 * Callback interface for results coming back over binder, with one method per result type and each
 * method taking a single parcelable. WearableCallbacksStub decodes incoming transactions and calls
 * these methods, and each method is reached by exactly one transaction code.
 */
package wearable.internal;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface WearableCallbacks extends IInterface {
    void onChannelEvent(ChannelEvent channelEvent);

    void onChannelOpened(ChannelOpenInfo channelOpenInfo);

    void onChannelStateChanged(ChannelState channelState);

    /**
     * Shares the ConnectionInfo type with onConnectionInfo. The stub sends code 16 here and code
     * 15 to onConnectionInfo, so the argument type alone does not tell the two apart.
     */
    void onConnectionInfoUpdated(ConnectionInfo connectionInfo);

    void onDataHolderReceived(DataHolder dataHolder);

    void onMessageDelivered(MessageDelivery messageDelivery);

    void onMessageInfo(MessageInfo messageInfo);

    void onNodeListChanged(NodeList nodeList);

    void onNodeInfo(NodeInfo nodeInfo);

    void onTransferProgress(TransferProgress transferProgress);

    void onDataItemInfo(DataItemInfo dataItemInfo);

    void onCredential(Credential credential);

    void onConnectionInfo(ConnectionInfo connectionInfo);

    void onEventBatch(EventBatch eventBatch);

    void onAckResult(AckResult ackResult);

    void onStatusInfo(StatusInfo statusInfo);

    void onSyncStateChanged(SyncState syncState);

    void onNamedRecord(NamedRecord namedRecord);

    void onFlaggedResult(FlaggedResult flaggedResult);

    void onPeerInfo(PeerInfo peerInfo);

    void onSubscription(Subscription subscription);

    void onFdPayload(FdPayload fdPayload);

    void onSessionInfo(SessionInfo sessionInfo);

    void onCodeValue(CodeValue codeValue);

    void onErrorCode(ErrorCode errorCode);

    void onAuthToken(AuthToken authToken);

    void onAssetInfo(AssetInfo assetInfo);

    void onMetadataInfo(MetadataInfo metadataInfo);

    void onPeerHandshake(PeerHandshake peerHandshake);

    /**
     * Takes the common Status type, and the stub reaches it with code 11.
     */
    void onOperationStatus(Status status);
}
