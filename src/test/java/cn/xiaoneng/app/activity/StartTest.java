/*
 * Tests the app's start path, without a login. The splash screen finishes after its fade-in and
 * starts the next screen; the afterSplash helper returns that screen's intent. On a first run it
 * starts the guide, whose pages are turned by a swipe and whose start button opens login. With a
 * saved account it starts the tab host with auto-login, which opens a new session on the StandIn
 * server.
 */
package cn.xiaoneng.app.activity;

import static cn.xiaoneng.t2dui.AgentScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import cn.xiaoneng.app.R;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.json.LoginJsonWriter;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2dui.AgentScreens;
import cn.xiaoneng.t2dui.view.MyScrollLayout;
import cn.xiaoneng.util.PrefsStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AgentService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/** From no login and no connection left by earlier tests (the chat's included), as after a logout. */
	@Before
	@After
	public void logOut()
	{
		AgentScreens.logOut();
	}

	@Test
	public void firstRunShowsTheGuideWhoseStartButtonOpensLogin()
	{
		Intent guide = afterSplash();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		// a swipe to the left turns to the next page
		MyScrollLayout pages = (MyScrollLayout) activity.findViewById(R.id.ScrollLayout);
		// A swipe to the left from x 400 to x 100, i.e. 300 px, made of down, two moves and up,
		// 100 ms apart, at a fixed y of 400.
		float[] xs = { 400, 300, 150, 100 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < xs.length; i++)
		{
			// obtain takes down time 0, event time i*100, the action, x, y and meta state 0.
			pages.dispatchTouchEvent(MotionEvent.obtain(0, i * 100, actions[i], xs[i], 400, 0));
		}
		// Two seconds of looper time let the page scroll animation run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// computeScroll applies the scroller's last position to the view.
		pages.computeScroll();
		assertTrue(pages.getWidth() > 0);
		// A scroll equal to one page width means the layout rests on the second page.
		assertEquals(pages.getWidth(), pages.getScrollX());
		activity.findViewById(R.id.start_button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The guide closes itself when it opens login.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSavedAccountOpensTheTabHostAndLogsInAgain() throws Exception
	{
		final StandIn standIn = StandIn.startInProcess();
		// What a login leaves behind (MessageHandler.onLoginResult), for the agent tom.
		LoginUser saved = new LoginUser();
		// These fields form the same saved account that a login would leave for tom.
		saved.siteId = standIn.site.siteId;
		saved.pureUserId = "tom";
		saved.userId = standIn.site.fullId("tom");
		saved.password = "tom123";
		PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication(), GlobalParams.sharePreferenceName);
		// The guide counts as seen, so the splash does not start it.
		prefs.put("first", "0");
		prefs.put("currentloginuser", LoginJsonWriter.toJsonString(saved));

		// The session tom had before; the test waits for a different one.
		final AgentService.Session before = standIn.agents.session(standIn.site.fullId("tom"));
		Intent tabs = afterSplash();
		assertEquals(TabHostActivity.class.getName(), tabs.getComponent().getClassName());
		// The extra tells the tab host to log in again with the saved account.
		assertTrue(tabs.getBooleanExtra("autologin", false));
		Robolectric.buildActivity(TabHostActivity.class, tabs).setup();
		await("the agent's login", () -> {
			AgentService.Session session = standIn.agents.session(standIn.site.fullId("tom"));
			// A new, connected session proves a real new login, not the reuse of an older session.
			return session != null && session != before && session.connected;
		});
		// The app's in-memory login user is filled from the saved account.
		assertEquals("tom", GlobalParams.loginUser.pureUserId);
	}

	/** What the splash screen starts once its image has faded in. */
	private static Intent afterSplash()
	{
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// 500 ms of looper time is enough for the splash to finish and start the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(welcome.isFinishing());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}
}
