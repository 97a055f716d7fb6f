/*
 * Checks three data paths on the agent side. JsonParser turns a login reply into a CustomerUser
 * with its profile and system URLs. LoginUser goes through the agent_prefs preferences by way of
 * SharePreferenceOperator and loads back. DatabaseOperator saves, finds and updates a recent
 * visitor parsed from JSON. The database test counts ShadowCloseGuard errors before and after its
 * queries, so a cursor left open fails the test.
 */
package cn.xiaoneng.t2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.parser.JsonParser;
import cn.xiaoneng.t2d.storage.DatabaseOperator;
import cn.xiaoneng.t2d.storage.SharePreferenceOperator;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.util.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class AgentDataTest
{

	/**
	 * Made of the site id kf_1000, a fixed middle part and the user name alice, matching the
	 * siteId and pureUserId set in savedLoginUserLoadsBack.
	 */
	static final String AGENT_ID = "kf_1000_ISME9754_T2D_alice";
	/**
	 * The system URLs keep their {siteid} and {userid} placeholders; the assertion on
	 * getFastReplyUrl shows that parsing does not fill them in.
	 */
	static final String LOGIN_REPLY = "{\"userid\":\"" + AGENT_ID + "\",\"username\":\"alice\",\"nickname\":\"Alice\","
			+ "\"externalname\":\"Support\",\"usericon\":\"http://127.0.0.1/icon/alice.png\",\"age\":30,\"sex\":0,"
			+ "\"groupname\":\"g1\",\"status\":3,\"level\":2,\"ranks\":\"r1\","
			+ "\"enterinfo\":{\"system_url\":{\"get_untreated_leavemsg_num\":\"http://127.0.0.1/lm.php?siteid={siteid}\","
			+ "\"get_fast_reply\":\"http://127.0.0.1/fr?uid={userid}\",\"get_visitor_source\":\"http://127.0.0.1/vs\"}},"
			+ "\"usersetting\":{\"shut\":\"0\",\"cut\":\"1\",\"audioOn\":1,\"forceOpenWindow\":0,\"lastReceiveMsgType\":1,\"tip\":1}}";
	/**
	 * usertrail is a nested object here; the stored profile's region is asserted to be its source
	 * value.
	 */
	static final String GUEST = "{\"userid\":\"guest1\",\"username\":\"Visitor 1\",\"usertype\":\"wap\",\"age\":20,\"sex\":1,"
			+ "\"status\":1,\"level\":0,\"updaterecenttime\":1700000000000,\"isreport\":1,"
			+ "\"usertrail\":{\"province\":\"11\",\"city\":\"x\",\"source\":\"baidu\"}}";

	@Test
	public void loginReplyGivesTheAgentProfileShown()
	{
		CustomerUser agent = JsonParser.parseCustomerUser(LOGIN_REPLY);
		// What PersonDataActivity shows: "userName(nickName)", the role, the head image
		assertEquals("alice(Alice)", agent.getUserName() + "(" + agent.getCustomerName() + ")");
		assertEquals(2, agent.getLevel());
		assertEquals("http://127.0.0.1/icon/alice.png", agent.getUserIcon());
		// What MessageHandler keeps: the id, the status, the whole reply and the system URLs
		assertEquals(AGENT_ID, agent.getUserId());
		assertEquals(3, agent.getStatus());
		// The raw reply is kept character for character, which is what gets written to
		// currentuserinfo in the next test.
		assertEquals(LOGIN_REPLY, agent.getRawJson());
		assertEquals("http://127.0.0.1/fr?uid={userid}", agent.getCustomerDevice().getSystemUrl().getFastReplyUrl());
		assertEquals("http://127.0.0.1/vs", agent.getCustomerDevice().getSystemUrl().getVisitorSourceUrl());
	}

	@Test
	public void savedLoginUserLoadsBack()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Nothing is stored yet, yet loadFromLocal still returns an object: a LoginUser whose
		// userId is null.
		assertNull(LoginUser.loadFromLocal(context, "agent_prefs").userId);
		// a blank current user gives the defaults too
		new PrefsStore(context, "agent_prefs").put("currentuserinfo", "");
		assertNull(LoginUser.loadFromLocal(context, "agent_prefs").userId);

		// What SdkFacadeImpl.login, T2DConnectionManager and MessageHandler put and store
		LoginUser user = new LoginUser();
		user.siteId = "kf_1000";
		user.pureUserId = "alice";
		user.userId = AGENT_ID;
		user.password = "secret";
		user.loginTime = "1700000000000";
		user.serverAddress = "tcp://127.0.0.1:1883";
		user.tchatServer = "tcp://127.0.0.1:1884";
		user.crmServer = "http://127.0.0.1/crm/";
		user.manageServer = "http://127.0.0.1/manage/";
		user.fileServer = "http://127.0.0.1/file/";
		user.trailServer = "http://127.0.0.1/trail/";
		user.t2dStatus = "http://127.0.0.1/status/";
		CustomerUser agent = JsonParser.parseCustomerUser(LOGIN_REPLY);
		user.userIcon = agent.getUserIcon();
		// kf_1000 is a prefix of kf_10001, yet both are kept as separate entries, in the order
		// they were added.
		SharePreferenceOperator.addSiteId(context, "agent_prefs", "kf_10001");
		SharePreferenceOperator.addSiteId(context, "agent_prefs", user.siteId);
		assertEquals(Arrays.asList("kf_10001", "kf_1000"), SharePreferenceOperator.getAllSiteIds(context, "agent_prefs"));
		SharePreferenceOperator.saveLoginUser(context, "agent_prefs", user);
		// The raw login reply goes under currentuserinfo, the key that, left blank above, still
		// gave the defaults.
		new PrefsStore(context, "agent_prefs").put("currentuserinfo", agent.getRawJson());
		user.userToken = "code7";
		// The token is set only after the first save, so its loading back as code7 shows that
		// updateLoginUser writes the changed fields.
		SharePreferenceOperator.updateLoginUser(context, "agent_prefs", user);

		LoginUser loaded = LoginUser.loadFromLocal(context, "agent_prefs");
		assertEquals("kf_1000", loaded.siteId);
		assertEquals(AGENT_ID, loaded.userId);
		assertEquals("alice", loaded.pureUserId);
		assertEquals("secret", loaded.password);
		assertEquals("code7", loaded.userToken);
		assertEquals("http://127.0.0.1/icon/alice.png", loaded.userIcon);
		assertEquals("tcp://127.0.0.1:1883", loaded.serverAddress);
		assertEquals("http://127.0.0.1/manage/", loaded.manageServer);
		assertEquals("http://127.0.0.1/status/", loaded.t2dStatus);
	}

	@Test
	public void recentVisitorSavedFoundAndUpdated()
	{
		// The DAO is read from GlobalParams only after initDatabase, so it belongs to the database
		// for AGENT_ID.
		GlobalParams.getInstance().initDatabase(RuntimeEnvironment.getApplication(), AGENT_ID, 1);
		DatabaseOperator dao = GlobalParams.getInstance().recentContactDao;
		// guest1 has not been saved yet, so the query gives null rather than an empty profile.
		assertNull(dao.queryGuestUser("guest1", true));
		// what is open now (the database), against which no cursor may stay open
		int open = ShadowCloseGuard.getErrors().size();

		UserProfile guest = JsonParser.parseGuestUser(GUEST);
		guest.setLatestMessage("hello");
		guest.setUnreadCount(2);
		dao.saveRecentContact(guest, AGENT_ID, "chat1");

		UserProfile stored = dao.queryGuestUser("guest1", true);
		assertEquals("Visitor 1", stored.getUserName());
		assertEquals("wap", stored.getUserType());
		assertEquals(GUEST, stored.getRawJson());
		// Matches updaterecenttime in GUEST, carried from the parsed profile into the stored row.
		assertEquals(1700000000000L, stored.getRecentTime());
		assertEquals("hello", stored.getLatestMessage());
		assertEquals(2, stored.getUnreadCount());
		assertEquals(11, stored.getScore());
		assertEquals("baidu", stored.getRegion());

		ContentValues values = new ContentValues();
		values.put("recenttime", 1700000005000L);
		values.put("unreadcount", 5);
		values.put("params1", "second");
		// The row is picked by the visitor id guest1; only the three columns put in values are
		// changed.
		dao.updateRecentContact(values, "guest1");
		stored = dao.queryGuestUser("guest1", true);
		assertEquals(1700000005000L, stored.getRecentTime());
		// The params1 column is read back as the latest message, so the update replaced hello with
		// second.
		assertEquals("second", stored.getLatestMessage());

		// Saving the visitor again keeps the unread count already stored
		guest.setUnreadCount(0);
		// A second save with unread count 0 and latest message hello, under another chat id.
		dao.saveRecentContact(guest, AGENT_ID, "chat2");
		stored = dao.queryGuestUser("guest1", true);
		// The unread count stays at the 5 written by the update, while the latest message goes
		// back to the hello carried by the profile.
		assertEquals(5, stored.getUnreadCount());
		assertEquals("hello", stored.getLatestMessage());
		assertEquals("cursors left open", open, ShadowCloseGuard.getErrors().size());

		// With no selection, order or limit, the single saved visitor is the first entry of the
		// recent list.
		assertEquals("Visitor 1", dao.queryRecentContacts(null, null, null, null, false).get(0).getUserName());
		assertEquals("cursors left open", open, ShadowCloseGuard.getErrors().size());
	}
}
