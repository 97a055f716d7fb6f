package cn.xiaoneng.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.app.R;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.parser.JsonParser;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.tchatui.image.ImageLoader;

/**
 * Shows the logged-in agent's name, role and head picture, with a back button.
 */
public class PersonDataActivity extends BaseActivity {
	
	private RelativeLayout backLayout;
	private RelativeLayout bodyDataLayout;//个人资料
	private RelativeLayout kfNameLayout;
	private TextView kfNameView;
	private TextView identityView;
	private ImageView headPicView;
	
	private CustomerUser currentUser = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persondata);
		// initViews() binds the views and fills them. It is called once per onCreate.
		initViews();
    }
	
	private void initViews() {
		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		bodyDataLayout = (RelativeLayout) findViewById(R.id.updata_bodydata);
		kfNameLayout = (RelativeLayout) findViewById(R.id.rl_kfname);
		headPicView = (ImageView) findViewById(R.id.iv_headpic);
		kfNameView = (TextView) findViewById(R.id.kf_name);
		identityView = (TextView) findViewById(R.id.kf_identity);
		
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loadUserInfo();
	}
	
	// 设置客服信息
	private void loadUserInfo() {
		// The in-memory login user is preferred. Otherwise the user is loaded from the
		// "currentuserinfo" JSON in local storage. If neither exists, currentUser stays null and
		// the views keep their layout defaults.
		if (GlobalParams.loginUser == null) {
			loadCurrentUser(getApplicationContext(), GlobalParams.sharePreferenceName);
		} else {
			if (GlobalParams.loginUser.getCustomerUser() != null) {
				currentUser = GlobalParams.loginUser.getCustomerUser();
			} else {
				// 从本地加载获取
				loadCurrentUser(getApplicationContext(), GlobalParams.sharePreferenceName);
			}
		}
		if (currentUser != null) {
			String role = "";
			String gender = "";
			// 角色
			switch (currentUser.getLevel()) {
			case 1:
				role = getResources().getString(R.string.administrator);
				break;
			case 2:
				role = getResources().getString(R.string.groupleader);
				break;
			case 4:
				role = getResources().getString(R.string.user);
				break;
			case 5:
				role = getResources().getString(R.string.quality_inspector);
				break;
			default:
				role = getResources().getString(R.string.unknown);
				break;
			}
			// 性别
			switch (currentUser.getGender()) {
			case 0:
				gender = getResources().getString(R.string.female);
				break;
			case 1:
				gender = getResources().getString(R.string.male);
				break;
			case -1:
			default:
				gender = getResources().getString(R.string.unknown);
				break;
			}
			// 头像
			String localHeadImageDir = GlobalParams.cacheDir + currentUser.getUserId() + "/head/";
			String headImageUrl = currentUser.getUserIcon();
			Logger.debug("PersonDataActivity # setContent # localPath: " + localHeadImageDir + "; url: " + headImageUrl);
			
			ImageLoader imgLoader = ImageLoader.getInstance(getApplicationContext());
			imgLoader.loadImage(4, localHeadImageDir, headImageUrl, headPicView, null, R.drawable.kf_pic_icon, R.drawable.kf_pic_icon, null);
			
			// 昵称customerName
			if (currentUser.getCustomerName() != null) {
				String nicknameStr = currentUser.getUserName() + "(" + currentUser.getCustomerName() + ")";
				kfNameView.setText(nicknameStr);
			}
			// 角色
			identityView.setText(role);
		}
	}
	
	/** 从本地文件加载当前登录客服信息 */
	private void loadCurrentUser(Context context, String sharePreferenceName){
		PrefsStore sp = new PrefsStore(context, sharePreferenceName);
		if (sp != null && sp.contains("currentuserinfo") && sp.contains("currentuserinfo")) {
			currentUser = JsonParser.parseCustomerUser(sp.getString("currentuserinfo"));
		}
	}
}
