/*
 * Runs the consultation screen: a list of recent sessions from MessageHandler, a status button
 * with an online/busy/leave/exit popup, and the dialog shown on a forced logout. onActivityCreated
 * reads the screen size once, then initViews binds the views, rebuilds the shared static
 * UIDispatcher, loads the login user if needed, starts the SDK and wires the list and button
 * listeners. Tapping a session tells the UI listener and the SDK, opens ChatActivity and sends the
 * dispatcher the session id. Status changes send a JSON status to T2DConnectionManager and write
 * it to GlobalParams.loginUser and preferences; busy, leave and exit wait for a ConfirmDialog
 * first. Force-quit notices arrive through MessageHandler and are shown on the UI thread.
 */
package cn.xiaoneng.t2dui.base;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.util.ErrorMessages;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.storage.SharePreferenceOperator;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.dispatch.UIDispatcher;
import cn.xiaoneng.t2dui.impl.SdkFacadeImpl;
import cn.xiaoneng.t2dui.impl.UiListenerHolder;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;
import cn.xiaoneng.tchatui.uiview.XNListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with MessageHandler as the force-quit listener from onCreate until onDestroy,
 * so a forced logout reaches onForceQuit only while this fragment exists.
 */
public class ConsultationFragment extends BaseFragment implements MessageHandler.ForceQuitListener{
    /**
     * Bound in initViews. The scroll listener passes it the first visible index on every scroll
     * step and reads its visible range when scrolling stops.
     */
    private XNListView messageListView;
    /**
     * Static, so it is shared across instances. Each initViews call replaces it with a dispatcher
     * bound to this fragment's views. It stays null until the first initViews, which is why
     * callers check it first.
     */
    public static UIDispatcher consultationHandler = null;// 消息分发处理器
    private FrameLayout networkStatusLayout;// 网络状态布局
    private ProgressBar loginProgressBar;// 登录进度条
    private RelativeLayout topLayout;
    private RelativeLayout backLayout;// 返回按钮
    public TextView titleText;// 对话标题
    private TextView networkText;// 网络状态文本
    private Button userStatusButton;// 用户状态按钮
    private RelativeLayout statusLayout; // 用户状态布局
    private ImageView noticeImage;// 未读消息图片
    private TextView noticeText;// 未读消息个数
    private LinearLayout onlineLayout;
    private LinearLayout busyLayout;
    private LinearLayout leaveLayout;
    private LinearLayout exitLayout;
    /**
     * Non-null while the popup is open. showStatusPopup sets it, and both the dismiss listener and
     * the button's second click clear it, so the status button uses it as an open/close toggle.
     */
    private PopupWindow statusPopup;// 用户状态PopupWindow
    /**
     * Zero means not yet measured. The first status-button click fills it from the window's
     * visible frame, and later clicks reuse the value.
     */
    private int statusBarHeight;// 状态栏高
    private int screenWidth;// 屏幕宽度
    private int screenHeight;// 屏幕高度
    /**
     * Boxed Boolean. After the first onActivityCreated it stays false, so the screen size is read
     * once per fragment instance even if the view is rebuilt.
     */
    private Boolean needMeasure = true;// 是否需要测量

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageHandler.getInstance().setForceQuitListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_consultation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(needMeasure){
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            needMeasure = false;
        }
        // initViews looks everything up through getView(), which is available here because
        // onCreateView has already returned the inflated activity_consultation layout.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            Logger.debug("ConsultationFragment # onResume # isForceQuit: " + GlobalParams.forceQuit + "; isUseXPush: " + SessionManager.offlineMode);
            if (consultationHandler != null) {
                // Posts code 110 to the dispatcher each time the fragment resumes. What that code
                // does is decided by UIDispatcher's message handling.
                consultationHandler.sendEmptyMessage(110);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the registration made in onCreate, so MessageHandler no longer calls back into a
        // destroyed fragment.
        MessageHandler.getInstance().setForceQuitListener(null);
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        userStatusButton = (Button) getView().findViewById(R.id.user_status);
        statusLayout = (RelativeLayout) getView().findViewById(R.id.rl_status);
        messageListView = (XNListView)getView().findViewById(R.id.msglist2);
        // 左上角图片更多图片文字
        noticeImage = (ImageView) getView().findViewById(R.id.n_image);
        noticeText = (TextView) getView().findViewById(R.id.n_text1_total);
        titleText = (TextView) getView().findViewById(R.id.customer_title_name);
        networkText = (TextView) getView().findViewById(R.id.net_work);
        topLayout = (RelativeLayout) getView().findViewById(R.id.consultation_top_layout);
        networkStatusLayout = (FrameLayout)getView().findViewById(R.id.network_status_layout);
        loginProgressBar = (ProgressBar)getView().findViewById(R.id.login_progress_bar);
        backLayout = (RelativeLayout)getView().findViewById(R.id.consultation_back_layout);
        // 会话记录listView控件设置
        messageListView.setEmptyView(getView().findViewById(R.id.no_data_view));
        // 消息分发器
        consultationHandler = UIDispatcher.Builder.create(getActivity())
                .setListView(messageListView)
                .setNetworkTipLayout(networkStatusLayout)
                .setNetworkTipText(networkText)
                .setProgressBar(loginProgressBar)
                .setActionButton(userStatusButton)
                .setHeaderText(titleText)
                .build();
        // A network type of 0 from ChatUtils shows the login progress bar at once. Any other value
        // leaves the bar as the layout declares it.
        if(ChatUtils.getNetworkType(getActivity().getApplicationContext()) == 0)
            loginProgressBar.setVisibility(View.VISIBLE);
        try {
            // Falls back to the user saved in local preferences only when none is in memory. If
            // loginUser is still null after this, reading its status below throws, and the catch
            // skips SDK setup for this pass.
            if(GlobalParams.loginUser == null)
                GlobalParams.loginUser = LoginUser.loadFromLocal(getActivity().getApplicationContext(),getResources().getString(R.string.xn_sharepreference_name));
            AppGlobals.changeCustomerStatus(userStatusButton, GlobalParams.loginUser.status);
            // The SDK is initialised with the user's site id before sendAction reports the user
            // id. Both run only when a login user was found.
            SdkProvider.getInstance().initSdk(ChatUtils.application,GlobalParams.loginUser.siteId,"AndroidAPP",1,0);
            SdkProvider.getInstance().sendAction(GlobalParams.loginUser.userId,null,0);
        }catch (Exception e){
            e.printStackTrace();
        }
        // 返回按钮点击事件监听
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // 会话记录点击事件监听,点击进入聊天页面
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                Logger.debug("ConsultationActivity # messageListView # onItemClickListener # position: " + position);
                final UserProfile userProfile;
                try {
                    // 列表第一项为头部,下标需减一
                    userProfile = (UserProfile) MessageHandler.getInstance().recentUserList.get(position - 1);
                    if(userProfile != null){
                        // 通知界面监听器会话被点击
                        final String sessionId = userProfile.getUserId();
                        String userName = userProfile.getUserName();
                        if(UiListenerHolder.getInstance().getListener() != null) {
                            // The UI listener hears about the tap first, with true, the session's
                            // user id and name, before the SDK switches to that session.
                            UiListenerHolder.getInstance().getListener().onUiNotice(true,sessionId,userName);
                        }
                        // 更新sdk中的SessionId信息
                        SdkProvider.getInstance().startChat(ChatUtils.application,sessionId,userProfile.getUserName(),null,null,null,false);
                        // Event 102 is passed with the session id after startChat. What the event
                        // triggers is defined by the SDK.
                        SdkProvider.getInstance().handleTransferEvent(102,sessionId,null,0,0,0);
                        // 进入聊天页面
                        Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        
                        if(consultationHandler != null){
                            // Code 117 carries the session id as the message's obj, so the
                            // dispatcher receives which session was opened.
                            consultationHandler.sendMessage(Message.obtain(consultationHandler, 117,sessionId));
                        }
                        // 进入聊天页面1秒后执行
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The Handler is created inside the click on the UI thread, so
                                // this runs there too. It pushes the profile's id, name and icon
                                // to the SDK one second after ChatActivity was started.
                                SdkProvider.getInstance().updateChatUser(userProfile.getUserId(),userProfile.getUserName(),userProfile.getUserIcon(),0,null,null,null);
                            }
                        },1000);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // 会话记录listView滚动监听
        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Touch-scroll and fling only set the adapter's scrolling flag. Idle clears the
                // flag, hands over the settled first and last visible positions, and asks for a
                // redraw.
                switch(scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        try{
                            int firstVisibleItem = messageListView.getFirstVisiblePosition();
                            int lastVisibleItem = messageListView.getLastVisiblePosition();
                            // consultationHandler was assigned earlier in initViews, before this
                            // listener was set. Its adapter may still be null, which is checked on
                            // each branch.
                            if(consultationHandler.consultationAdapter != null){
                                consultationHandler.consultationAdapter.setScrolling(false);
                                consultationHandler.consultationAdapter.setFirstVisiblePosition(firstVisibleItem);
                                consultationHandler.consultationAdapter.setLastVisiblePosition(lastVisibleItem);
                                consultationHandler.consultationAdapter.notifyDataSetChanged();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        try{
                            if(consultationHandler.consultationAdapter != null){
                                consultationHandler.consultationAdapter.setScrolling(true);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        try{
                            if(consultationHandler.consultationAdapter != null){
                                consultationHandler.consultationAdapter.setScrolling(true);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Called on every scroll step, not just on state changes, so the list view's
                // first-item index stays current.
                messageListView.setFirstItemIndex(firstVisibleItem);
            }
        });
        // 用户状态点击按钮事件监听:点击改变用户状态
        userStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 首次点击时计算状态栏高度
                if (statusBarHeight == 0) {
                    Rect frame = new Rect();
                    frame.set(0, 0, 0, screenHeight * 1 / 24);
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    // The top of the window's visible display frame is the height the status bar
                    // takes; with a 72 px status bar, statusBarHeight becomes 72.
                    statusBarHeight = frame.top;
                }
                // dismiss also fires the popup's dismiss listener, which clears the field as well.
                if (statusPopup == null) {
                    showStatusPopup(v);
                } else {
                    statusPopup.dismiss();
                    statusPopup = null;
                }
            }
        });
    }

    /**
     * 初始化PopupWindow弹窗对象
     * @param anchor 弹窗依附的按钮
     */
    private void showStatusPopup(View anchor) {
        // The texts are read once here and captured as finals by the option listeners and their
        // confirmation dialogs.
        final String changeLoginStatusToBusyStr = getActivity().getApplicationContext().getResources().getString(R.string.change_login_status_to_busy);
        final String changeLoginStatusToLeaveStr = getActivity().getApplicationContext().getResources().getString(R.string.change_login_status_to_leave);
        final String exitString = getActivity().getApplicationContext().getResources().getString(R.string.quit);
        final String okString = getActivity().getApplicationContext().getResources().getString(R.string.ok_str);
        final String cancelString = getActivity().getApplicationContext().getResources().getString(R.string.cancel_str);
        // 获取自定义布局文件pop_window.xml的视图
        View popupView = View.inflate(getActivity(), R.layout.pop_window, null);
        //找到各状态选项视图
        onlineLayout = (LinearLayout) popupView.findViewById(R.id.ll_online);
        busyLayout = (LinearLayout) popupView.findViewById(R.id.ll_busy);
        leaveLayout = (LinearLayout) popupView.findViewById(R.id.ll_leave);
        exitLayout = (LinearLayout) popupView.findViewById(R.id.ll_exit);

        onlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online applies at once with no confirmation. The popup closes, the button shows
                // the online look, {"status":1} goes to the server, and the same value is stored
                // on loginUser and saved to preferences.
                statusPopup.dismiss();
                //上线
                userStatusButton.setBackgroundResource(R.drawable.online);
                userStatusButton.setText(getResources().getString(R.string.xncustomerui_customer_online));
                JSONObject result = new JSONObject();
                try {
                    result.put("status", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                T2DConnectionManager.getInstance().requestUpdateUserInfo(result.toString());
                GlobalParams.loginUser.status = 1;
                SharePreferenceOperator.updateLoginUser(getActivity(), GlobalParams.sharePreferenceName, GlobalParams.loginUser);
            }
        });

        // 点击改变用户状态为忙碌
        busyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Busy, leave and exit only ask for confirmation here, over the screen. The actual
                // change happens in the matching listener field, and the popup closes either way.
                new ConfirmDialog(getActivity(),R.style.XNDialog,changeLoginStatusToBusyStr,okString,cancelString,busyListener).show();
                statusPopup.dismiss();
            }
        });
        // 点击改变用户状态为离开
        leaveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmDialog(getActivity(),R.style.XNDialog,changeLoginStatusToLeaveStr,okString,cancelString,leaveListener).show();
                statusPopup.dismiss();
            }
        });
        // 点击退出按钮退出
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmDialog(getActivity(),R.style.XNDialog,exitString,okString,cancelString,exitListener).show();
                statusPopup.dismiss();
            }
        });
        int[] location = new int[2];
        // 获取点击按钮的坐标
        anchor.getLocationOnScreen(location);
        // 获取屏幕密度
        float scale = context.getResources().getDisplayMetrics().density;
        //实例化一个popupwindow
        statusPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        //设置popupwindow背景透明
        statusPopup.setBackgroundDrawable(new BitmapDrawable());
        //设置为可获取焦点
        statusPopup.setFocusable(true);
        //弹窗消失后置空弹窗对象
        statusPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                statusPopup = null;
            }
        });
        statusPopup.update();
        //显示popupwindow
        statusPopup.showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, ChatUtils.dpToPx(getActivity(), 12.0F), topLayout.getHeight() + statusBarHeight);
    }

    /**
     * 消息中心强制下线结果通知
     * @param failedReasonID
     * 强制下线原因
     */
    @Override
    public void onForceQuit(final String failedReasonID){
        try {
            Logger.debug("ConsultationFragment # forceQuitResult # failedReasonID: " + failedReasonID);
            // Nothing happens if the activity is gone or finishing. The UI listener is told
            // onForceQuit(0) first. The dialog is posted to the UI thread because this callback may
            // arrive on another thread.
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                if(UiListenerHolder.getInstance().getListener() != null)
                    UiListenerHolder.getInstance().getListener().onForceQuit(0);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showForceQuitTip(failedReasonID);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 显示消息中心强制退出提示
     */
    private void showForceQuitTip(final String failedReasonID) {
        try {
            Logger.debug("ConsultationFragment # showForceQuitTip # failedReasonID: " + failedReasonID);
            // "10005" is the only reason id that gets a relogin second button. For any other id,
            // including null, cancelString stays null.
            boolean isRelogin = "10005".equals(failedReasonID);
            String cancelString = null;
            if (isRelogin){
                cancelString = getResources().getString(R.string.xncustomerui_relogin);
            }
            // The dialog text is looked up from the reason id through ErrorMessages.
            String errorMessage = ErrorMessages.getInstance().getMessage(failedReasonID);
            String okString = getResources().getString(R.string.xnchatui_ok_tip);
            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), R.style.XNDialog, errorMessage, okString, cancelString, new ConfirmDialog.ConfirmDialogListener()
            {
                @Override
                public void onCancel(String content) {
                    // Both buttons clear the forced-quit flag before doing anything else.
                    GlobalParams.forceQuit = false;
                    // isRelogin is captured from the enclosing method, so only the dialog for
                    // reason 10005 can reach the relogin branch.
                    if (isRelogin) {
                        // 重新登录
                        GlobalParams.soundEnabled = false;
                        AppGlobals.showLoadingDialog(getActivity(),getActivity().getApplicationContext().getResources().getString(R.string.logining));
                        // Re-login reuses the siteId, pureUserId and password kept on
                        // GlobalParams.loginUser. Sound is turned off first, and a loading dialog
                        // is shown before the call.
                        SdkFacadeImpl.getInstance().login(GlobalParams.loginUser.siteId,GlobalParams.loginUser.pureUserId,GlobalParams.loginUser.password,null);
                    }
                }
                @Override
                public void onConfirm(String content) {
                    // 退出
                    GlobalParams.forceQuit = false;
                    // If the UI listener's onForceQuit(1) returns true, the listener has handled the
                    // exit and the activity is left open. With no listener, the activity is
                    // finished.
                    if (UiListenerHolder.getInstance().getListener() != null ? UiListenerHolder.getInstance().getListener().onForceQuit(1) : false) {
                        return;
                    }
                    // Finishing is skipped when the activity is already finishing.
                    if (!getActivity().isFinishing())
                        getActivity().finish();
                }
            });

            if (!confirmDialog.isShowing())
                confirmDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 忙碌情况下用户交互对话框事件监听
     */
    private ConfirmDialog.ConfirmDialogListener busyListener = new ConfirmDialog.ConfirmDialogListener() {
        // Cancel leaves the status, the button and the saved user untouched; the same holds for
        // the leave and exit listeners.
        @Override
        public void onCancel(String content) {
        }

        @Override
        public void onConfirm(String content) {
            // Confirm runs the same steps as the online option, with status 3: button look,
            // {"status":3} to the server, then loginUser.status and its saved copy.
            userStatusButton.setBackgroundResource(R.drawable.busy);
            userStatusButton.setText(getResources().getString(R.string.xncustomerui_customer_busy));
            JSONObject result = new JSONObject();
            try {
                result.put("status", 3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            T2DConnectionManager.getInstance().requestUpdateUserInfo(result.toString());
            GlobalParams.loginUser.status = 3;
            SharePreferenceOperator.updateLoginUser(getActivity(), GlobalParams.sharePreferenceName, GlobalParams.loginUser);
        }
    };

    /**
     * 离开情况下用户交互对话框事件监听
     */
    private ConfirmDialog.ConfirmDialogListener leaveListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onCancel(String content) {
        }

        @Override
        public void onConfirm(String content) {
            // Same as busy with status 4, plus SdkProvider.destroy(), which runs after the server
            // request and before the local status is saved.
            userStatusButton.setBackgroundResource(R.drawable.leave);
            userStatusButton.setText(getResources().getString(R.string.xncustomerui_customer_offline));
            JSONObject result = new JSONObject();
            try {
                result.put("status", 4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            T2DConnectionManager.getInstance().requestUpdateUserInfo(result.toString());
            SdkProvider.getInstance().destroy();
            GlobalParams.loginUser.status = 4;
            SharePreferenceOperator.updateLoginUser(getActivity(), GlobalParams.sharePreferenceName, GlobalParams.loginUser);
        }
    };

    /**
     * 退出情况下用户交互对话框事件监听
     */
    private ConfirmDialog.ConfirmDialogListener exitListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onCancel(String content) {
        }

        @Override
        public void onConfirm(String content) {
            // The saved login user goes and the app globals are rebuilt before the screen closes,
            // so the next start does not find the old user.
            new PrefsStore(getActivity().getApplicationContext(), GlobalParams.sharePreferenceName).remove("currentloginuser");
            // init follows closeAppResources and rebuilds the globals from the application context
            // before the activity is finished.
            AppGlobals.closeAppResources();
            AppGlobals.init(ChatUtils.application.getApplicationContext());
            getActivity().finish();
        }
    };
}
