/*
 * Test helpers that make Robolectric run the real tab code. Each shadow's methods call the real
 * framework method through a reflector interface whose methods are marked @Direct, so the shadow
 * does not handle the call again. TabActivityShadow, TabHostShadow and TabSpecShadow work as
 * matched pairs with TabActivityReflector, TabHostReflector and TabSpecReflector. TabActivities
 * takes over the one step the real tab host cannot do under Robolectric: turning a tab's intent
 * into a running activity whose window becomes the tab's content. Tests list all four classes
 * together in @Config, because the host, its specs and its activity manager are used in the same
 * flow.
 */
package cn.xiaoneng;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric stands in for TabActivity, TabHost and its TabSpec with shadows that keep the tabs
 * in a list and show none of them. These shadows call the real code instead, and start each tab's
 * activity the way Robolectric starts any, so the tab host is built and drawn with its tabs.
 * Used as {@code @Config(shadows = {...})}.
 */
public class RealTabs
{
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup
	{
		/**
		 * Robolectric injects the activity this shadow belongs to, and the reflector needs it as
		 * the receiver of each direct call.
		 */
		@RealObject
		private TabActivity real;

		@Implementation
		protected TabHost getTabHost()
		{
			// The @Direct reflector runs TabActivity's own getTabHost, so the real host that the
			// real layout inflated is returned.
			return reflector(TabActivityReflector.class, real).getTabHost();
		}

		@Implementation
		protected TabWidget getTabWidget()
		{
			return reflector(TabActivityReflector.class, real).getTabWidget();
		}
	}

	/**
	 * Package-private interface that is read only by reflector(); each method is bound by name and
	 * signature to the TabActivity method of the same shape.
	 */
	@ForType(TabActivity.class)
	interface TabActivityReflector
	{
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup
	{
		/**
		 * The real TabHost that this shadow stands beside; every method below forwards to it
		 * unchanged.
		 */
		@RealObject
		private TabHost real;

		@Implementation
		protected TabHost.TabSpec newTabSpec(String tag)
		{
			// Returning the real TabSpec matters because TabSpecShadow then forwards setIndicator
			// and setContent to the real spec as well.
			return reflector(TabHostReflector.class, real).newTabSpec(tag);
		}

		@Implementation
		protected void addTab(TabHost.TabSpec spec)
		{
			reflector(TabHostReflector.class, real).addTab(spec);
		}

		@Implementation
		protected void setCurrentTab(int index)
		{
			// The real setCurrentTab is what asks the activity manager for the tab's window; under
			// these shadows that request reaches TabActivities.startActivity.
			reflector(TabHostReflector.class, real).setCurrentTab(index);
		}

		@Implementation
		protected int getCurrentTab()
		{
			return reflector(TabHostReflector.class, real).getCurrentTab();
		}

		@Implementation
		protected TabWidget getTabWidget()
		{
			return reflector(TabHostReflector.class, real).getTabWidget();
		}

		@Implementation
		protected void setOnTabChangedListener(TabHost.OnTabChangeListener listener)
		{
			reflector(TabHostReflector.class, real).setOnTabChangedListener(listener);
		}

		@Implementation
		protected View getCurrentView()
		{
			// Tests read a tab's content from here after setCurrentTab, e.g. the mine tab at index
			// 2 or the left-message tab at index 1.
			return reflector(TabHostReflector.class, real).getCurrentView();
		}
	}

	@ForType(TabHost.class)
	interface TabHostReflector
	{
		@Direct
		TabHost.TabSpec newTabSpec(String tag);

		@Direct
		void addTab(TabHost.TabSpec spec);

		@Direct
		void setCurrentTab(int index);

		@Direct
		int getCurrentTab();

		@Direct
		TabWidget getTabWidget();

		@Direct
		void setOnTabChangedListener(TabHost.OnTabChangeListener listener);

		@Direct
		View getCurrentView();
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow
	{
		@RealObject
		private TabHost.TabSpec real;

		@Implementation
		protected TabHost.TabSpec setIndicator(View view)
		{
			return reflector(TabSpecReflector.class, real).setIndicator(view);
		}

		@Implementation
		protected TabHost.TabSpec setContent(Intent intent)
		{
			// An intent given here is what the real host later passes to
			// LocalActivityManager.startActivity, where TabActivities picks it up.
			return reflector(TabSpecReflector.class, real).setContent(intent);
		}

		@Implementation
		protected String getTag()
		{
			return reflector(TabSpecReflector.class, real).getTag();
		}
	}

	/**
	 * Reflector for TabHost.TabSpec, the nested class, so its methods reach the real spec's
	 * fields.
	 */
	@ForType(TabHost.TabSpec.class)
	interface TabSpecReflector
	{
		@Direct
		TabHost.TabSpec setIndicator(View view);

		@Direct
		TabHost.TabSpec setContent(Intent intent);

		@Direct
		String getTag();
	}

	/** Starts each tab's activity once, created and resumed but not shown in a window of its own. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities
	{
		/**
		 * Activities keyed by the tab id passed to startActivity. There is one map per shadowed
		 * LocalActivityManager, so each tab host keeps its own set.
		 */
		private final Map<String, Activity> started = new HashMap<String, Activity>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception
		{
			// When a tab is shown again under the same id, its existing activity is reused and not
			// rebuilt.
			Activity activity = started.get(id);
			if (activity == null)
			{
				// The activity class is loaded from the intent's component name. asSubclass fails
				// if that class is not an Activity, and the intent must name a component. The
				// lifecycle runs create, start, postCreate and resume, which is how Robolectric
				// builds any activity it starts.
				activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().postCreate(null).resume().get();
				// Stored only after the whole lifecycle has succeeded, so an exception leaves no
				// half-built activity in the map.
				started.put(id, activity);
			}
			// The real tab host puts this window's decor view into the tab's content area.
			return activity.getWindow();
		}
	}
}
