package cn.xiaoneng.xpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.xiaoneng.util.Logger;

/**
 * 接收广播以开启、停止XPush服务或处理通知点击
 **/
public class XPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            Logger.log("startXPush 000 intent=" + intent);
            if (intent != null && intent.getStringExtra("XPushAction") != null
                    && ("stop".equals(intent.getStringExtra("XPushAction")) || "onClickXNIM".equals(intent.getStringExtra("XPushAction")))) {
                if ("stop".equals(intent.getStringExtra("XPushAction"))) {
                    XPushManager.stopXPush(context.getApplicationContext());
                } else if ("onClickXNIM".equals(intent.getStringExtra("XPushAction"))) {
                    // 处理onClickXNIM
                    XPushManager.handleNotificationClick(context.getApplicationContext(), intent);
                }
            } else {
                // 启动XPush
                Logger.log("startXPush 001");
                XPushManager.startXPush(context.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
