/*
 * Shows one ChatSession from ChatManager.sessions as a message list with an input bar, and reacts
 * to what ChatManager, ChatSession and ChatActionHandler report to it. onCreate and onNewIntent
 * both go through showSession, which picks the session id from the extras or from the current
 * session. It registers this window with ChatManager and as ChatActionHandler.chatView, then
 * rebuilds the adapter and the input bar. Reports that carry a chain id mostly act only when that
 * id matches chatSessionId; the others refresh, show a toast or only log. A finished transfer or a
 * closed session finishes the window.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.core.UserInfo;
import cn.xiaoneng.core.chat.FunctionItem;
import cn.xiaoneng.event.ServerEvent;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.tchatui.adapter.ChatMsgAdapter;
import cn.xiaoneng.tchatui.chat.ChatActionHandler;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.chat.ChatSession;
import cn.xiaoneng.tchatui.chat.ChatView;
import cn.xiaoneng.tchatui.uiview.FaceRelativeLayout;
import cn.xiaoneng.tchatui.uiview.XNListView;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.TextCountDownTimer;

import java.util.List;

/**
 * The chat window of one chat session: its messages and the input bar. Started by ChatManager
 * with the extras "model" and "chatSessionId", or with none, when it shows ChatManager's current
 * session. ChatManager and ChatSession reach it as the chat view.
 */
public class ChatActivity extends Activity implements ChatView {

    /**
     * The chat model, from the "model" extra or else ChatManager's chatModel (0 when there is no
     * manager); both the adapter and the input bar receive it.
     */
    private int model = 0;
    /**
     * Id of the session shown. It is null when there is neither an extra nor a manager, and then
     * isThisSession matches no report.
     */
    private String chatSessionId = null;
    /**
     * Null when there is no manager or the id is not in manager.sessions; the adapter and input
     * bar then get null, and the title is empty.
     */
    private ChatSession session = null;
    private ChatMsgAdapter adapter = null;
    private XNListView messageList;
    private TextView titleText;
    private FaceRelativeLayout inputLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be found before showSession runs, because it uses messageList and
        // inputLayout at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_chat);
        titleText = (TextView) findViewById(R.id.xn_chat_title);
        messageList = (XNListView) findViewById(R.id.xn_chat_list);
        inputLayout = (FaceRelativeLayout) findViewById(R.id.xn_chat_input);
        findViewById(R.id.xn_chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The function panel's items are FunctionItem objects, so the clicked row is cast to one
        // and handled by onFunctionClick.
        inputLayout.functionClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFunctionClick((FunctionItem) parent.getItemAtPosition(position));
            }
        };
        showSession(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see the newest extras.
        setIntent(intent);
        // Started again for the session shown (ChatManager and the list both start it): only
        // refreshed.
        String asked = intent.getStringExtra("chatSessionId");
        // With no extra, the current session is meant, as in showSession.
        if (asked == null && ChatManager.getInstance() != null) {
            asked = ChatManager.getInstance().getCurrentSessionId();
        }
        // Example: the window shows "A" and the intent asks for "B", so it is rebuilt for "B". If
        // it asks for "A", or asks for nothing while "A" is current, only refreshView runs.
        if (asked != null && !asked.equals(chatSessionId)) {
            showSession(intent);
        } else {
            refreshView();
        }
    }

    /**
     * The session of the extras, else the current one; it registers this window with ChatManager
     * and ChatActionHandler.
     */
    private void showSession(Intent intent) {
        ChatManager manager = ChatManager.getInstance();
        model = intent.getIntExtra("model", manager == null ? 0 : manager.chatModel);
        chatSessionId = intent.getStringExtra("chatSessionId");
        if (manager != null && chatSessionId == null) {
            chatSessionId = manager.getCurrentSessionId();
        }
        // The lookup is by the exact chat session id; an unknown id leaves session null.
        session = manager == null || chatSessionId == null ? null : manager.sessions.get(chatSessionId);
        Logger.info("ChatActivity # showSession #", chatSessionId, String.valueOf(model), String.valueOf(session));
        // Registering with both makes this window the target of the manager's calls and of the
        // handler's chatView; onDestroy undoes only the second.
        if (manager != null) {
            manager.setChatActivity(this);
        }
        ChatActionHandler.getInstance().chatView = this;
        // A new adapter is made for each shown session, so rows from an earlier session are not
        // kept.
        adapter = new ChatMsgAdapter(this, session, model);
        messageList.setAdapter(adapter);
        inputLayout.setModel(model);
        inputLayout.setChatData(session);
        // loadData runs after setModel and setChatData so that it loads for this model and
        // session.
        inputLayout.loadData();
        refreshView();
    }

    /**
     * A function with a screen opens it; the others are the app's (phrases, summary, transfer...),
     * told through the event listener.
     */
    private void onFunctionClick(FunctionItem item) {
        // Blank filler items in the function grid have an empty name, so tapping one does nothing.
        if (item == null || item.name == null || item.name.length() == 0) {
            return;
        }
        // An item with a screen opens it. Otherwise the app's listener gets the session's
        // settingId (null without a session) and the item name; with no listener, nothing happens.
        if (item.activityClass != null) {
            startActivity(new Intent(this, item.activityClass));
        } else if (ChatActionHandler.getInstance().eventListener != null) {
            ChatActionHandler.getInstance().eventListener.onFunctionClick(session == null ? null : session.settingId, item.name);
        }
    }

    @Override
    public void onBackPressed() {
        // A true result from hideFacePanel uses up the back press. Only when it returns false does
        // the window close.
        if (!inputLayout.hideFacePanel()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The draft is saved only while the manager has a current session, but the playing voice
        // is stopped in every case.
        if (ChatManager.getInstance() != null && ChatManager.getInstance().getCurrentSession() != null) {
            inputLayout.saveDraft();
        }
        adapter.stopCurrentVoice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is cleared only if it still points here, so destroying an older window does
        // not unhook a newer one that registered itself.
        if (ChatActionHandler.getInstance().chatView == this) {
            ChatActionHandler.getInstance().chatView = null;
        }
    }

    private boolean isThisSession(String chainId) {
        // A null chain id never matches, even when chatSessionId is null too.
        return chainId != null && chainId.equals(chatSessionId);
    }

    // ---- ChatView, for ChatManager ----

    @Override
    public void setChatEnabled(boolean enabled) {
        // inputEditText can be null, so the input is only switched when it exists.
        if (inputLayout.inputEditText != null) {
            inputLayout.inputEditText.setEnabled(enabled);
        }
    }

    @Override
    public void refreshView() {
        String title = null;
        if (session != null) {
            // Example: a user under settingId with uname "Tom" gives the title "Tom". With no such
            // user, siteId is used, or settingId if siteId is null.
            UserInfo visitor = session.users.get(session.settingId);
            // The name given with the chat's settingId is kept in siteId.
            title = visitor != null && visitor.uname != null ? visitor.uname : session.siteId != null ? session.siteId : session.settingId;
        }
        titleText.setText(title);
        adapter.notifyDataSetChanged();
        // After the data change, the list moves to its last row so the newest message shows.
        messageList.setSelection(messageList.getCount() - 1);
    }

    @Override
    public void openActivity(String key, String value, Class<?> activityClass) {
        startActivity(new Intent(this, activityClass).putExtra(key, value));
    }

    @Override
    public void finishChat() {
        finish();
    }

    @Override
    public void onRegainResult(boolean result, int priority) {
        // Input is enabled when the regain succeeded and disabled when it failed.
        setChatEnabled(result);
    }

    @Override
    public void onSessionClosed(String chainId) {
        // A closed session other than the shown one leaves the window open.
        if (isThisSession(chainId)) {
            finish();
        }
    }

    @Override
    public void onTransferAction(String srcId, String srcName, int transferType, int transferAction, String adminId, String adminName, TextCountDownTimer timeDown) {
        // The agent's name is adminName, or else the id taken from adminId by ChatUtils.getKfId.
        showTransfer(transferAction, adminName != null ? adminName : ChatUtils.getKfId(adminId));
    }

    @Override
    public void onTransferResult(int transferType, String srcId, String srcName, String transferReason) {
        Toast.makeText(this, getString(R.string.xn_chat_transfer_requested, srcName != null ? srcName : srcId), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTransferData(ConfigData configData) {
        Logger.info("ChatActivity # onTransferData # visitor", configData.transferUserId, "from", configData.srcId);
    }

    // ---- what ChatSession passes on for the current session ----

    public void onChatState(String chainId, int state) {
        // Chat state, connection and queue reports are only logged here.
        Logger.info("ChatActivity # onChatState #", chainId, String.valueOf(state));
    }

    public void onConnectionState(int status) {
        Logger.info("ChatActivity # onConnectionState #", String.valueOf(status));
    }

    public void onQueueInfo(String chainId, int position, int errorCode, int transferAction) {
        Logger.info("ChatActivity # onQueueInfo #", chainId, String.valueOf(position), String.valueOf(errorCode));
    }

    public void onUserJoinChat(String chainId, String cookie, UserInfo userInfo, boolean flag) {
        // The handler has already stored the joining user in session.users, so this session only
        // needs its title and list refreshed.
        onUserInfoChanged(chainId, cookie, userInfo);
    }

    public void onUserLeaveChat(String chainId, String cookie, UserInfo userInfo) {
        Logger.info("ChatActivity # onUserLeaveChat #", chainId, userInfo == null ? null : userInfo.uid);
    }

    public void onUserInfoChanged(String chainId, String cookie, UserInfo userInfo) {
        if (isThisSession(chainId)) {
            refreshView();
        }
    }

    /**
     * "leavemessage": the left message is kept, so the leave-message form closes.
     */
    public void onServerEvent(String chainId, ServerEvent event) {
        // The event is not checked against chatSessionId. The static dialog and form are each
        // nulled after closing, so a second event finds nothing left to close.
        if (event != null && "leavemessage".equals(event.name)) {
            if (LeaveMsgActivity.loadingDialog != null) {
                LeaveMsgActivity.loadingDialog.dismiss();
                LeaveMsgActivity.loadingDialog = null;
            }
            if (LeaveMsgActivity.instance != null) {
                LeaveMsgActivity.instance.finish();
                LeaveMsgActivity.instance = null;
            }
        }
    }

    public void onSystemMessage(String chainId, String text) {
        // System messages are shown as a toast whatever session they came from.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void onMessagesChanged(String chainId, List<BaseMessage> messages, BaseMessage message, int params) {
        if (isThisSession(chainId)) {
            refreshView();
        }
    }

    /**
     * A transfer of this chat: done (1) tells the app's list as ChatSession does without a window,
     * closes the session and the window; failed (2) only says so.
     */
    public void onTransferAction(String chatId, String settingId, String channelId, int transferType, int transferAction, String uid, String sessionId, String reason, String param) {
        // Done (1): the listener is told with code 0 and the agent id from uid, then showTransfer
        // shows a toast and finishes, then the chat is closed. Failed (2) only shows a toast;
        // other values do nothing here.
        if (transferAction == 1 && ChatActionHandler.getInstance().transferListener != null) {
            ChatActionHandler.getInstance().transferListener.onTransferActionResult(0, settingId, "", transferType, transferAction, uid, ChatUtils.getKfId(uid), null);
        }
        showTransfer(transferAction, ChatUtils.getKfId(uid));
        if (transferAction == 1) {
            MessageSender.getInstance().closeChatSession(chatId);
        }
    }

    private void showTransfer(int transferAction, String agentName) {
        // Only actions 1 and 2 produce a toast; any other value is ignored.
        if (transferAction == 1) {
            Toast.makeText(this, getString(R.string.xn_chat_transfer_done, agentName), Toast.LENGTH_SHORT).show();
            finish();
        } else if (transferAction == 2) {
            Toast.makeText(this, R.string.xn_chat_transfer_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void onChatStatusChanged(int status) {
        // Only logged.
        Logger.info("ChatActivity # onChatStatusChanged #", String.valueOf(status));
    }

    public void onChatTip(String tip) {
        // The tip is shown as a toast.
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }
}
