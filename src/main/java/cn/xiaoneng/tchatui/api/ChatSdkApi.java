package cn.xiaoneng.tchatui.api;

import android.content.Context;

import cn.xiaoneng.core.ChatSettings;
import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.TextCountDownTimer;

/**
 * Int results are status codes. In ChatManager, 0 means success, 604 means the chat could not
 * start, and 602 means the setting id was rejected.
 */
public interface ChatSdkApi {
    int setLogEnabled(boolean isLogEnabled);

    int initSdk(Context context, String siteId, String appKey, int model, int xntResetTerminal);

    void setEventListener(ChatEventListener listener);

    void setTransferListener(TransferListener listener);

    int sendAction(String settingID, String data, int extype);

    /**
     * When isSilenced is true the chat window is not opened, and failures are returned without
     * being reported to the event listener.
     */
    int startChat(Context context, String settingId, String siteId, String visitorId, String visitorAvatar, ChatSettings sessionSettings, boolean isSilenced);

    void destroy();

    void closeSession(String chainId);

    void sendChatSummary(String consultType, String consultTypeId);

    void requestTransfer(int transferType, String srcId, String srcName, String transferReason);

    void sendTransferActionResult(String srcId, String srcName, int transferType, int transferAction, String adminId, String adminName, TextCountDownTimer timeDown);

    void sendT2DRegainResult(boolean result);

    void handleTransferEvent(int handleTransferType, String sessionId, ConfigData configData, int sourceId, int kfId, int priority);

    void onChatWindowClosed();

    /**
     * Sends the text into the current chat session, as typed in the input bar.
     */
    void sendQuickReply(String text);

    /**
     * Gives the current chat session what is known of one of its users, for the chat window.
     */
    void updateChatUser(String userId, String userName, String userIcon, int userLevel, String deviceType, String sourceUrl, String sourceTitle);
}
