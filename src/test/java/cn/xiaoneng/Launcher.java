package cn.xiaoneng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import cn.xiaoneng.app.R;
import cn.xiaoneng.app.activity.TabHostActivity;
import cn.xiaoneng.app.activity.WelcomeActivity;
import cn.xiaoneng.t2dui.AgentScreens;
import cn.xiaoneng.t2dui.view.MyScrollLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * The start: the stand-in servers, then the app in Robolectric from its splash screen through the
 * guide and the login (an agent of the stand-in's site) to the tab host. Prints each screen's
 * visible texts and saves a picture of it under target/screens/. Run by main (see the README), not
 * by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.TabActivities.class })
public class Launcher
{
	private static final File SCREENS = new File("target/screens");
	private int shown = 0;

	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		System.out.println(result.wasSuccessful() ? "The start went from the splash screen to the tab host." : "The start failed.");
		// The stand-in's and the app's connection threads would keep the JVM running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		File[] old = SCREENS.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
		{
			old[i].delete();
		}
		AgentScreens visitors = new AgentScreens();
		StandIn standIn = visitors.standIn;
		// A visitor comes to the agent through the stand-in's visitor front and says something, so the
		// consultation list has a row.
		visitors.say(visitors.enter("guest_1001", "访客1001", "admin"), "你好");

		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		show("splash", welcome);
		Activity guide = next(welcome);
		show("guide", guide);
		// swiped to the last page, which holds the start button
		MyScrollLayout pages = (MyScrollLayout) guide.findViewById(R.id.ScrollLayout);
		pages.snapToScreen(pages.getChildCount() - 1);
		idle(1000);
		show("guide-last", guide);
		guide.findViewById(R.id.start_button).performClick();
		Activity login = next(guide);
		((EditText) login.findViewById(R.id.et_login_siteid)).setText(standIn.site.siteId);
		((EditText) login.findViewById(R.id.et_login_username)).setText("admin");
		((EditText) login.findViewById(R.id.et_login_password)).setText("admin123");
		show("login", login);
		login.findViewById(R.id.bt_login).performClick();
		TabHostActivity tabs = (TabHostActivity) next(login);
		TabHost tabHost = tabs.getTabHost();
		String[] names = { "consultations", "left-messages", "mine" };
		for (int i = 0; i < names.length; i++)
		{
			tabHost.setCurrentTab(i);
			idle(1500);
			show("tabhost-" + names[i], tabs);
		}
	}

	/** The activity the given one started, created and shown; waits up to 20 s for the start. */
	private Activity next(Activity from) throws Exception
	{
		for (int i = 0; i < 1000; i++)
		{
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null)
			{
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				idle(500);
				return activity;
			}
			idle(20);
			Thread.sleep(20);
		}
		throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void show(String name, Activity activity) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Drawn first: drawing is what moves a scrolled view (the guide's pages) to where it goes.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") ==" + texts);
		SCREENS.mkdirs();
		File file = new File(SCREENS, String.format("%02d-%s.png", ++shown, name));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file.getPath());
	}

	private static void collectTexts(View view, StringBuilder texts)
	{
		// Only what is on the screen: shown, and not scrolled out of it (the guide's other pages).
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
		{
			return;
		}
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// Through the transformation, so a password shows as dots.
			CharSequence shownText = text.getTransformationMethod() != null
					? text.getTransformationMethod().getTransformation(text.getText(), text) : text.getText();
			shownText = shownText.length() > 0 ? shownText.toString() : text.getHint();
			if (shownText != null && shownText.length() > 0)
			{
				texts.append("\n   ").append(shownText);
			}
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
