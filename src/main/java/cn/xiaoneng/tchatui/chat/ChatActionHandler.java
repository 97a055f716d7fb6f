/*
 * Lazily built singleton that owns one StatusListener, which ChatManager hands to the chat core.
 * The listener's reports reach a ChatSession looked up in ChatManager.sessions; onSdkStatus goes
 * straight to the app's eventListener instead. The public fields are shared state: the app sets
 * eventListener and transferListener, and ChatActivity sets and clears chatView. Join and
 * info-change reports store the user in session.users, and message reports refill session.messages
 * before the session is told. A report whose id has no session, or that arrives with no manager,
 * is dropped.
 */
package cn.xiaoneng.tchatui.chat;

import cn.xiaoneng.core.EvaluationItem;
import cn.xiaoneng.core.StatusListener;
import cn.xiaoneng.core.UserInfo;
import cn.xiaoneng.event.ServerEvent;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.tchatui.api.ChatEventListener;
import cn.xiaoneng.tchatui.api.TransferListener;

import java.util.List;

/**
 * Holds the app's listeners and the chat view, and hands what the chat core reports to the
 * ChatSession it concerns (ChatManager.sessions by chat session id); reports without a session id
 * go to the current session.
 */
public class ChatActionHandler {

    /** Told when a text with the session's keyword is tapped. */
    public interface ActionListener {
        void onAction(String url, String keyword);
    }

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static ChatActionHandler instance = null;

    public ChatEventListener eventListener = null;
    public TransferListener transferListener = null;
    /**
     * The open chat window, set by ChatActivity.showSession and cleared in its onDestroy only
     * while it still points to that window.
     */
    public ChatView chatView = null;
    public ActionListener listener = null;

    private final StatusListener sdkListener = new StatusListener() {

        @Override
        public void onChatState(String chainId, int sourceType) {
            // A chain id that is null or has no session in the manager means the report is
            // dropped.
            ChatSession session = session(chainId);
            if (session != null) {
                session.onChatState(chainId, sourceType);
            }
        }

        @Override
        public void onConnectionState(int status) {
            // Reports without a chat id go to the manager's current session; with none, they are
            // dropped.
            ChatSession session = currentSession();
            if (session != null) {
                session.onConnectionState(status);
            }
        }

        @Override
        public void onQueueInfo(String chainId, int position, int errorCode, int transferAction) {
            ChatSession session = session(chainId);
            if (session != null) {
                session.onQueueInfo(chainId, position, errorCode, transferAction);
            }
        }

        @Override
        public void onUserJoinChat(String chainId, String cookie, UserInfo userInfo, boolean flag) {
            ChatSession session = session(chainId);
            if (session != null) {
                // The user is stored under its uid before the session is told, so the window can
                // read names from session.users when it refreshes. A user without a uid is passed
                // on but not stored.
                if (userInfo != null && userInfo.uid != null) {
                    session.users.put(userInfo.uid, userInfo);
                }
                session.onUserJoinChat(chainId, cookie, userInfo, flag);
            }
        }

        @Override
        public void onUserLeaveChat(String chainId, String cookie, UserInfo userInfo) {
            ChatSession session = session(chainId);
            if (session != null) {
                session.onUserLeaveChat(chainId, cookie, userInfo);
            }
        }

        @Override
        public void onUserInfoChanged(String chainId, String cookie, UserInfo userInfo) {
            ChatSession session = session(chainId);
            if (session != null) {
                if (userInfo != null && userInfo.uid != null) {
                    session.users.put(userInfo.uid, userInfo);
                }
                session.onUserInfoChanged(chainId, cookie, userInfo);
            }
        }

        @Override
        public void onServerEvent(String chainId, ServerEvent event) {
            ChatSession session = session(chainId);
            if (session != null) {
                session.onServerEvent(chainId, event);
            }
        }

        @Override
        public void onSystemMessage(String chainId, String text) {
            ChatSession session = session(chainId);
            if (session != null) {
                session.onSystemMessage(chainId, text);
            }
        }

        @Override
        public void onMessagesChanged(String chainId, List<BaseMessage> messages, BaseMessage message, int params) {
            ChatSession session = session(chainId);
            if (session != null) {
                // The session keeps its own list, which the message list shows.
                session.messages.clear();
                // The list is refilled before the session is told, so the session and the window
                // read the new messages from their own list.
                session.messages.addAll(messages);
                session.onMessagesChanged(chainId, session.messages, message, params);
            }
        }

        @Override
        public void onTransferAction(String chatId, String settingId, String channelId, int transferType, int transferAction, String uid, String sessionId, String transferReason, String reservedParam) {
            ChatSession session = session(chatId);
            if (session != null) {
                // Transfers are matched by chatId, the same key as chain ids.
                session.onTransferAction(chatId, settingId, channelId, transferType, transferAction, uid, sessionId, transferReason, reservedParam);
            }
        }

        @Override
        public void onChatStatusChanged(int status) {
            ChatSession session = currentSession();
            if (session != null) {
                session.onChatStatusChanged(status);
            }
        }

        @Override
        public void onTransferNotice(String srcName1, String srcName2, String srcId1, String srcId2, int transferType) {
            ChatSession session = currentSession();
            if (session != null) {
                session.onTransferNotice(srcName1, srcName2, srcId1, srcId2, transferType);
            }
        }

        @Override
        public void onChatTip(String srcName1, String srcName2) {
            ChatSession session = currentSession();
            if (session != null) {
                session.onChatTip(srcName1, srcName2);
            }
        }

        @Override
        public void onSdkStatus(int status) {
            // The SDK status goes to the app's listener, not to a session, and is dropped when no
            // listener is set.
            if (eventListener != null) {
                eventListener.onStatusChanged(status);
            }
        }

        @Override
        public void onEvaluationItems(String chainId, int requestType, String settingId, List<EvaluationItem> evaluationItems) {
            ChatSession session = session(chainId);
            if (session != null) {
                session.onEvaluationItems(chainId, requestType, settingId, evaluationItems);
            }
        }

        @Override
        public void onChatNotice(String chainId, int receiveCount, int solveStatusMode, String evaluationHint) {
            ChatSession session = session(chainId);
            if (session != null) {
                session.onChatNotice(chainId, receiveCount, solveStatusMode, evaluationHint);
            }
        }

        @Override
        public void onVisitorSource(String chainId, int srcId, String settingId) {
            ChatSession session = session(chainId);
            if (session != null) {
                session.onVisitorSource(chainId, srcId, settingId);
            }
        }
    };

    /**
     * Synchronized, so that concurrent first calls still share one instance.
     */
    public static synchronized ChatActionHandler getInstance() {
        if (instance == null) {
            instance = new ChatActionHandler();
        }
        return instance;
    }

    public void setEventListener(ChatEventListener listener) {
        this.eventListener = listener;
    }

    public void setTransferListener(TransferListener listener) {
        this.transferListener = listener;
    }

    /**
     * The listener ChatManager hands the chat core.
     */
    public StatusListener getSdkListener() {
        return sdkListener;
    }

    private static ChatSession session(String chatSessionId) {
        ChatManager manager = ChatManager.getInstance();
        // Same drop rules as the reports: a null id or missing manager gives null.
        return manager == null || chatSessionId == null ? null : manager.sessions.get(chatSessionId);
    }

    private static ChatSession currentSession() {
        ChatManager manager = ChatManager.getInstance();
        // Null when there is no manager or it has no current session.
        return manager == null ? null : manager.getCurrentSession();
    }
}
