package cn.xiaoneng.tchatui.api;

import cn.xiaoneng.util.TextCountDownTimer;

public interface TransferListener
{
    /**
     * timeDown can be null. ChatSession passes null and channel 0 when no chat window is showing.
     */
    void onTransferStatus(int channel, String businessId, String nickName, int transferType, int transferAction, String adminName2TransferredByInitiative, String visitorContent, TextCountDownTimer timeDown);

    void onUserStatus(String srcId, int actionType);

    /**
     * Called with transferType 1 and transferAction -1 when a user joins a chat.
     */
    void onTransferStart(String srcName1, String srcName2, int transferType, int transferAction);

    void onQueueUpdate(String settingId, String settingName, int transferAction, String srcName, int transferType);

    void onSessionInfo(String srcName, String srcStr, String transferResult, int transferType);

    void onError(int errCode);
}
