package cn.xiaoneng.xpush.pushhuawei;

import android.content.Context;

import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.request.JsonRequestBuilder;
import cn.xiaoneng.xpush.request.PushRequest;
import cn.xiaoneng.xpush.util.AppInfoJson;
import cn.xiaoneng.xpush.util.PushChannel;

/**
 * Huawei channel. The vendor SDK is not in this build: the app's Huawei settings go to the
 * third-party push address, which pushes through the vendor.
 */
public class HuaweiPushClient {
    private static final String PLATFORM = PushChannel.THIRD_HUAWEI.getPlatformName();

    public static void login(Context context) {
        PushRequest.sendThirdPush(context, PLATFORM, JsonRequestBuilder.buildParamsRequest(XPushManager.userId, String.valueOf(
                AppInfoJson.buildAppKeyInfo(XPushManager.huaweiAppId, null, PushRequest.appTitle(context), PushRequest.clickActivity(context)))));
    }

    public static void register(Context context) {
        PushRequest.registerThirdPush(context, PLATFORM);
    }

    public static void clearUnreadMessageCount(Context context, String settingId) {
        PushRequest.clearThirdPush(context, PLATFORM, settingId);
    }
}
