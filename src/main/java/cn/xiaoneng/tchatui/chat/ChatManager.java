package cn.xiaoneng.tchatui.chat;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import cn.xiaoneng.core.ChatSettings;
import cn.xiaoneng.core.EvaluationRequest;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.core.UserInfo;
import cn.xiaoneng.core.chat.ChatListener;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.api.ChatEventListener;
import cn.xiaoneng.tchatui.api.ChatSdkApi;
import cn.xiaoneng.tchatui.api.TransferListener;
import cn.xiaoneng.tchatui.util.ConfigStore;
import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.TextCountDownTimer;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天管理器
 */
public class ChatManager implements ChatSdkApi
{
    /**
     * Set by the constructor, so each new ChatManager replaces the instance that getInstance()
     * returns.
     */
    private static ChatManager instance;
    private ChatActivity activity = null;
    private ChatSession currentSession = null;
    private String currentSessionId = null;
    public Map<String, ChatSession> sessions = new HashMap();
    public ConfigData transferData = null;
    public int chatModel = 0;
    public String settingId = null;
    public KeyguardManager keyguardManager = null;

    public ChatManager() {
        instance = this;
    }

    public static ChatManager getInstance() {
        return instance;
    }

    public ChatActivity getActivityForSession(ChatSession session) {
        // Uses an identity comparison, so only the exact current session object gets the activity.
        return session == this.currentSession ? this.activity : null;
    }

    public void setChatActivity(ChatActivity mActivity) {
        // Null is ignored, so this cannot clear the stored activity.
        if (mActivity != null) {
            this.activity = mActivity;
            // The window shows the current session: its messages are seen.
            if (this.currentSession != null) {
                this.currentSession.reportMessages(null);
            }
        }
    }

    public void putSession(String sessionID, ChatSession mSession) {
        // Null, empty or whitespace-only ids are never stored.
        if (mSession != null && sessionID != null && sessionID.trim().length() != 0) {
            this.sessions.put(sessionID, mSession);
        }
    }

    public ChatSession getOrCreateSession(String sessionId) {
        // Returns null for blank ids. Re-putting an existing session just replaces the entry with
        // itself.
        if (sessionId != null && sessionId.trim().length() != 0) {
            ChatSession session = this.sessions.get(sessionId);
            if (session == null) {
                session = new ChatSession(this, sessionId, null, null, null, null, null);
            }

            this.sessions.put(sessionId, session);
            return session;
        } else {
            return null;
        }
    }

    public ChatSession getCurrentSession() {
        return this.currentSession;
    }

    public String getCurrentSessionId() {
        return this.currentSessionId;
    }

    @Override
    public int setLogEnabled(boolean isLogEnabled) {
        int errorCode = Logger.setEnabled(isLogEnabled);
        // A non-zero logging code is both reported to the event listener and returned.
        if (errorCode != 0) {
            if (ChatActionHandler.getInstance().eventListener != null) {
                ChatActionHandler.getInstance().eventListener.onStatusChanged(errorCode);
            }
            return errorCode;
        } else {
            return 0;
        }
    }

    @Override
    public int initSdk(Context context, String siteId, String appKey, int model, int xntResetTerminal) {
        // ConfigStore is set up before MessageSender.init. The core listener is attached even when
        // init returns an error code.
        ConfigStore.init(context);
        int errCode = MessageSender.getInstance().init(context, siteId, appKey, model, xntResetTerminal);
        MessageSender.getInstance().setListener(ChatActionHandler.getInstance().getSdkListener());
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        this.chatModel = model;
        // The siteId argument is stored in the settingId field.
        this.settingId = siteId;
        return errCode;
    }

    @Override
    public void setEventListener(ChatEventListener listener) {
        ChatActionHandler.getInstance().setEventListener(listener);
    }

    @Override
    public void setTransferListener(TransferListener listener) {
        ChatActionHandler.getInstance().setTransferListener(listener);
    }

    @Override
    public int sendAction(String settingID, String data, int extype) {
        return MessageSender.getInstance().sendAction(settingID, data, extype);
    }

    @Override
    public int startChat(Context context, String settingId, String siteId, String visitorId, String visitorAvatar, ChatSettings sessionSettings, boolean isSilenced) {
        Logger.debug("transfertest", "开始会话，settingid:" + settingId);
        ConfigStore.update(context, false, null, this.chatModel);
        return this.openChatSession(context, isSilenced, false, null, settingId, siteId, visitorId, visitorAvatar, sessionSettings);
    }

    public int openChatSession(Context context, boolean isSlient, boolean isRestart, String chatSessionId, String settingId, String siteId, String visitorId, String visitorAvatar, ChatSettings sessionSettings) {
        try {
            // The chatSessionId parameter is overwritten here, so the value passed in is never
            // used.
            chatSessionId = MessageSender.getInstance().startChatSession(settingId, siteId, visitorId, visitorAvatar, sessionSettings);
            // Null and "initsdkfailed" both map to 604 and notify the listener only for visible,
            // non-restart starts. "settingiderror" returns 602 without notifying.
            if (chatSessionId == null) {
                if (ChatActionHandler.getInstance().eventListener != null && !isSlient && !isRestart) {
                    ChatActionHandler.getInstance().eventListener.onStatusChanged(604);
                }
                return 604;
            } else if (chatSessionId.equals("initsdkfailed")) {
                if (ChatActionHandler.getInstance().eventListener != null && !isSlient && !isRestart) {
                    ChatActionHandler.getInstance().eventListener.onStatusChanged(604);
                }
                return 604;
            } else if (chatSessionId.equals("settingiderror")) {
                return 602;
            } else {
                ChatSession session = this.getOrCreateSession(chatSessionId);
                session.updateSession(this, chatSessionId, settingId, siteId, visitorId, visitorAvatar, sessionSettings);
                // A silent start becomes current only when there is no current session yet.
                if (this.currentSession == null || !isSlient) {
                    this.currentSession = session;
                    this.currentSessionId = chatSessionId;
                }

                Logger.debug("transfertest", "getChatSessionAndChatData 0:");
                if (this.transferData != null) {
                    Logger.debug("transfertest", "getChatSessionAndChatData 1");
                    // Transfer data applies only to the session whose id matches transferUserId.
                    // Transfer type 2 also sends a type 56 request with status 1.
                    if (session.settingId.equals(this.transferData.transferUserId)) {
                        Logger.debug("transfertest", "getChatSessionAndChatData 2");
                        session.transferData = this.transferData;
                        if (this.transferData.transferType == 2) {
                            EvaluationRequest evaluateRequest = new EvaluationRequest();
                            evaluateRequest.msgType = 56;
                            evaluateRequest.transferType = this.transferData.transferType;
                            evaluateRequest.status = 1;
                            evaluateRequest.srcId = this.transferData.srcId;
                            MessageSender.getInstance().sendRequest(chatSessionId, evaluateRequest);
                        }
                    }
                }

                this.putSession(chatSessionId, session);
                // Silent starts mute the session only when chatModel is 1.
                if (isSlient && this.chatModel == 1) {
                    MessageSender.getInstance().setSilent(chatSessionId, true);
                }

                if (!isSlient && !isRestart) {
                    Intent intent = new Intent(context, ChatActivity.class);
                    // This is FLAG_ACTIVITY_NEW_TASK, which is required because context may not be
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("model", this.chatModel);
                    intent.putExtra("chatSessionId", chatSessionId);
                    context.startActivity(intent);
                }
                return 0;
            }
        } catch (Exception e) {
            // Any failure while starting the chat returns 604, following the same notification
            // rule as above.
            Logger.debug("Exception onT2DToTChat ", e.toString());
            if (ChatActionHandler.getInstance().eventListener != null && !isSlient && !isRestart) {
                ChatActionHandler.getInstance().eventListener.onStatusChanged(604);
            }
            return 604;
        }
    }

    @Override
    public void onChatWindowClosed() {
        Logger.info("APP关闭聊窗", "2");
        if (ChatActionHandler.getInstance().chatView != null) {
            ChatActionHandler.getInstance().chatView.finishChat();
        }

    }

    @Override
    public void destroy() {
        MessageSender.getInstance().destroy();
    }

    @Override
    public void closeSession(String chainId) {
        if (ChatActionHandler.getInstance().chatView != null) {
            ChatActionHandler.getInstance().chatView.onSessionClosed(chainId);
        }

    }

    @Override
    public void sendChatSummary(String consultType, String consultTypeId) {
        // A blank consult type is dropped. Sending also requires a current session, whose chatSessionId is
        // used as the request target.
        if (consultType != null && consultType.trim().length() != 0) {
            EvaluationRequest evaluateRequest = new EvaluationRequest();
            evaluateRequest.msgType = 515;
            evaluateRequest.content = consultType;
            evaluateRequest.settingId = consultTypeId;
            if (this.getCurrentSession() != null) {
                MessageSender.getInstance().sendRequest(this.getCurrentSession().chatSessionId, evaluateRequest);
            }
        }
    }

    @Override
    public void requestTransfer(int transferType, String srcId, String srcName, String transferReason) {
        Logger.info("XNSDKUICore # sendRequestTransferSession # requestTransferType: " + transferType + "; transferTargetID: " + srcId + "; transferReason: " + transferReason);
        // The request goes to the chat server as a type 56 request with status 0.
        if (srcId != null && !srcId.isEmpty() && this.getCurrentSession() != null) {
            EvaluationRequest transferRequest = new EvaluationRequest();
            transferRequest.msgType = 56;
            transferRequest.transferType = transferType;
            transferRequest.status = 0;
            transferRequest.srcId = srcId;
            transferRequest.content = transferReason;
            MessageSender.getInstance().sendRequest(this.getCurrentSession().chatSessionId, transferRequest);
        }
        if (srcId != null && !srcId.isEmpty() && ChatActionHandler.getInstance().chatView != null) {
            ChatActionHandler.getInstance().chatView.onTransferResult(transferType, srcId, srcName, transferReason);
        }
    }

    @Override
    public void sendTransferActionResult(String srcId, String srcName, int transferType, int transferAction, String adminId, String adminName, TextCountDownTimer timeDown) {
        Logger.info("XNSDKUICore # sendTransferActionResultStatusToChat # settingID: " + srcId + "; settingName: " + srcName + "; type: " + transferType + "; action: " + transferAction + "; srcName: " + adminName + "; countDownTime: " + timeDown);
        if (srcId != null && !srcId.isEmpty() && ChatActionHandler.getInstance().chatView != null) {
            ChatActionHandler.getInstance().chatView.onTransferAction(srcId, srcName, transferType, transferAction, adminId, adminName, timeDown);
        }
    }

    @Override
    public void sendT2DRegainResult(boolean result) {
        Logger.info("XNSDKUICore # sendT2DRegainResultToChat # result: " + result);
        if (ChatActionHandler.getInstance().chatView != null) {
            ChatActionHandler.getInstance().chatView.setChatEnabled(result);
        }

    }

    @Override
    public void handleTransferEvent(int handleTransferType, String sessionId, ConfigData configData, int sourceId, int kfId, int priority) {
        try {
            // Type 100 stores and forwards the transfer data, and needs non-null configData. Type
            // 102 sets the current session's priority and reports a successful regain. Type 101
            // and other types have no further effect.
            if (handleTransferType != 100) {
                if (handleTransferType == 101) {
                    if (this.sessions == null) {
                        return;
                    }
                } else if (handleTransferType == 102) {
                    ChatSession session = this.getCurrentSession();
                    if (session != null) {
                        session.priority = priority;
                    }

                    if (ChatActionHandler.getInstance().chatView != null) {
                        ChatActionHandler.getInstance().chatView.onRegainResult(true, priority);
                    }
                }
            } else if (configData != null) {
                this.transferData = configData;
                Logger.debug("transfertest", "3333 _transferActionData.srcId:" + this.transferData.srcId + ",transferActionData.transferUserId:" + this.transferData.transferUserId);
                if (ChatActionHandler.getInstance().chatView != null) {
                    ChatActionHandler.getInstance().chatView.onTransferData(configData);
                }

                MessageSender.getInstance().setTransferData(configData);
            }
        } catch (Exception e) {
            Logger.debug("Exception onT2DToTChat ", e.toString());
        }

    }

    @Override
    public void sendQuickReply(String text) {
        // Blank texts are dropped, as the input bar refuses them.
        if (text != null && text.trim().length() != 0 && this.getCurrentSessionId() != null) {
            ChatListener message = new ChatListener();
            message.text = text;
            message.fontSize = 12;
            message.color = "0x000000";
            MessageSender.getInstance().sendMessage(this.getCurrentSessionId(), message);
        }
    }

    @Override
    public void updateChatUser(String userId, String userName, String userIcon, int userLevel, String deviceType, String sourceUrl, String sourceTitle) {
        Logger.info("XNSDKUICore # updateChatUser # userId: " + userId + "; name: " + userName + "; level: " + userLevel + "; device: " + deviceType + "; source: " + sourceUrl + " " + sourceTitle);
        ChatSession session = this.getCurrentSession();
        if (session == null || userId == null) {
            return;
        }
        UserInfo user = session.users.get(userId);
        if (user == null) {
            user = new UserInfo();
            user.uid = userId;
            session.users.put(userId, user);
        }
        user.uname = userName;
        user.userAvatar = userIcon;
        if (ChatActionHandler.getInstance().chatView != null) {
            ChatActionHandler.getInstance().chatView.refreshView();
        }
    }
}
