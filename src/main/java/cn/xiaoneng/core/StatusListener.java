package cn.xiaoneng.core;

import java.util.List;

import cn.xiaoneng.event.ServerEvent;
import cn.xiaoneng.message.BaseMessage;

/**
 * What the chat core reports about the SDK and its chat sessions.
 */
public interface StatusListener {

    void onChatState(String chainId, int sourceType);

    void onConnectionState(int status);

    void onQueueInfo(String chainId, int position, int errorCode, int transferAction);

    void onUserJoinChat(String chainId, String cookie, UserInfo userInfo, boolean flag);

    void onUserLeaveChat(String chainId, String cookie, UserInfo userInfo);

    void onUserInfoChanged(String chainId, String cookie, UserInfo userInfo);

    void onServerEvent(String chainId, ServerEvent event);

    void onSystemMessage(String chainId, String text);

    void onMessagesChanged(String chainId, List<BaseMessage> messages, BaseMessage message, int params);

    void onTransferAction(String settingId, String chainId, String channelId, int transferType, int transferAction, String uid, String end, String transferReason, String gid);

    void onChatStatusChanged(int status);

    void onTransferNotice(String srcName1, String srcName2, String srcId1, String srcId2, int transferType);

    void onChatTip(String srcName1, String srcName2);

    void onSdkStatus(int status);

    void onEvaluationItems(String srcName, int sessionId, String chainId, List<EvaluationItem> evaluationItems);

    void onChatNotice(String srcName, int sessionId, int evaluationItem1, String evaluationItem2);

    /** The source the chat's visitor came from (its id in the site's visitor sources) and the chat's setting id. */
    void onVisitorSource(String chainId, int srcId, String settingId);
}
