package cn.xiaoneng.xpush.request;

import android.content.Context;

import java.util.Map;

import cn.xiaoneng.config.ConfigListener;
import cn.xiaoneng.config.SiteConfig;
import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.ParamEncoder;
import cn.xiaoneng.util.ThreadPoolManager;
import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.util.PreferenceHelper;
import cn.xiaoneng.xpush.util.UserRightManager;

/**
 * Sends the JsonRequestBuilder requests to the push addresses SiteConfig stored for the logged-in
 * site: a GET of "<address>?data=<request>", with "platform=<name>" first for the third-party push.
 * The reply text is returned, null when the address is unknown or the server fails.
 */
public class PushRequest {
    public static final String IM_SERVER = "xpushim";
    public static final String THIRD_PUSH_SERVER = "xpushthirdpush";

    public static String address(Context context, final String server) {
        final String[] address = new String[1];
        SiteConfig.loadConfig(context, XPushManager.siteId, new ConfigListener() {
            @Override
            public void onConfig(String siteid, Map<String, String> map) {
                if (map != null) {
                    address[0] = map.get(server);
                }
            }
        });
        return address[0];
    }

    public static String send(String address, String platform, String request) {
        if (address == null) {
            Logger.logWithTag("XPush", "no push address for site " + XPushManager.siteId);
            return null;
        }
        String query = (platform != null ? ParamEncoder.encode("platform", platform) + "&" : "") + ParamEncoder.encode("data", request);
        return HttpClient.get(address + "?" + query);
    }

    /**
     * The third-party push address is asked off the calling thread, which may be the main one.
     */
    public static void sendThirdPush(Context context, final String platform, final String request) {
        final Context appContext = context.getApplicationContext();
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.logWithTag("XPush", "thirdpush " + platform + " -> " + send(address(appContext, THIRD_PUSH_SERVER), platform, request));
            }
        });
    }

    public static String roomConnect(Context context) {
        long rightExpirationTime = 0;
        try {
            rightExpirationTime = Long.parseLong(UserRightManager.getExpirationTime(context));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return JsonRequestBuilder.buildRoomConnectRequest(XPushManager.siteId, XPushManager.userId, rightExpirationTime, 0, XPushManager.clientId);
    }

    public static String appTitle(Context context) {
        return PreferenceHelper.getString(context, "notificationShowTitleHead", XPushManager.appTitle);
    }

    public static String clickActivity(Context context) {
        return PreferenceHelper.getString(context, "notificationClickToActivity", null);
    }

    /**
     * Register and clear are the same for every vendor channel; only the login carries the vendor's
     * own settings.
     */
    public static void registerThirdPush(Context context, String platform) {
        sendThirdPush(context, platform, roomConnect(context));
    }

    public static void clearThirdPush(Context context, String platform, String settingId) {
        sendThirdPush(context, platform, JsonRequestBuilder.buildClearUnReadMsgCountRequest(XPushManager.siteId, XPushManager.userId, settingId));
    }
}
