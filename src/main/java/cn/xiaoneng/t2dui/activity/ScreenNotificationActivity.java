/*
 * Lights the screen over the lock screen to show a notice whose content and time come from the
 * launching intent, and opens the consultation screen on a quick double tap. onCreate and
 * onNewIntent both call acquireScreenWakeLock and then showNotice. When the screen was off, a
 * screen-bright wake lock is taken, and a runnable posted ten seconds later hands that same lock
 * to handler, which releases it. A single tap, or one more than a second after the last, only
 * shows a toast whose text depends on whether the device has a secure lock. Leaving the screen by
 * the home key or back finishes it.
 */
package cn.xiaoneng.t2dui.activity;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.R;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.tchatui.util.ActivityLog;

public class ScreenNotificationActivity extends BaseActivity {
  
	/**
	 * Message code the delayed runnable sends to release the wake lock it carries.
	 */
	private final int dismissWhat = 10;
	private int screenHeight = 0;
	private long lastClickTime = 0l;
	private RelativeLayout notificationLayout = null;
	private TextView contentView = null;
	private TextView timeView = null;
	private PowerManager.WakeLock wakeLock = null;	

	//在Activity的onCreate()中调用这个函数，就可以在黑屏的情况下点亮屏幕显示consumerUI
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screennotification);
		// Lets the window appear above the lock screen and asks the system to dismiss a keyguard
		// that is not secure.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		ActivityLog.log("ScreenNotificationActivity # onCreate in");
		acquireScreenWakeLock(getApplicationContext());
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		notificationLayout = (RelativeLayout) findViewById(R.id.screen_notification_layout);
		notificationLayout.setX(0.0f);
		// Places the notice 30% of the way down the screen: on a display 1920 pixels high, Y is
		// 576.
		notificationLayout.setY((int)(0.3*screenHeight));
		contentView = (TextView) findViewById(R.id.notification_content);
		timeView = (TextView) findViewById(R.id.notification_time);
		
		showNotice();
		notificationLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//两次点击间隔大于1s时只提示，1s内再次点击才打开会话
				if (System.currentTimeMillis() - lastClickTime > 1000) {
					String message = getResources().getString(R.string.screen_notification_default);
					if (!isDeviceLocked(getApplicationContext())) {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					} else {
						message = getResources().getString(R.string.screen_notification_unlock);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
					
					// Recording the time arms the second tap: taps at 0 ms and 800 ms open the
					// consultation, while taps at 0 ms and 1500 ms give two toasts.
					lastClickTime = System.currentTimeMillis();
				} else {
					//跳转到ConsultationActivity
					Intent intent = new Intent(ScreenNotificationActivity.this, ConsultationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			}
		});
	}
  
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    	
	    ActivityLog.log("ScreenNotificationActivity # onNewIntent in");
		// Stores the new intent so showNotice() shows the new content and time, not the ones from the
		// first launch.
		setIntent(intent);
		acquireScreenWakeLock(getApplicationContext());
	 	showNotice();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Finishes when the user moves away, for example with the home key, so the notice does not
		// stay behind in the task.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	} 
  
	// 延时消息到达后释放点亮屏幕用的WakeLock
	private Handler handler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			ActivityLog.log("ScreenNotificationActivity # handler in; what: " + msg.what);
			switch (msg.what) {
				case dismissWhat:

					// the lock this delay was set for: a second notice's lock has its own
					((PowerManager.WakeLock) msg.obj).release(); //释放掉wakeLock，释放后，此时如果屏幕是关闭的，再次关灭		
					break;

				default:
					break;
			}
		}
	};

	// 如果设备处于显示状态,则不做任何处理.如果没有,则点亮屏幕,然后handler延时10秒设置仍然关闭屏幕.
	@SuppressWarnings("deprecation")
  
	private void acquireScreenWakeLock(Context context) {
    
	  //判断当前屏幕的显示状态
		boolean isScreenOn = AppGlobals.isScreenOn(context);
		ActivityLog.log("ScreenNotificationActivity # ctrlScreenStatus # isScreenOn: " + isScreenOn);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  //Get the power manager.
	  
		// When the screen is already on, no lock is taken and no release is scheduled.
		if (!isScreenOn) {
			// PowerManager.ACQUIRE_CAUSES_WAKEUP 点亮屏幕
			// PowerManager.SCREEN_BRIGHT_WAKE_LOCK　屏幕变亮
			wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
			wakeLock.acquire();
			// Copies the lock into a final local, so the delayed runnable releases this lock even
			// if a later call replaces the wakeLock field.
			final PowerManager.WakeLock acquired = wakeLock;
                
			// After 10000 ms the lock goes to handler as a dismissWhat message, and handler
			// releases it there.
			new Handler().postDelayed(new Runnable() {

		  
		  	@Override
		  	public void run() {
		  		Message msg = Message.obtain();
		  		msg.what = dismissWhat;
		  		msg.obj = acquired;
		  		handler.sendMessage(msg);
		  	}
		  },10000);
		}
	}
 
	//根据Intent获取提醒信息
	
	private void showNotice() {
		// After onNewIntent this is the latest intent, so the "content" and "time" extras shown
		// are the newest ones.
		Intent intent = getIntent();
		if (intent != null) {
			String content = intent.getStringExtra("content");
			String time = intent.getStringExtra("time");
			
			contentView.setText(content);
			timeView.setText(time);
		}	
	}
	
  	/*
  	 * 检测屏幕锁
  	 * 四种防护类型：没有防护,图样,PIN码,密码
  	 */
	private boolean isDeviceLocked(Context context) {
		
		boolean isLocked = false;
		// Counts as locked when the lock pattern setting is on (read only below Android M) or when
		// the keyguard is secure.
		if (isLockPatternEnabled(context) || isKeyguardSecure(context)) {
			isLocked = true;
		}
		
		return isLocked;
	}
   
	/*
  	 * Settings.Secure.LOCK_PATTERN_ENABLED的getInt为1表示存在图片锁;0表示no pattern(but用户可以滑动屏幕解锁)
  	 */
	private boolean isLockPatternEnabled(Context context) {
		
		boolean isLocked = false;
		ContentResolver cr = context.getContentResolver();
		
		try {
			// Read only below Android M. On M and later this stays false, and isKeyguardSecure
			// decides. A failed read is logged and counts as not locked.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				isLocked = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED) == 1 ? true : false;
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
        
		return isLocked;			
	}
	
	private boolean isKeyguardSecure(Context context) {
		
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		
		// True when the keyguard needs a PIN, pattern or password to unlock.
		return keyguardManager.isKeyguardSecure();
	}
}
