/*
 * Keeps a service in the foreground under notification id 1001, choosing the approach by API
 * level. Below 18 it uses an empty Notification. From 18 to 23 it uses a notification built from a
 * custom RemoteViews layout and also starts InnerService, which takes the same id in the
 * foreground and stops itself at once. InnerService's onDestroy calls stopForeground(true), which
 * removes that notification. From 24 on, startForeground is not called at all.
 */
package cn.xiaoneng.app.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import cn.xiaoneng.app.R;

/**
 *
 * 功    能： 后台服务，以前台通知方式常驻；
 *
 */
public class MyService extends Service {
    private static boolean foregroundRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops foreground state and removes its notification when the service ends.
        stopForeground(true);
    }

    /**
     * 开启常驻通知
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(1001, new Notification());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            startForeground(1001, buildNotification(this));
            startService(new Intent(this, InnerService.class));
        }
    }

    /**
     * 构建常驻通知
     */
    private static Notification buildNotification(Context context) {
        // Uses the legacy public Notification fields; only the icon and the custom content view
        // are set.
        Notification notification = new Notification();
        notification.icon = R.drawable.xiaoneng;
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.xn_service_notification_view);
        notification.contentView = rv;
        return notification;
    }

    /**
     * 局部内部服务类
     *
     */
    public static class InnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(1001, buildNotification(this));
            stopSelf();
        }

        @Override
        public void onDestroy() {
            // 移除本服务在前台状态并且清除通知
            stopForeground(true);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
