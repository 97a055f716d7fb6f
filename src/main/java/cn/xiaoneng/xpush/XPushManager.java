package cn.xiaoneng.xpush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.xiaoneng.util.Logger;
import cn.xiaoneng.xpush.callback.MessageCallback;
import cn.xiaoneng.xpush.util.PushChannel;
import cn.xiaoneng.xpush.util.PushChannelResolver;
import cn.xiaoneng.xpush.util.PreferenceHelper;
import cn.xiaoneng.xpush.util.UserRightManager;
import cn.xiaoneng.xpush.notification.NotificationHelper;
import cn.xiaoneng.xpush.pushhuawei.HuaweiPushClient;
import cn.xiaoneng.xpush.pushumeng.UMengPushClient;
import cn.xiaoneng.xpush.pushxiaomi.XPushXMHelper;
import cn.xiaoneng.xpush.pushxiaoneng.XPushIMClient;
import cn.xiaoneng.xpush.pushxiaoneng.XPushIMService;

import com.umeng.message.PushAgent;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统间交互管理类
 **/
public class XPushManager {
    public static PushChannel deviceType = null;

    public static String siteId = null;
    public static String userId = null;
    public static String clientId = null;

    public static String appKey = null;

    public static boolean pushEnabled;

    // 厂商推送相关
    public static String huaweiAppId = null;

    public static String xiaomiAppPackageName = null;
    public static String xiaomiAppId = null;
    public static String xiaomiAppKey = null;

    public static String umengAppPackageName = null;
    public static String umengAppKey = null;
    public static String umengAppSecret = null;
    public static PushAgent umengPushAgent = null;

    // 通知栏显示，小标题
    public static String appTitle = null;
    public static boolean loggedIn = false;
    public static Object appAliveListener = null;

    public static Context appContext = null;

    public static boolean xpushEnabled = true;// 是否启用当前推送模式
    public static boolean started = false;// 是否已经启动

    public static String lastClickedSettingId = null;

    // 未读消息通知回调
    public static MessageCallback pushCallback = null;
    private static Method unreadNotifyMethod;

    public static MessageCallback getPushCallback() {
        return pushCallback;
    }

    public static void setPushCallback(MessageCallback pushCallback) {
        if (pushCallback != null) {
            XPushManager.pushCallback = pushCallback;
        }
    }

    /**
     * 设置未读消息后通知栏提示时程序显示的图标Id号
     * @param context
     */
    public static void setNotificationShowIconId(Context context, int resourceId) {
        if (XPushManager.xpushEnabled) {
            PreferenceHelper.putInt(context, "notificationShowIconId", resourceId);
        }
    }

    /**
     * 设置未读消息后通知栏提示时程序显示的小标题
     * @param context
     */
    public static void setNotificationTitle(Context context, String showTitle) {
        if (xpushEnabled) {
            if (showTitle == null || showTitle.trim().length() == 0) {
                showTitle = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
            }
            XPushManager.appTitle = showTitle;
            PreferenceHelper.putString(context, "notificationShowTitleHead", XPushManager.appTitle);
        }
    }

    /**
     * 设置通知点击触发的Activity
     * @param context
     */
    public static void setNotificationClickActivity(Context context, Class<?> clz) {
        if (XPushManager.xpushEnabled) {
            PreferenceHelper.putString(context, "notificationClickToActivity", (clz != null) ? clz.getName() : "null");
        }
    }

    /**
     * 设置是否开启华为推送
     * @param context
     * @param flag
     */
    public static void setHuaweiPushEnabled(Context context, boolean flag) {
        if (xpushEnabled) {
            PreferenceHelper.putBoolean(context, "enableHuaweiPush", flag);
        }
    }

    /**
     * 设置华为推送appId
     * @param context
     * @param appId
     */
    public static void setHuaweiAppId(Context context, String appId) {
        if (xpushEnabled) {
            PreferenceHelper.putString(context, "huaweiappId", appId);
            XPushManager.huaweiAppId = appId;
        }
    }

    /**
     * 设置是否开启小米推送
     * @param context
     * @param flag
     */
    public static void setXiaomiPushEnabled(Context context, boolean flag) {
        if (xpushEnabled) {
            PreferenceHelper.putBoolean(context, "enableXiaomiPush", flag);
        }
    }

    /**
     * 设置小米推送开发者参数，用于申请小米推送
     * @param context
     * @param appPackageName
     * @param appId
     * @param appKey
     */
    public static void setXiaomiAppInfo(Context context, String appPackageName, String appId, String appKey) {
        if (xpushEnabled) {
            PreferenceHelper.putString(context, "xiaomiappPackageName", appPackageName);
            PreferenceHelper.putString(context, "xiaomiappId", appId);
            xiaomiAppPackageName = appPackageName;
            xiaomiAppId = appId;
            xiaomiAppKey = appKey;
        }
    }

    /**
     * 设置是否开启友盟推送
     * @param context
     * @param flag
     */
    public static void setUmengPushEnabled(Context context, boolean flag) {
        if (xpushEnabled) {
            PreferenceHelper.putBoolean(context, "enableUMengPush", flag);
        }
    }

    /**
     * 设置友盟推送开发者参数，用于申请友盟推送
     * @param context
     * @param appPackageName
     * @param appKey
     * @param appSecret
     */
    public static void setUmengAppInfo(Context context, PushAgent pushAgent, String appPackageName, String appKey, String appSecret) {
        if (xpushEnabled) {
            PreferenceHelper.putString(context, "umengappPackageName", appPackageName);
            umengPushAgent = pushAgent;
            umengAppPackageName = appPackageName;
            umengAppKey = appKey;
            umengAppSecret = appSecret;
        }
    }

    /**
     * 登录
     * @param context
     * @param siteId
     * @param vId
     * @param clientId 应用ID标识
     */
    public static void login(Context context, String siteId, String vId, String clientId) {
        try {
            if (!xpushEnabled) {
                return;
            }
            XPushManager.appContext = context;
            Logger.logWithTag("XPush", "loginXPush1");

            if (vId != null && (XPushManager.userId != null) && !vId.equals(XPushManager.userId)) {
                stopXPush(context);
            }

            if (siteId != null && vId != null && clientId != null) {
                XPushManager.siteId = siteId;
                XPushManager.userId = vId;
                XPushManager.clientId = clientId;
                PreferenceHelper.putString(context, "xiaonengsiteid", siteId);
                PreferenceHelper.putString(context, "xiaonenguserid", vId);
                PreferenceHelper.putString(context, "xiaonengclientid", clientId);
            } else {
                XPushManager.siteId = PreferenceHelper.getString(context, "xiaonengsiteid", siteId);
                XPushManager.userId = PreferenceHelper.getString(context, "xiaonenguserid", vId);
                XPushManager.clientId = PreferenceHelper.getString(context, "xiaonengclientid", clientId);
            }
            sendStartBroadcast(context.getApplicationContext());// 开启推送服务
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动XPush服务
     * @param context
     */
    public static void startXPush(Context context) {
        try {
            if (xpushEnabled) {
                Logger.logWithTag("XPush", "startXPushInReceiver001");
                if (UserRightManager.hasUserRight(context)) {
                    started = true;
                    Logger.logWithTag("XPush", "startXPushInReceiver1");
                    loginXPushServer(context);
                    Logger.logWithTag("XPush", "startXPushInReceiver2");
                    registerXPushServer(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loginXPushServer(Context context) {
        try {
            if (xpushEnabled) {
                if (siteId == null || userId == null || clientId == null) {
                    siteId = PreferenceHelper.getString(context, "xiaonengsiteid", null);
                    userId = PreferenceHelper.getString(context, "xiaonenguserid", null);
                    clientId = PreferenceHelper.getString(context, "xiaonengclientid", null);
                }
                Logger.logWithTag("XPush", "loginXPushServer 1");

                if (siteId != null && userId != null && clientId != null) {
                    Logger.logWithTag("XPush", "loginXPushServer 3");
                    if (deviceType == null) {
                        deviceType = PushChannelResolver.resolveChannel(context);
                    }
                    Logger.logWithTag("XPush", "loginXPushServer devicetype: " + deviceType.getPlatformName());

                    switch (deviceType) {
                        case ANDROID: {
                            break;
                        }
                        case THIRD_HUAWEI: {
                            HuaweiPushClient.login(context.getApplicationContext());
                            break;
                        }
                        case THIRD_XIAOMI: {
                            XPushXMHelper.login(context.getApplicationContext());
                            break;
                        }
                        case THIRD_UMENG: {
                            UMengPushClient.login(context.getApplicationContext());
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void registerXPushServer(Context context) {
        try {
            if (xpushEnabled) {
                Logger.logWithTag("XPush", "registerXPushServer 1");
                if (siteId == null || userId == null || clientId == null) {
                    siteId = PreferenceHelper.getString(context, "xiaonengsiteid", null);
                    userId = PreferenceHelper.getString(context, "xiaonenguserid", null);
                    clientId = PreferenceHelper.getString(context, "xiaonengclientid", null);
                }
                Logger.logWithTag("XPush", "registerXPushServer 3");

                if (deviceType == null) {
                    deviceType = PushChannelResolver.resolveChannel(context);
                }

                Logger.logWithTag("XPush", "registerXPushServer devicetype", "1:" + deviceType.getPlatformName());
                switch (deviceType) {
                    case ANDROID: {
                        Intent innerServiceIntent = new Intent(context, XPushIMService.class);
                        innerServiceIntent.setPackage(context.getPackageName());
                        context.startService(innerServiceIntent);
                        break;
                    }
                    case THIRD_HUAWEI: {
                        HuaweiPushClient.register(context);
                        break;
                    }
                    case THIRD_XIAOMI: {
                        XPushXMHelper.register(context);
                        break;
                    }
                    case THIRD_UMENG: {
                        UMengPushClient.register(context);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭XPush服务
     * @param context
     */
    public static void stopXPush(Context context) {
        try {
            if (XPushManager.xpushEnabled) {
                if (deviceType == null) {
                    deviceType = PushChannelResolver.resolveChannel(context);
                }
                Logger.logWithTag("stopXPush devicetype", "2:" + deviceType.getPlatformName());

                switch (deviceType) {
                    case ANDROID: {
                        XPushIMClient.stop();
                        Intent innerServiceIntent = new Intent(context, XPushIMService.class);
                        innerServiceIntent.setPackage(context.getPackageName());
                        context.stopService(innerServiceIntent);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 断开房间连接
    public static void roomDisconnect(Context context) {
        try {
            Logger.log("XPush # roomDisconnect # context: " + context);
            XPushIMClient.disconnectRoom(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 清除指定会话未读消息数量
    public static void clearUnreadMessageCount(Context context, String settingId) {
        try {
            if (!xpushEnabled) {
                return;
            }
            Logger.log("清零返回  1");
            if (deviceType == null) {
                deviceType = PushChannelResolver.resolveChannel(context);
            }
            Logger.logWithTag("clearSettingUnReadMsgCount devicetype", "3:" + deviceType.getPlatformName());

            switch (deviceType) {
                case ANDROID: {
                    NotificationHelper.cancelNotification();
                    // 通知UI清除未读数
                    notifyUnreadMessage(settingId, null, null, null, 0);
                    XPushIMClient.clearUnreadMessageCount(context, settingId);
                    break;
                }
                case THIRD_HUAWEI: {
                    HuaweiPushClient.clearUnreadMessageCount(context, settingId);
                    break;
                }
                case THIRD_XIAOMI: {
                    XPushXMHelper.clearUnreadMessageCount(context, settingId);
                    break;
                }
                case THIRD_UMENG: {
                    UMengPushClient.clearUnreadMessageCount(context, settingId);
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendStartBroadcast(Context context) {
        try {
            if (!xpushEnabled) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction("cn.xiaoneng.xpush.service");
            intent.putExtra("XPushAction", "start");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.logWithTag("Exception sendBroadCastToStartXPush ", e.toString());
        }
    }

    public static void notifyUnreadMessage(final String settingId, final String name, String uname, final String msg, final int num) {
        try {
            if (XPushManager.xpushEnabled) {
                Logger.log("收到刷新 2 appAliveListener=" + appAliveListener);
                if (appAliveListener != null) {
                    Logger.log("收到刷新 3 appAliveListener=" + appAliveListener);
                    try {// 先尝试五参数接口，失败后退回四参数接口
                        unreadNotifyMethod = appAliveListener.getClass().getMethod("onNotifyUnreadMessage", String.class, String.class, String.class, String.class, int.class);
                        if (unreadNotifyMethod != null) {
                            Logger.log("收到刷新 4");
                            unreadNotifyMethod.setAccessible(true);
                            unreadNotifyMethod.invoke(appAliveListener, settingId, name, uname, msg, num);
                        }
                    } catch (Exception e1) {
                        unreadNotifyMethod = appAliveListener.getClass().getMethod("onNotifyUnreadMessage", String.class, String.class, String.class, int.class);
                        if (unreadNotifyMethod != null) {
                            Logger.log("收到刷新 5" + num);
                            unreadNotifyMethod.setAccessible(true);
                            unreadNotifyMethod.invoke(appAliveListener, settingId, uname, msg, num);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("Exception xnimpush 反射未读 remoteNotifyUnReadMessage " + e.toString());
        }
    }

    public static void handleNotificationClick(Context context, Intent intent) {
        try {
            Logger.log("点击通知栏 setNotifyUI");
            if (intent != null) {
                final String settingId = intent.getStringExtra("extraId");
                final String name = intent.getStringExtra("extraName");
                final String uname = intent.getStringExtra("extraUname");
                final String msg = intent.getStringExtra("extraMsg");
                final int num = intent.getIntExtra("extraNum", 0);
                final String nums = intent.getStringExtra("extraNums");
                intent.getStringExtra("notifyid");
                intent.getLongExtra("extraMsgTime", 0);
                Logger.log("点击通知栏 setNotifyUI2");

                String className = intent.getStringExtra("onClickClass");

                if (className != null && (!"null".equals(className))) {
                    Logger.log("点击通知栏 setNotifyUI32 onClickClass=" + className + ",settingid=" + settingId);
                    XPushManager.lastClickedSettingId = settingId;
                    Intent launchIntent = new Intent(context, Class.forName(className));
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("extraId", settingId);
                    launchIntent.putExtra("extraName", name);
                    launchIntent.putExtra("extraUname", uname);
                    launchIntent.putExtra("extraMsg", msg);
                    launchIntent.putExtra("extraNum", num);
                    launchIntent.putExtra("extraNums", nums);
                    context.startActivity(launchIntent);
                } else {
                    Logger.log("点击通知栏 setNotifyUI31");
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("extraName", name);
                    launchIntent.putExtra("extraUname", uname);
                    launchIntent.putExtra("extraMsg", msg);
                    launchIntent.putExtra("extraNum", num);
                    launchIntent.putExtra("extraNums", nums);
                    context.startActivity(launchIntent);
                }

                // 延迟通知未读数
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // the timer's thread ends after this one run
                        timer.cancel();
                        try {
                            notifyUnreadMessage(settingId, name, uname, msg, num);
                            if (nums != null && nums.trim().startsWith("{")) {
                                JSONObject nos = new JSONObject(nums);
                                Iterator<String> iterator = nos.keys();
                                while (iterator.hasNext()) {
                                    String sid = iterator.next();
                                    int settingUnreadMsg = nos.getInt(sid);
                                    if (!sid.equals(settingId) && !"total".equals(sid)) {
                                        notifyUnreadMessage(sid, null, null, null, settingUnreadMsg);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 100);
            }
        } catch (Exception ex) {
            Logger.log("Exception setNotifyUI " + ex.toString());
        }
    }

    public static void pollUnreadPushMessage(String result) {
        try {
            Logger.log("XPush # pollUnreadPushMessage # result: " + result);
            if ((result != null) && (!TextUtils.isEmpty(result))) {
                JSONObject resultObj = new JSONObject(result);
                Logger.log("XPush # pollUnreadPushMessage # resultObj: " + resultObj);
                if (resultObj != null) {
                    String message = resultObj.optString("message", "");
                    Logger.log("XPush # pollUnreadPushMessage # message: " + message);
                    if ((message != null) && (!TextUtils.isEmpty(message))) {
                        JSONObject msgObj = new JSONObject(message);
                        Logger.log("XPush # pollUnreadPushMessage # msgObj: " + msgObj);
                        if (msgObj != null) {
                            JSONObject contentObj = msgObj.getJSONObject("contents");
                            Logger.log("XPush # pollUnreadPushMessage # contentObj: " + contentObj);
                            if (contentObj != null) {
                                if (contentObj.length() > 0) {
                                    MessageCallback pushCallback = getPushCallback();
                                    Iterator<?> keys = contentObj.keys();
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();
                                        JSONArray msgArr = contentObj.optJSONArray(key);
                                        if ((msgArr != null) && (msgArr.length() > 0)) {
                                            String settingId = msgArr.optString(0, "");
                                            Long msgTime = msgArr.optLong(1, System.currentTimeMillis());
                                            int unReadCount = msgArr.optInt(3, 0);
                                            String title = msgArr.optString(4, "");
                                            String pushMsg = msgArr.optString(5, "");
                                            Logger.log("XPush # pollUnreadPushMessage # pushCallback: " + pushCallback);
                                            if (pushCallback  != null) {
                                                pushCallback.onMessage(settingId, title, pushMsg, msgTime, unReadCount, null, "", "", "", null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
