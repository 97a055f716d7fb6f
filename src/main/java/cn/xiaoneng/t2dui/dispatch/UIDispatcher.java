package cn.xiaoneng.t2dui.dispatch;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.t2d.user.model.UserInfo;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.t2dui.format.TimeUtils;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.chat.ChatSession;
import cn.xiaoneng.tchatui.uiview.XNListView;
import cn.xiaoneng.util.ErrorMessages;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.TextCountDownTimer;
import cn.xiaoneng.util.ToastHelper;
import cn.xiaoneng.xpush.XPushManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Renders the consultation list. MessageHandler and BaseActivity post their events here as what
 * codes; the list shows MessageHandler's recentUserList, in its order, so a row at list position p
 * (after the header row) is recentUserList.get(p - 1).
 */
public class UIDispatcher extends Handler {
    /**
     * Taken from MessageHandler when built and again when a new list is ready (100).
     * AppGlobals sets it to null on teardown; the rows shown follow it on the next message.
     */
    public ArrayList<UserInfo> recentUserList;
    public ConsultationAdapter consultationAdapter;

    private Context context;
    private XNListView listView;
    private FrameLayout networkTipLayout;
    private TextView networkTipText;
    private ProgressBar progressBar;
    private Button actionButton;
    private TextView headerText;
    private ToastHelper toastHelper = new ToastHelper();

    private UIDispatcher(Builder builder) {
        super(Looper.getMainLooper());
        context = builder.context;
        listView = builder.listView;
        networkTipLayout = builder.networkTipLayout;
        networkTipText = builder.networkTipText;
        progressBar = builder.progressBar;
        actionButton = builder.actionButton;
        headerText = builder.headerText;
        recentUserList = MessageHandler.getInstance().recentUserList;
        consultationAdapter = new ConsultationAdapter();
        if (listView != null) {
            listView.setAdapter(consultationAdapter);
        }
        consultationAdapter.showRows();
    }

    /**
     * Queues a copy: MessageHandler sends one message to the activity's list and the fragment's,
     * and a message can be queued only once.
     */
    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return super.sendMessageAtTime(Message.obtain(msg), uptimeMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.log("UIDispatcher # handleMessage # what: " + msg.what);
        try {
            Bundle data = msg.getData();
            UserProfile user;
            switch (msg.what) {
                case 100: // the recent list is ready
                    recentUserList = MessageHandler.getInstance().recentUserList;
                    progressBar.setVisibility(View.GONE);
                    break;
                case 101: // the latest message of a chat
                    user = findUser(data.getString("guestuserid"));
                    if (user != null) {
                        user.setLatestMessage(data.getString("latestmessage"));
                        user.setRecentTime(data.getLong("msgtime"));
                    }
                    break;
                case 102: // messages received in a chat: read (0) once its window shows it; the visitor's
                    // messages are counted as they arrive (103), so a higher count would count them twice
                    user = findUser(data.getString("guestuserid"));
                    if (user != null && data.getInt("msgcount") == 0) {
                        user.setUnreadCount(data.getInt("msgcount"));
                    }
                    break;
                case 103: // an incoming chat; MessageHandler has added or marked the visitor
                    user = findUser(data.getString("destid"));
                    if (user != null && data.getString("msg") != null && data.getString("msg").length() > 0) {
                        // the visitor's words, or what he sent in their place (entering carries none), one
                        // more unread unless the chat window shows his chat, whose count the chat core keeps at 0 (102);
                        // counted once, by the activity's list when the fragment's is told too (they share the visitors)
                        user.setLatestMessage(data.getString("msg"));
                        if (!chatShown(user.getUserId()) && (this == ConsultationActivity.uiDispatcher || ConsultationActivity.uiDispatcher == null)) {
                            user.setUnreadCount(user.getUnreadCount() + 1);
                        }
                    }
                    break;
                case 106: // the visitor's source and device, kept as region and rank like the stored row
                    user = findUser(data.getString("guestuserid"));
                    if (user != null) {
                        user.setRegion(data.getString("source"));
                        user.setRank(data.getInt("devicetype"));
                    }
                    break;
                case 108: // the connection status: 0 lost, 1 connecting, 2 connected
                    networkTipText.setText(context.getResources().getString(R.string.no_network));
                    networkTipLayout.setVisibility(msg.arg1 == 0 ? View.VISIBLE : View.GONE);
                    progressBar.setVisibility(msg.arg1 == 2 ? View.GONE : View.VISIBLE);
                    break;
                case 111: // the answer to a transfer or an invitation; a refusal carries a tip
                    if (data.getString("tip") != null) {
                        toastHelper.show(context, data.getString("tip"));
                    }
                    break;
                case 113: // the visitor's state from the chat
                    user = findUser(data.getString("guestuserid"));
                    if (user != null) {
                        user.setStatus(data.getInt("status"));
                        user.setMessageCount(data.getInt("reported"));
                    }
                    break;
                case 114: // a transfer in progress and its countdown
                    user = findUser(data.getString("guestuserid"));
                    if (user != null) {
                        user.setExtraInfo((TextCountDownTimer) data.getSerializable("countdowntime"));
                    }
                    break;
                case 115: // the agent's own status
                    AppGlobals.changeCustomerStatus(actionButton, data.getInt("customerstatus"));
                    break;
                case 9527:
                    toastHelper.show(context, ErrorMessages.getInstance().getMessage(String.valueOf(msg.arg1)));
                    break;
                case 116: // an unread push, folded into the list of the handler that got it (in push mode
                    // the list left on screen was dropped)
                    recentUserList = ((MessageHandler) XPushManager.getPushCallback()).recentUserList;
                    break;
                default: // 104, 105, 107, 110, 117: the list has changed in place or is shown again
                    break;
            }
            if (recentUserList != null) {
                // newest first, as MessageHandler sorts a new list
                Collections.sort(recentUserList, new SessionComparator());
            }
            consultationAdapter.showRows();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean chatShown(String userId) {
        ChatManager manager = ChatManager.getInstance();
        ChatSession session = manager == null ? null : manager.getCurrentSession();
        return session != null && userId.equals(session.settingId) && session.isShown();
    }

    private UserProfile findUser(String userId) {
        if (recentUserList != null && userId != null) {
            for (UserInfo user : recentUserList) {
                if (userId.equals(user.getUserId())) {
                    return (UserProfile) user;
                }
            }
        }
        return null;
    }

    /**
     * One row per visitor: name, latest message, time and unread count. It shows a copy of the list
     * taken on the main thread, as MessageHandler changes the list on the connection's thread.
     */
    public class ConsultationAdapter extends BaseAdapter {
        private ArrayList<UserInfo> rows = new ArrayList<UserInfo>();
        private boolean scrolling = false;
        private int firstVisiblePosition = 0;
        private int lastVisiblePosition = 0;

        /**
         * The owner's scroll listener reports the scroll state and the visible range here.
         */
        public void setScrolling(boolean scrolling) {
            this.scrolling = scrolling;
        }

        public void setFirstVisiblePosition(int position) {
            firstVisiblePosition = position;
        }

        public void setLastVisiblePosition(int position) {
            lastVisiblePosition = position;
        }

        void showRows() {
            rows = recentUserList == null ? new ArrayList<UserInfo>() : new ArrayList<UserInfo>(recentUserList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.consultation_item, parent, false);
            UserProfile user = (UserProfile) rows.get(position);
            String name = user.getUserName();
            ((TextView) row.findViewById(R.id.consultation_item_name)).setText(name != null && name.length() > 0
                    ? name : context.getResources().getString(R.string.unknown_guest_user));
            ((TextView) row.findViewById(R.id.consultation_item_message)).setText(user.getLatestMessage());
            String time = "";
            if (user.getRecentTime() > 0) {
                try {
                    time = TimeUtils.getInstance().formatByHourPeriod(new Date(user.getRecentTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ((TextView) row.findViewById(R.id.consultation_item_time)).setText(time);
            TextView unread = (TextView) row.findViewById(R.id.consultation_item_unread);
            int unreadCount = user.getUnreadCount();
            unread.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
            unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            return row;
        }
    }

    public static class Builder {
        private Context context;
        private XNListView listView;
        private FrameLayout networkTipLayout;
        private TextView networkTipText;
        private ProgressBar progressBar;
        private Button actionButton;
        private TextView headerText;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder create(Context context) {
            return new Builder(context);
        }

        public Builder setListView(XNListView listView) {
            this.listView = listView;
            return this;
        }

        public Builder setNetworkTipLayout(FrameLayout networkTipLayout) {
            this.networkTipLayout = networkTipLayout;
            return this;
        }

        public Builder setNetworkTipText(TextView networkTipText) {
            this.networkTipText = networkTipText;
            return this;
        }

        public Builder setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        public Builder setActionButton(Button actionButton) {
            this.actionButton = actionButton;
            return this;
        }

        public Builder setHeaderText(TextView headerText) {
            this.headerText = headerText;
            return this;
        }

        public UIDispatcher build() {
            return new UIDispatcher(this);
        }
    }
}
