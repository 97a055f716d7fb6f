package cn.xiaoneng.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.app.R;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2dui.api.LoginListener;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.t2dui.impl.SdkFacadeImpl;

/**
 * 登录页面: site id, user name and password go to SdkFacadeImpl.login; MessageHandler reports the
 * result here, from the connection thread.
 */
public class LoginActivity extends Activity implements LoginListener {

	private EditText siteIdEditText;
	private EditText userNameEditText;
	private EditText passwordEditText;
	private TextView errorText;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		siteIdEditText = (EditText) findViewById(R.id.et_login_siteid);
		userNameEditText = (EditText) findViewById(R.id.et_login_username);
		passwordEditText = (EditText) findViewById(R.id.et_login_password);
		errorText = (TextView) findViewById(R.id.tv_login_error);
		loginButton = (Button) findViewById(R.id.bt_login);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		String siteId = siteIdEditText.getText().toString().trim();
		String userName = userNameEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString();
		// An empty field is told and nothing is sent.
		int emptyTip = 0;
		if (TextUtils.isEmpty(siteId)) {
			emptyTip = R.string.xn_login_siteid_empty;
		} else if (TextUtils.isEmpty(userName)) {
			emptyTip = R.string.xn_login_username_empty;
		} else if (TextUtils.isEmpty(password)) {
			emptyTip = R.string.xn_login_password_empty;
		}
		if (emptyTip != 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(emptyTip), Toast.LENGTH_SHORT).show();
			return;
		}
		Logger.log("LoginActivity # login # siteId: " + siteId + "; userName: " + userName);
		errorText.setVisibility(View.GONE);
		loginButton.setEnabled(false);
		AppGlobals.showLoadingDialog(this, getResources().getString(R.string.logining));
		SdkFacadeImpl.getInstance().login(siteId, userName, password, this);
	}

	@Override
	public void onConnectResult(final boolean success, final String failedReasonId, final String failedReason) {
		Logger.log("LoginActivity # onConnectResult # success: " + success + "; failedReasonId: " + failedReasonId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// MessageHandler keeps this listener after a success, so a later result finds
				// the screen already finishing and is dropped.
				if (isFinishing()) {
					return;
				}
				// A connect failure does not pass through the login result, which closes the
				// dialog, so it is closed here as well.
				AppGlobals.dismissLoadingDialog();
				loginButton.setEnabled(true);
				if (success) {
					startActivity(new Intent(LoginActivity.this, TabHostActivity.class));
					finish();
				} else {
					errorText.setText(failedReason);
					errorText.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
