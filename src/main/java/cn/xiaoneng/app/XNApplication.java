/*
 * Sets up process-wide state at app start: installs a crash handler, initializes the chat SDK and
 * Umeng push, resolves the machine id and app version, saves both to shared preferences and starts
 * MyService. Version and machine id live in static fields so other classes can read them after
 * onCreate. CrashReporter writes a report file for each uncaught exception, then forwards it to
 * the handler it replaced. A static helper controls whether an EditText raises the soft keyboard
 * on focus.
 */
package cn.xiaoneng.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;

import cn.xiaoneng.app.service.MyService;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.FileUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.impl.SdkFacadeImpl;
import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.pushumeng.XPushUMengService;

import com.b.a.a.b_2;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class XNApplication extends Application {
	public static String appVersion = null; // 当前APP版本
	/**
	 * Filled by loadPackageInfo; versionName stays null and versionCode stays 0 if the package
	 * lookup throws.
	 */
	public static String versionName = null;
	public static int versionCode = 0;
	private Activity activity = null;
	public static XNApplication instance = null;
	/**
	 * Computed once by initMachineId and reused while it holds a non-blank value.
	 */
	private static String machineId = null; // 客户机器码

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The CrashReporter constructor runs before this call replaces the default handler, so it
		// captures the previous handler to forward crashes to; installing it first also covers
		// failures in the rest of onCreate.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
		b_2.a(getApplicationContext(), "YOUR_APP_ID", false);
		SdkFacadeImpl.getInstance().init(this);
		SdkFacadeImpl.getInstance().setLogEnabled(false);

		// 消息推送
		PushAgent mPushAgent = PushAgent.getInstance(this);
		// Registration is asynchronous; the callbacks only log the device token, or the failure
		// code and reason.
		mPushAgent.register(new IUmengRegisterCallback() {

			@Override
			public void onSuccess(String deviceToken) {
				// 注册成功会返回device token
				Logger.log("umengpush", deviceToken);
			}

			@Override
			public void onFailure(String code, String reason) {
				Logger.log("umengpush", code + "; " + reason);
			}
		});

		mPushAgent.setPushIntentServiceClass(XPushUMengService.class);
		XPushManager.setUmengPushEnabled(this.getApplicationContext(), true);
		// Hands the push agent, package name, app key and message secret to XPushManager after
		// Umeng is enabled as a push channel.
		XPushManager.setUmengAppInfo(this.getApplicationContext(), mPushAgent, getApplicationContext().getPackageName(), "YOUR_UMENG_APP_KEY", "YOUR_UMENG_MESSAGE_SECRET");

		// Must follow the instance assignment, because initMachineId passes XNApplication.instance
		// to ChatUtils.
		initMachineId();

		loadPackageInfo();
		// versionName is null when loadPackageInfo failed, so the bundled app_version string
		// resource is used instead.
		if (versionName != null) {
			appVersion = versionName;
		} else {
			appVersion = getResources().getString(R.string.app_version);
		}

		GlobalParams.systemUrlPreferenceName = "systemurl";
		// The preference file name must be set in GlobalParams before PrefsStore opens that file
		// on the next line.
		GlobalParams.sharePreferenceName = getResources().getString(R.string.xn_sharepreference_name);
		PrefsStore pref = new PrefsStore(getApplicationContext(), GlobalParams.sharePreferenceName);
		pref.put("machineid", getMachineId());
		pref.put("version", appVersion);

		startService(new Intent(this, MyService.class));
		b_2.a(getApplicationContext(), "YOUR_APP_ID", true);

	}

	private void initMachineId() {
		// 机器码
		if (machineId == null || machineId.trim().length() == 0) {
			machineId = ChatUtils.getClientId(XNApplication.instance, null, 1);
		}
	}

	public static String getMachineId() {
		return machineId;
	}

	private void loadPackageInfo() {
		try {
			String pkName = this.getPackageName();
			PackageInfo info = this.getPackageManager().getPackageInfo(pkName, PackageManager.GET_CONFIGURATIONS);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forces the window's soft input state to hidden, then sets show-on-focus for et through
	 * reflection: setShowSoftInputOnFocus on API 16 and later, setSoftInputShownOnFocus on API
	 * 14–15 (SDK_INT 15 picks the latter). Below API 14, input is disabled with TYPE_NULL and show
	 * is ignored.
	 */
	public static void setShowSoftInputOnFocus(Activity act, EditText et, boolean show) {
		act.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		String methodName = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			methodName = "setShowSoftInputOnFocus";
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			methodName = "setSoftInputShownOnFocus";
		}

		if (methodName == null) {
			et.setInputType(InputType.TYPE_NULL);

		} else {
			Method setShowSoftInputOnFocus;
			try {
				// getMethod finds only public methods; if the name is missing on this device, the
				// fallback disables input with TYPE_NULL instead.
				setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(et, show);
			} catch (NoSuchMethodException e) {
				et.setInputType(InputType.TYPE_NULL);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	private static class CrashReporter implements Thread.UncaughtExceptionHandler {
		private Application application = null;
		private final Thread.UncaughtExceptionHandler defaultHandler;

		public CrashReporter(Application application) {
			this.application = application;
			this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		/**
		 * Collects device info, details of the failing thread and the exception's stack trace into
		 * one text, and writes it under GlobalParams.cacheDir + "log/".
		 */
		public void uncaughtException(Thread t, Throwable e) {
			try {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				// The file name is the current time in yyyy-MM-dd-HH-mm-ss form, so crashes within
				// the same second get the same name.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				String logName = simpleDateFormat.format(new Date());
				String dirName = GlobalParams.cacheDir + "log/";
				String fileconent = new StringBuffer().append("Device Info: \n").append(buildDeviceInfo(application) + "\n").append("\n").append("Thread Info: \n").append(t.toString() + "\n").append("Thread Id: " + t.getId() + "\n").append("Thread Name: " + t.getName() + "\n").append("Thread Group: " + t.getThreadGroup() + "\n").append("Thread Priority: " + t.getPriority() + "\n").append("Thread State: " + t.getState() + "\n").append("Thread Stack Trace: " + Arrays.toString(t.getStackTrace()) + "\n").append("Thread isAlive: " + t.isAlive() + "\n").append("Thread isDaemon: " + t.isDaemon() + "\n").append("\n").append("StackTrace: \n").append(errors.toString() + "\n").toString();
				FileUtils.writeFile(dirName, logName.toString(), fileconent);
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				// In finally, so the previous handler receives every crash whether or not the
				// report was written.
				defaultHandler.uncaughtException(t, e);
			}
		}

		/**
		 * Builds newline-separated text covering app package and version, OS and hardware build
		 * fields, keyboard and trackball presence, external storage state and every JVM system
		 * property.
		 */
		public String buildDeviceInfo(Application application) {
			String fileconent = "";
			try {
				// If this lookup throws, the app lines are left out without notice and the rest of
				// the text is still built.
				PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_META_DATA);

				fileconent += "\n APP Package Name: " + application.getPackageName();
				fileconent += "\n APP Version Name: " + info.versionName;
				fileconent += "\n APP Version Code: " + info.versionCode;
				fileconent += "\n";
			} catch (PackageManager.NameNotFoundException e) {
			}

			fileconent += "\n OS Version: " + System.getProperty("os.version") + " (" + android.os.Build.VERSION.INCREMENTAL + ")";
			fileconent += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
			fileconent += "\n Device: " + android.os.Build.DEVICE;
			fileconent += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
			fileconent += "\n Release Version: " + android.os.Build.VERSION.RELEASE;
			fileconent += "\n Manufacturer: " + android.os.Build.MANUFACTURER;
			fileconent += "\n Other TAGS: " + android.os.Build.TAGS;
			// A keyboard counts as available for any configuration value other than
			// KEYBOARD_NOKEYS; a trackball counts only for NAVIGATION_TRACKBALL.
			fileconent += "\n Keyboard available: " + (application.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS ? true : false);
			fileconent += "\n Trackball available: " + (application.getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL ? true : false);
			fileconent += "\n SD Card state: " + Environment.getExternalStorageState();

			Properties systemProperties = System.getProperties();
			for (Enumeration<Object> e = systemProperties.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				fileconent += "\n > " + key + " = " + systemProperties.get(key);
			}
			return fileconent;
		}
	}
}
