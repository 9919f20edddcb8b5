/*
 * Checks WelcomeActivity's two launch paths, chosen by the launch count kept in the count
 * preferences. At count 0 it shows a four-page guide and counts the launch at once. Otherwise it
 * shows a splash that opens HomeActivity after about three seconds and counts the launch then. It
 * also checks that back during the splash cancels the delayed start and that launch sets push by
 * the stored setting.
 */
package cn.prisator.app;

import static cn.prisator.app.TestSupport.backgroundRes;
import static cn.prisator.app.TestSupport.idleFor;
import static cn.prisator.app.TestSupport.started;
import static cn.prisator.app.TestSupport.swipeLeft;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the launch count, which is 0 when nothing has been stored.
	 */
	private int launchCount() {
		return app.getSharedPreferences("count", 0).getInt("count", 0);
	}

	/**
	 * Asserts that exactly the dot at index lit uses the focused drawable and every other dot the
	 * unfocused one.
	 */
	private static void assertLit(LinearLayout dots, int lit) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			assertEquals(i == lit ? R.drawable.focuse_point : R.drawable.no_focuse_point, backgroundRes(dots.getChildAt(i)));
		}
	}

	@Test
	public void firstLaunchShowsTheGuideWhoseLastPageOpensHome() {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		ViewPager pager = welcome.findViewById(R.id.view_pager_start);
		LinearLayout dots = welcome.findViewById(R.id.linear_layout_point);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertLit(dots, 0);
		assertEquals("the guide is counted at once", 1, launchCount());

		for (int page = 1; page <= 3; page++) {
			pager.setCurrentItem(page);
			assertLit(dots, page);
		}
		assertNull("only scrolling on the last page leaves", started(welcome));
		swipeLeft(pager);
		assertEquals(HomeActivity.class.getName(), started(welcome));
		assertNull("home is opened once", started(welcome));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void laterLaunchShowsTheSplashAndOpensHomeAfterThreeSeconds() {
		// A stored count of 1 selects the splash path instead of the guide.
		app.getSharedPreferences("count", 0).edit().putInt("count", 1).commit();
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(R.drawable.splash1, backgroundRes(welcome.findViewById(R.id.welcome_content)));
		assertNull(welcome.findViewById(R.id.view_pager_start));

		// At 2.9 s nothing has started and the count is unchanged. 200 ms more passes the 3 s
		// delay, opening home and raising the count to 2.
		idleFor(2900);
		assertNull(started(welcome));
		assertEquals(1, launchCount());
		idleFor(200);
		assertEquals(HomeActivity.class.getName(), started(welcome));
		assertTrue(welcome.isFinishing());
		assertEquals(2, launchCount());
	}

	@Test
	public void backDuringTheSplashOpensNothingLater() {
		app.getSharedPreferences("count", 0).edit().putInt("count", 1).commit();
		ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
		idleFor(1000);
		splash.get().onBackPressed();
		// After back and destroy, 3 s more of idling, past the remaining 2 s of the delay, starts
		// nothing and the count stays 1.
		splash.pause().stop().destroy();
		idleFor(3000);
		assertNull(started(splash.get()));
		assertEquals(1, launchCount());
	}

	@Test
	public void launchCounterOpensOnNewerPlatforms() {
		// With the target SDK set to 24, the first launch still writes the count.
		app.getApplicationInfo().targetSdkVersion = 24;
		Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(1, launchCount());
	}

	@Test
	public void launchSwitchesPushByTheSetting() {
		SharedPreferences push = app.getSharedPreferences("jpush_stand_in", 0);
		Robolectric.setupActivity(WelcomeActivity.class);
		// With no stored value push is stopped, and a stop_push of "1" leaves it running.
		assertTrue("no setting stops push", push.getBoolean("stopped", false));

		app.getSharedPreferences("PrisaTor_setting", 0).edit().putString("stop_push", "1").commit();
		Robolectric.setupActivity(WelcomeActivity.class);
		assertFalse(push.getBoolean("stopped", true));
	}
}
