package cn.xiaoneng.tchatui.api;

public interface ChatEventListener
{
    /**
     * Receives error codes such as 604 when a chat fails to start, as well as non-zero logging
     * setup codes.
     */
    void onStatusChanged(int statusCode);

    void onTransferRequest(int transferType, int transferAction, String transferSrcName, String settingId, String sourceId,
                           String visitorNickname, String visitorFace, String visitorUrl);

    void onMessageReceived(String messageType, String messageJson);

    void onChatInvite(String nickName, String settingId, String sessionId, String channel, int transferAction);

    void onSessionStateChanged(boolean pref, String peerId, String adminId, String chainId, String exType, long code);

    void onSessionEnded(String channel, String chainId);
}
