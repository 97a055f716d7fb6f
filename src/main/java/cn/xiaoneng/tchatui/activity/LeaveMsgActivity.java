/*
 * Shows a leave-message form whose message, name, phone and email fields start hidden and are
 * revealed and made mandatory by the current chat session's evaluation items, then validates the
 * input and hands a LeaveMsgRequest to MessageSender. onCreate binds the views, hides every field,
 * applies the session rules through applyRequirements, and wires the tap-to-hide-keyboard, back
 * and submit handlers. The four require flags that applyRequirements sets are what the submit
 * handler checks, so the rules must be applied before any submit can happen. After sending, a
 * non-cancelable loading dialog is shown and kept in a public static field, next to a static
 * reference to the activity.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.core.message.LeaveMsgRequest;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.chat.ChatSession;

public class LeaveMsgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_leavemsgpage);
		instance = this;
		backLayout = (RelativeLayout) findViewById(R.id.sdt_chat_back);
		parentLayout = (RelativeLayout) findViewById(R.id.re_father);
		submitText = (TextView) findViewById(R.id.sdk_leave_finish);
		messageEdit = (EditText) findViewById(R.id.tv_leavemsg);
		nameEdit = (EditText) findViewById(R.id.tv_name);
		phoneEdit = (EditText) findViewById(R.id.tv_phone);
		emailEdit = (EditText) findViewById(R.id.tv_email);
		// All four fields start hidden, and applyRequirements only ever turns them visible, so
		// with no session or no matching items the form shows no fields and every require flag
		// stays false.
		messageEdit.setVisibility(View.GONE);
		nameEdit.setVisibility(View.GONE);
		phoneEdit.setVisibility(View.GONE);
		emailEdit.setVisibility(View.GONE);
		if (textWatcher != null) {
			messageEdit.addTextChangedListener(textWatcher);
		}
		// Pans the window rather than resizing it, so the focused field stays above the soft
		// keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Screen height in pixels, read once here; showToast uses half of it as its top offset.
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		// Must run after the fields are bound, since it changes their visibility, and before any
		// submit, since it sets the require flags.
		applyRequirements(ChatManager.getInstance().getCurrentSession());
		parentLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Tapping the background outside the fields closes the soft keyboard for the tapped
              // view's window.
              inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }
      });
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LeaveMsgActivity.this.finish();
			}
		});
		submitText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first failure, so only one tip
				// appears: empty message, name, phone, email, then phone and email format. Format
				// is checked only for required fields, so an optional phone such as 123 is sent as
				// typed.
				try {
					String userName = nameEdit.getText().toString().trim();
					String userMessage = messageEdit.getText().toString().trim();
					// The phone text is not trimmed, so a leading or trailing space makes it fail
					// the phone pattern.
					String userPhone = phoneEdit.getText().toString();
					String userEmail = emailEdit.getText().toString().trim();
					if (requireMessage && TextUtils.isEmpty(userMessage)) {
						showToast(getResources().getString(R.string.xn_tt_leavemsgtip_content));
					} else if (requireName && TextUtils.isEmpty(userName)) {
						showToast(getResources().getString(R.string.xn_tt_leavemsgtip_name));
					} else if (requirePhone && TextUtils.isEmpty(userPhone)) {
						showToast(getResources().getString(R.string.xn_tt_leavemsgtip_phone));
					} else if (requireEmail && TextUtils.isEmpty(userEmail)) {
						showToast(getResources().getString(R.string.xn_tt_leavemsgtip_email));
					} else if (requirePhone && !TextUtils.isEmpty(userPhone) && !isValidPhone(userPhone)) {
						showToast(getResources().getString(R.string.xn_tt_leavemsgtip_truephone));
					} else if (requireEmail && !TextUtils.isEmpty(userEmail) && !isValidEmail(userEmail)) {
						showToast(getResources().getString(R.string.xn_tt_leavemsgtip_trueemail));
					} else {
						LeaveMsgRequest leaveMsgRequest = new LeaveMsgRequest();
						leaveMsgRequest.name = userName;
						leaveMsgRequest.phone = userPhone;
						leaveMsgRequest.email = userEmail;
						leaveMsgRequest.message = userMessage;
						// The session key and value are copied onto the request only when both are
						// non-blank.
						ChatSession chatSession = ChatManager.getInstance() != null ? ChatManager.getInstance().getCurrentSession() : null;
						copySessionInfo(chatSession, leaveMsgRequest);
						MessageSender.getInstance().sendLeaveMessage(ChatManager.getInstance().getCurrentSessionId(), leaveMsgRequest);
						// The new dialog replaces the static loadingDialog, and being
						// non-cancelable it cannot be closed with Back.
						loadingDialog = createLoadingDialog(LeaveMsgActivity.this, "正在留言...");
						loadingDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Each time the activity is created, a request of type 22 is sent for the current session
		// id, whether or not the form is later submitted.
		MessageSender.getInstance().sendRequest(ChatManager.getInstance().getCurrentSessionId(), 22);
	}

	// Shows and marks as required the fields configured for the session
	private void applyRequirements(ChatSession session) {
		if (session == null || session.evaluationItems == null || session.evaluationItems.size() == 0) {
			return;
		}
		// Titles must match exactly, and other titles are skipped. If a title repeats, the later
		// item's requiredFlag decides the require flag, while visibility can only be turned on.
		for (int i = 0; i < session.evaluationItems.size(); i++) {
			if ("留言".equals(session.evaluationItems.get(i).title)) {
				requireMessage = isRequiredFlag(session.evaluationItems.get(i).requiredFlag);
				showFieldIfRequired(messageEdit, session.evaluationItems.get(i).requiredFlag, session.evaluationItems.get(i).visibleFlag);
			} else if ("姓名".equals(session.evaluationItems.get(i).title)) {
				requireName = isRequiredFlag(session.evaluationItems.get(i).requiredFlag);
				showFieldIfRequired(nameEdit, session.evaluationItems.get(i).requiredFlag, session.evaluationItems.get(i).visibleFlag);
			} else if ("电话".equals(session.evaluationItems.get(i).title)) {
				requirePhone = isRequiredFlag(session.evaluationItems.get(i).requiredFlag);
				showFieldIfRequired(phoneEdit, session.evaluationItems.get(i).requiredFlag, session.evaluationItems.get(i).visibleFlag);
			} else if ("邮箱".equals(session.evaluationItems.get(i).title)) {
				requireEmail = isRequiredFlag(session.evaluationItems.get(i).requiredFlag);
				showFieldIfRequired(emailEdit, session.evaluationItems.get(i).requiredFlag, session.evaluationItems.get(i).visibleFlag);
			}
		}
	}

	/**
	 * Shows the field when either flag is 1, for example required 1 with visible 0. It never hides
	 * a field, so a field stays shown once it has been shown.
	 */
	private void showFieldIfRequired(EditText field, int requiredFlag, int visibleFlag) {
		if (field == null) {
			return;
		}
		if (requiredFlag == 1 || visibleFlag == 1) {
			field.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only 1 counts as required; 0, 2 or any other value does not.
	 */
	private boolean isRequiredFlag(int flag) {
		return flag == 1;
	}

	private void showToast(String message) {
		// Each call builds a new toast and replaces the toast field.
		toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		// Anchored to the top and pushed down by half the screen height, for example 960 px on a
		// 1920 px screen, so the toast appears near the middle.
		toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
		toast.show();
	}

	private void copySessionInfo(ChatSession chatSession, LeaveMsgRequest leaveMsgRequest) {
		// Returns early when the session or its config is null, or when the key or value is null
		// or only whitespace, leaving the request's session fields untouched.
		if (chatSession == null || chatSession.sessionConfig == null || chatSession.sessionConfig.configKey == null || chatSession.sessionConfig.configKey.trim().length() == 0
				|| chatSession.sessionConfig.configValue == null || chatSession.sessionConfig.configValue.trim().length() == 0) {
			return;
		}
		leaveMsgRequest.sessionKey = chatSession.sessionConfig.configKey;
		leaveMsgRequest.sessionValue = chatSession.sessionConfig.configValue;
	}

	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static LeaveMsgActivity instance;
	private RelativeLayout backLayout;
	private TextView submitText;
	private EditText messageEdit;
	private EditText nameEdit;
	private EditText phoneEdit;
	private EditText emailEdit;
	/**
	 * Static, so the dialog created on submit stays reachable after the click handler returns;
	 * each submit replaces it.
	 */
	public static Dialog loadingDialog;
	private InputMethodManager inputMethodManager;
    private Toast toast;
    private WindowManager windowManager;
    private int screenHeight;
	private RelativeLayout parentLayout;

	/**
	 * Builds a dialog from the loading layout with the given message and a running animation on
	 * its image. setCancelable(false) blocks both Back and outside touches, and the caller must
	 * show the dialog.
	 */
	public Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.xn_activity_my_pg_bar, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.xn_pb_login);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.sdk_img);
		TextView tipTextView = (TextView) v.findViewById(R.id.sdktipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.sdk_loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.xn_activity_my_pg_bar);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}

	private boolean isValidPhone(String phone) {
		// matches() needs the whole string: "1", then 3 to 9, then nine digits. For example,
		// 13812345678 and 19912345678 pass, while 12812345678 and 1381234567 fail.
		String phoneRegex = "[1][3-9]\\d{9}";
		return phone.matches(phoneRegex);
	}

	private boolean isValidEmail(String email) {
		String emailRegex = "\\w+(\\.\\w+)*@\\w+(\\.\\w+)*\\.\\w+";
		return email.matches(emailRegex);
	}

	/**
	 * Default false; set only by applyRequirements and read by the submit handler.
	 */
	boolean requireMessage;
	boolean requireName;
	boolean requirePhone;
	boolean requireEmail;
	TextWatcher textWatcher;
}
