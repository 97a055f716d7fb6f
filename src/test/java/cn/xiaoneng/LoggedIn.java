package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.xiaoneng.app.R;
import cn.xiaoneng.app.activity.LoginActivity;
import cn.xiaoneng.app.activity.TabHostActivity;
import cn.xiaoneng.t2dui.format.AppGlobals;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * For the tests of the tab host's tabs (run with the {@link RealTabs} shadows): an agent logged in
 * through the login screen, the tab host it reaches, and waiting for what the connection's threads
 * hand to the main looper.
 */
public class LoggedIn
{
	/** No login and no connection, as after a logout; tests start and end with it. */
	public static void logOut()
	{
		AppGlobals.closeAppResources();
		// the chat library closes its connection on the main thread
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the agent in on the login screen; the tab host that follows, set up. */
	public static TabHostActivity tabHost(String siteId, String user, String password) throws Exception
	{
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_siteid)).setText(siteId);
		((EditText) login.findViewById(R.id.et_login_username)).setText(user);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		final Intent[] next = new Intent[1];
		await("the tab host", new Callable<Boolean>()
		{
			public Boolean call()
			{
				next[0] = shadowOf(login).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(TabHostActivity.class.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(TabHostActivity.class, next[0]).setup().get();
	}

	/** The activity started last by any screen, of the class asked for. */
	public static Intent started(Class<?> activity)
	{
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(activity.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	/** Runs the main looper until done, up to 20 s. */
	public static void await(String what, Callable<Boolean> done) throws Exception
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
