package cn.xiaoneng.t2d.connection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.xiaoneng.R;
import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.model.ConsultInfo;
import cn.xiaoneng.mqtt.MQTTConnectionManager;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.callback.ViewListener;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.parser.XmlUtils;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.t2d.user.model.UserInfo;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Md5Helper;
import standin.StandIn;

/**
 * The agent's login as SdkFacadeImpl.login starts it, against the stand-in: flash-server list over
 * HTTPS, MQTT, JSON-RPC, the server's events at the ViewListener (the place of MessageHandler).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentConnectionTest
{
	private static final String SITE = "kf_1000";

	private final Application app = RuntimeEnvironment.getApplication();
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	/** Each call as {method name, arguments}. */
	private final ViewListener view = (ViewListener) Proxy.newProxyInstance(ViewListener.class.getClassLoader(),
			new Class<?>[] { ViewListener.class }, (proxy, method, args) -> {
				if (method.getDeclaringClass() == Object.class)
				{
					return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "view";
				}
				events.add(new Object[] { method.getName(), args });
				return null;
			});
	private StandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		standIn = StandIn.startInProcess();
		ChatUtils.application = app;
		// as SdkFacadeImpl.loadSdkConfig reads it
		GlobalParams.userId = XmlUtils.parseXmlToMap(app.getResources().openRawResource(R.raw.t2dconfig), "config").get("flashServerURL");
		T2DConnectionManager.getInstance().registerViewListener(view);
	}

	@After
	public void tearDown()
	{
		SessionManager.offlineMode = false;
		T2DConnectionManager.getInstance().destroy();
		MQTTConnectionManager.destroyInstance();
	}

	@Test
	public void loginGivesTheAgentThenItsUserCodeAndRecentVisitors() throws Exception
	{
		String agent = SITE + "_ISME9754_T2D_lily";
		standIn.agents.recents(agent).put("guest1", new JSONObject("{\"userid\":\"guest1\",\"username\":\"Visitor 1\",\"usertype\":\"wap\","
				+ "\"status\":1,\"level\":0,\"updaterecenttime\":1700000000000}"));
		login("lily", "lily123");

		assertEquals(true, next("onToggled")[0]);
		Object[] result = next("onStateChanged");
		assertEquals(true, result[0]);
		assertEquals(1, result[1]);
		assertEquals(agent, ((CustomerUser) result[2]).getUserId());
		assertEquals(standIn.push.imAddress(), GlobalParams.fileUrl);

		Object[] userCode = next("onTimeUpdated");
		assertEquals(standIn.agents.session(agent).userCode, userCode[0]);
		assertTrue((Long) userCode[1] > 0);

		next("onViewReady");
		UserInfo visitor = T2DConnectionManager.getInstance().getRecentUsers().iterator().next();
		assertEquals("Visitor 1", visitor.getUserName());
	}

	@Test
	public void wrongPasswordIsAFailedLoginWithItsErrorCode() throws Exception
	{
		login("lily", "lily124");
		Object[] result = next("onStateChanged");
		assertEquals(false, result[0]);
		assertEquals("10001", result[3]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void agentChangesItsStatusRefusesAVisitorAndGetsTheTransferGroups() throws Exception
	{
		String agent = SITE + "_ISME9754_T2D_admin";
		standIn.agents.recents(agent).put("guest2", new JSONObject("{\"userid\":\"guest2\",\"username\":\"Visitor 2\",\"status\":1}"));
		login("admin", "admin123");
		assertEquals(true, next("onStateChanged")[0]);

		T2DConnectionManager.getInstance().requestUpdateUserInfo("{\"status\":3}");
		assertEquals(3, ((CustomerUser) next("onSessionUpdated")[1]).getStatus());

		T2DConnectionManager.getInstance().requestUserManager(1, "guest2");
		Object[] refused = next("onContactUpdated");
		assertEquals("guest2", refused[0]);
		assertEquals(0, ((UserProfile) refused[1]).getStatus());

		T2DConnectionManager.getInstance().requestTransferUserList(0);
		Object[] transfer = next("onListRefreshed");
		assertEquals(0, transfer[0]);
		ConsultInfo group = ((ArrayList<ConsultCategory>) transfer[1]).get(0).getInfos().get(0);
		// the first agent group and its other agent
		assertEquals("g1", group.getTitle());
		assertEquals("lily", group.getItems().get(0).getAnswer());
	}

	@Test
	public void droppedOrClosedConnectionIsRegainedWithTheLoginSession() throws Exception
	{
		String agent = SITE + "_ISME9754_T2D_tom";
		login("tom", "tom123");
		assertEquals(true, next("onStateChanged")[0]);
		String sessionId = standIn.agents.session(agent).sessionId;
		// the app in push mode, as after its screen went off
		SessionManager.offlineMode = true;

		assertTrue(standIn.dropClient(standIn.agents.session(agent).mqttClientId));
		assertEquals(0, next("onTabSelected")[0]);
		Object[] regain = next("onFlagChanged");
		assertEquals(true, regain[0]);
		assertEquals(1, regain[1]);
		assertEquals(sessionId, standIn.agents.session(agent).sessionId);
		assertTrue(standIn.agents.session(agent).connected);

		// back after the screen went off: AppGlobals.clearAppResources closed the connection, and a
		// new one regains the login
		T2DConnectionManager.getInstance().close();
		T2DConnectionManager.getInstance().registerViewListener(view);
		T2DConnectionManager.getInstance().requestUserRegain();
		assertEquals(true, next("onFlagChanged")[0]);
		assertEquals(sessionId, standIn.agents.session(agent).sessionId);
	}

	/** The LoginUser as SdkFacadeImpl.login builds it. */
	private void login(String name, String password)
	{
		LoginUser user = new LoginUser();
		user.lastLoginTime = SITE;
		user.companyName = name;
		user.companyId = SITE + "_ISME9754_T2D_" + name;
		user.loginType = password;
		user.lastError = String.valueOf(System.currentTimeMillis());
		user.port = 1;
		user.machineId = ChatUtils.getClientId(app, null, 1);
		user.platform = Md5Helper.md5Hex(user.companyId + password + user.machineId);
		GlobalParams.loginUser = user;
		T2DConnectionManager.getInstance().requestLogin();
	}

	/** The arguments of the next call of that ViewListener method; other calls are passed over. */
	private Object[] next(String method) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		Object[] event;
		do
		{
			event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull(method, event);
		}
		while (!method.equals(event[0]));
		return (Object[]) event[1];
	}
}
