package cn.xiaoneng.xpush.pushumeng;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the application hands to PushAgent.setPushIntentServiceClass; the Umeng SDK is not
 * in this build, so nothing is delivered to it.
 */
public class XPushUMengService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
