package cn.xiaoneng.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.xiaoneng.RealTabs;
import cn.xiaoneng.app.R;
import cn.xiaoneng.t2dui.format.AppGlobals;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		AppGlobals.closeAppResources();
		// the chat library closes its connection on the main thread
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rightPasswordReachesTheTabHostWithItsThreeTabs() throws Exception
	{
		StandIn standIn = StandIn.startInProcess();
		standIn.agents.recents(standIn.site.fullId("lily")).put("guest_7", new JSONObject().put("userid", "guest_7").put("username", "访客7"));
		final LoginActivity login = login(standIn.site.siteId, "lily", "lily123");
		final Intent[] started = new Intent[1];
		await("the tab host", new Callable<Boolean>()
		{
			public Boolean call()
			{
				started[0] = shadowOf(login).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(TabHostActivity.class.getName(), started[0].getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertNotNull(standIn.agents.session(standIn.site.fullId("lily")));

		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, started[0]).setup().get();
		assertEquals(3, tabs.getTabHost().getTabWidget().getTabCount());
		// the first tab lists the agent's visitors (the stand-in keeps those of earlier tests too)
		ListView list = (ListView) tabs.getTabHost().getCurrentView().findViewById(cn.xiaoneng.R.id.msglist2);
		String names = "";
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			names += ((TextView) row.findViewById(cn.xiaoneng.R.id.consultation_item_name)).getText() + ";";
		}
		assertTrue(names, names.contains("访客7;"));
	}

	@Test
	public void wrongPasswordShowsTheErrorText() throws Exception
	{
		StandIn standIn = StandIn.startInProcess();
		final LoginActivity login = login(standIn.site.siteId, "tom", "wrong");
		final TextView error = (TextView) login.findViewById(R.id.tv_login_error);
		await("the error text", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return error.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("用户名或密码错误", error.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.bt_login).isEnabled());
	}

	@Test
	public void anEmptyFieldIsToldAndNotSent() throws Exception
	{
		StandIn standIn = StandIn.startInProcess();
		AgentService.Session before = standIn.agents.session(standIn.site.fullId("admin"));
		login(standIn.site.siteId, "admin", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		login("", "admin", "admin123");
		assertEquals("请输入企业ID", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		assertSame(before, standIn.agents.session(standIn.site.fullId("admin")));
	}

	private static LoginActivity login(String siteId, String user, String password)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_siteid)).setText(siteId);
		((EditText) login.findViewById(R.id.et_login_username)).setText(user);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		return login;
	}

	/** Runs the main looper until done, up to 20 s; the answers come from the connection's threads. */
	static void await(String what, Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.call())
			{
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("waited in vain for " + what);
	}
}
