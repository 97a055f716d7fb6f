/*
 * Posts a system notification for each incoming chat message and can later cancel the most recent
 * one. The title prefix, icon and NotificationManager are resolved on first use and kept in static
 * fields for the rest of the process. settingId and msgCount record the last notification shown
 * and are cleared on cancel. Tapping a notification sends a broadcast carrying the message extras
 * rather than starting an activity directly.
 */
package cn.xiaoneng.xpush.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import cn.xiaoneng.util.Logger;
import cn.xiaoneng.xpush.util.PreferenceHelper;

public class NotificationHelper {
	private static String titleHead = null;
	private static int iconId = 0;
	private static NotificationManager notificationManager = null;
	private static int notificationId = 1;
	private static String settingId = null;
	private static int msgCount = 0;

	public static void showNotification(Context context, int msgCountNumber,
			String contentText, String settingid, String settingname,
			String uname, String numbers) {
		try {
			Logger.log("msgCountNumber: " + msgCountNumber + "; contentText: " + contentText + "; settingid: " + settingid
					+ "; settingname: " + settingname + "; uname: " + uname + "; numbers: " + numbers);
			// A null settingid shows nothing, and the method returns silently.
			if (settingid != null) {
				// The title prefix is chosen from the cached value, then the stored preference,
				// then the app label. Because it stays cached, later changes to the preference are
				// not seen in this process.
				if (titleHead == null || titleHead.trim().length() == 0) {
					titleHead = PreferenceHelper.getString(context, "notificationShowTitleHead", null);
                    if (titleHead == null || titleHead.trim().length() == 0) {
    					titleHead = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
                    }
				}
                // Zero means no icon is set, so the preference is tried first and then the app's
                // own launcher icon.
                if(iconId == 0){
                    iconId = PreferenceHelper.getInt(context, "notificationShowIconId", 0);
                    if (iconId == 0) {
                        iconId = context.getApplicationInfo().icon;
                    }
                }
				if (notificationManager == null) {
					notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
				}

				String onClickClass = PreferenceHelper.getString(context,
						"notificationClickToActivity", null);
				Intent intent = new Intent("cn.xiaoneng.xpush.service");
				intent.putExtra("XPushAction", "onClickXNIM");
				// The literal string "null" counts as unset; without a class the click opens the
				// launcher activity.
				if (onClickClass != null && !"null".equals(onClickClass)) {
					intent.putExtra("onClickClass", onClickClass);
				}

				intent.putExtra("extraId", settingid);
				intent.putExtra("extraName", settingname);
				intent.putExtra("extraUname", uname);
				intent.putExtra("extraMsg", contentText);
				intent.putExtra("extraNum", msgCountNumber);
				intent.putExtra("extraNums", numbers);

                String newContentText = contentText;
				// A missing, empty or literal "null" sender name leaves the text unchanged.
				// Otherwise uname "guest" and text "hi" give "guest: hi".
				if (uname != null && !uname.isEmpty()
                        && !uname.equalsIgnoreCase("null")) {
                    newContentText = uname + ": " + contentText;
				}

                // Every call uses request code 0 with the same action, so all notifications share
                // one PendingIntent. FLAG_UPDATE_CURRENT replaces its extras, which means tapping
                // an older notification delivers the newest message's extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
						0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The title is the prefix followed by an optional suffix, which defaults to "".
                String contentTitle = titleHead + PreferenceHelper.getString(context, "notificationShowMsg", "");

                @SuppressWarnings("deprecation")
                Notification noteMsg = new Notification.Builder(context)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
						.setSmallIcon(iconId, 0).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setWhen(System.currentTimeMillis())
                        .setContentTitle(contentTitle).setContentText(newContentText).setContentIntent(pendingIntent).build();

				NotificationHelper.settingId = settingid;
				NotificationHelper.msgCount = msgCountNumber;
				Logger.log("xpush  contentTitle=" + contentTitle + ",settingid=" + settingid + ",msgCountNumber=" + msgCountNumber);
				// A new id on each call makes notifications stack instead of replacing each other.
				// The first id shown is 2, and after Integer.MAX_VALUE the id wraps to 0.
				if (Integer.MAX_VALUE != notificationId) {
					notificationId++;
				} else {
					notificationId = 0;
				}
				notificationManager.notify(notificationId, noteMsg);
			}
		} catch (Exception e) {
			// Any failure while building or posting is only printed, so the caller never sees it.
			e.printStackTrace();
		}
	}

	/**
	 * Only the notification with the current id, the latest one, is removed, and earlier ones
	 * stay. Nothing happens until showNotification has created the manager.
	 */
	public static void cancelNotification() {
		if (notificationManager != null) {
			settingId = null;
			msgCount = 0;
			notificationManager.cancel(notificationId);
		}
	}
}
