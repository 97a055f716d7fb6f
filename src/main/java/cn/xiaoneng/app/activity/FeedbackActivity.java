/*
 * Lets the user type feedback of up to 140 characters and submit it as a GET request to the
 * tracking server. The submit click trims the text and rejects empty input with a toast; otherwise
 * it builds the URL from GlobalParams' logged-in user and session and hands it to NetworkManager
 * with a TrackingCallback wrapping a fresh handler. That handler shows a success toast and closes
 * the screen on what 10, or a failure toast on what 50. A TextWatcher trims any input beyond 140
 * characters as it is typed.
 */
package cn.xiaoneng.app.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.xiaoneng.app.R;
import cn.xiaoneng.app.XNApplication;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.NetworkManager;
import cn.xiaoneng.util.ParamEncoder;
import cn.xiaoneng.util.TrackingCallback;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.activity.BaseActivity;

@SuppressLint("HandlerLeak")
public class FeedbackActivity extends BaseActivity  {

	private RelativeLayout backLayout;
	private EditText feedbackEditText;
	private Button submitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initViews();
	}
	
	private void initViews() {
		backLayout = (RelativeLayout) this.findViewById(R.id.rl_back_feedback);
		feedbackEditText = (EditText) this.findViewById(R.id.et_feedback);
		submitButton = (Button) this.findViewById(R.id.bt_submitfeedback);
		
		feedbackEditText.addTextChangedListener(textWatcher);
		
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				FeedbackActivity.this.finish();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String content = feedbackEditText.getText().toString().trim();
				// Encoded before the emptiness check, but only used when the content is non-empty.
				String nodeParam = ParamEncoder.encode("nodeparam",content);
				if( TextUtils.isEmpty(content))
				{
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.xn_pleaseinput), Toast.LENGTH_SHORT).show();
				}else
				{
					// A new handler per submit; its reply codes decide success (10, closes screen)
					// or failure (50, stays open so the user can retry).
					Handler feedbackHandler = new Handler()
					{
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							Logger.debug("问题反馈","返回信息：msg.obj.toString()="+msg.obj.toString());
							switch (msg.what)
							{
							case 10:
								Toast.makeText(getApplicationContext(),getResources().getString(R.string.xn_submit_succeed), Toast.LENGTH_SHORT).show();
								FeedbackActivity.this.finish();
								break;
							case 50:
								Toast.makeText(getApplicationContext(),getResources().getString(R.string.xn_toast_sendfail), Toast.LENGTH_SHORT).show();
								break;
							}
						}
					};
					// With no logged-in user nothing is sent and no toast is shown.
					if(GlobalParams.loginUser != null)
					{
						// The nodeid carries the app version, e.g. appVersion "1.2" gives
						// nodeid=Android_APP_1.2, and the encoded text is appended as the last
						// parameter.
						String feedbackurl = GlobalParams.trackServer+"?userid="+GlobalParams.loginUser.userId+"&siteid="+GlobalParams.loginUser.siteId+"&sid="+GlobalParams.sessionId+"&nodeid=Android_APP_"+ XNApplication.appVersion+"&"+nodeParam;
						Logger.debug("问题反馈","feedbackurl="+feedbackurl);
						NetworkManager.getInstance().request(new TrackingCallback(feedbackHandler), feedbackurl, feedbackHandler, null);
					}
				}

			}
			
		});
		
	}

	TextWatcher textWatcher = new TextWatcher() {
		// Holds the latest text from onTextChanged so afterTextChanged can measure it.
		private CharSequence text;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			text= s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
	            // E.g. 150 characters: delete(140,150) drops the last 10; setText fires this
	            // watcher again with exactly 140, which is not over the limit, so it stops.
	            if(text.length()> 140){
	            	
	            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.xn_submit_textsize), Toast.LENGTH_SHORT).show();
	            	s.delete(140,text.length());
	            	feedbackEditText.setText(s);
	            	// setText resets the cursor, so it is moved back to the end of the trimmed
	            	// text.
	            	feedbackEditText.setSelection(s.length());
	            
	            }
			
		}
	};
}
