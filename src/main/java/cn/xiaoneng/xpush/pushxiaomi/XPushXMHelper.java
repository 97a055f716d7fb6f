package cn.xiaoneng.xpush.pushxiaomi;

import android.content.Context;

import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.request.JsonRequestBuilder;
import cn.xiaoneng.xpush.request.PushRequest;
import cn.xiaoneng.xpush.util.AppInfoJson;
import cn.xiaoneng.xpush.util.PushChannel;

/**
 * Xiaomi channel. The vendor SDK is not in this build: the app's Xiaomi id and key go to the
 * third-party push address, which pushes through the vendor.
 */
public class XPushXMHelper {
    private static final String PLATFORM = PushChannel.THIRD_XIAOMI.getPlatformName();

    public static void login(Context context) {
        PushRequest.sendThirdPush(context, PLATFORM, JsonRequestBuilder.buildParamsRequest(XPushManager.userId, String.valueOf(
                AppInfoJson.buildAppKeyInfo(XPushManager.xiaomiAppId, XPushManager.xiaomiAppKey, PushRequest.appTitle(context), PushRequest.clickActivity(context)))));
    }

    public static void register(Context context) {
        PushRequest.registerThirdPush(context, PLATFORM);
    }

    public static void clearUnreadMessageCount(Context context, String settingId) {
        PushRequest.clearThirdPush(context, PLATFORM, settingId);
    }
}
