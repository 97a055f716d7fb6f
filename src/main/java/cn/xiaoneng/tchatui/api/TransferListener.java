package cn.xiaoneng.tchatui.api;

import cn.xiaoneng.util.TextCountDownTimer;

public interface TransferListener
{
    /**
     * timeDown can be null. ChatSession passes null and from 0 when no chat window is showing.
     */
    void onTransferActionResult(int from, String settingId, String settingName, int transferType, int transferAction, String srcId, String srcName, TextCountDownTimer timeDown);

    void onRefuseVisitor(String visitorId, int action);

    /**
     * Called with status 1 and reported -1 when a user joins a chat.
     */
    void onGuestInfoChangedFromTChat(String settingId, String settingName, int status, int reported);

    void onInvitationResponse(String settingId, String settingName, int transferAction, String srcName, int transferType);

    void onDeviceType(String settingId, String settingName, String source, int deviceType);

    void onSendCount(int sendCount);
}
