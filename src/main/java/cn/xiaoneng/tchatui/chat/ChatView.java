package cn.xiaoneng.tchatui.chat;

import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.TextCountDownTimer;

/**
 * Calls from ChatManager go through ChatActionHandler.chatView and are skipped while no view is
 * registered.
 */
public interface ChatView {
    void setChatEnabled(boolean enabled);

    void refreshView();

    void openActivity(String key, String value, Class<?> activityClass);

    void finishChat();

    /**
     * handleTransferEvent type 102 always passes true.
     */
    void onRegainResult(boolean result, int priority);

    void onSessionClosed(String chainId);

    void onTransferAction(String srcId, String srcName, int transferType, int transferAction, String adminId, String adminName, TextCountDownTimer timeDown);

    void onTransferResult(int transferType, String srcId, String srcName, String transferReason);

    void onTransferData(ConfigData configData);
}
