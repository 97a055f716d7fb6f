/*
 * Shows the signed-in agent's recent consultations and lets them open a chat, change presence
 * status or leave. onCreate registers the activity as the force-quit listener, reads the screen
 * size and calls initViews, which builds the shared UIDispatcher around the list and status views
 * and restores the login user. onResume then sends message 110 to that dispatcher each time the
 * page is shown. The status button toggles a popup; each status change sends a JSON update, writes
 * the new value into GlobalParams.loginUser and persists it. Force-quit notices are posted to the
 * front of the main looper's queue and end in a dialog that either finishes the activity or logs
 * in again.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.ErrorMessages;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2d.storage.SharePreferenceOperator;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.dispatch.UIDispatcher;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.t2dui.impl.SdkFacadeImpl;
import cn.xiaoneng.t2dui.impl.UiListenerHolder;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;
import cn.xiaoneng.tchatui.uiview.XNListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询列表主页
 */
public class ConsultationActivity extends BaseActivity implements MessageHandler.ForceQuitListener {

	/**
	 * Static and shared across instances; initViews reassigns it, so it always wraps the views of
	 * the most recently created activity, and both onResume and the scroll listener read it.
	 */
	public static UIDispatcher uiDispatcher = null;
	private XNListView messageListView = null;
	private Button statusButton;
	private RelativeLayout statusLayout;
	public TextView titleName;
	private TextView totalText;
	private ImageView statusImage;
	private PopupWindow statusPopup;
	private  LinearLayout onlineLayout;
	private LinearLayout busyLayout;
	private LinearLayout leaveLayout;
	private LinearLayout exitLayout;
	private FrameLayout networkStatusLayout = null;
    private ProgressBar loginProgressBar = null;
	private TextView networkText = null;
	/**
	 * Screen size is read only while this flag is true, and onCreate clears it right after the
	 * first read.
	 */
	private Boolean firstLaunch = true;
	private int screenWidth, screenHeight;
	private RelativeLayout backLayout = null;
	private boolean isRefreshing = false;
	private int lastPosition = 0;
	/**
	 * Stays 0 until the status button is first clicked, then holds the measured top of the visible
	 * window frame and is used as part of the popup's vertical offset.
	 */
	private int statusBarHeight;
	private RelativeLayout topLayout ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation);
		// to set quit listener
		MessageHandler.getInstance().setForceQuitListener(this);
		if (firstLaunch) {
             DisplayMetrics dm = getResources().getDisplayMetrics();
             screenWidth = dm.widthPixels;
             screenHeight = dm.heightPixels;
			firstLaunch = false;
		}
		//get screenwidth and screenheight

		initViews();

	}

	/**
	 * Asks the dispatcher to refresh when the page is shown again
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Any exception from logging or dispatching is printed and swallowed, so resuming the page
		// never fails because of it.
		try {
            Logger.log("ConsultationActivity # onResume # isForceQuit: " + GlobalParams.forceQuit + "; isUseXPush: " + SessionManager.offlineMode);

			// to get consultationinfo list, when user come back from other activities
			if (uiDispatcher != null) {
				uiDispatcher.sendEmptyMessage(110);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageHandler.getInstance().setForceQuitListener(null);
	}

	/**
	 * Every lookup goes through the layout set in onCreate, so this must run after setContentView;
	 * it also wires the click and scroll listeners that the rest of the class depends on.
	 */
	private void initViews() {
		statusButton = (Button) findViewById(R.id.user_status);
		statusLayout=(RelativeLayout)findViewById(R.id.rl_status);
		messageListView = (XNListView) findViewById(R.id.msglist2);
		statusImage = (ImageView) findViewById(R.id.n_image);
		totalText = (TextView) findViewById(R.id.n_text1_total);
		titleName =(TextView)findViewById(R.id.customer_title_name);
		networkText = (TextView) findViewById(R.id.net_work);
		topLayout  = (RelativeLayout) findViewById(R.id.consultation_top_layout);
		networkStatusLayout = (FrameLayout) findViewById(R.id.network_status_layout);
        loginProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
		backLayout = (RelativeLayout) findViewById(R.id.consultation_back_layout);
		messageListView.setEmptyView(findViewById(R.id.no_data_view));
        //to create uiDispatcher
        uiDispatcher = UIDispatcher.Builder.create(this)
                .setListView(messageListView)
                .setNetworkTipLayout(networkStatusLayout)
                .setNetworkTipText(networkText)
                .setProgressBar(loginProgressBar)
                .setActionButton(statusButton)
                .setHeaderText(titleName)
                .build();
        // Only a network type of 0 makes the login progress bar visible here; for any other value
        // it keeps the visibility from the layout.
        if (ChatUtils.getNetworkType(getApplicationContext()) == 0) {
            loginProgressBar.setVisibility(View.VISIBLE);
        }
		//to set user loginStatus
		try {
			// If no user is in memory, the saved one is loaded from the shared preferences named
			// by xn_sharepreference_name; should loginUser still be null, the next line throws,
			// and the catch prints it, skipping the SDK init and sendAction.
			if(GlobalParams.loginUser==null){
				GlobalParams.loginUser=LoginUser.loadFromLocal(getApplicationContext(), getResources()
						.getString(R.string.xn_sharepreference_name));
			}
			AppGlobals.changeCustomerStatus(statusButton, GlobalParams.loginUser.status);
            // The SDK is initialised with the user's site id before any other SdkProvider call in
            // this class.
            SdkProvider.getInstance().initSdk(ChatUtils.application, GlobalParams.loginUser.siteId, "AndroidAPP",1,0);
			SdkProvider.getInstance().sendAction(GlobalParams.loginUser.userId, null, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//quit
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConsultationActivity.this.finish();
			}
		});
		//To display user information and to init chat of this user
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Logger.log("ConsultationActivity # messageListView # onItemClickListener # position: " + position);
				try {
					// List positions are offset by one from recentUserList: tapping position 1
					// reads index 0, and position 0 would ask for index -1, whose exception the
					// catch prints.
					final UserProfile ui = (UserProfile) MessageHandler.getInstance().recentUserList.get(position - 1);
					if (ui != null) {
						final String userId = ui.getUserId();
						String uname = ui.getUserName();
						// The UI listener is optional and, when set, is told about the user before
						// the chat is started.
						if (UiListenerHolder.getInstance().getListener() != null) {
							UiListenerHolder.getInstance().getListener().onUiNotice(true, userId, uname);
						}
						// The chat is started and transfer event 102 is sent for the same user
						// before ChatActivity is launched.
						SdkProvider.getInstance().startChat(ChatUtils.application, userId, ui.getUserName(), null, null, null, false);
						SdkProvider.getInstance().handleTransferEvent(102, userId, null, 0, 0, 0);
						Intent intent = new Intent(ConsultationActivity.this, ChatActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						// The profile details are pushed to the chat one second after ChatActivity
						// is started; ui and userId are final so the delayed task can capture
						// them.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
							    SdkProvider.getInstance().updateChatUser(userId,ui.getUserName(),ui.getUserIcon(),ui.getLevel(),String.valueOf(ui.getRank()),ui.getRegion(),null );
							}
						}, 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        //change current screen's status, to get message listview's scroll action
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // On idle, the adapter is told the visible range and redrawn; during touch
                // scrolling or a fling it is only flagged as scrolling and is not refreshed.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        try {
                            //screen is stopped
                            int first = messageListView.getFirstVisiblePosition();
                            int last = messageListView.getLastVisiblePosition();
                            if (uiDispatcher.consultationAdapter != null) {
                                uiDispatcher.consultationAdapter.setScrolling(false);
                                uiDispatcher.consultationAdapter.setFirstVisiblePosition(first);
                                uiDispatcher.consultationAdapter.setLastVisiblePosition(last);
                                // refresh the current page
                                uiDispatcher.consultationAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        //screen is sliding
                        try {
                            if (uiDispatcher.consultationAdapter != null) {
                                uiDispatcher.consultationAdapter.setScrolling(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        //the user's finger left the screen,and the screen continued to advance for a period of inertia
                        try {
                            if (uiDispatcher.consultationAdapter != null) {
                                uiDispatcher.consultationAdapter.setScrolling(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback, keeping the list's first-item index in step with
                // what is on screen.
                messageListView.setFirstItemIndex(firstVisibleItem);
            }
        });
        // to change user's status
		statusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//to get the status bar height
				if(statusBarHeight==0){
					Rect frame = new Rect();
					// The rect is seeded with a bottom of screenHeight/24 (a 1920 px screen gives
					// 80), but getWindowVisibleDisplayFrame overwrites it and its top becomes the
					// status bar height; a measured 0 makes this run again on the next click.
					int non=screenHeight*1/24;
					frame.set(0, 0, 0, non);
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					statusBarHeight = frame.top;
				}
				// The button toggles the popup: with none open it shows one, otherwise it
				// dismisses it and clears the reference so the next click opens a fresh one.
				if (statusPopup == null) {
					showStatusPopup(arg0);
				} else {
					statusPopup.dismiss();
					statusPopup = null;
				}
			}
		});
	}

	/**
	 * to show the popup
	 *
	 */
	private void showStatusPopup(View anchor) {
		final String busyMsg = getApplicationContext().getResources().getString(R.string.change_login_status_to_busy);
		final String leaveMsg = getApplicationContext().getResources().getString(R.string.change_login_status_to_leave);
		final String quitMsg = getApplicationContext().getResources().getString(R.string.quit);
		final String okstring = getApplicationContext().getResources().getString(R.string.ok_str);
		final String  cancelstring = getApplicationContext().getResources().getString(R.string.cancel_str);
		View popupView = View.inflate(this, R.layout.pop_window, null);
		onlineLayout = (LinearLayout) popupView.findViewById(R.id.ll_online);
		busyLayout = (LinearLayout) popupView.findViewById(R.id.ll_busy);
		leaveLayout = (LinearLayout) popupView.findViewById(R.id.ll_leave);
		exitLayout = (LinearLayout) popupView.findViewById(R.id.ll_exit);
		onlineLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Status codes used in this class: online sends 1, busy 3, leave 4; each is sent
				// as {"status": n}, then stored in loginUser and persisted.
				statusPopup.dismiss();
				statusButton.setBackgroundResource(R.drawable.online);
				statusButton.setText(getResources().getString(R.string.xncustomerui_customer_online));
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("status", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				T2DConnectionManager.getInstance().requestUpdateUserInfo(jsonObject.toString());
				GlobalParams.loginUser.status=1;
				SharePreferenceOperator.updateLoginUser(getApplicationContext(), GlobalParams.sharePreferenceName, GlobalParams.loginUser);
			}

		});
		busyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Nothing changes here; the busy status is applied only if the dialog is confirmed
				// in busyListener.
				new ConfirmDialog(
						context,
						R.style.XNDialog,
						busyMsg,
						okstring,
						cancelstring,
						busyListener).show();
				statusPopup.dismiss();
			}
		});
		leaveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new ConfirmDialog(
						context,
						R.style.XNDialog,
						leaveMsg,
						okstring,
						cancelstring,
						leaveListener).show();
				statusPopup.dismiss();
			}
		});
		exitLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new ConfirmDialog(
						context,
						R.style.XNDialog,
						quitMsg,
						okstring,
						cancelstring,
						exitListener).show();
				statusPopup.dismiss();
			}
		});
		final int [] position = new int[2];
		anchor.getLocationOnScreen(position);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		final float scale = dm.density;
		statusPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With a background set and focus enabled, a touch outside the popup or the back key
		// dismisses it, which fires the dismiss listener below.
		statusPopup.setBackgroundDrawable(new BitmapDrawable());
		statusPopup.setFocusable(true);
		statusPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Clearing the field keeps the button's toggle in sync when the popup closes by
				// any route other than the button.
				statusPopup = null;
			}
		});
		statusPopup.update();
		// Placed from the window's top-right corner, 12 dp in from the right edge and just below
		// the title bar: a 144 px top layout plus a 72 px status bar puts it 216 px down.
		statusPopup.showAtLocation(anchor, Gravity.RIGHT|Gravity.TOP, ChatUtils.dpToPx(this,12.0F),topLayout.getHeight()+statusBarHeight );
	}
	/**
	 * Called when the user is forced to quit; notifies the listener and shows the reason.
	 */
	@Override
	public void onForceQuit(final String reasonID) {
		try {
			Logger.log("ConsultationActivity # forceQuitResult # failedReasonID: " + reasonID);
			// Posting to the front of the main looper's queue puts the listener call and the
			// dialog on the UI thread ahead of other pending messages; the listener gets
			// onForceQuit(0) first, and the dialog appears only while the activity is not
			// finishing.
			new Handler(getMainLooper()).postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
                    if (UiListenerHolder.getInstance().getListener() != null) {
                        UiListenerHolder.getInstance().getListener().onForceQuit(0);
                    }
					if (ConsultationActivity.this != null && !ConsultationActivity.this.isFinishing()) {
						showForceQuitTip(reasonID);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showForceQuitTip(final String reasonID) {
		try {
			Logger.log("ConsultationActivity # showForceQuitTip # failedReasonID: " + reasonID);
			String btnLabelStr = null;
            // Only reason "10005" gets a second button, labelled relogin; for any other reason a
            // null label is passed to ConfirmDialog.
            boolean needRelogin = "10005".equals(reasonID);
			if (needRelogin) {
				btnLabelStr = getResources().getString(R.string.xncustomerui_relogin);
			}
			// The dialog text comes from ErrorMessages for the given reason id.
			ConfirmDialog cd = new ConfirmDialog(this, R.style.XNDialog, ErrorMessages.getInstance().getMessage(reasonID) , getResources().getString(R.string.xnchatui_ok_tip) , btnLabelStr, new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onConfirm(String content) {
					// Both buttons reset the force-quit flag; here the activity finishes unless
					// the listener's onForceQuit(1) returns true or the activity is already
					// finishing.
					GlobalParams.forceQuit = false;
					if ((UiListenerHolder.getInstance().getListener() == null || !UiListenerHolder.getInstance().getListener().onForceQuit(1))
							&& !ConsultationActivity.this.isFinishing()) {
						finish();
					}
				}
				@Override
				public void onCancel(String content) {
					GlobalParams.forceQuit = false;
                    // For reason "10005" the second button turns off sound, shows a loading dialog
                    // and logs in again with the stored site id, user id and password; for other
                    // reasons it only resets the flag.
                    if (needRelogin) {
                        GlobalParams.soundEnabled = false;
                        AppGlobals.showLoadingDialog(ConsultationActivity.this, getApplicationContext().getResources().getString(R.string.logining));
                        SdkFacadeImpl.getInstance().login(GlobalParams.loginUser.siteId, GlobalParams.loginUser.pureUserId, GlobalParams.loginUser.password, null);
                    }
				}
			});
			if (!cd.isShowing()){
				cd.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	//the listener used to set the user's status to busy
	private ConfirmDialog.ConfirmDialogListener busyListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onCancel(String content) {

        }

        @Override
        public void onConfirm(String response) {
			// Confirming sets busy on the button, on the server, in loginUser and in preferences,
			// in that order; cancelling does nothing.
			statusButton.setBackgroundResource(R.drawable.busy);
			statusButton.setText(getResources().getString(R.string.xncustomerui_customer_busy));
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("status", 3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			T2DConnectionManager.getInstance().requestUpdateUserInfo(jsonObject.toString());
			GlobalParams.loginUser.status=3;
			SharePreferenceOperator.updateLoginUser(getApplicationContext(), GlobalParams.sharePreferenceName, GlobalParams.loginUser);
		}

	};

	/**
	 * Same steps as busy with status 4, except that the chat SDK is destroyed after the update
	 * request is sent and before the status is stored.
	 */
	private ConfirmDialog.ConfirmDialogListener leaveListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onCancel(String content) {

        }

        @Override
        public void onConfirm(String response) {
			statusButton.setBackgroundResource(R.drawable.leave);
			statusButton.setText(getResources().getString(R.string.xncustomerui_customer_offline));
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("status", 4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			T2DConnectionManager.getInstance().requestUpdateUserInfo(jsonObject.toString());
			SdkProvider.getInstance().destroy();
			GlobalParams.loginUser.status=4;
			SharePreferenceOperator.updateLoginUser(getApplicationContext(), GlobalParams.sharePreferenceName, GlobalParams.loginUser);
		}

	};

	//the listener of exit
	private ConfirmDialog.ConfirmDialogListener exitListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
		public void onCancel(String content) {

		}

        @Override
        public void onConfirm(String response) {
			// Removes the saved current-login entry, closes app resources and sets AppGlobals up
			// again with the application context before the activity finishes.
			PrefsStore pStore=new PrefsStore(getApplicationContext(), GlobalParams.sharePreferenceName);
			pStore.remove("currentloginuser");
			AppGlobals.closeAppResources();
			AppGlobals.init(ChatUtils.application.getApplicationContext());
			ConsultationActivity.this.finish();
		}
	};
	private ConfirmDialog.ConfirmDialogListener quitListener = new ConfirmDialog.ConfirmDialogListener() {

        @Override
        public void onCancel(String content) {

        }

        @Override
        public void onConfirm(String response) {
            // finish is requested before System.exit(0), which ends the process at once, so
            // lifecycle callbacks such as onDestroy may not run.
            finish();
            System.exit(0);
        }

    };
}
