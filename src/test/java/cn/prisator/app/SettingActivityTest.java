/*
 * Exercises both settings screens under Robolectric. SettingActivity keeps its two switches as "1"
 * or "0" strings in the PrisaTor_setting preferences and mirrors the push one into a separate
 * preferences file. It sums the app's data and cache sizes reported by the package manager, and on
 * a confirmed clear it deletes files, cache and its own preferences. SettingActivity1 shows
 * storage from StatFs and opens its pages in DefaultActivity, while formatFileSize is checked on
 * its own at each unit boundary.
 */
package cn.prisator.app;

import static cn.prisator.app.TestSupport.backgroundRes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The settings file under test; mode 0 is private.
	 */
	private final SharedPreferences settings = app.getSharedPreferences("PrisaTor_setting", 0);

	/**
	 * Reads the label that shows the cache size.
	 */
	private static String cacheText(SettingActivity setting) {
		return ((TextView) setting.findViewById(R.id.setting_clear_title)).getText().toString();
	}

	@Test
	public void switchesStoreTheirStateAndPushFollows() {
		SharedPreferences push = app.getSharedPreferences("jpush_stand_in", 0);
		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		// The push switch starts off with no stored value. The first press stores "1" and leaves
		// push running, and the second stores "0" and stops it.
		assertEquals(R.drawable.sild_bg_off, backgroundRes(setting.findViewById(R.id.setting_push_slidbtn)));
		setting.findViewById(R.id.setting_push_slidbtn).performClick();
		assertEquals("1", settings.getString("stop_push", ""));
		assertFalse(push.getBoolean("stopped", true));
		setting.findViewById(R.id.setting_push_slidbtn).performClick();
		assertEquals("0", settings.getString("stop_push", ""));
		assertTrue(push.getBoolean("stopped", false));

		setting.findViewById(R.id.setting_night_slidbtn).performClick();
		assertEquals("1", settings.getString("open_night_sytle", ""));
		assertEquals(R.drawable.sild_bg_on, backgroundRes(setting.findViewById(R.id.setting_night_slidbtn)));
		// A fresh screen reads the stored values, so night shows on and push, last set to "0",
		// shows off.
		setting = Robolectric.setupActivity(SettingActivity.class);
		assertEquals("the stored state shows", R.drawable.sild_bg_on, backgroundRes(setting.findViewById(R.id.setting_night_slidbtn)));
		assertEquals(R.drawable.sild_bg_off, backgroundRes(setting.findViewById(R.id.setting_push_slidbtn)));
		setting.findViewById(R.id.setting_night_slidbtn).performClick();
		assertEquals("0", settings.getString("open_night_sytle", ""));
	}

	@Test
	public void cacheSizeIsWhatTheDeviceReportsAndClearAsksFirst() throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		PackageStats stats = new PackageStats(app.getPackageName());
		// 1 MB of data plus 512 KB of cache is 1572864 bytes, shown as 1.50MB.
		stats.dataSize = 1024 * 1024;
		stats.cacheSize = 512 * 1024;
		shadowOf(app.getPackageManager()).addPackage(info, stats);
		File kept = new File(app.getFilesDir(), "kept.txt");
		assertTrue(kept.createNewFile());
		new File(app.getCacheDir(), "page.cache").createNewFile();
		// A stored setting is written so that the clear can be seen to remove the preferences
		// file.
		settings.edit().putString("stop_push", "1").commit();

		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		// Idling the main looper lets posted work run before the size label is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.50MB", cacheText(setting));

		setting.findViewById(R.id.setting_clear).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("缓存清理", shadowOf(ask).getTitle().toString());
		// Cancelling leaves every file and the shown size as they were.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(kept.exists());
		assertEquals("1.50MB", cacheText(setting));

		setting.findViewById(R.id.setting_clear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0B", cacheText(setting));
		assertFalse(kept.exists());
		assertEquals(0, app.getCacheDir().list().length);
		// After the confirmed clear, the files dir, the cache dir and the settings XML under
		// shared_prefs are all gone or empty.
		assertFalse(new File(app.getFilesDir().getParentFile(), "shared_prefs/PrisaTor_setting.xml").exists());
	}

	@Test
	public void rowsOpenTheirPagesAndBackCloses() {
		SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
		setting.findViewById(R.id.setting_feedback).performClick();
		Intent feedback = shadowOf(setting).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals("http://m.playground.example/m/service/report", feedback.getStringExtra("url"));
		assertEquals("意见反馈", feedback.getStringExtra("title"));
		assertEquals("feedback", feedback.getStringExtra("type"));
		setting.findViewById(R.id.setting_about).performClick();
		Intent about = shadowOf(setting).getNextStartedActivity();
		assertEquals("http://m.playground.example/m/service/about", about.getStringExtra("url"));
		assertEquals("关于我们", about.getStringExtra("title"));
		assertEquals("about", about.getStringExtra("type"));
		setting.findViewById(R.id.login_bar_title_back).performClick();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void formatFileSizeBands() {
		assertEquals("0B", SettingActivity.formatFileSize(0));
		assertEquals("1023B", SettingActivity.formatFileSize(1023));
		assertEquals("1.00KB", SettingActivity.formatFileSize(1024));
		assertEquals("1.50KB", SettingActivity.formatFileSize(1536));
		// 1048575 / 1024 is 1023.999..., and the expected 1023.99 shows the decimals are cut, not
		// rounded.
		assertEquals("1023.99KB", SettingActivity.formatFileSize(1048575));
		assertEquals("1.00MB", SettingActivity.formatFileSize(1048576));
		// 2.5 GiB, which is 2684354560 bytes.
		assertEquals("2.50GB", SettingActivity.formatFileSize(1073741824L * 5 / 2));
	}

	@Test
	public void olderSettingsScreenRows() throws Exception {
		// 1000 blocks with 400 free and 400 available, at the shadow's 4096-byte blocks, give
		// 4096000 bytes in total and 1638400 available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
		SettingActivity1 older = Robolectric.setupActivity(SettingActivity1.class);
		Preference storage = older.findPreference("key_notify_storage");
		// 1638400 bytes is 1.5625 MB, cut to 1.56MB.
		assertEquals("1.56MB", storage.getSummary().toString());
		older.onPreferenceTreeClick(older.getPreferenceScreen(), storage);
		// Total is 4096000 bytes, or 3.906 MB, and used is 600 blocks, 2457600 bytes, or 2.343 MB.
		// Both are cut to two decimals.
		assertEquals("总共: 3.90MB / 已使用: 2.34MB", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		File kept = new File(app.getFilesDir(), "kept.txt");
		assertTrue(kept.createNewFile());
		// The clean row reports the click as handled and deletes the file placed in the files dir.
		assertTrue(older.onPreferenceTreeClick(older.getPreferenceScreen(), older.findPreference("key_clean_storage")));
		assertFalse(kept.exists());
		assertEquals("本地缓存已经清理", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		String[][] pages = { { "key_about_us", "http://m.club.example/m/service/about" },
				{ "key_report_comment", "http://m.club.example/m/service/report" } };
		for (String[] page : pages) {
			older.onPreferenceTreeClick(older.getPreferenceScreen(), older.findPreference(page[0]));
			Intent intent = shadowOf(older).getNextStartedActivity();
			assertEquals(DefaultActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(page[1], intent.getStringExtra("openUrl"));
			// Each page opens DefaultActivity with the REORDER_TO_FRONT flag, so an open instance
			// is brought forward instead of stacked.
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		}
	}
}
