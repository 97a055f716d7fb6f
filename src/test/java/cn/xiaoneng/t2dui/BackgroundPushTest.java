/*
 * Drives the logged-in agent app under Robolectric through the UI going to the background and the
 * screen turning off, and checks what the push path then does. Most tests log in through
 * AgentScreens and start XPushIMService by hand with startPush, because Robolectric only records
 * service starts. They then hide the UI or turn the screen off and advance the main looper's clock
 * past the 10 s delay. Visitors then speak through screens.standIn, and the tests check notices,
 * badges, list rows and the push server's unread counts. logOut runs before and after each test so
 * static login state and SessionManager.offlineMode do not carry over between tests. The last two
 * tests check MyService's start mode and the crash log written when a thread dies with an
 * exception.
 */
package cn.xiaoneng.t2dui;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import cn.xiaoneng.app.activity.LoginActivity;
import cn.xiaoneng.app.activity.WelcomeActivity;
import cn.xiaoneng.app.service.MyService;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.activity.ScreenNotificationActivity;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.pushxiaoneng.XPushIMService;
import cn.xiaoneng.xpush.util.UserRightManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import cn.xiaoneng.RealTabs;

/** Push notices while the app is in the background or the screen is off, the return, the keep-alive service and the crash log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.TabActivities.class })
public class BackgroundPushTest
{
	// launcherTakesBadges registers a receiver for this action, and launcherBadge reads the
	// "badge_count" extra of the broadcasts sent with it.
	private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	// Robolectric's application; shadowOf(app) records the started activities, services and
	// broadcasts that the assertions read.
	private final Application app = RuntimeEnvironment.getApplication();

	/** From no login and no connection left by earlier tests, as after a logout, and out of the push mode. */
	@Before
	@After
	public void logOut()
	{
		AgentScreens.logOut();
		// The background tests leave this static flag true; resetting it lets the next test start
		// outside the push mode.
		SessionManager.offlineMode = false;
	}

	@Test
	public void afterLoginPushKeepsTheAgentsRoom() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("tom", "tom123");
		assertTrue(UserRightManager.hasUserRight(app));
		// Passes only when the push server reports this agent's room as connected after the
		// service runs.
		startPush(screens, "tom");
	}

	@Test
	public void inTheBackgroundThePushModeTakesOverAfter10sAndAVisitorsWordsArriveAsANotice() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("admin", "admin123");
		String admin = startPush(screens, "admin");
		String chat = screens.enter("v12_eve", "Eve", "admin");
		await("Eve's row", () -> screens.rows().contains("Eve||;"));

		// the app's screens hidden (the home key)
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		// 9.9 s of looper time is just short of the 10 s delay, so the agent connection must still
		// be up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
		assertTrue(screens.standIn.agents.session(admin).connected);
		// The last 100 ms crosses the 10 s mark, which must switch the app into the push mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(SessionManager.offlineMode);
		// Awaited rather than asserted: the standIn server sees the connection drop some time
		// after offlineMode is set.
		await("the agent connection closed", () -> !screens.standIn.agents.session(admin).connected);

		// past 99 unread, and a launcher that takes badges
		GlobalParams.unreadCount = 99;
		launcherTakesBadges();
		screens.say(chat, "are you there?");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notice is expected for the single message.
		await("the notice", () -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification notice = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(cn.xiaoneng.app.R.string.app_name), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Eve: are you there?", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Rows read as name|latest words|unread count; Eve's own count is 1, separate from the
		// global 100.
		await("Eve's words in the list", () -> screens.rows().startsWith("Eve|are you there?|1;"));
		TextView badge = (TextView) screens.tabs.findViewById(cn.xiaoneng.app.R.id.tab_consultation_count_text);
		assertEquals(View.VISIBLE, screens.tabs.findViewById(cn.xiaoneng.app.R.id.consultation_count_layout).getVisibility());
		assertEquals("99+", badge.getText().toString());
		assertEquals(100, launcherBadge());
		// taken in, the push is cleared at the push server
		await("the count cleared", () -> screens.standIn.push.unreadCount(screens.standIn.site.siteId, admin, "v12_eve") == 0);

		// Drains the activities started so far, so the next one read is the one the notice's
		// PendingIntent opens.
		while (shadowOf(app).getNextStartedActivity() != null)
		{
		}
		notice.contentIntent.send();
		// Runs the main looper so the sent PendingIntent actually starts its activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
		// The opened screen must get a count of 1 and Eve's visitor id.
		assertEquals(1, opened.getIntExtra("extraNum", 0));
		assertEquals("v12_eve", opened.getStringExtra("extraId"));
	}

	@Test
	public void aNewVisitorsPushMakesHisRowAndOpeningTheChatsWithPushesBringsCountsBadgesAndNoticeDownForTheNextLoginToo() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("admin", "admin123");
		String admin = startPush(screens, "admin");
		// Zeroed so the badge checks below count only this test's messages.
		GlobalParams.unreadCount = 0;
		String ida = screens.enter("v17_ida", "Ida", "admin");
		await("Ida's row", () -> screens.rows().contains("Ida||;"));
		launcherTakesBadges();
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		// A single 10 s step reaches the delay and starts the push mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await("the agent connection closed", () -> !screens.standIn.agents.session(admin).connected);

		screens.say(ida, "hello?");
		await("Ida's push", () -> screens.rows().contains("Ida|hello?|1;"));
		// a visitor the list does not have yet
		screens.say(screens.enter("v17_hal", "Hal", "admin"), "anyone?");
		await("Hal's row from his push", () -> screens.rows().startsWith("Hal|anyone?|"));
		await("his count cleared at the push server", () -> screens.standIn.push.unreadCount(screens.standIn.site.siteId, admin, "v17_hal") == 0);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 must hold Hal's notice, the last message to arrive.
		assertEquals("Hal: anyone?", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		View badge = screens.tabs.findViewById(cn.xiaoneng.app.R.id.consultation_count_layout);
		assertEquals(View.VISIBLE, badge.getVisibility());

		// back, and each chat opened from the list once the regained list is in (stored up to its last visitor)
		screens.standIn.agents.recents(admin).put("v22_kim", new JSONObject().put("userid", "v22_kim").put("username", "Kim").put("status", 1));
		// Moves the recorded time away back by 10 s so the return counts as a long absence.
		AppGlobals.screenOffTime -= 10000;
		// Called by reflection to act as the consultations screen coming back to the foreground.
		ReflectionHelpers.callInstanceMethod(screens.consultations(), "onResume");
		await("the regained list", () -> GlobalParams.getInstance().recentContactDao.queryGuestUser("v22_kim", true) != null);
		for (String visitor : new String[] { "Ida", "Hal" })
		{
			// Matches a row with a nonzero count, e.g. "Ida|hello?|1;" but not "Ida|hello?|;".
			await(visitor + "'s unread row", () -> screens.rows().matches(".*" + visitor + "\\|[^|;]*\\|[1-9][0-9]*;.*"));
			screens.list().performItemClick(null, screens.position(visitor), 0);
			// Robolectric only records the start, so the chat screen is built from that intent to
			// make it show the chat.
			Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
			// An empty count field means the opened chat marked her row read.
			await(visitor + "'s row read", () -> screens.rows().matches(".*" + visitor + "\\|[^|;]*\\|;.*"));
		}
		// Once both chats are read, the tab badge is hidden, the launcher is sent 0 and no notice
		// is left.
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertEquals(0, launcherBadge());
		assertEquals(0, shadowOf(notifications).size());

		// logged out on the mine tab and in again on the login screen: a login, whose list keeps the chats read
		String regained = screens.standIn.agents.session(admin).sessionId;
		while (shadowOf(app).getNextStartedActivity() != null)
		{
		}
		// Tab 2 holds the m_exit button.
		screens.tabs.getTabHost().setCurrentTab(2);
		screens.tabs.getTabHost().getCurrentView().findViewById(cn.xiaoneng.app.R.id.m_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.xiaoneng.app.R.id.xn_dialog_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AgentScreens.started(LoginActivity.class);
		screens.login("admin", "admin123");
		// A different session id shows a real login, not a regain of the previous session.
		assertNotEquals(regained, screens.standIn.agents.session(admin).sessionId);
		await("the list", () -> screens.rows().contains("Ida|") && screens.rows().contains("Hal|"));
		// Every row must end in an empty count, e.g. "Ida|hello?|;Hal|anyone?|;"; the rows string
		// is the failure message.
		assertTrue(screens.rows(), screens.rows().matches("(?:[^;]*\\|;)*"));
	}

	@Test
	public void onAXiaomiPhoneTheLoginRegistersTheXiaomiAppIdTheAppSets() throws Exception
	{
		// Makes the device report the vendor value that XPushManager checks.
		ShadowSystemProperties.override("ro.com.google.clientidbase", "android-xiaomi");
		// Cleared so XPushManager works out its static device type again under the overridden
		// property.
		XPushManager.deviceType = null;
		try
		{
			// the tab host keeps the app's Xiaomi settings; the next start of the app logs in with them
			new AgentScreens().login("tom", "tom123");
			// The first login stores the app's settings; the second login, after another reset, is
			// the one whose registration is checked.
			AgentScreens.logOut();
			XPushManager.deviceType = null;
			AgentScreens screens = new AgentScreens().login("tom", "tom123");
			JSONObject[] registration = new JSONObject[1];
			await("the Xiaomi registration", () -> {
				for (JSONObject record : screens.standIn.push.thirdPushRecords())
				{
					// Keeps the last record whose platform matches and whose method is empty; a
					// later match replaces an earlier one.
					registration[0] = "xiaomi".equals(record.getString("platform")) && "".equals(record.getString("method")) ? record : registration[0];
				}
				return registration[0] != null;
			});
			// params[1] is itself a JSON string, and its appId must be the value the app
			// configured.
			assertEquals("XIAOMI_APP_ID", new JSONObject(registration[0].getJSONArray("params").getString(1)).getString("appId"));
		}
		finally
		{
			// Restores the static type and the property so later tests see the default device.
			XPushManager.deviceType = null;
			ShadowSystemProperties.override("ro.com.google.clientidbase", "android");
		}
	}

	@Test
	public void backInTheForegroundTheSessionIsRegainedWithTheCurrentList() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("lily", "lily123");
		String lily = screens.standIn.site.fullId("lily");
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await("the agent connection closed", () -> !screens.standIn.agents.session(lily).connected);
		// On return the app measures the time away with the wall clock, which Robolectric's clock
		// does not move for the app's (uninstrumented) classes: moved as the device's would be.
		AppGlobals.screenOffTime -= 10000;
		// The session id before the return; the same id afterwards proves the session was
		// regained, not replaced.
		String away = screens.standIn.agents.session(lily).sessionId;
		// a visitor comes while the agent is away
		screens.enter("v12_fay", "Fay", "lily");

		// Called by reflection to act as the return to the foreground.
		ReflectionHelpers.callInstanceMethod(screens.consultations(), "onResume");
		await("the list with Fay", () -> screens.rows().contains("Fay||;"));
		assertTrue(screens.standIn.agents.session(lily).connected);
		assertEquals(away, screens.standIn.agents.session(lily).sessionId);
	}

	@Test
	public void aPushWhileTheScreenIsOffShowsTheLockScreenNoticeWhoseSecondTapOpensTheConsultations() throws Exception
	{
		AgentScreens screens = new AgentScreens().login("admin", "admin123");
		String admin = startPush(screens, "admin");
		String chat = screens.enter("v12_gus", "Gus", "admin");
		await("Gus's row", () -> screens.rows().contains("Gus||;"));

		// Sets both the power manager's state and the broadcast, as an actual screen-off would.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await("the agent connection closed", () -> !screens.standIn.agents.session(admin).connected);
		// Drains earlier starts so the next started activity is the lock-screen notice.
		while (shadowOf(app).getNextStartedActivity() != null)
		{
		}

		screens.say(chat, "still there?");
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda store the intent it found.
		await("the lock-screen notice", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(ScreenNotificationActivity.class.getName(), started[0].getComponent().getClassName());
		ActivityController<ScreenNotificationActivity> controller = Robolectric.buildActivity(ScreenNotificationActivity.class, started[0]).setup();
		ScreenNotificationActivity notice = controller.get();
		assertEquals("still there?", ((TextView) notice.findViewById(cn.xiaoneng.R.id.notification_content)).getText().toString());
		// Only checks that some time text was written.
		assertFalse(((TextView) notice.findViewById(cn.xiaoneng.R.id.notification_time)).getText().toString().isEmpty());

		// the screen off again and a second push within the 10 s: each lit screen's lock let go once
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		screens.say(chat, "hello?");
		await("the second notice", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		// Delivers the second start to the existing notice screen, which must replace its text.
		controller.newIntent(started[0]);
		assertEquals("hello?", ((TextView) notice.findViewById(cn.xiaoneng.R.id.notification_content)).getText().toString());
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		// 10 s after the second push, both locks must be released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(first.isHeld());
		assertFalse(second.isHeld());

		View card = notice.findViewById(cn.xiaoneng.R.id.screen_notification_layout);
		// The first tap starts nothing.
		card.performClick();
		assertNull(shadowOf(notice).getNextStartedActivity());
		// The second tap opens the consultations and finishes the notice.
		card.performClick();
		Intent consultations = shadowOf(notice).getNextStartedActivity();
		assertEquals(ConsultationActivity.class.getName(), consultations.getComponent().getClassName());
		assertTrue(notice.isFinishing());
		// the consultations it opened take the chat library's listener; the notice's sound player goes with the notice
		Robolectric.buildActivity(ConsultationActivity.class, consultations).setup();
		controller.pause().stop().destroy();
		// Destroying the notice must bring its player to the END state, meaning it was released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) ReflectionHelpers.getField(notice, "notificationPlayer")).getState());
	}

	@Test
	public void theAppStartsMyServiceWhichStaysAsAStickyService()
	{
		Intent started = null;
		// Picks the last recorded start of MyService, made when the application was created.
		for (Intent intent : shadowOf(app).getAllStartedServices())
		{
			started = MyService.class.getName().equals(intent.getComponent().getClassName()) ? intent : started;
		}
		MyService service = Robolectric.buildService(MyService.class, started).create().get();
		// The service returns START_STICKY, so the system restarts it after killing it.
		assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
	}

	@Test
	public void anUncaughtExceptionIsWrittenToTheCrashLog() throws Exception
	{
		// An uncaught exception on its own named thread, so the log can be matched by thread name.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("the crash of the test");
		}, "crashing");
		crashing.start();
		// The handler runs on the dying thread, so join waits until the log is written.
		crashing.join();
		File[] logs = new File(GlobalParams.cacheDir + "log/").listFiles();
		String found = "";
		for (File log : logs)
		{
			String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			// Keeps the log file that contains this test's message.
			found = text.contains("the crash of the test") ? text : found;
		}
		assertTrue(found.contains("Thread Name: crashing"));
		assertTrue(found.contains("APP Package Name: cn.xiaoneng.app"));
	}

	/** A launcher that takes badges. */
	private void launcherTakesBadges()
	{
		// A receiver for the badge action, so a package query for that action finds a launcher.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "launcher";
		launcher.activityInfo.name = "launcher.BadgeReceiver";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_COUNT_UPDATE), launcher);
	}

	/** The count of the last badge sent to the launcher. */
	private int launcherBadge()
	{
		// Stays -1 when no badge broadcast was sent; otherwise the last one sent wins.
		int launcherBadge = -1;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
		{
			launcherBadge = BADGE_COUNT_UPDATE.equals(sent.getAction()) ? sent.getIntExtra("badge_count", 0) : launcherBadge;
		}
		return launcherBadge;
	}

	/** Starts the push service the login asked for, as the system would, and waits for the agent's room. */
	private static String startPush(AgentScreens screens, String agent) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent[] push = new Intent[1];
		// Polls the recorded service starts until one names XPushIMService.
		await("the push service asked for", () -> {
			for (Intent intent : shadowOf(app).getAllStartedServices())
			{
				push[0] = XPushIMService.class.getName().equals(intent.getComponent().getClassName()) ? intent : push[0];
			}
			return push[0] != null;
		});
		// Creates and starts the service from the recorded intent, as the system would.
		Robolectric.buildService(XPushIMService.class, push[0]).create().startCommand(0, 1);
		String fullId = screens.standIn.site.fullId(agent);
		// Returns once the push server has the agent's room, so later pushes reach the app.
		await("the agent's room", () -> screens.standIn.push.isRoomConnected(screens.standIn.site.siteId, fullId));
		return fullId;
	}
}
