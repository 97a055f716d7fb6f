package cn.xiaoneng.xpush;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.xiaoneng.config.SiteConfig;
import cn.xiaoneng.standin.push.PushStandIn;
import cn.xiaoneng.xpush.callback.MessageCallback;
import cn.xiaoneng.xpush.notification.NotificationHelper;
import cn.xiaoneng.xpush.pushxiaoneng.XPushIMService;
import cn.xiaoneng.xpush.util.PushChannel;
import cn.xiaoneng.xpush.util.UserRightManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XPushTest
{
	private static final String SITE = "kf_9001";
	private static final String AGENT = "kf_9001_agent1";

	private final Application app = RuntimeEnvironment.getApplication();
	private final PushStandIn standIn = new PushStandIn();

	@Before
	public void setUp() throws Exception
	{
		standIn.start();
		Map<String, String> servers = new HashMap<String, String>();
		servers.put("siteidOrSellerid", SITE);
		servers.put("xpushim", standIn.imAddress());
		servers.put("xpushthirdpush", standIn.thirdPushAddress());
		SiteConfig.saveConfig(app, servers);
	}

	@After
	public void tearDown()
	{
		XPushManager.stopXPush(app);
		// deviceType is static. Resetting it keeps the THIRD_HUAWEI value set by the vendor test
		// from carrying into other tests in the same JVM.
		XPushManager.deviceType = null;
		standIn.stop();
	}

	@Test
	public void loginStartsTheRoomAtThePushServer() throws Exception
	{
		startRoom();
		assertTrue(standIn.isRoomConnected(SITE, AGENT));
	}

	@Test
	public void unreadPushReachesTheCallbackAndClearClearsItAtTheServer() throws Exception
	{
		// The capacity is 4, so more than four unpolled pushes would make add throw inside the
		// callback.
		final BlockingQueue<Object[]> pushes = new ArrayBlockingQueue<Object[]>(4);
		XPushManager.setPushCallback(new MessageCallback()
		{
			@Override
			public void onMessage(String guestUserId, String guestUserName, String msgContent, long msgTime, int unreadCount,
					JSONObject guestsUnreadCountObj, String guestUserInfo, String sessionId, String msgXml, Map<String, String> msgValueMap)
			{
				pushes.add(new Object[] {guestUserId, guestUserName, msgContent, unreadCount});
			}
		});
		startRoom();
		standIn.setAgentOnline(SITE, AGENT, true);
		assertFalse(standIn.visitorMessage(SITE, AGENT, "guest7", "Ann", "while online"));
		standIn.setAgentOnline(SITE, AGENT, false);
		synchronized (standIn)
		{
			// no keepalive is answered between the two
			assertTrue(standIn.visitorMessage(SITE, AGENT, "guest7", "Ann", "hello"));
			assertTrue(standIn.visitorMessage(SITE, AGENT, "guest7", "Ann", "are you there"));
		}

		Object[] push = pushes.poll(15, TimeUnit.SECONDS);
		assertArrayEquals(new Object[] {"guest7", "Ann", "are you there", 2}, push);

		// A notification is shown directly here, so the clear below has one to remove.
		NotificationHelper.showNotification(app, 2, "are you there", "guest7", "Ann", "Ann", "");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		// The notification is expected to be gone at once, but the server-side clear happens
		// asynchronously, hence the await.
		XPushManager.clearUnreadMessageCount(app, "guest7");
		assertEquals(0, shadowOf(notifications).size());
		await("the count cleared at the push server", () -> standIn.unreadCount(SITE, AGENT, "guest7") == 0);
		assertTrue(standIn.visitorMessage(SITE, AGENT, "guest7", "Ann", "again"));
		// After the clear the server count restarts, so the next message's push carries 1.
		assertEquals(1, pushes.poll(15, TimeUnit.SECONDS)[3]);
	}

	@Test
	public void notificationClickReachesTheReceiverAndOpensTheApp() throws Exception
	{
		NotificationHelper.showNotification(app, 3, "hello", "guest7", "Ann", "Ann", "{\"guest7\":3}");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the content intent and idling the main looper lets the receiver run and start
		// the activity. The extras carry the message text and the count passed to
		// showNotification.
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("cn.xiaoneng.app.activity.WelcomeActivity", opened.getComponent().getClassName());
		assertEquals("hello", opened.getStringExtra("extraMsg"));
		assertEquals(3, opened.getIntExtra("extraNum", 0));
	}

	@Test
	public void vendorChannelHandsItsSettingsToTheThirdPartyPushServer() throws Exception
	{
		XPushManager.deviceType = PushChannel.THIRD_HUAWEI;
		XPushManager.setHuaweiAppId(app, "hw-app-1");
		XPushManager.login(app, SITE, AGENT, "token1");
		UserRightManager.setUserRight(app, true);
		shadowOf(Looper.getMainLooper()).idle();
		await("the login's two records", () -> standIn.thirdPushRecords().size() == 2);
		XPushManager.clearUnreadMessageCount(app, "guest7");
		await("the clear's record", () -> standIn.thirdPushRecords().size() == 3);

		List<JSONObject> records = standIn.thirdPushRecords();
		Map<String, JSONObject> byMethod = new HashMap<String, JSONObject>();
		for (JSONObject record : records)
		{
			assertEquals("huawei", record.getString("platform"));
			byMethod.put(record.getString("method"), record);
		}
		// byMethod keeps the last record per method. The settings record's second param is itself
		// a JSON string, so it is parsed again to read appId.
		assertEquals("hw-app-1", new JSONObject(byMethod.get("").getJSONArray("params").getString(1)).getString("appId"));
		assertEquals("token1", byMethod.get("roomConnect").getJSONArray("params").getString(4));
		// The clear's params are siteId, userId and settingId, so index 2 is the guest's id.
		assertEquals("guest7", byMethod.get("clearSettingUnReadMsgCount").getJSONArray("params").getString(2));
	}

	private void startRoom() throws Exception
	{
		XPushManager.login(app, SITE, AGENT, "token1");
		UserRightManager.setUserRight(app, true);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService takes the intent off the queue. If it is null, login and the
		// granted right did not start a service.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(XPushIMService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so it is built from the captured
		// intent and taken through onCreate and onStartCommand with flags 0 and startId 1.
		Robolectric.buildService(XPushIMService.class, started).create().startCommand(0, 1);
		await("the agent's room", () -> standIn.isRoomConnected(SITE, AGENT));
	}
}
