package cn.xiaoneng.app.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.app.R;
import cn.xiaoneng.app.XNApplication;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.t2dui.format.NotificationHelper;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog.ConfirmDialogListener;

import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;

import java.io.File;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 更多设置列表
 * */
public class MoreActivity extends BaseActivity {
	/**
	 * 布局
	 * 添加联网失败提示
	 * */ 
	private FrameLayout networkStatusLayout = null;
	Dialog dialog;// 弹出对话框
	private ImageView updateTipImage = null;
	private RelativeLayout clearCacheLayout;
	private RelativeLayout personDataLayout;//查看资料
	private RelativeLayout updatePasswordLayout;//修改密码
	private RelativeLayout aboutUsLayout;//关于我们
	private Button exitButton;//退出
	private TextView cacheSizeView;//清除缓存及缓存大小
	long cacheDirSize;// 获取缓存文件大小
	long filesDirSize;// 文件的大小
	long totalCacheSize;
	String cacheSizeText;
	
	private Timer networkTimer = null;
	private TimerTask networkTimerTask = null;
	
	public static boolean autoCheckEnabled = false;
	public static boolean updateAvailable = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 添加网络异常提示
		networkTimer = new Timer();
		// Runs on the Timer's background thread, so it only posts messages to networkHandler and
		// never touches views. A result of 0 from getNetworkType is treated as unreachable (what
		// 1); anything else sends what 2.
		networkTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (ChatUtils.getNetworkType(getApplicationContext()) == 0) { // 如果网络不可达
					String noNetWorkNote = getApplicationContext().getResources().getString(R.string.no_network);
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = noNetWorkNote;
					networkHandler.sendMessage(msg);
				} else {
					// 网络恢复	
					networkHandler.sendEmptyMessage(2);
				}
			}
		};
		// First check 1000 ms after resume, then every 3000 ms, so checks fall at about 1 s, 4 s,
		// 7 s and so on.
		networkTimer.schedule(networkTimerTask, 1000 ,3000);
		
		// 检查更新
		PgyUpdateManager.register(MoreActivity.this,	new UpdateManagerListener() {
			@Override
			public void onUpdateAvailable(final String result) {
				// An available update shows the tip both on this page and on the tab bar.
				// TabHostActivity.setMoreTipVisible needs its tabs already built.
				setUpdateTipVisible(true);
				TabHostActivity.setMoreTipVisible(true);
			}
			
			@Override
			public void onNoUpdateAvailable() {
				setUpdateTipVisible(false);
				TabHostActivity.setMoreTipVisible(false);
			}
		});
	}
	/**
	 * Created with the main thread's looper, so handleMessage runs on the UI thread. The null
	 * checks cover messages that arrive before initViews() has bound the layout.
	 */
	private Handler networkHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (networkStatusLayout != null) {
					networkStatusLayout.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				if (networkStatusLayout != null) {
					networkStatusLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};
	};
	@Override
	protected void onPause() {
		super.onPause();
		// Polling runs only while this page is visible. A cancelled Timer cannot schedule again,
		// so onResume always builds a new Timer and task.
		if(networkTimer != null){
			networkTimer.cancel();
			networkTimer = null;
		}
		if(networkTimerTask != null){
			networkTimerTask = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so this activity and its
		// tab host stay alive.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@SuppressLint("HandlerLeak") 
	private void initViews() {
		personDataLayout = (RelativeLayout) findViewById(R.id.updata_bodydata);//查看资料
		updatePasswordLayout = (RelativeLayout) findViewById(R.id.update_pw);//修改密码
		clearCacheLayout = (RelativeLayout) findViewById(R.id.rl_clearcache);//清除缓存
		aboutUsLayout = (RelativeLayout) findViewById(R.id.about_us);//关于我们
		exitButton = (Button) findViewById(R.id.m_exit);//退出按钮
		cacheSizeView = (TextView) findViewById(R.id.tv_cachesize);//缓存大小
		updateTipImage = (ImageView) findViewById(R.id.update_tip_img);
		networkStatusLayout = (FrameLayout) findViewById(R.id.network_status_layout);
		
		// The shown size is the cache dir plus the files dir, in bytes. If anything throws, the
		// label keeps its layout text and totalCacheSize keeps its last value.
		try {
			// 获取存储空间大小
			cacheDirSize = getDirSize(getCacheDir()); // 获得内部缓存文件的大小
			filesDirSize = getDirSize(getFilesDir()); // 获得files文件夹的大小
			totalCacheSize = cacheDirSize + filesDirSize;
			cacheSizeText = formatSize(totalCacheSize);
			cacheSizeView.setText(cacheSizeText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//查看资料
		personDataLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, PersonDataActivity.class);
				startActivity(intent);
			}
		});
		//关于我们
		aboutUsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,AboutUsActivity.class);
				startActivity(intent);
			}
		});
		//退出
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});
		//清除缓存
		clearCacheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing counted (0 bytes) a tap does nothing and no dialog opens.
				if (totalCacheSize != 0) {
					/** 清除缓存与个人数据 */
					showClearCacheDialog();
				}
			}
		});
	}
	
	
	/**
	 * Deletes only direct children of the files dir. A subfolder that still has contents stays,
	 * because File.delete removes only empty directories.
	 */
	public static void clearFilesDir(Context context) {
		// data//data//com...//files
		File filesDir = context.getFilesDir();
		deleteFilesIn(filesDir);
		
	}
	
	/** 清除缓存与个人数据对话框 */
	private void showClearCacheDialog(){
		String notice = getApplicationContext().getResources().getString(R.string.clear_data);
		String ok = getApplicationContext().getResources().getString(R.string.ok_str);
		String cancel = 	getApplicationContext().getResources().getString(R.string.cancel_str);
		ConfirmDialog dialog = new ConfirmDialog(context, R.style.XNDialog, notice, ok, cancel, clearCacheListener);
		dialog.show();
	}
	
	private ConfirmDialogListener clearCacheListener = new ConfirmDialogListener() {
		@Override
		public void onCancel(String tips) {
			
		}
		@Override
		public void onConfirm(String tips) {
			// Order is internal cache, external cache, files dir, then clearExtraCache, whose body
			// is empty. Sizes are counted again afterwards so totalCacheSize matches what is left
			// for the next tap's check. The label then shows 0.0M, or the size that is left.
			MoreActivity.clearCacheDir(MoreActivity.this.context);
			MoreActivity.clearExternalCache(MoreActivity.this.context);
			MoreActivity.clearFilesDir(MoreActivity.this.context);
			MoreActivity.clearExtraCache();
			try {
				// 获取存储空间大小
				cacheDirSize = getDirSize(getCacheDir()); // 获得内部缓存文件的大小
				filesDirSize = getDirSize(getFilesDir()); // 获得files文件夹的大小
				totalCacheSize = cacheDirSize + filesDirSize;
				cacheSizeText = formatSize(totalCacheSize);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(MoreActivity.this, getResources().getString(R.string.xn_clear_cache),Toast.LENGTH_LONG).show();
			cacheSizeView.setText(totalCacheSize == 0 ? "0.0M" : cacheSizeText);
		}
	};
	
	// 关闭程序
	protected void confirmExit()
	{
		String ok = getApplicationContext().getResources().getString(R.string.ok_str);
		String cancel = 	getApplicationContext().getResources().getString(R.string.cancel_str);
		String notice = getApplicationContext().getResources().getString(R.string.quit);
		// When sendCount is above 0, the prompt is the connected_consultation text formatted with
		// that count. Both branches confirm through logoutListener.
		if(GlobalParams.sendCount > 0) {
			notice = String.format(getApplicationContext().getResources().getString(R.string.connected_consultation), GlobalParams.sendCount);
			ConfirmDialog dialog = new ConfirmDialog(context, R.style.XNDialog, notice, ok, cancel, logoutListener);
			dialog.show();
		} else {
			ConfirmDialog dialog = new ConfirmDialog(context, R.style.XNDialog, notice, ok, cancel, logoutListener);
			dialog.show();
		}
	}
	
	private void setUpdateTipVisible(final boolean visible) {
		Logger.debug("MoreActivity # setUpdateTipImg # isNeedUpdate: " + visible + "; updateTipImg: " + updateTipImage);
		// 是否需要更新
		if (updateTipImage != null) {
			if (visible) {
				updateTipImage.setVisibility(View.VISIBLE);
			} else {
				updateTipImage.setVisibility(View.GONE);
			}
		}
	}
	
	private ConfirmDialogListener logoutListener = new ConfirmDialogListener() {
		@Override
		public void onCancel(String tips) {
			
		}
		@Override
		public void onConfirm(String tips) {
			logout();
		}
	};
	
	/**
	 * Removes the stored "currentloginuser" entry from the main preference store, then releases
	 * app resources. LoginActivity is started before finish() so the task is not left without an
	 * activity.
	 */
	public void logout() {
		PrefsStore sp = new PrefsStore(XNApplication.instance, GlobalParams.sharePreferenceName);
		sp.remove("currentloginuser");
		
		AppGlobals.init(getApplicationContext());
		AppGlobals.closeAppResources();
		Intent intent = new Intent(this, LoginActivity.class);

		startActivity(intent);
		GlobalParams.cachedUserIds.clear();
		NotificationHelper.getInstance(XNApplication.instance).cancelNotification();

		finish();
		if (dialog != null) {
			dialog.cancel();
		}
	}
	
	/**
	 * 清除app缓存
	 * @param context
	 */
	public static void clearCacheDir(Context context) {
		// data//data//com.xiaoneng...//cache
		File cacheDir = context.getCacheDir();
		deleteFilesIn(cacheDir);
	}
	/**
	 * 清除app外部缓存
	 * @param context
	 */
	public static void clearExternalCache(Context context) {
		// /mnt//sdcard//android//data//com.xiaoneng...//cache
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File externalCacheDir = context.getExternalCacheDir();
			deleteFilesIn(externalCacheDir);
		}
	}
	/**
	 * 清除其他..
	 */
	public static void clearExtraCache() {
	}
	
	/**
	 * Not recursive. A null, missing or non-directory root is skipped, and a failed delete is not
	 * reported.
	 */
	private static void deleteFilesIn(File root) {
		if (root != null && root.exists() && root.isDirectory()) {
			File[] files = root.listFiles();
			for (File f : files) {
				f.delete();
			}
		}
	}
	
	/**
	 * 获取文件大小
	 */
	public static long getDirSize(File dir) throws Exception {
		long size = 0;
		File[] files;
		try {
			files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					size += getDirSize(files[i]);
				} else {
					size += files[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 格式化文件大小
	 */
	public static String formatSize(double size) {
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return size + "Byte";
		}

		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
			return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "KB";
		}

		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
			return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "MB";
		}

		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
			return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "GB";
		}
		BigDecimal result4 = new BigDecimal(teraBytes);
		return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
				+ "TB";
	}

}
