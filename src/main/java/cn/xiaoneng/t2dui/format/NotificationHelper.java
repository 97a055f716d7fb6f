/*
 * Wraps the system NotificationManager obtained from a given context and cancels the notification
 * posted with id 0.
 */
package cn.xiaoneng.t2dui.format;

import android.app.NotificationManager;
import android.content.Context;

/**
 * 通知工具类
 */
public class NotificationHelper {

    // Notification 管理器
    public NotificationManager notificationManager;
    // 单例对象
    private static NotificationHelper instance;
    // 上下文对象
    Context context;

    /**
     * 获取单例对象
     *
     * @param context 上下文
     */
    public static NotificationHelper getInstance(Context context) {
        // The cached instance is rebuilt whenever a different context object is passed, compared
        // by reference, so the manager always comes from the most recent caller's context.
        if (instance == null || instance.context != context) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }


    /**
     * 类构造函数
     *
     * @param context 上下文
     */
    private NotificationHelper(Context context) {
        this.notificationManager = null;
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 取消 ID 为 0 的通知
     */
    public void cancelNotification() {
        // getSystemService may return null, in which case the cancel is skipped.
        if(notificationManager != null) {
            notificationManager.cancel(0);
        }
    }
}
