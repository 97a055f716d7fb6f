/*
 * End-to-end tests of the login screen against an in-process StandIn server, with the real tabs
 * from RealTabs. They check three cases. Correct credentials open the tab host, create a server
 * session and fill the first tab. Wrong credentials show the error text and start nothing. An
 * empty field raises a toast and is never sent. A shared logOut runs both before and after each
 * test, so no login or connection carries over from one test to the next.
 */
package cn.xiaoneng.app.activity;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import cn.xiaoneng.RealTabs;
import cn.xiaoneng.app.R;
import cn.xiaoneng.t2dui.AgentScreens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.AgentService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.TabActivities.class })
public class LoginActivityTest
{
	/** From no login and no connection left by earlier tests (the chat's included), as after a logout. */
	@Before
	@After
	public void logOut()
	{
		AgentScreens.logOut();
	}

	@Test
	public void rightPasswordReachesTheTabHostWithItsThreeTabs() throws Exception
	{
		AgentScreens screens = new AgentScreens();
		StandIn standIn = screens.standIn;
		// Seeds a recent visitor for lily on the server before the login, so that the first tab
		// has a known row to wait for.
		standIn.agents.recents(standIn.site.fullId("lily")).put("guest_7", new JSONObject().put("userid", "guest_7").put("username", "访客7"));
		// sent on the login screen, which starts the tab host (AgentScreens.login checks it)
		screens.login("lily", "lily123");
		// The login screen closes itself once the tab host starts.
		assertTrue(screens.loginScreen.isFinishing());
		// A session on the server proves that the login actually went over the connection.
		assertNotNull(standIn.agents.session(standIn.site.fullId("lily")));

		// The host has three tabs; the other tests open index 1 and index 2 of this host.
		assertEquals(3, screens.tabs.getTabHost().getTabWidget().getTabCount());
		// the first tab lists the agent's visitors (the stand-in keeps those of earlier tests too)
		await("访客7's row", () -> (";" + screens.rows()).contains(";访客7|"));
	}

	@Test
	public void wrongPasswordShowsTheErrorText() throws Exception
	{
		StandIn standIn = StandIn.startInProcess();
		// send only fills in and submits the form. Unlike login, it does not expect the tab host
		// to open.
		final LoginActivity login = AgentScreens.send(standIn.site.siteId, "tom", "wrong");
		final TextView error = (TextView) login.findViewById(R.id.tv_login_error);
		// The error arrives as an asynchronous server reply, so the test waits for it instead of
		// asserting at once.
		await("the error text", () -> error.getVisibility() == View.VISIBLE);
		assertEquals("用户名或密码错误", error.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		// The button is enabled again after the failure, so the agent can retry.
		assertTrue(login.findViewById(R.id.bt_login).isEnabled());
	}

	@Test
	public void anEmptyFieldIsToldAndNotSent() throws Exception
	{
		StandIn standIn = StandIn.startInProcess();
		AgentService.Session before = standIn.agents.session(standIn.site.fullId("admin"));
		// The password is empty: the check on the screen stops the send before anything reaches
		// the server.
		AgentScreens.send(standIn.site.siteId, "admin", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// The site id is empty this time; the toast names the missing field.
		AgentScreens.send("", "admin", "admin123");
		assertEquals("请输入企业ID", ShadowToast.getTextOfLatestToast());
		// The wait leaves time for any request that did go out to create a new session before the
		// check below.
		Thread.sleep(500);
		// assertSame checks that the session object is the one from before, i.e. no login from
		// either attempt replaced it.
		assertSame(before, standIn.agents.session(standIn.site.fullId("admin")));
	}
}
