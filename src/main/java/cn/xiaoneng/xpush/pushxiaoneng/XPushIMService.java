package cn.xiaoneng.xpush.pushxiaoneng;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.xiaoneng.util.Logger;

/**
 * The own push channel's service, started by XPushManager.startXPush: it runs XPushIMClient, which
 * XPushManager.stopXPush stops before stopping the service.
 */
public class XPushIMService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logWithTag("XPush", "XPushIMService # onStartCommand");
        XPushIMClient.start(getApplicationContext());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
