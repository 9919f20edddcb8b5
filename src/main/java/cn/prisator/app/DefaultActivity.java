/*
 * Hosts the app's home page, a fixed mobile URL, in a WebView and shows a loading view while each
 * page loads. Once the home URL finishes, the image view is hidden and the WebView revealed.
 * onCreate runs init before initWebView because the page callbacks use the image view that init
 * finds. Back on the home URL finishes the activity, and elsewhere it walks the WebView history.
 * An "openUrl" extra is loaded once in onResume, and onNewIntent stores each new intent so a
 * relaunch with a fresh extra is picked up.
 */
package cn.prisator.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class DefaultActivity extends Activity {
	private WebView webview;
	private Notification notification;

	private int nfId = 0;
	private long exitTime = 0; // 程序退出时间
	private NotificationManager manager = null;
	private Map<String, ProgressBar> ProgressBars = new HashMap<String, ProgressBar>();
	private Map<String, Notification> Notifications = new HashMap<String, Notification>();
	private Map<String, Integer> notificationIds = new HashMap<String, Integer>();
	private Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
	private Context context = null;
	private View emptyDownload = null;
	private ImageView image = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("MarketDEBUG", "DefaultActivity onCreate");

		setContentView(R.layout.activity_main);

		emptyDownload = findViewById(R.id.empty_loading);

		init();
		initWebView();
	}

	private void initWebView() {
		webview = (WebView) findViewById(R.id.main_webview);
		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Shown at every page start and hidden again in onPageFinished.
				emptyDownload.setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				emptyDownload.setVisibility(View.GONE);
				
				// Exact string match: the home URL with a trailing slash or a query string leaves
				// the image in place.
				if (url.equals("http://m.app-host.example/m")) {
					image.setVisibility(View.GONE);
					webview.setVisibility(View.VISIBLE);
				}
			}
		});

		WebSettings websettings = webview.getSettings();
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setJavaScriptEnabled(true);
		websettings.setDomStorageEnabled(true);
		// 1024 * 1024 * 8 = 8,388,608 bytes of application cache in the app's cache directory.
		websettings.setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		websettings.setAppCachePath(appCachePath);
		websettings.setAllowFileAccess(true);
		websettings.setAppCacheEnabled(true);
		websettings.setDatabasePath("/data/data/"
				+ webview.getContext().getPackageName() + "/databases/");

		webview.loadUrl("http://m.app-host.example/m");
	}

	private void init() {
		context = getWindow().getContext();
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		MetaData.getInstance().setSDPATH();

		image = (ImageView) findViewById(R.id.main_image);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checked first, so the home page closes the activity even when there is history behind
		// it. getUrl is null before any page has loaded, hence the null test.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.getUrl() != null
				&& webview.getUrl().equals("http://m.app-host.example/m")) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Reached only without history, and only for ACTION_DOWN. Every other key goes to the
			// default handling, while the handled back cases return true.
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public void setNotification(String appName, int notificationid, String urlstr) {
	}

	private void exitApp() {
		new AlertDialog.Builder(this)
				.setTitle("系统提示")
				.setMessage("是否退出应用？")
				.setPositiveButton("确定",

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the user to the home screen, calls the lifecycle methods directly
						// and then ends the process with System.exit(0).
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						onPause();
						onDestroy();

						System.exit(0);

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void settingCenter() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("MarketDEBUG", "DefaultActivity onResume");

		// The extra is removed after loading, so returning to this activity does not reload it.
		String openUrl = getIntent().getStringExtra("openUrl");

		if (null != openUrl && openUrl.length() > 0) {
			webview.loadUrl(openUrl);
			// 只打开一次，再回到本页时不重新加载
			getIntent().removeExtra("openUrl");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Without setIntent, getIntent in onResume would keep returning the first launch intent
		// and miss a new "openUrl".
		setIntent(intent);
	}

	@Override
	public void onPause() {

		Log.d("MarketDEBUG", "DefaultActivity onPause");

		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d("MarketDEBUG", "DefaultActivity onStop");

		super.onStop();
	}

	@Override
	public void onDestroy() {

		Log.d("MarketDEBUG", "DefaultActivity onDestroy");

		super.onDestroy();
	}

	private Handler objHandler = new Handler() {
		// Code 1 toggles the loading view: obj "VISIBLE" shows it, and any other string hides it.
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String number = (String) msg.obj;
				if (number.equals("VISIBLE")) {
					emptyDownload.setVisibility(View.VISIBLE);
				} else {
					emptyDownload.setVisibility(View.GONE);
				}
			}
		}
	};

}
