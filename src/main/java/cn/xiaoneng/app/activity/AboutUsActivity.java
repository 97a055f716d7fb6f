/*
 * Runs the About screen: it shows the app version, opens the function and feedback screens, and
 * checks for a newer build through PgyUpdateManager. On each resume it registers an update
 * listener that shows or hides the local tip image and the tab host tip together. Tapping check
 * version shows a non-cancelable waiting dialog in updateDialog, then registers again; whichever
 * callback fires dismisses that dialog and shows either a version dialog whose confirm starts the
 * download, or a no-new-version dialog. updateHandler and downloadListener form a second path: an
 * XML message is parsed into updateInfo, and confirming downloads the file named by its androidurl
 * entry.
 */
package cn.xiaoneng.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.app.R;
import cn.xiaoneng.app.XNApplication;
import cn.xiaoneng.app.update.UpdateUtils;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.t2dui.view.DialogHelper;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;

import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;

import java.util.HashMap;
import java.util.Map;

public class AboutUsActivity extends BaseActivity{

	private RelativeLayout functionLayout,feedbackLayout,checkVersionLayout,backAboutLayout;
	private TextView versionText;
	private ImageView updateTipImage = null;

	private Dialog updateDialog;
	/**
	 * Replaced whole by the handler's XML parse; the keys read from it are androidurl,
	 * androidversion and androiddesc.
	 */
	public Map<String, String> updateInfo = new HashMap<String, String>();
	/*设置update　dialog click listener*/
	DialogHelper.OnDialogClickListener downloadListener = new DialogHelper.OnDialogClickListener(){

		@Override
		public void onConfirm(String btnId) {
			try{
				// A null or missing androidurl throws here and the catch below only prints the
				// trace, so confirm then does nothing.
				String fileUrl = updateInfo.get("androidurl");
				String localDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() +"/xnlocalstorage/file/";
				// Keeps the text after the last slash, e.g. ".../dl/app.apk" gives "app.apk"; with
				// no slash lastIndexOf is -1, so the whole string is kept.
				String fileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1);
				Logger.info("APP升级", "appFileUrl="+fileUrl+"," +
						"applocalstoredir="+localDirectory+",appFileName="+fileName);
				//开启下载器对话框
				UpdateUtils.startUpdate(AboutUsActivity.this,fileUrl,localDirectory,fileName,null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel(String btnId) {

		}
	};

	/*更新消息handler, 弹出是否升级对话框*/
	final Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj is dereferenced before any check, so every message sent here must carry a
			// non-null obj.
			Logger.debug("APP升级","msg.obj.toString()="+msg.obj.toString());
			boolean hasUpdate = false;
			String okStr = getApplicationContext().getResources().getString(R.string.ok_str);
			String cancelStr = getApplicationContext().getResources().getString(R.string.cancel_str);
			final String haveNewVersionStr = getApplicationContext().getResources().getString(R.string.have_new_version);
			String noNewVersionStr = getApplicationContext().getResources().getString(R.string.not_have_new_version);
			// Only what 10 is evaluated; any other code leaves hasUpdate false and falls through
			// to the no-new-version dialog.
			switch (msg.what) {
				case 10:
					try {
						String updateUrlXml = msg.obj.toString();
						if (updateUrlXml != null && updateUrlXml.trim().length() != 0) {
							Logger.debug("APP升级", "updateUrlXml=" + updateUrlXml);
							// If parsing or the version check throws, hasUpdate stays false and
							// updateInfo keeps whatever it held before.
							updateInfo = ChatUtils.parseXmlToMap("update", updateUrlXml, null);
							//检查是否需要更新
							hasUpdate = UpdateUtils.isNewerVersion(updateInfo);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
			if (hasUpdate) {
				try {
					// Expects updateDialog to exist already, i.e. the check-version click must
					// have run before a message arrives.
					updateDialog.dismiss();
					//获取服务端版本
					String version = null;
					if(updateInfo.containsKey("androidversion")){
						version = updateInfo.get("androidversion");
					}
					//获取描述信息
					String descStr = null;
					if(updateInfo.containsKey("androiddesc")){
						descStr = updateInfo.get("androiddesc");
					}
					Logger.info("AboutUsActivity # updateHandler2 # version: "+ version + "; descStr: " + descStr);
					//重组描述信息
					String[] descResult = UpdateUtils.parseUpdateDesc(descStr);
					Logger.info("AboutUsActivity # updateHandler2 # descResult: "+ descResult);
					// Two or more parsed parts fill the dialog's two text slots; fewer, or null,
					// falls back to the generic new-version string.
					if (descResult != null && descResult.length >= 2) {
						DialogHelper.createDialog(AboutUsActivity.this, R.style.XNDialog, "v" + version, descResult[0], descResult[1], downloadListener).show();
					} else {
						DialogHelper.createDialog(AboutUsActivity.this, R.style.XNDialog, "v" + version, null, haveNewVersionStr, downloadListener).show();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else {
				updateDialog.dismiss();
				new ConfirmDialog(AboutUsActivity.this, R.style.XNDialog, noNewVersionStr, okStr, cancelStr, null).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering on every resume refreshes the tip image and tab tip each time the screen
		// comes back.
		PgyUpdateManager.register(AboutUsActivity.this,
				new UpdateManagerListener() {

					@Override
					public void onUpdateAvailable(String result) {
						setUpdateTipImage(true);
						TabHostActivity.setMoreTipVisible(true);
					}

					@Override
					public void onNoUpdateAvailable() {
						setUpdateTipImage(false);
						TabHostActivity.setMoreTipVisible(false);
					}
				});
	}

	private void initViews() {
		backAboutLayout = (RelativeLayout) this.findViewById(R.id.rl_back_about);
		functionLayout = (RelativeLayout) this.findViewById(R.id.rl_function);
		feedbackLayout = (RelativeLayout)this.findViewById(R.id.rl_feedback);
		checkVersionLayout = (RelativeLayout)this.findViewById(R.id.rl_checkversion);
		versionText = (TextView) this.findViewById(R.id.tv_version);
		updateTipImage = (ImageView)this.findViewById(R.id.update_tip_img);

		// Appends to the text the layout already holds, e.g. a label "Version " and versionName
		// "2.1" give "Version 2.1".
		String versionStr = versionText.getText() + XNApplication.versionName;
		versionText.setText(versionStr);
		backAboutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AboutUsActivity.this.finish();
			}
		});
		functionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(AboutUsActivity.this, FunctionActivity.class);
				startActivity(intent);
			}
		});
		feedbackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {


				Intent intent = new Intent(AboutUsActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});
		checkVersionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try{
					/*创建、显示对话框*/
					RelativeLayout updateview = (RelativeLayout) LayoutInflater.from(AboutUsActivity.this).inflate(R.layout.xn_dialog_checkversion, null);
					updateDialog = new AlertDialog.Builder(AboutUsActivity.this).create();
					// Not cancelable, so the back key cannot close the waiting dialog; only the
					// two update callbacks below dismiss it.
					updateDialog.setCancelable(false);
					// show() comes before setContentView on the window because the dialog's window
					// content is replaced only once it is shown.
					updateDialog.show();
					updateDialog.getWindow().setContentView(updateview);
					String okStr = getApplicationContext().getResources().getString(R.string.ok_str);
					String cancelStr = getApplicationContext().getResources().getString(R.string.cancel_str);
					String noNewVersionStr = getApplicationContext().getResources().getString(R.string.not_have_new_version);

					PgyUpdateManager.register(AboutUsActivity.this,
							new UpdateManagerListener() {

								@Override
								public void onUpdateAvailable(final String result) {
									updateDialog.dismiss();

									String haveNewVersionStr = getApplicationContext().getResources().getString(R.string.have_new_version);
									// appBean may be null; then the title stays empty and the
									// description falls back to the generic new-version string.
									final AppBean appBean = getAppBeanFromString(result);
									String desc = haveNewVersionStr;
									if(appBean != null && !appBean.getReleaseNote().isEmpty()){
										desc = appBean.getReleaseNote();
									}
									String title = "";
									if(appBean != null && !appBean.getVersionName().isEmpty()){
										title = "v" + appBean.getVersionName();
									}
									DialogHelper.createDialog(AboutUsActivity.this, R.style.XNDialog, title, null, desc, new DialogHelper.OnDialogClickListener() {
										@Override
										public void onConfirm(String btnId) {
											// Without a parsed appBean there is no download URL,
											// so confirm does nothing.
											if(appBean != null){
												startDownloadTask(AboutUsActivity.this, appBean.getDownloadURL());
											}
										}

										@Override
										public void onCancel(String btnId) {

										}
									}).show();
								}

								@Override
								public void onNoUpdateAvailable() {
									updateDialog.dismiss();
									new ConfirmDialog(AboutUsActivity.this, R.style.XNDialog, noNewVersionStr, okStr, cancelStr, null).show();
								}
							});

				}catch(Exception e ){
					e.printStackTrace();
				}

			}
		});
	}
	private void setUpdateTipImage(boolean isNeedUpdate){
		Logger.info("AboutUsActivity # setUpdateTipImg # isNeedUpdate: "+ isNeedUpdate + "; updateTipImg: " + updateTipImage);
		// The field starts null and is set in initViews, so a callback arriving before that is
		// ignored.
		if(updateTipImage != null){
			if(isNeedUpdate){
				updateTipImage.setVisibility(View.VISIBLE);
			}else{
				updateTipImage.setVisibility(View.GONE);
			}
		}
	}

}
