/*
 * Settings screen that binds two sliding switches to keys in the "PrisaTor_setting" preference
 * file, shows the app's storage size, and handles back, cache clearing, update checks, feedback
 * and about through one onClick switch. onCreate must call initwidget before SetOnChangedListener,
 * which attaches listeners to the switch fields and also looks up clear_text; initData then
 * restores switch states and starts the asynchronous size query whose result is written to
 * clear_text. The size arrives on PkgSizeObserver, is posted to mHandler, and is formatted by
 * formatFileSize. The night overlay follows the same pattern as the search screen: onResume
 * applies it by time and settings, and onPause removes it.
 */
package cn.prisator.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.prisator.app.util.CleanLocalCache;
import cn.prisator.app.util.SlidButton;
import cn.prisator.app.util.UpdateManager;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingActivity extends Activity implements Handler.Callback,
		View.OnClickListener {

	private static final String SETTING_FILE_NAME = "PrisaTor_setting";//存储文件名
	/**
	 * Bundle key under which PkgSizeObserver passes the PackageStats to mHandler.
	 */
	private static final String ATTR_PACKAGE_STATS = "PackageStats";//应用缓存大小
	private Context context = null;
	private SlidButton push_slibtn = null;
	private SlidButton night_slibtn = null;
	private static SharedPreferences preferences;
	private TextView clear_text = null;
	private WindowManager mWindowManager;
	private View mNightView = null;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Message 1 carries the size query result. The label shows the formatted sum of data and
		// cache bytes, or becomes empty when no stats were delivered.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String infoString = "";
				PackageStats newPs = msg.getData().getParcelable(
						ATTR_PACKAGE_STATS);
				if (newPs != null) {
					infoString += formatFileSize(newPs.dataSize + newPs.cacheSize);
				}
				clear_text.setText(infoString);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_setting);
		context = this;
		initwidget();
		SetOnChangedListener();
		initData();
		mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
	}

	private void initData() {
		// Keys hold the strings "1" or "0". A missing key reads as "false", leaving the switch in
		// its default state.
		if (getPreferences("stop_push").equals("1")) {
			push_slibtn.setNowChoose(true);
		}

		if (getPreferences("open_night_sytle").equals("1")) {
			night_slibtn.setNowChoose(true);
		}
		/**
		 * 获取缓存大小
		 */
		this.getpkginfo("cn.prisator.app");
	}

	@SuppressLint("InlinedApi")
	public void night() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.BOTTOM;
		lp.y = 0;
		if (mNightView == null) {
			mNightView = new TextView(this);
			mNightView.setBackgroundColor(0x99000000);
		}
		try {
			// Adding an overlay that is already attached throws; the exception is ignored, so
			// repeated calls leave a single overlay.
			mWindowManager.addView(mNightView, lp);
		} catch (Exception e) {

		}

	}

	public void day() {
		try {
			mWindowManager.removeView(mNightView);
		} catch (Exception e) {
		}
	}

	private void SetOnChangedListener() {
		findViewById(R.id.login_bar_title_back).setOnClickListener(this);
		findViewById(R.id.setting_clear).setOnClickListener(this);
		findViewById(R.id.setting_update).setOnClickListener(this);
		findViewById(R.id.setting_feedback).setOnClickListener(this);
		findViewById(R.id.setting_about).setOnClickListener(this);
		clear_text = (TextView) findViewById(R.id.setting_clear_title);
		// Switching push on stores "1" under stop_push and calls JPushInterface.resumePush;
		// switching it off stores "0" and calls stopPush. initData reads the same "1" to show the
		// switch on.
		push_slibtn.SetOnChangedListener(new SlidButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean checkState) {
				if (checkState) {
					setPreferences("stop_push", "1");
					/**
					 * 开启消息推送接口
					 */
					JPushInterface.resumePush(getApplicationContext());
				} else {
					setPreferences("stop_push", "0");
					/**
					 * 关闭消息推送接口
					 */
					JPushInterface.stopPush(getApplicationContext());
				}
			}
		});
		night_slibtn.SetOnChangedListener(new SlidButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean checkState) {
				// Turning the night switch on applies the overlay only if initNightStyle finds the
				// clock outside 06:00 to 20:00; turning it off removes any overlay at once.
				if (checkState) {
					setPreferences("open_night_sytle", "1");
					initNightStyle();
				} else {
					setPreferences("open_night_sytle", "0");
					day();
				}
			}
		});
	}

	private void initwidget() {
		push_slibtn = (SlidButton) findViewById(R.id.setting_push_slidbtn);
		night_slibtn = (SlidButton) findViewById(R.id.setting_night_slidbtn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_bar_title_back:
			finish();
			break;
		case R.id.setting_clear:
			new AlertDialog.Builder(this)
					.setTitle("缓存清理")
					.setMessage("清理缓存会删除您本地存储的所有信息，您确认要清理缓存吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The label is set to formatFileSize(0), i.e. "0B", rather
									// than re-measured after cleaning.
									CleanLocalCache.cleanApplicationData(context);
									clear_text
											.setText(SettingActivity
													.formatFileSize(0));
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;
		case R.id.setting_update:
			//版本更新管理接口
			UpdateManager uptMgr = new UpdateManager(this);
			uptMgr.checkUpdate();
			break;
		case R.id.setting_feedback:
			Intent intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("url", "http://m.playground.example/m/service/report");
			intent.putExtra("title", "意见反馈");
			intent.putExtra("type", "feedback");
			startActivity(intent);
			break;
		case R.id.setting_about:
			Intent intent1 = new Intent(this, HtmlActivity.class);
			intent1.putExtra("url", "http://m.playground.example/m/service/about");
			intent1.putExtra("title", "关于我们");
			intent1.putExtra("type", "about");
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void initNightStyle() {
		Date sysDate = null;
		Date beginDate = null;
		Date endDate = null;
		try {
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
			// Today's date is formatted and combined with 06:00:00 and 20:00:00, then parsed in
			// the default time zone to get today's bounds.
			sysDate = new Date(System.currentTimeMillis());
			String sysDateStr = simpleDate.format(sysDate);

			SimpleDateFormat simpleDate1 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String beginDateStr = sysDateStr + " 06:00:00";
			String endDateStr = sysDateStr + " 20:00:00";
			beginDate = simpleDate1.parse(beginDateStr);
			endDate = simpleDate1.parse(endDateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Outside those bounds, with open_night_sytle set to "1", a night_sytle of "1" removes the
		// overlay and any other value adds it.
		if (sysDate.getTime() < beginDate.getTime()
				|| sysDate.getTime() > endDate.getTime()) {

			if (getPreferences("open_night_sytle").equals("1")) {
				if (getPreferences("night_sytle").equals("1")) {
					day();
				} else {
					night();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initNightStyle();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 移除夜间遮罩层，onResume时按时间重新添加
		day();
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}


	/**
	 * 存储配置
	 * 
	 * @param key
	 *            配置名
	 * @param data
	 *            配置值
	 */
	private void setPreferences(String key, String data) {
		// The preference file is looked up on each call through context, which onCreate sets, so
		// these helpers work only after onCreate.
		preferences = context.getSharedPreferences(SETTING_FILE_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, data);
		editor.commit();
	}

	/**
	 * 获取配置
	 * 
	 * @param key
	 *            配置名称
	 * @return
	 */
	private String getPreferences(String key) {
		preferences = context.getSharedPreferences(SETTING_FILE_NAME,
				Activity.MODE_PRIVATE);
		// A missing key yields "false", which never equals "1".
		return preferences.getString(key, "false");
	}

	/**
	 * 获取应用缓存
	 * 
	 * @param pkg
	 */
	public void getpkginfo(String pkg) {
		// getPackageSizeInfo is looked up by reflection with (String, IPackageStatsObserver). Any
		// failure is ignored, leaving clear_text as it was, and a success answers later through
		// PkgSizeObserver.
		PackageManager pm = this.getPackageManager();
		try {
			Method getPackageSizeInfo = pm.getClass().getMethod(
					"getPackageSizeInfo", String.class,
					IPackageStatsObserver.class);
			getPackageSizeInfo.invoke(pm, pkg, new PkgSizeObserver());
		} catch (Exception ex) {
		}
	}


	/**
	 * 格式化大小
	 * @param length
	 * @return
	 */
	public static String formatFileSize(long length) {
		String result = null;
		int sub_string = 0;
		// Thresholds are 1024, 1024^2 and 1024^3 bytes. The quotient gets "000" appended, then is
		// cut two characters past the decimal point: 1536 gives 1.5, so "1.5000" is cut to
		// "1.50KB". Below 1024 the raw count is used, so 0 gives "0B".
		if (length >= 1073741824) {
			sub_string = String.valueOf((float) length / 1073741824).indexOf(
					".");
			result = ((float) length / 1073741824 + "000").substring(0,
					sub_string + 3) + "GB";
		} else if (length >= 1048576) {
			sub_string = String.valueOf((float) length / 1048576).indexOf(".");
			result = ((float) length / 1048576 + "000").substring(0,
					sub_string + 3) + "MB";
		} else if (length >= 1024) {
			sub_string = String.valueOf((float) length / 1024).indexOf(".");
			result = ((float) length / 1024 + "000").substring(0,
					sub_string + 3) + "KB";
		} else if (length < 1024)
			result = Long.toString(length) + "B";
		return result;
	}

	class PkgSizeObserver extends IPackageStatsObserver.Stub {
		/***
		 * 回调函数，
		 * 
		 * @param pStats
		 *            ,返回数据封装在PackageStats对象中
		 */
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {

			// The result is forwarded as message 1 to mHandler, which updates clear_text on the
			// thread that created the handler, the main thread for this activity field. The
			// PackageStats is sent even when succeeded is false.
			Message msg = mHandler.obtainMessage(1);
			Bundle data = new Bundle();
			data.putParcelable(ATTR_PACKAGE_STATS, pStats);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
}
