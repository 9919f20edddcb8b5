/*
 * Robolectric tests of ArticleActivity, mostly opened with url, title and type extras, checking
 * its WebView and title bar. They cover which bar a goods or gonglue URL shows, the page scripts
 * the buttons load, the bridge methods page script calls, outside links, load errors, back
 * navigation and the clock-driven night overlay. User keeps the uid statically, so each test
 * starts from 0, and the default time zone changed by clockAt is restored afterwards.
 */
package cn.prisator.app;

import static cn.prisator.app.HtmlActivityTest.web;
import static cn.prisator.app.TestSupport.clockAt;
import static cn.prisator.app.TestSupport.imageRes;
import static cn.prisator.app.TestSupport.nightOverlays;
import static cn.prisator.app.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.prisator.app.user.User;

import java.lang.reflect.Method;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {
	/**
	 * Both URLs already carry a query, so the activity appends the uid with "&" and the loaded URL
	 * ends in "?uid=0&uid=0".
	 */
	private static final String GONGLUE = "http://m.portal.example/m/gonglue/detail/7?uid=0";
	private static final String GOODS = "http://m.portal.example/m/goods/detail/3?uid=0";
	/**
	 * Replaced by what clockAt returns in the night test, then set back as the default by
	 * restoreClock.
	 */
	private TimeZone zone = TimeZone.getDefault();

	@Before
	public void signedOut() {
		User.setUserUid(0);
	}

	@After
	public void restoreClock() {
		TimeZone.setDefault(zone);
	}

	private static ArticleActivity open(String url) {
		// setup() runs create, start and resume, so the page has been loaded when this returns.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
				.putExtra("url", url).putExtra("title", "体育圈子").putExtra("type", "xxx");
		return Robolectric.buildActivity(ArticleActivity.class, it).setup().get();
	}

	private static Object call(ArticleActivity article, String name, Object... args) throws Exception {
		// Looks the bridge up by its registered name and matches methods by name only, since its
		// class is not referenced here; the first public method with that name is the one called.
		Object bridge = shadowOf(web(article)).getJavascriptInterface("prisator");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				Object result = method.invoke(bridge, args);
				// Runs work the bridge posted to the main thread, such as view updates, before the
				// caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static int visibility(ArticleActivity article, int id) {
		return article.findViewById(id).getVisibility();
	}

	@Test
	public void shareButtonsFollowTheUrl() {
		ArticleActivity goods = open(GOODS);
		assertEquals(GOODS + "&uid=0", shadowOf(web(goods)).getLastLoadedUrl());
		assertEquals("体育圈子", ((TextView) goods.findViewById(R.id.bar_title_center_text)).getText().toString());
		assertEquals(View.VISIBLE, visibility(goods, R.id.bar_title_right_button));
		assertEquals(View.GONE, visibility(goods, R.id.bar_share_box));

		ArticleActivity gonglue = open(GONGLUE);
		assertEquals(View.GONE, visibility(gonglue, R.id.bar_title_right_button));
		assertEquals(View.VISIBLE, visibility(gonglue, R.id.bar_share_box));

		// Following a goods link from a gonglue page loads it in the same page, with the uid
		// appended, and swaps the two bars.
		shadowOf(web(gonglue)).getWebViewClient().shouldOverrideUrlLoading(web(gonglue), GOODS);
		assertEquals(GOODS + "&uid=0", shadowOf(web(gonglue)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, visibility(gonglue, R.id.bar_title_right_button));
		assertEquals(View.GONE, visibility(gonglue, R.id.bar_share_box));
	}

	@Test
	public void likeShareAndCommentRunThePageScript() {
		ArticleActivity article = open(GONGLUE);
		// Each pair is a button and its surrounding layout; both must run the same script.
		int[][] buttons = { { R.id.bar_share_left_button, R.id.bar_share_left_layout }, { R.id.bar_share_center_button, R.id.bar_share_center },
				{ R.id.bar_share_right_button, R.id.bar_share_right_layout } };
		String[] scripts = { "javascript: html5_user_like()", "javascript: html5_user_init_share()", "javascript: html5_user_comments()" };
		for (int i = 0; i < 3; i++) {
			for (int id : buttons[i]) {
				// Reset first, so each assertion proves this click loaded the script and not the
				// one before it.
				web(article).loadUrl("about:blank");
				article.findViewById(id).performClick();
				assertEquals(scripts[i], shadowOf(web(article)).getLastLoadedUrl());
			}
		}
		ArticleActivity goods = open(GOODS);
		// On a goods page the title bar's right button runs the share script in place of the share
		// box.
		goods.findViewById(R.id.bar_title_right_button).performClick();
		assertEquals("javascript: html5_user_init_share()", shadowOf(web(goods)).getLastLoadedUrl());
	}

	@Test
	public void bridgeAnswersThePage() throws Exception {
		ArticleActivity article = open(GONGLUE);
		// The first argument becomes the count text; a second argument of 1 shows the selected
		// icon and 0 the normal one.
		call(article, "client_user_like", "12", 1);
		assertEquals("12", ((TextView) article.findViewById(R.id.bar_share_left_text)).getText().toString());
		assertEquals(R.drawable.ic_action_compact_favourite_selected, imageRes(article.findViewById(R.id.bar_share_left_button)));
		call(article, "client_user_like", "11", 0);
		assertEquals("11", ((TextView) article.findViewById(R.id.bar_share_left_text)).getText().toString());
		assertEquals(R.drawable.ic_action_compact_favourite_normal, imageRes(article.findViewById(R.id.bar_share_left_button)));

		call(article, "client_set_window_title", "跑鞋攻略");
		assertEquals("跑鞋攻略", ((TextView) article.findViewById(R.id.bar_title_center_text)).getText().toString());

		User.setUserUid(8);
		assertEquals(8, call(article, "client_user_uid"));
		call(article, "client_user_login");
		assertEquals(LoginActivity.class.getName(), started(article));

		// Of the five arguments, only the second and fourth appear in the asserted share text,
		// joined by a space, inside a chooser Intent.
		call(article, "client_user_share", "跑鞋攻略", "好文", "http://img.example/1.jpg", GONGLUE, "http://m.portal.example/");
		Intent chooser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("好文 " + GONGLUE, send.getStringExtra(Intent.EXTRA_TEXT));

		call(article, "client_user_logout");
		assertEquals(0, User.getUserUid());
		assertEquals(HomeActivity.class.getName(), started(article));
	}

	@Test
	public void outsideLinksOpenInAPageWithoutTheBridge() {
		ArticleActivity article = open(GONGLUE);
		String outside = "http://elsewhere.example/page";
		// True means the current page does not navigate; the outside URL goes to a new
		// ArticleActivity instead.
		assertTrue(shadowOf(web(article)).getWebViewClient().shouldOverrideUrlLoading(web(article), outside));
		assertEquals("the bridged page stays", GONGLUE + "&uid=0", shadowOf(web(article)).getLastLoadedUrl());
		Intent next = shadowOf(article).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
		ArticleActivity page = Robolectric.buildActivity(ArticleActivity.class, next).setup().get();
		assertEquals(outside + "?uid=0", shadowOf(web(page)).getLastLoadedUrl());
		// The outside page gets "?uid=0" because it had no query, but it gets no bridge, so its
		// script cannot reach User.
		assertNull(shadowOf(web(page)).getJavascriptInterface("prisator"));
	}

	@Test
	public void loadErrorShowsTheDefaultPageWithoutTheShareBox() {
		ArticleActivity article = open(GONGLUE);
		// Simulates a failed load; idling delivers the toast before it is read.
		shadowOf(web(article)).getWebViewClient().onReceivedError(web(article), -2, "host not found", GONGLUE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		assertEquals("file:///android_asset/html/default.html", shadowOf(web(article)).getLastLoadedUrl());
		assertEquals(View.GONE, visibility(article, R.id.bar_share_box));
	}

	@Test
	public void backStepsThroughTheHistoryThenCloses() {
		ArticleActivity article = open(GONGLUE);
		// The shadow's history flag decides whether back steps the WebView back or finishes the
		// activity.
		shadowOf(web(article)).setCanGoBack(true);
		article.findViewById(R.id.bar_title_left_button).performClick();
		assertEquals(1, shadowOf(web(article)).getGoBackInvocations());
		assertFalse(article.isFinishing());
		shadowOf(web(article)).setCanGoBack(false);
		// The back key follows the same rule as the title bar's left button.
		article.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(article.isFinishing());
	}

	@Test
	public void nightOverlayFollowsTheClock() {
		// Night mode is switched on in the app's settings, so the overlay then depends only on the
		// hour.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrisaTor_setting", 0).edit()
				.putString("open_night_sytle", "1").commit();
		// Noon gives no overlay and 2 o'clock gives one, each checked on a newly opened activity.
		zone = clockAt(12);
		assertEquals(0, nightOverlays(open(GONGLUE)));
		clockAt(2);
		assertEquals(1, nightOverlays(open(GONGLUE)));
	}
}
