/*
 * Robolectric tests of HtmlActivity, the page each home tab hosts, opened with url, title and type
 * extras. They cover the uid appended to its URL, the bar buttons each type gets, which links open
 * an ArticleActivity, the fallback page on load errors and back navigation. They also cover the
 * night button and its effect on HomeActivity, the "prisator" bridge, and the file chooser that
 * leads through the gallery to cropping. open and web are shared with ArticleActivityTest, and the
 * static uid and the default time zone are reset around each test.
 */
package cn.prisator.app;

import static cn.prisator.app.TestSupport.clockAt;
import static cn.prisator.app.TestSupport.imageRes;
import static cn.prisator.app.TestSupport.started;
import static cn.prisator.app.TestSupport.nightOverlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.prisator.app.javascript.JSInterface;
import cn.prisator.app.user.User;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {
	private static final String MAIN = "http://m.portal.example/m/";
	private final Context app = RuntimeEnvironment.getApplication();
	private TimeZone zone = TimeZone.getDefault();

	@Before
	public void signedOut() {
		User.setUserUid(0);
	}

	@After
	public void restoreClock() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Package-visible so other tests open pages the same way; setup() has already run create,
	 * start and resume.
	 */
	static HtmlActivity open(String url, String title, String type) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), HtmlActivity.class)
				.putExtra("url", url).putExtra("title", title).putExtra("type", type);
		return Robolectric.buildActivity(HtmlActivity.class, it).setup().get();
	}

	static WebView web(Activity activity) {
		// Also used for ArticleActivity, whose WebView has the same id.
		return activity.findViewById(R.id.webview);
	}

	@Test
	public void loadsItsPageWithTheUidAndShowsItsTitle() {
		User.setUserUid(5);
		HtmlActivity page = open("http://m.portal.example/m/category", "分类", "category");
		// A URL without a query gets "?uid=" followed by the current uid.
		assertEquals("http://m.portal.example/m/category?uid=5", shadowOf(web(page)).getLastLoadedUrl());
		assertEquals("分类", page.<android.widget.TextView>findViewById(R.id.bar_title_center_text).getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.bar_title_night).getVisibility());
		assertNotNull(shadowOf(web(page)).getJavascriptInterface("prisator"));
		// A page on another host gets no bridge, so its script cannot call into User.
		assertNull("no bridge for an outside page", shadowOf(web(open("http://elsewhere.example/", "", "xxx"))).getJavascriptInterface("prisator"));
	}

	@Test
	public void eachTypeHasItsButtons() {
		HtmlActivity home = open(MAIN, "体育圈子", "homepage");
		// homepage puts a search icon on the right button, which opens SearchActivity. personal
		// swaps it for a text button that opens SettingActivity. about shows a back icon that
		// closes the page.
		assertEquals(R.drawable.search, imageRes(home.findViewById(R.id.bar_title_right_button)));
		assertEquals(View.GONE, home.findViewById(R.id.bar_title_right_text).getVisibility());
		home.findViewById(R.id.bar_title_right_button).performClick();
		assertEquals(SearchActivity.class.getName(), started(home));

		HtmlActivity personal = open("http://m.portal.example/m/user/ucenter", "我", "personal");
		assertEquals(View.GONE, personal.findViewById(R.id.bar_title_right_button).getVisibility());
		assertEquals(View.VISIBLE, personal.findViewById(R.id.bar_title_right_text).getVisibility());
		personal.findViewById(R.id.bar_title_right_text).performClick();
		assertEquals(SettingActivity.class.getName(), started(personal));

		HtmlActivity about = open("http://m.playground.example/m/service/about", "关于我们", "about");
		assertEquals(R.drawable.top_back_off, imageRes(about.findViewById(R.id.bar_title_left_button)));
		about.findViewById(R.id.bar_title_left_button).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void linksOpenArticlesButTheFirstPageLoadsInPlace() {
		HtmlActivity home = open(MAIN, "体育圈子", "homepage");
		WebViewClient client = shadowOf(web(home)).getWebViewClient();
		// A link away from the current page is not loaded here; it opens in ArticleActivity, with
		// the uid appended in the extra.
		assertTrue(client.shouldOverrideUrlLoading(web(home), "http://m.portal.example/m/gonglue/detail/7"));
		Intent article = shadowOf(home).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("http://m.portal.example/m/gonglue/detail/7?uid=0", article.getStringExtra("url"));

		// The page's own first URL loads in place, starts nothing, and again gets the uid.
		client.shouldOverrideUrlLoading(web(home), MAIN);
		assertNull(started(home));
		assertEquals(MAIN + "?uid=0", shadowOf(web(home)).getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsTheDefaultPage() throws Exception {
		HtmlActivity home = open(MAIN, "体育圈子", "homepage");
		shadowOf(web(home)).getWebViewClient().onReceivedError(web(home), -2, "host not found", MAIN);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		assertEquals("file:///android_asset/html/default.html", shadowOf(web(home)).getLastLoadedUrl());
		// Opening the asset proves the fallback page ships with the app; a missing file throws.
		app.getAssets().open("html/default.html").close();
	}

	@Test
	public void backStepsThroughTheHistoryThenCloses() {
		HtmlActivity home = open(MAIN, "体育圈子", "homepage");
		shadowOf(web(home)).setCanGoBack(true);
		// With history, the back key steps the WebView back once and keeps the activity; without
		// history the activity finishes.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web(home)).getGoBackInvocations());
		assertFalse(home.isFinishing());
		shadowOf(web(home)).setCanGoBack(false);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	@Test
	public void nightButtonAtNightSwitchesHomesOverlay() {
		// Enables night mode in settings; even so, the button appears only at night and only on a
		// homepage page.
		app.getSharedPreferences("PrisaTor_setting", 0).edit().putString("open_night_sytle", "1").commit();
		zone = clockAt(12);
		assertEquals("by day there is no night button", View.GONE,
				open(MAIN, "体育圈子", "homepage").findViewById(R.id.bar_title_night).getVisibility());

		clockAt(23);
		// A HomeActivity exists before the clicks, so they have an overlay to change.
		HomeActivity homeActivity = Robolectric.setupActivity(HomeActivity.class);
		HtmlActivity home = open(MAIN, "体育圈子", "homepage");
		View night = home.findViewById(R.id.bar_title_night);
		assertEquals(View.VISIBLE, night.getVisibility());
		assertEquals(View.GONE, open("http://m.portal.example/m/category", "分类", "category")
				.findViewById(R.id.bar_title_night).getVisibility());

		// Each click flips the stored night_sytle value between "1" and "0", and HomeActivity's
		// overlay count goes 0, 1, 0 across the three clicks.
		night.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", app.getSharedPreferences("PrisaTor_setting", 0).getString("night_sytle", ""));
		assertEquals(0, nightOverlays(homeActivity));
		night.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", app.getSharedPreferences("PrisaTor_setting", 0).getString("night_sytle", ""));
		assertEquals(1, nightOverlays(homeActivity));
		night.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, nightOverlays(homeActivity));
	}

	@Test
	public void personalCentreReloadsOnResumeWhenThePageMarkedItDirty() {
		User.setUserUid(5);
		ActivityController<HtmlActivity> controller = Robolectric.buildActivity(HtmlActivity.class,
				new Intent(app, HtmlActivity.class).putExtra("url", "http://m.portal.example/m/user/ucenter/5")
						.putExtra("title", "我").putExtra("type", "personal")).setup();
		HtmlActivity personal = controller.get();
		((JSInterface) shadowOf(web(personal)).getJavascriptInterface("prisator")).client_user_ucenter_update();
		assertTrue(User.isUcenterDataDirty());
		// Once the bridge has marked the data dirty, pausing and resuming reloads the WebView
		// exactly once.
		controller.pause().resume();
		assertEquals(1, shadowOf(web(personal)).getReloadInvocations());
	}

	@Test
	public void bridgeSignsInAndOut() {
		HtmlActivity personal = open("http://m.portal.example/m/user/ucenter", "我", "personal");
		JSInterface bridge = (JSInterface) shadowOf(web(personal)).getJavascriptInterface("prisator");
		bridge.client_user_login();
		assertEquals(LoginActivity.class.getName(), started(personal));

		// Seeds ShareSDK's stored WeChat user so the test can see logout clear it.
		app.getSharedPreferences("sharesdk_Wechat", 0).edit().putString("userId", "wx-1").commit();
		User.setUserUid(9);
		assertEquals(9, bridge.client_user_uid());
		bridge.client_user_logout();
		assertEquals(0, User.getUserUid());
		assertEquals("", app.getSharedPreferences("sharesdk_Wechat", 0).getString("userId", ""));
		Intent home = shadowOf(personal).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// With CLEAR_TOP, a HomeActivity already in the task comes forward and the screens above
		// it are closed.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void fileInputOpensTheGalleryWhoseImageGoesToCrop() throws Exception {
		HtmlActivity personal = open("http://m.portal.example/m/user/ucenter", "我", "personal");
		Object chrome = shadowOf(web(personal)).getWebChromeClient();
		// Finds the one-argument openFileChooser that the chrome client declares and calls it as a
		// file input would.
		java.lang.reflect.Method chooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
		chooser.setAccessible(true);
		chooser.invoke(chrome, (ValueCallback<Uri>) value -> { });
		ShadowActivity.IntentForResult gallery = shadowOf(personal).getNextStartedActivityForResult();
		// Request code 2 picks from the gallery. Its RESULT_OK result with a content Uri is then
		// sent to crop under code 3 with the same Uri.
		assertEquals(2, gallery.requestCode);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());

		Uri image = Uri.parse("content://media/external/images/media/1");
		shadowOf(personal).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
		ShadowActivity.IntentForResult crop = shadowOf(personal).getNextStartedActivityForResult();
		assertEquals(3, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(image, crop.intent.getData());
		// These extras match the ones CropGallery.crop sets.
		assertTrue(crop.intent.getBooleanExtra("return-data", false));
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
	}
}
