package cn.prisator.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.prisator.app.javascript.JSInterface;
import cn.prisator.app.user.User;
import cn.prisator.app.util.CropGallery;
import cn.prisator.app.util.UploadFileToPHP;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * HtmlActivity类主要用来供开发人员使用html5开发集成到app内页面
 */
public class HtmlActivity extends Activity {
	private Context context;
	private TextView tvTitle = null, rTitle = null;
	private ImageButton btnRightOpt = null, btnLeftBack = null, btnNight = null;
	private String url, title, type, _initUrl;
	private WebView wv;
	private Bitmap bitmap;
	//1.选择图库相册 2.调用系统裁剪程序
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	private ValueCallback<Uri> mUploadMessage;
	private SharedPreferences preferences;
	private final static String SETTING_FILE_NAME = "PrisaTor_setting";
	private Handler homeActivityHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_html);
		// Stored so anonymous listeners and the preference helpers can use the activity as
		// Context.
		context = this;
		//从intent读取数据
		getDataFromIntent();
		//初始化数据
		initData();
		//初始化头部
		initTitleBar();
		//初始化html
		initWebView();
		//设置标题
		setTitle();
		//设置夜间模式
		initNightStyle();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void initNightStyle(){
		// Builds today's 06:00:00 and 20:00:00 in the default time zone to compare against the
		// current time.
		Date curDate = null, startDate = null, endDate = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			curDate = new Date(System.currentTimeMillis());
			String dateStr = formatter.format(curDate);
			SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startTime = dateStr + " 06:00:00";
			String endTime  = dateStr + " 20:00:00";
			startDate = format.parse(startTime);
			endDate = format.parse(endTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		 
		// Returns early when the current time lies from 06:00 to 20:00 inclusive; at 14:30 the
		// button stays as the layout left it, at 21:00 the setup below runs.
		if(!(curDate.getTime() < startDate.getTime() || curDate.getTime() > endDate.getTime())){
			return;
		}
		// Unset keys read as "false", so the button appears only after "open_night_sytle" is
		// stored as "1"; for pages other than homepage the visibility is left unchanged.
		if(getPreferences("open_night_sytle").equals("1")){
			if(type!=null && type.equals("homepage")){
				btnNight.setVisibility(View.VISIBLE);
				if(getPreferences("night_sytle").equals("1")){
					 btnNight.setImageResource(R.drawable.ic_night_off);
				}else{
					 btnNight.setImageResource(R.drawable.ic_night_on);
				}
			}
		}else{
			btnNight.setVisibility(View.GONE);
		}
	}
	
	private void initData() {
		// Remembered so shouldOverrideUrlLoading can tell the starting page from links that open
		// elsewhere.
		_initUrl = this.url;
	}
	
	/**
	 * 设置标题以及各按钮的监听
	 */
	private void setTitle(){
		tvTitle.setText(title);
		if(type!=null && type.equals("homepage")){
			btnRightOpt.setImageResource(R.drawable.search);
		}
		if(type!=null && type.equals("personal")){
			btnRightOpt.setVisibility(View.GONE);//隐藏搜索按钮
			rTitle.setVisibility(View.VISIBLE);//显示设置按钮
		}
		// Any type other than the three tab types gets a different back icon.
		if(!type.equals("homepage") && !type.equals("category") && !type.equals("personal")){
			btnLeftBack.setImageResource(R.drawable.top_back_off);
		}
		rTitle.setOnClickListener(new View.OnClickListener() {//设置按钮点击事件
					public void onClick(View v) {
						Intent intent = new Intent(context,SettingActivity.class);
						startActivity(intent);
					}
		});
		btnRightOpt.setOnClickListener(new View.OnClickListener() {//搜索按钮点击事件
			public void onClick(View v) {
				Intent intent = new Intent(context,SearchActivity.class);
				startActivity(intent);
			}
		});
		
		btnNight.setOnClickListener(new View.OnClickListener() {//切换夜间模式按钮点击事件
			@Override
			public void onClick(View view) {
				// The handler is fetched on each click, so it is whatever HomeActivity last
				// registered with MetaData.
				homeActivityHandler = MetaData.getInstance().getHomeActivityHandler();
				//开关
				if(getPreferences("night_sytle").equals("1")){
					setPreferences("night_sytle", "0");
        			btnNight.setImageResource(R.drawable.ic_night_on);
					Message message = Message.obtain();
					message.what = 1;
					message.obj = "night";
					homeActivityHandler.sendMessage(message);
				}else{
					setPreferences("night_sytle", "1");
        			btnNight.setImageResource(R.drawable.ic_night_off);
					Message message = Message.obtain();
					message.what = 1;
					message.obj = "day";
					homeActivityHandler.sendMessage(message);
				}
			}
		});
		
		btnLeftBack.setOnClickListener(new View.OnClickListener() {//标题栏返回按钮点击
			public void onClick(View v) {
				// Routes through onKeyDown, so the button goes back in WebView history or finishes
				// the activity.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
			}
		});
	}
	
	//读取上个intent中的参数:url,title,type
	private void getDataFromIntent(){
		Intent intent = getIntent();
		this.url = intent.getStringExtra("url");
		this.title = intent.getStringExtra("title");
		this.type = intent.getStringExtra("type");
	}
	
	///////////////////////////开始初始化html组件///////////////////////////////////
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "SdCardPath" })
	protected void initWebView() {
		wv = (WebView) findViewById(R.id.webview);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		WebSettings settings = wv.getSettings();
		//隐藏webview缩放按钮
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setDisplayZoomControls(false);
		//设置webview支持javascript脚本
		settings.setJavaScriptEnabled(true);
		//开启DOM storage API功能
        settings.setDomStorageEnabled(true);
		//设置缓存
		settings.setAppCacheMaxSize(1024*1024*8);
		String appCachePath=getApplicationContext().getCacheDir().getAbsolutePath();
		settings.setAppCachePath(appCachePath);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");
		//添加JavaScript调用接口--本地类，只给本站页面
		if (User.isSiteUrl(url)) wv.addJavascriptInterface(new JSInterface(this), "prisator");
		
		wv.setWebChromeClient(new MyWebChromeClient());
		wv.setWebViewClient(new MyWebViewClient(this));
		// Every load, here and in shouldOverrideUrlLoading, passes the url through
		// User.wrapperUrl.
		wv.loadUrl(User.wrapperUrl(url));
	}
	
	//webview事件监听
	private class MyWebViewClient extends WebViewClient {
		public MyWebViewClient(Context context){
		};
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			//停止load、清空view、显示默认页面
			view.stopLoading();
			view.clearView();
			// The error is handed to objHandler with what = 1, which toasts and loads the bundled
			// default page.
			Message msg  = objHandler.obtainMessage();
			msg.what = 1;
			objHandler.sendMessage(msg);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		};

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		};

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.equals(_initUrl)  && !url.startsWith("file:///") ) {
					Intent itArticle = new Intent(HtmlActivity.this, ArticleActivity.class);
					itArticle.putExtra("url", User.wrapperUrl(url));
					itArticle.putExtra("title", "体育圈子");
					itArticle.putExtra("type", "xxx");
					startActivity(itArticle);
			}else{
				//加载即将打开的页面
				view.loadUrl(User.wrapperUrl(url));
			}
			return true;
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			// Only the first callback is kept; later calls reuse the stored one while it is set.
			if(mUploadMessage == null){
				mUploadMessage = uploadMsg;
			}
			startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PHOTO_REQUEST_GALLERY);
		}

		/**
		 * The one- and three-argument overloads forward to the two-argument version, so every
		 * variant launches the same image picker.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}
	}

	
	
	///////////////////////////结束初始化html组件///////////////////////////////////
	
	
	/**
	 * 初始化头部标题
	 */
	@SuppressLint("CutPasteId")
	private void initTitleBar(){
		//获得图形控件
		tvTitle = (TextView)findViewById(R.id.bar_title_center_text);			//标题
		btnRightOpt = (ImageButton)findViewById(R.id.bar_title_right_button);	//搜索
		rTitle = (TextView)findViewById(R.id.bar_title_right_text);				//设置
		btnLeftBack = (ImageButton)findViewById(R.id.bar_title_left_button);	//返回
		btnNight = (ImageButton)findViewById(R.id.bar_title_night);				//切换夜间模式
	}
	
	//webview相册
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result goes to CropGallery.crop; a null intent, as on cancel, is ignored.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				// 得到图片的全路径
				Uri uri = data.getData();
				CropGallery.crop(HtmlActivity.this, uri);
			}
		} else if (requestCode == PHOTO_REQUEST_CUT) {
			try {
				// The crop result's "data" bitmap is uploaded with the WebView; any failure,
				// including a null intent, is only printed.
				bitmap = data.getParcelableExtra("data");
				UploadFileToPHP uploadFileToPHP = new UploadFileToPHP();
				uploadFileToPHP.uploadFile(context, bitmap, wv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public File saveMyBitmap(Bitmap bitmap,String bitName) throws IOException{
		// Writes into a "prisator" folder under MetaData's SD path, replacing any earlier tmp.png,
		// and returns that file.
		File files = new File(MetaData.getInstance().getSDPATH()+"prisator"); // 文件夹放在SD卡
		if(!files.exists()) // 如果文件夹不存在
			files.mkdirs(); // 创建文件夹
		File f = new File(MetaData.getInstance().getSDPATH()+"prisator"
				+ File.separator + "tmp.png");
		if (f.exists()) {
			f.delete();
		}
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}
	
	/**
	 * Runs the error fallback on the main thread: a short toast, then the bundled default page.
	 */
	private Handler objHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				Toast.makeText(HtmlActivity.this.context,"加载失败",Toast.LENGTH_SHORT).show();
				wv.loadUrl("file:///android_asset/html/default.html");
			}
		}
	};
	
	private void setPreferences(String key,String value){
		// commit writes the private settings file synchronously before returning.
		preferences = context.getSharedPreferences(SETTING_FILE_NAME,Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);
        editor.commit();
	}
	
	/**
	 * 从缓存中读取数据
	 * @param key
	 * @return
	 */
	private String getPreferences(String key){
		preferences = context.getSharedPreferences(SETTING_FILE_NAME,Activity.MODE_PRIVATE);
		// "false" is returned for missing keys, so checks against "1" fail until the key is set.
		return preferences.getString(key, "false");
	}

	@Override
	public void onResume(){
		super.onResume();
		//回显 用户登录状态
		if(User.isUcenterDataDirty()){
			String sUrl = wv.getOriginalUrl();
			if(sUrl!=null && sUrl.indexOf("/ucenter/")>0){
				wv.reload();
			}
		}
		//设置夜间模式
		initNightStyle();
	}
	
	//   返回键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With WebView history the back key steps back and is consumed; without it the activity
		// finishes and the event still reaches the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			//返回上一页面
			wv.goBack();
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
