package cn.prisator.app.user;

import static cn.prisator.app.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import appserver.AppServer;
import cn.prisator.app.HomeActivity;
import cn.prisator.app.HtmlActivity;
import cn.prisator.app.LoginActivity;
import cn.prisator.app.R;
import cn.prisator.app.SettingActivity;
import cn.prisator.app.SettingActivity1;
import cn.prisator.app.WelcomeActivity;
import cn.prisator.app.util.CropGallery;
import cn.prisator.app.util.HttpUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in, avatar upload and the update check against the app server stand-in on a free port,
 * and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerRoundTripTest {
	private static final byte[] APK = "the release's apk".getBytes(StandardCharsets.UTF_8);
	private final Context app = RuntimeEnvironment.getApplication();
	private AppServer server;
	private HttpServer broken;

	@Before
	public void signedOut() {
		User.setUserUid(0);
		User._hasCheckedAppVersion = true;
	}

	@After
	public void stopServers() {
		if (server != null) {
			server.stop();
		}
		if (broken != null) {
			broken.stop(0);
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private void serve(int versionCode) throws Exception {
		server = new AppServer(0, versionCode, "1." + versionCode, APK);
		proxyTo(server.getPort());
	}

	/** A server that answers every request with cut-off JSON. */
	private void serveBrokenJson() throws Exception {
		serveBroken("{\"status\":0,");
	}

	/** A server that answers every request with the given body. */
	private void serveBroken(String text) throws Exception {
		if (broken != null) {
			broken.stop(0);
		}
		broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", exchange -> {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		broken.start();
		proxyTo(broken.getAddress().getPort());
	}

	private void serverDown() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			proxyTo(free.getLocalPort());
		}
	}

	private void storeAccount(String platform, String userId) {
		app.getSharedPreferences("sharesdk_" + platform, 0).edit().putString("userId", userId).putString("token", "token")
				.putString("userName", "小明").putString("userIcon", "http://img.example/a.png").commit();
	}

	/** Signs in from LoginActivity with the stored QQ account; returns the intent it hands on. */
	private Intent signInWithQQ() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.btnLoginQQ).performClick();
		assertTrue(login.isFinishing());
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	private static byte[] fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void launchSignsInWithTheStoredAccountAndSetsThePushAlias() throws Exception {
		serve(1);
		storeAccount("Wechat", "wx-1");
		Robolectric.setupActivity(WelcomeActivity.class);
		idleUntil(() -> User.getUserUid() > 0);
		assertEquals(1, User.getUserUid());
		assertEquals("u1", app.getSharedPreferences("jpush_stand_in", 0).getString("alias", ""));
	}

	@Test
	public void loginActivitySignsInAndReturnsHome() throws Exception {
		serve(1);
		storeAccount("QQ", "qq-1");
		Intent home = signInWithQQ();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(1, User.getUserUid());

		User.logout(app, false);
		assertEquals(0, User.getUserUid());
		storeAccount("QQ", "qq-1");
		signInWithQQ();
		assertEquals("the same account is the same user", 1, User.getUserUid());
		storeAccount("QQ", "qq-2");
		signInWithQQ();
		assertEquals(2, User.getUserUid());
	}

	@Test
	public void refusedOrFailedLoginLeavesTheUidAtZero() throws Exception {
		serve(1);
		Activity screen = Robolectric.setupActivity(LoginActivity.class);
		User.loginCallback(screen, "QQ", "", "token", "小明", "", "", true);
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		shadowOf(screen).getNextStartedActivity();
		assertEquals("no userId: refused", 0, User.getUserUid());

		storeAccount("QQ", "qq-1");
		server.stop();
		server = null;
		serverDown();
		assertEquals(HomeActivity.class.getName(), signInWithQQ().getComponent().getClassName());
		assertEquals("server down", 0, User.getUserUid());

		serveBrokenJson();
		signInWithQQ();
		assertEquals("bad JSON", 0, User.getUserUid());

		serveBroken("<html>502 Bad Gateway</html>");
		signInWithQQ();
		assertEquals("not JSON", 0, User.getUserUid());
	}

	@Test
	public void avatarFromTheCropIsKeptByTheServerAndThePageReloads() throws Exception {
		serve(1);
		storeAccount("QQ", "qq-1");
		signInWithQQ();
		Intent it = new Intent(app, HtmlActivity.class).putExtra("url", "http://m.portal.example/m/user/ucenter/1")
				.putExtra("title", "我").putExtra("type", "personal");
		HtmlActivity personal = Robolectric.buildActivity(HtmlActivity.class, it).setup().get();
		WebView web = personal.findViewById(R.id.webview);
		Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF2E7D32);
		CropGallery.crop(personal, Uri.parse("content://media/external/images/media/1"));
		ShadowActivity.IntentForResult crop = shadowOf(personal).getNextStartedActivityForResult();
		shadowOf(personal).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		idleUntil(() -> shadowOf(web).getReloadInvocations() == 1);

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		assertArrayEquals(jpeg.toByteArray(), fetch("http://m.appserver.example/api/image/avatar/1"));
		assertTrue("no photo is refused", ((String) HttpUtil.getResponse("POST", "http://m.appserver.example/api/image/avatar/1",
				new HashMap<String, String>()).get("body")).startsWith("{\"status\":2"));
		assertArrayEquals(jpeg.toByteArray(), fetch("http://m.appserver.example/api/image/avatar/1"));

		User.setUserUid(99);
		shadowOf(personal).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		idleUntil(() -> shadowOf(web).getReloadInvocations() == 2);
		assertNull("an unknown uid gets no avatar", fetch("http://m.appserver.example/api/image/avatar/99"));
	}

	private static AlertDialog offer() throws Exception {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerReleaseIsOfferedDownloadedAndOpenedInTheInstaller() throws Exception {
		serve(2);
		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		setting.findViewById(R.id.setting_update).performClick();
		AlertDialog offer = offer();
		assertEquals("发现新版本 1.2，是否下载更新？", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shadowOf(setting).peekNextStartedActivity() != null);
		Intent install = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void currentReleaseIsNotOfferedAndHomeChecksSilently() throws Exception {
		serve(1);
		Robolectric.setupActivity(SettingActivity.class).findViewById(R.id.setting_update).performClick();
		idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowToast.reset();
		SettingActivity1 older = Robolectric.setupActivity(SettingActivity1.class);
		older.onPreferenceTreeClick(older.getPreferenceScreen(), older.findPreference("key_check_upgrade"));
		idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();

		User._hasCheckedAppVersion = false;
		Robolectric.setupActivity(HomeActivity.class);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.stop();
		serve(3);
		User._hasCheckedAppVersion = false;
		Robolectric.setupActivity(HomeActivity.class);
		assertNotNull("Home's check offers a newer release", offer());
	}

	@Test
	public void failedCheckSaysSoUnlessSilent() throws Exception {
		serverDown();
		User._hasCheckedAppVersion = false;
		Robolectric.setupActivity(HomeActivity.class);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());

		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		setting.findViewById(R.id.setting_update).performClick();
		idleUntil(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();

		serveBrokenJson();
		setting.findViewById(R.id.setting_update).performClick();
		idleUntil(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
