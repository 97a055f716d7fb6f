package cn.xiaoneng.tchatui.chat;

import cn.xiaoneng.R;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.event.ServerEvent;
import cn.xiaoneng.core.ChatSettings;
import cn.xiaoneng.core.EvaluationItem;
import cn.xiaoneng.core.LayoutOptions;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.core.UserInfo;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.api.ChatEventListener;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-session state. Core callbacks reach the chat window only while this session is ChatManager's
 * current session.
 */
public class ChatSession implements ChatCallback {
    public String settingId = null;
    public String siteId = null;
    public String channelId = null;
    public String visitorId = null;
    public String visitorAvatar = null;
    public String sourceId = null;
    public String chatSessionId = null;
    public Map<String, UserInfo> users = new HashMap();
    public ChatSettings sessionConfig = null;
    public LayoutOptions layoutOptions = null;
    public int draftState = 0;
    public String draftText = null;
    public List<BaseMessage> messages;
    public String lastMessageId;
    public String visitorState;
    public boolean hasUnread;
    public String sessionTitle;
    public int queuePosition;
    public int transferType;
    public String transferReason;
    public int waitTime;
    public int visitCount;
    public int messageCount;
    public boolean isClosed;
    public boolean isTransferred;
    public int unreadCount;
    public boolean isEvaluated;
    public int evaluateScore;
    public boolean isRobot;
    public boolean isTyping;
    public int receiveCount;
    public boolean isActive;
    public ChatManager chatManager;
    ChatActivity chatActivity;
    public int visitorSourceId;
    public String currentSettingId;
    public ConfigData transferData;
    public int guestNameStyle;
    public boolean isNewSession;
    public boolean isSystemSession;
    public int priority;
    public int sessionIndex;
    public String pendingTransferId;
    public List<EvaluationItem> evaluationItems;
    public boolean isEvaluationEnabled;
    public int solveStatusMode;
    public int transferCount;
    public String evaluationHint;

    /**
     * Field defaults are set before the arguments, so chatManager ends up as the passed value
     * rather than null.
     */
    public ChatSession(ChatManager chatManager, String chatSessionId, String settingId, String siteId, String visitorId, String visitorAvatar, ChatSettings sessionConfig) {
        this.messages = new ArrayList();
        this.lastMessageId = null;
        this.visitorState = null;
        this.hasUnread = false;
        this.sessionTitle = null;
        this.queuePosition = -1;
        this.transferType = -1;
        this.transferReason = null;
        this.waitTime = 0;
        this.visitCount = 0;
        this.messageCount = 0;
        this.isClosed = false;
        this.isTransferred = false;
        this.unreadCount = 0;
        this.isEvaluated = false;
        this.evaluateScore = 0;
        this.isRobot = false;
        this.isTyping = false;
        this.receiveCount = 0;
        this.isActive = true;
        this.chatManager = null;
        this.chatActivity = null;
        this.visitorSourceId = -1;
        this.currentSettingId = null;
        this.transferData = null;
        this.guestNameStyle = 0;
        this.isNewSession = true;
        this.isSystemSession = false;
        this.priority = 0;
        this.sessionIndex = 1;
        this.pendingTransferId = null;
        this.evaluationItems = null;
        this.isEvaluationEnabled = false;
        this.solveStatusMode = 1;
        this.transferCount = 0;
        this.evaluationHint = null;
        this.chatManager = chatManager;
        this.chatSessionId = chatSessionId;
        this.settingId = settingId;
        this.siteId = siteId;
        this.visitorId = visitorId;
        this.visitorAvatar = visitorAvatar;
        this.sessionConfig = sessionConfig;
    }

    /**
     * Identity fields are only filled while still null and never overwritten. sessionConfig,
     * however, is always replaced, even by null.
     */
    public void updateSession(ChatManager chatManager, String chatSessionId, String settingId, String siteId, String visitorId, String visitorAvatar, ChatSettings sessionSettings) {
        if (chatManager != null && this.chatManager == null) {
            this.chatManager = chatManager;
        }

        if (chatSessionId != null && this.chatSessionId == null) {
            this.chatSessionId = chatSessionId;
        }

        if (settingId != null && this.settingId == null) {
            this.settingId = settingId;
        }

        if (siteId != null && this.siteId == null) {
            this.siteId = siteId;
        }

        if (visitorId != null && this.visitorId == null) {
            this.visitorId = visitorId;
        }

        if (visitorAvatar != null && this.visitorAvatar == null) {
            this.visitorAvatar = visitorAvatar;
        }

        // The session stays new unless the old and new layouts both have non-null ids that are
        // equal.
        this.isNewSession = true;
        if (sessionSettings != null) {
            // Clamping changes the caller's settings object in place before it is stored.
            sessionSettings.layout = this.normalizeLayout(sessionSettings.layout);
            this.layoutOptions = sessionSettings.layout;
            if (this.sessionConfig != null && this.sessionConfig.layout != null && sessionSettings.layout != null && this.sessionConfig.layout.id != null && sessionSettings.layout.id != null && this.sessionConfig.layout.id.equals(sessionSettings.layout.id)) {
                this.isNewSession = false;
            }
        }

        this.sessionConfig = sessionSettings;
    }

    /**
     * Out-of-range values reset to 0: type outside 0 to 3, subType outside 0 to 2, and flag other
     * than 0 or 1. For example, type 5 becomes 0.
     */
    private LayoutOptions normalizeLayout(LayoutOptions layout) {
        if (layout == null) {
            return null;
        } else {
            if (layout.type < 0 || layout.type > 3) {
                layout.type = 0;
            }

            if (layout.subType < 0 || layout.subType > 2) {
                layout.subType = 0;
            }

            if (layout.flag != 0 && layout.flag != 1) {
                layout.flag = 0;
            }

            return layout;
        }
    }

    public ChatCallback getChatCallback() {
        return this;
    }

    /**
     * A null name becomes empty. Names over 12 characters keep their first 12 plus "...", so a
     * 15-character name also ends up 15 characters long.
     */
    public String formatGuestName(int status, String username) {
        Logger.info("获取的名字", "username=" + username);
        if (username == null) {
            username = "";
        }

        username = username.length() > 12 ? username.substring(0, 12) + "..." : username;
        // Only status 1 gets a suffix. Style 0 ends with the offline suffix and style 1 with the
        // online one; other styles leave the name unchanged.
        if (status == 1) {
            String statusOfflineStr = "（" + ChatUtils.application.getResources().getString(R.string.xnchatui_guest_offline) + "）";
            String statusOnlineStr = "（" + ChatUtils.application.getResources().getString(R.string.xnchatui_guest_online) + "）";
            if (this.guestNameStyle == 0) {
                // An existing suffix is swapped instead of added, so calling this repeatedly does
                // not stack suffixes.
                if (username.endsWith(statusOfflineStr) || username.endsWith(statusOnlineStr)) {
                    username = username.replace(statusOnlineStr, statusOfflineStr);
                } else {
                    username = username + statusOfflineStr;
                }
            } else if (this.guestNameStyle == 1) {
                if (username.endsWith(statusOfflineStr) || username.endsWith(statusOnlineStr)) {
                    username = username.replace(statusOfflineStr, statusOnlineStr);
                } else {
                    username = username + statusOnlineStr;
                }
            }
        }
        return username;
    }

    @Override
    public void onChatState(String chainId, int sourceType) {
        // Looked up on every callback because the activity is returned only for the current
        // session. For other sessions the event is dropped.
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onChatState(chainId, sourceType);
        }
    }

    @Override
    public void onConnectionState(int status) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onConnectionState(status);
        }
    }

    @Override
    public void onQueueInfo(String chainId, int position, int errorCode, int transferAction) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onQueueInfo(chainId, position, errorCode, transferAction);
        }
    }

    @Override
    public void onUserJoinChat(final String chainId, final String cookie, UserInfo userInfo, boolean flag) {
        try {
            // Someone joined, so the input bar may send.
            this.isTransferred = true;
            this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
            if (this.chatActivity != null) {
                this.chatActivity.onUserJoinChat(chainId, cookie, userInfo, flag);
            }
            if (userInfo != null) {
                // Users whose uid contains this marker are not recorded and do not trigger
                // onGuestInfoChangedFromTChat.
                if (!userInfo.uid.contains("_ISME9754_T2D_")) {
                    // A fresh map is created on each join, so extraInfo only ever holds the latest
                    // user. A null uid throws and is caught below.
                    SessionManager.getInstance().extraInfo = new HashMap();
                    if (SessionManager.getInstance().extraInfo != null) {
                        Logger.info("ChatSessionData # onUserJoinChat # uid: " + userInfo.uid + "; uname: " + userInfo.uname);
                        SessionManager.getInstance().extraInfo.put(userInfo.uid, userInfo.uname);
                    }

                    String settingID = userInfo.uid;
                    String settingName = userInfo.uname;
                    Logger.info("ChatSessionData # onUserJoinChat # uid: " + cookie + "; settingID: " + settingID + "; setttingName: " + settingName);
                    if (ChatActionHandler.getInstance().transferListener != null) {
                        ChatActionHandler.getInstance().transferListener.onGuestInfoChangedFromTChat(settingID, settingName, 1, -1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserLeaveChat(String chainId, String cookie, UserInfo userInfo) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onUserLeaveChat(chainId, cookie, userInfo);
        }
    }

    @Override
    public void onUserInfoChanged(String chainId, String cookie, UserInfo userInfo) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onUserInfoChanged(chainId, cookie, userInfo);
        }
    }

    @Override
    public void onServerEvent(String chainId, ServerEvent event) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onServerEvent(chainId, event);
        }
    }

    @Override
    public void onSystemMessage(String chainId, String text) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onSystemMessage(chainId, text);
        }
    }

    @Override
    public void onMessagesChanged(String chainId, List<BaseMessage> messages, BaseMessage message, int params) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onMessagesChanged(chainId, messages, message, params);
        }
        // A new message (1) of the other side goes to the app's list as well.
        if (params == 1 && message != null && message.fromNet && message.userId != null && !message.userId.equals(SessionManager.getInstance().userId)) {
            this.reportMessages(message);
        }
    }

    /**
     * Tells the app's event listener the chat's latest message of the other side, if one, and the
     * count of the other side's messages not seen: none while the chat window shows this chat.
     * settingId holds the visitor the chat was started with, siteId its name.
     */
    void reportMessages(BaseMessage message) {
        ChatEventListener listener = ChatActionHandler.getInstance().eventListener;
        this.unreadCount = this.isShown() ? 0 : this.unreadCount + 1;
        if (listener == null) {
            return;
        }
        try {
            listener.onUnReadMsg(this.settingId, this.siteId, null, null, this.unreadCount);
            if (message != null) {
                listener.onLastMsg(false, this.settingId, this.siteId, message.userName, ChatUtils.getMessageText(String.valueOf(message.msgType), message.text), message.timestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the chat window shows this chat: it is the current session and its window is not
     * closing.
     */
    public boolean isShown() {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        return this.chatActivity != null && !this.chatActivity.isFinishing();
    }

    @Override
    public void onTransferAction(String chatId, String settingId, String channelId, int transferType, int transferAction, String uid, String sessionId, String transferReason, String reservedParam) {
        try {
            Logger.info("ChatSessionData # onTransferAction # chatSessionId: " + chatId + "; settingID: " + settingId + "; channelID: " + channelId + "; type: " + transferType + "; action: " + transferAction + "; srcID: " + uid + "; sessionID: " + sessionId + "; reason: " + transferReason + "; reservedParam: " + reservedParam);
            this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
            Logger.info("ChatSessionData # onTransferAction # chatactivity: " + this.chatActivity);
            if (this.chatActivity != null) {
                this.chatActivity.onTransferAction(chatId, settingId, channelId, transferType, transferAction, uid, sessionId, transferReason, reservedParam);
            } else {
                // With no chat window, the transfer is reported through TransferListener instead.
                // Action 0 means a queue update; actions 1 and 2 report the transfer status.
                String srcName = ChatUtils.getKfId(uid);
                Logger.info("ChatSessionData # onTransferAction # srcName: " + srcName);
                if (ChatActionHandler.getInstance().transferListener != null) {
                    if (transferAction == 0) {
                        ChatActionHandler.getInstance().transferListener.onInvitationResponse(settingId, "", transferAction, srcName, transferType);
                    }
                    if (transferAction == 1 || transferAction == 2) {
                        ChatActionHandler.getInstance().transferListener.onTransferActionResult(0, settingId, "", transferType, transferAction, uid, srcName, null);
                    }
                }
                // Pending transfer data is cleared and the session is closed whenever no window
                // handled the action.
                if (ChatManager.getInstance() != null) {
                    ChatManager.getInstance().transferData = null;
                }

                MessageSender.getInstance().closeChatSession(chatId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onChatStatusChanged(int status) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            this.chatActivity.onChatStatusChanged(status);
        }
    }

    /**
     * This callback is accepted and ignored.
     */
    @Override
    public void onTransferNotice(String srcName1, String srcName2, String srcId1, String srcId2, int transferType) {

    }

    @Override
    public void onChatTip(String srcName1, String srcName2) {
        this.chatActivity = ChatManager.getInstance().getActivityForSession(this);
        if (this.chatActivity != null) {
            // Only the second name is forwarded.
            this.chatActivity.onChatTip(srcName2);
        }
    }

    @Override
    public void onSdkStatus(int status) {

    }

    @Override
    public void onEvaluationItems(String chainId, int requestType, String settingId, List<EvaluationItem> evaluationItems) {
        this.evaluationItems = evaluationItems;
    }

    @Override
    public void onChatNotice(String chainId, int receiveCount, int solveStatusMode, String evaluationHint) {
        // The core reports the agents receiving (-1: none), whether the evaluation asks for the
        // solve state (0: no) and the evaluation's hint.
        this.receiveCount = receiveCount;
        this.solveStatusMode = solveStatusMode;
        this.evaluationHint = evaluationHint;
    }

    @Override
    public void onVisitorSource(String chainId, int srcId, String settingId) {
        // The message list shows the source's icon for the visitor (ChatMsgAdapter, viewMode 1).
        this.visitorSourceId = srcId;
        this.currentSettingId = settingId;
        // The app's list keeps it as the visitor's source; the chat side tells no device type.
        try {
            if (ChatActionHandler.getInstance().transferListener != null) {
                ChatActionHandler.getInstance().transferListener.onDeviceType(this.settingId, this.siteId, String.valueOf(srcId), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
