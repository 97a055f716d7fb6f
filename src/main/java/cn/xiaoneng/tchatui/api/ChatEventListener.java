package cn.xiaoneng.tchatui.api;

public interface ChatEventListener
{
    /**
     * Receives error codes such as 604 when a chat fails to start, as well as non-zero logging
     * setup codes.
     */
    void onStatusChanged(int statusCode);

    void onGuestMessage(int transferType, int transferAction, String transferSrcName, String settingId, String sourceId,
                           String visitorNickname, String visitorFace, String visitorUrl);

    void onSettingNameChanged(String settingId, String name);

    void onUnReadMsg(String settingId, String settingName, String sourceTitle, String latestMessage, int messageCount);

    void onLastMsg(boolean isQuiet, String settingId, String settingName, String userName, String message, long messageTime);

    void onFunctionClick(String settingId, String functionName);
}
