/*
 * Robolectric tests of HomeActivity's three tabs, each hosting HtmlActivity with url, title and
 * type extras. They check that the personal tab's URL depends on the signed-in uid, that a
 * currentTag extra or the radio buttons pick the tab, and that back asks before quitting. They
 * also check that messages on the handler held in MetaData lay or lift the night overlay. The uid
 * is reset to 0 before each test because User keeps it statically.
 */
package cn.prisator.app;

import static cn.prisator.app.TestSupport.nightOverlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TabHost;

import cn.prisator.app.user.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void signedOut() {
		User.setUserUid(0);
	}

	private static Intent tab(HomeActivity home, String tag) {
		// Reads the Intent a tab was built with, without starting the tab's activity.
		return shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	private static void assertTab(Intent tab, String url, String title, String type) {
		assertEquals(HtmlActivity.class.getName(), tab.getComponent().getClassName());
		assertEquals(url, tab.getStringExtra("url"));
		assertEquals(title, tab.getStringExtra("title"));
		assertEquals(type, tab.getStringExtra("type"));
	}

	@Test
	public void threeTabsCarryTheirPages() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(HomeActivity.TAB_MAIN, home.getTabHost().getCurrentTabTag());
		assertTab(tab(home, HomeActivity.TAB_MAIN), "http://m.portal.example/m/", "体育圈子", "homepage");
		assertTab(tab(home, HomeActivity.TAB_CATEGORY), "http://m.portal.example/m/category", "分类", "category");
		assertTab(tab(home, HomeActivity.TAB_PERSONAL), "http://m.portal.example/m/user/ucenter", "我", "personal");

		// A new HomeActivity is set up after the uid changes, and its personal URL ends with the
		// uid as a path segment.
		User.setUserUid(42);
		home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals("http://m.portal.example/m/user/ucenter/42", tab(home, HomeActivity.TAB_PERSONAL).getStringExtra("url"));
	}

	@Test
	public void currentTagChoosesTheFirstTab() {
		// currentTag names the tab shown first in place of TAB_MAIN.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("currentTag", HomeActivity.TAB_PERSONAL);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, it).setup().get();
		assertEquals(HomeActivity.TAB_PERSONAL, home.getTabHost().getCurrentTabTag());
	}

	@Test
	public void radioButtonsSwitchTheTab() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		TabHost tabs = home.getTabHost();
		home.findViewById(R.id.home_tab_category).performClick();
		assertEquals(HomeActivity.TAB_CATEGORY, tabs.getCurrentTabTag());
		home.findViewById(R.id.home_tab_personal).performClick();
		assertEquals(HomeActivity.TAB_PERSONAL, tabs.getCurrentTabTag());
		home.findViewById(R.id.home_tab_homepage).performClick();
		assertEquals(HomeActivity.TAB_MAIN, tabs.getCurrentTabTag());
	}

	@Test
	public void backAsksBeforeQuitting() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// Sent through dispatchKeyEvent, the way a key press from the window would arrive.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("是否退出体育圈子?", shadowOf(ask).getMessage().toString());
		// The negative button only dismisses the dialog; idling lets the dismissal take effect
		// before the checks.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void nightMessageLaysAndLiftsTheOverlay() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// HomeActivity has put its handler in MetaData by now. A message with what 1 and "night"
		// lays one overlay and sets the radio group's background colour; "day" lifts it and sets
		// the other colour.
		Message.obtain(MetaData.getInstance().getHomeActivityHandler(), 1, "night").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, nightOverlays(home));
		assertEquals(0xFF262626, ((ColorDrawable) home.findViewById(R.id.home_radio_button_group).getBackground()).getColor());

		Message.obtain(MetaData.getInstance().getHomeActivityHandler(), 1, "day").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, nightOverlays(home));
		assertEquals(0xFFFFFFFF, ((ColorDrawable) home.findViewById(R.id.home_radio_button_group).getBackground()).getColor());
	}
}
