/*
 * Hosts a WebView that shows the page passed in the launching intent's "url" extra and lets the
 * user run keyword searches, with four sort orders, against a fixed search endpoint. onCreate
 * wires the title bar, then the WebView, then fetches the WindowManager that night() and day() use
 * to add or remove a dimming overlay window. Every search and sort choice goes through doSearch,
 * which rewrites url and _initUrl so that a link to the current page reloads in place while other
 * links open ArticleActivity. The status and pop_status fields carry search and sort state between
 * listeners, and onResume and onPause re-apply or remove the overlay based on the clock and stored
 * settings.
 */
package cn.prisator.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.prisator.app.javascript.JSInterface;
import cn.prisator.app.user.User;
import cn.prisator.app.util.DensityUtil;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SearchActivity extends Activity {

	/**
	 * URL the WebView treats as its own page: shouldOverrideUrlLoading reloads it in place instead
	 * of opening ArticleActivity. It starts as the intent URL and is replaced by each search URL.
	 */
	private String _initUrl;
	private String url;
	private Context context;
	/**
	 * Selected sort entry in the popup, 1 to 4, matching the llayout01 to llayout04 rows.
	 * setPopImagerView reads it to decide which check image to show.
	 */
	private int pop_status = 1;
	private View popupView = null;
	private ImageButton btnLeftBack = null;
	private ImageButton btnRightOpt = null;
	private EditText sKey = null;
	private TextView rTitle = null;
	private LinearLayout back_layout = null;

	private static final String SETTING_FILE_NAME = "PrisaTor_setting";
	private SharedPreferences preferences;

	/**
	 * 0 until a search has run, then 1. The search box's focus listener uses it to decide whether
	 * the sort button reappears when the box loses focus.
	 */
	private int status = 0;
	private WindowManager mWindowManager;

	private WebView wv;

	/**
	 * Overlay view created once and reused, so day() can remove the same instance that night()
	 * added.
	 */
	private View mNightView = null;

	@SuppressLint("HandlerLeak")
	private Handler objHandler = new Handler() {
		// Message 1 is posted by MyWebViewClient.onReceivedError: it shows a failure toast and
		// replaces the page with the bundled default HTML.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
				wv.loadUrl("file:///android_asset/html/default.html");
				break;
			}
		}
	};

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_search);

		context = this;

		// initIntentData must run before initWebView, which reads url both to decide on the
		// JavaScript interface and to load the first page.
		initIntentData();
		initTitleBar();

		initWebView();
		mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
	}

	@SuppressLint("InlinedApi")
	public void night() {
		// Overlay window covering the whole screen. Because it is neither touchable nor focusable,
		// taps pass through to the activity beneath, and its translucent pixel format lets the
		// page show through the dark tint.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.BOTTOM;
		lp.y = 0;
		if (mNightView == null) {
			mNightView = new TextView(this);
			// 0x99000000 is ARGB: black with partial alpha, so the page stays visible but darker.
			mNightView.setBackgroundColor(0x99000000);
		}
		// Any failure is ignored, including adding the overlay while it is already attached.
		try {
			mWindowManager.addView(mNightView, lp);
		} catch (Exception e) {

		}

	}

	/**
	 * Removing an overlay that was never added, or is null, throws; the exception is swallowed, so
	 * day() can be called at any time.
	 */
	public void day() {
		try {
			mWindowManager.removeView(mNightView);
		} catch (Exception e) {
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

	}

	private class MyWebViewClient extends WebViewClient {

		public MyWebViewClient(Context context) {

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			view.stopLoading(); // 停止加载
			view.clearView(); // 清屏

			// Error handling is handed to objHandler rather than done here; message 1 shows the
			// toast and loads the local fallback page.
			Message msg = objHandler.obtainMessage();
			msg.what = 1;
			objHandler.sendMessage(msg);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			System.out.println("shouldOverrideUrlLoading::" + url);
			// The starting or search URL, and any local file URL, stay in this WebView after
			// passing through User.wrapperUrl. Every other link opens ArticleActivity with the
			// wrapped URL and fixed title and type extras.
			if (url.equals(_initUrl) || url.startsWith("file:///")) {
				view.loadUrl(User.wrapperUrl(url));
			} else {
				// 否则就认为是视图的跳转
				Intent itArticle = new Intent(SearchActivity.this, ArticleActivity.class);
				itArticle.putExtra("url", User.wrapperUrl(url));
				itArticle.putExtra("title", "体育圈子");
				itArticle.putExtra("type", "xxx");
				startActivity(itArticle);
			}
			// Returning true means the WebView does not load the URL itself in either branch;
			// loading happens only through the explicit loadUrl or the new activity above.
			return true;
		}
	}

	/**
	 * 初始化数据
	 */
	protected void initIntentData() {
		// May be null when the extra is absent. initWebView then skips loading and still adds the
		// JavaScript interface.
		url = getIntent().getStringExtra("url");
		_initUrl = url;
	}

	@SuppressLint({ "NewApi", "SdCardPath", "SetJavaScriptEnabled" })
	protected void initWebView() {
		wv = (WebView) findViewById(R.id.webview);
		// 设置右侧滚动条不显示
		wv.setVerticalScrollBarEnabled(false);
		// 设置底部滚动条不显示
		wv.setHorizontalScrollBarEnabled(false);
		// Disables zoom, enables JavaScript, DOM storage and an 8 MB app cache in the app cache
		// directory. The "prisator" JavaScript interface is added only when the intent URL is
		// empty or User.isSiteUrl accepts it; the check runs once here, not again for later
		// searches.
		WebSettings settings = wv.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		settings.setAppCachePath(appCachePath);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");
		// 本地接口只给本站页面
		if (TextUtils.isEmpty(url) || User.isSiteUrl(url)) wv.addJavascriptInterface(new JSInterface(this), "prisator");
		wv.setWebChromeClient(new MyWebChromeClient());
		wv.setWebViewClient(new MyWebViewClient(this));

		// With no intent URL nothing is loaded until the user searches.
		if (!TextUtils.isEmpty(url)) {
			wv.loadUrl(User.wrapperUrl(url));
		}
	}

	/**
	 * sortBy is appended as the sort parameter; the default order passes "", giving "&sort=" with
	 * no value.
	 */
	private void doSearch(String sortBy) {

		String word = sKey.getText().toString();
		if (TextUtils.isEmpty(word)) {
			Toast.makeText(context, "请填写搜索关键词", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// UTF-8 URL encoding, so "a b" becomes "a+b" in the query.
				word = URLEncoder.encode(word, "UTF-8");
				// Updating _initUrl means links to this search page are reloaded in the WebView by
				// shouldOverrideUrlLoading instead of opening ArticleActivity.
				_initUrl = "http://m.playground.example/m/search?key=" + word + "&sort=" + sortBy;
				url = _initUrl;
				wv.loadUrl(url);

				// From now on, losing focus shows the sort button; clearFocus then hides the
				// search text and reveals that button directly.
				status = 1;

				sKey.clearFocus();
				rTitle.setVisibility(View.GONE);
				btnRightOpt.setVisibility(View.VISIBLE);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 初始化标题栏
	 */
	@SuppressLint("CutPasteId")
	private void initTitleBar() {

		// Inflated once and reused by every PopupWindow that showPopupWindow creates, so its
		// check-image state persists between openings.
		popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop, null);

		btnRightOpt = (ImageButton) findViewById(R.id.bar_search_right_button);
		btnLeftBack = (ImageButton) findViewById(R.id.bar_search_left_button);
		rTitle = (TextView) findViewById(R.id.bar_search_right_text);
		sKey = (EditText) findViewById(R.id.search_key);

		back_layout = (LinearLayout) findViewById(R.id.bar_search_left_layout);

		back_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both back controls route through onKeyDown with KEYCODE_BACK, which finishes the
				// activity.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.KEYCODE_BACK, 0));
			}
		});

		btnLeftBack.setImageResource(R.drawable.top_back_off);

		rTitle.setVisibility(View.VISIBLE);
		sKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While typing, the search text button is shown and the sort button hidden. On
				// focus loss the text is hidden and the sort button appears only if a search has
				// already run (status 1).
				if (hasFocus == true) {
					rTitle.setVisibility(View.VISIBLE);
					btnRightOpt.setVisibility(View.GONE);
				} else {
					if (status == 0) {
						rTitle.setVisibility(View.GONE);
						btnRightOpt.setVisibility(View.GONE);
					} else {
						rTitle.setVisibility(View.GONE);
						btnRightOpt.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		/**
		 * 用户搜索回车事件监听
		 */
		sKey.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter triggers a search, so one press does not search
				// twice.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					System.out.println("PRISATOR|:消息处理了：" + status);
					doSearch("");
				}
				// Returning false leaves the event unconsumed, so the EditText still receives its
				// normal Enter handling.
				return false;
			}
		});

		/**
		 * 用户搜索文字监听
		 */
		rTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch("");
			}
		});

		/**
		 * 排序按钮监听
		 */
		btnRightOpt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupWindow(v);
			}
		});

		/**
		 * 后退按钮监听
		 */
		btnLeftBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.KEYCODE_BACK, 0));
			}
		});

	}

	/**
	 * 打开菜单
	 * 
	 * @param parent
	 */
	private void showPopupWindow(View parent) {
		// A new 150 x 180 dp focusable popup is built on each call. It is shown below the sort
		// button, shifted 120 dp left so it stays on screen.
		final PopupWindow mPopupWindow = new PopupWindow(popupView, DensityUtil.dip2px(this, 150),
				DensityUtil.dip2px(this, 180), true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 显示在指定布局的下方
		mPopupWindow.showAsDropDown(parent, -DensityUtil.dip2px(this, 120), 0);

		// Each row runs doSearch with its sort key, records its number in pop_status, refreshes
		// the check images and dismisses this popup. The listeners are re-attached on every
		// opening so they close the newest PopupWindow.
		RelativeLayout llayout01 = (RelativeLayout) popupView.findViewById(R.id.llayout01);
		llayout01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), "默认排序", Toast.LENGTH_SHORT).show();

				doSearch("");

				pop_status = 1;
				setPopImagerView(popupView);

				mPopupWindow.dismiss();
			}
		});

		RelativeLayout llayout02 = (RelativeLayout) popupView.findViewById(R.id.llayout02);
		llayout02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), "按热度排序", Toast.LENGTH_SHORT).show();

				doSearch("countsLike_desc");

				pop_status = 2;
				setPopImagerView(popupView);

				mPopupWindow.dismiss();
			}
		});

		RelativeLayout llayout03 = (RelativeLayout) popupView.findViewById(R.id.llayout03);
		llayout03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), "价格由低到高", Toast.LENGTH_SHORT).show();

				doSearch("price_asc");

				pop_status = 3;
				setPopImagerView(popupView);

				mPopupWindow.dismiss();
			}
		});

		RelativeLayout llayout04 = (RelativeLayout) popupView.findViewById(R.id.llayout04);
		llayout04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), "价格由高到低", Toast.LENGTH_SHORT).show();

				doSearch("price_desc");

				pop_status = 4;
				setPopImagerView(popupView);

				mPopupWindow.dismiss();
			}
		});

	}

	/**
	 * 排序列表切换
	 * 
	 * @param view
	 */
	protected void setPopImagerView(View view) {
		// Shows exactly one of the four check images. pop_status 1 to 3 select images 1 to 3, and
		// any other value falls to image 4.
		ImageView image1 = (ImageView) view.findViewById(R.id.imageView1);
		ImageView image2 = (ImageView) view.findViewById(R.id.imageView2);
		ImageView image3 = (ImageView) view.findViewById(R.id.imageView3);
		ImageView image4 = (ImageView) view.findViewById(R.id.imageView4);

		if (pop_status == 1) {
			image1.setVisibility(View.VISIBLE);
			image2.setVisibility(View.GONE);
			image3.setVisibility(View.GONE);
			image4.setVisibility(View.GONE);
		} else if (pop_status == 2) {
			image1.setVisibility(View.GONE);
			image2.setVisibility(View.VISIBLE);
			image3.setVisibility(View.GONE);
			image4.setVisibility(View.GONE);
		} else if (pop_status == 3) {
			image1.setVisibility(View.GONE);
			image2.setVisibility(View.GONE);
			image3.setVisibility(View.VISIBLE);
			image4.setVisibility(View.GONE);
		} else {
			image1.setVisibility(View.GONE);
			image2.setVisibility(View.GONE);
			image3.setVisibility(View.GONE);
			image4.setVisibility(View.VISIBLE);
		}

	}

	@SuppressLint("SimpleDateFormat")
	private void initNightStyle() {
		Date sysDate = null;
		Date beginDate = null;
		Date endDate = null;
		try {
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
			// The 06:00 and 20:00 bounds are built by formatting today's date and appending the
			// clock time, then parsing back in the device's default time zone.
			sysDate = new Date(System.currentTimeMillis());
			String sysDateStr = simpleDate.format(sysDate);

			SimpleDateFormat simpleDate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String beginDateStr = sysDateStr + " 06:00:00";
			String endDateStr = sysDateStr + " 20:00:00";
			beginDate = simpleDate1.parse(beginDateStr);
			endDate = simpleDate1.parse(endDateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Night hours are before 06:00 or after 20:00 today. In that case, with open_night_sytle
		// set to "1", a night_sytle of "1" removes the overlay and anything else adds it.
		if (sysDate.getTime() < beginDate.getTime() || sysDate.getTime() > endDate.getTime()) {

			if (getPreferences("open_night_sytle").equals("1")) {
				if (getPreferences("night_sytle").equals("1")) {
					day();
				} else {
					night();
				}
			}
		}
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
		// The preference file is fetched on each call; commit writes the change synchronously
		// before returning.
		preferences = getApplicationContext().getSharedPreferences(SETTING_FILE_NAME, Activity.MODE_PRIVATE);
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
		preferences = getApplicationContext().getSharedPreferences(SETTING_FILE_NAME, Activity.MODE_PRIVATE);
		// A missing key returns "false", so the equals("1") checks treat unset settings as off.
		return preferences.getString(key, "false");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluates the overlay each time the screen returns, because onPause always removes
		// it.
		initNightStyle();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 移除夜间遮罩层，onResume时按时间重新添加
		day();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按返回键时关闭页面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After finishing, the call still goes to super.onKeyDown, whose return value is
			// passed back to the caller.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
