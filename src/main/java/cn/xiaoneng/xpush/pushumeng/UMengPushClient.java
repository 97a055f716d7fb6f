package cn.xiaoneng.xpush.pushumeng;

import android.content.Context;

import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.request.JsonRequestBuilder;
import cn.xiaoneng.xpush.request.PushRequest;
import cn.xiaoneng.xpush.util.AppInfoJson;
import cn.xiaoneng.xpush.util.PushChannel;

/**
 * Umeng channel. The app's Umeng package, key and message secret go to the third-party push
 * address, which pushes through the vendor; PushAgent itself is registered by the application.
 */
public class UMengPushClient {
    private static final String PLATFORM = PushChannel.THIRD_UMENG.getPlatformName();

    public static void login(Context context) {
        PushRequest.sendThirdPush(context, PLATFORM, JsonRequestBuilder.buildParamsRequest(XPushManager.userId, String.valueOf(
                AppInfoJson.buildAppInfoWithActivity(XPushManager.umengAppPackageName, XPushManager.umengAppKey, XPushManager.umengAppSecret,
                        PushRequest.appTitle(context), PushRequest.clickActivity(context)))));
    }

    public static void register(Context context) {
        PushRequest.registerThirdPush(context, PLATFORM);
    }

    public static void clearUnreadMessageCount(Context context, String settingId) {
        PushRequest.clearThirdPush(context, PLATFORM, settingId);
    }
}
