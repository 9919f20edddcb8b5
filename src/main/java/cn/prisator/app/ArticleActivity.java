/*
 * Shows one web page in a WebView between a title bar and a bottom bar for like, share and
 * comment, whose buttons call JavaScript functions of the page. onCreate reads the "url" and
 * "title" extras, builds both bars, configures the WebView and loads the URL through
 * User.wrapperUrl. When the first URL is a site URL per User.isSiteUrl, the page gets a "prisator"
 * JavaScript bridge whose callbacks post messages to objHandler, which updates the like count, the
 * title or shows a fallback page. A semi-black overlay added through the WindowManager darkens the
 * screen; onPause removes it and onResume re-checks the clock.
 */
package cn.prisator.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.prisator.app.user.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ArticleActivity extends Activity {
	private WebView wv;
	private Context context = null;
	/**
	 * First URL this activity opened. It is checked once to decide whether the JavaScript bridge
	 * is installed, and again on each navigation to decide whether off-site links leave this
	 * activity.
	 */
	private String _initUrl;
	private LinearLayout shareBox = null; //底部分享盒子
	private LinearLayout shareBox_left = null; //底部分享盒子
	private LinearLayout shareBox_center = null; //底部分享盒子
	private LinearLayout shareBox_right = null; //底部分享盒子
	private ImageButton btnLeftBack = null; //返回按钮
	private LinearLayout back_layout = null; //返回按钮布局
	private ImageButton btnRightOpt = null; //分享按钮
	private TextView tvTitle = null; //标题
	private TextView tvLike = null;
	private WindowManager mWindowManager; //夜间模式
    private View mNightView = null;
    
	// 夜间模式
	private static final String SETTING_FILE_NAME = "PrisaTor_setting";
	/**
	 * Re-fetched from the context on every setPreferences or getPreferences call rather than kept
	 * from an earlier one.
	 */
	private SharedPreferences preferences;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // On KitKat and later the status and navigation bars are made translucent, so the layout
        // can extend behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); 
    	} 
        
        setContentView(R.layout.activity_article);
        
        context = getWindow().getContext();
        Intent intent = getIntent();
        String openUrl = intent.getStringExtra("url");
        String openWindowTitle = intent.getStringExtra("title");
        String openWindowType = intent.getStringExtra("type");
        // Must be set before initWebView, which reads it to decide on the bridge.
        _initUrl = openUrl;
        
        // Order matters: autoHideShareBoxFromUrl needs btnRightOpt and shareBox from the two init
        // methods, and loadUrl needs wv from initWebView.
        this.initTitleBar();
        this.initBottomButtons();
        this.initWebView();
        // openUrl is used without a null check here and in autoHideShareBoxFromUrl, so the "url"
        // extra is expected to be present.
        autoHideShareBoxFromUrl(openUrl);
        wv.loadUrl(User.wrapperUrl(openUrl));
        
        if(TextUtils.isEmpty(openWindowTitle)){
        	tvTitle.setText(""); 
        }else{
        	tvTitle.setText(openWindowTitle);
        }
        
        // 初始化WindowManager
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }
    
    // 夜间模式
    @SuppressLint("InlinedApi")
	public void night() {
    	
    	// Full-screen application-level overlay that takes neither focus nor touches, so the page
    	// underneath still scrolls and reacts. The translucent format lets the semi-black
    	// background blend over it.
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS 
                | WindowManager.LayoutParams.FLAG_FULLSCREEN 
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        // 遮罩层靠底部对齐
        params.gravity = Gravity.BOTTOM;
        params.y = 0;

        // 创建遮罩层
        if (mNightView == null) {
            // Created once and reused by later calls. 0x99000000 is black with alpha 0x99, which
            // is 153 of 255, about 60% opacity.
            mNightView = new TextView(this);
            mNightView.setBackgroundColor(0x99000000);
        }

        // 向窗口添加遮罩层
        try {
            // addView throws if the overlay is already attached, as when night() runs twice in a
            // row. The exception is swallowed and the existing overlay stays.
            mWindowManager.addView(mNightView, params);
        }catch (Exception e) {
        }
    }

    // 取消夜间模式
    public void day() {
        
        try {
            // removeView throws when the overlay was never created or is not attached. Swallowing
            // it lets onPause call day() whether or not night mode was on.
            mWindowManager.removeView(mNightView);
        } catch (Exception e) {
        }
    }
    
    /**
     * 底部按钮
     */
    private void initBottomButtons(){
    	shareBox = (LinearLayout)findViewById(R.id.bar_share_box);
    	
    	shareBox_left = (LinearLayout)findViewById(R.id.bar_share_left_layout);
    	shareBox_center = (LinearLayout)findViewById(R.id.bar_share_center);
    	shareBox_right = (LinearLayout)findViewById(R.id.bar_share_right_layout);
    	
    	// Each whole box and its image button below trigger the same page function, so a tap
    	// anywhere in a box has the same effect.
    	shareBox_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wv.loadUrl("javascript: html5_user_like()");
			}
        });
    	shareBox_center.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wv.loadUrl("javascript: html5_user_init_share()");
			}
        });
    	shareBox_right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wv.loadUrl("javascript: html5_user_comments()");
			}
        });
    	
    	// 喜欢
    	tvLike = (TextView)findViewById(R.id.bar_share_left_text);
    	// objHandler swaps this button's icon and sets tvLike when the page reports the like state
    	// through client_user_like.
    	ImageButton leftButton = (ImageButton)findViewById(R.id.bar_share_left_button);
    	leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wv.loadUrl("javascript: html5_user_like()");
			}
        });
    	
    	// 分享
    	ImageButton centerButton = (ImageButton)findViewById(R.id.bar_share_center_button);
    	centerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wv.loadUrl("javascript: html5_user_init_share()");
			}
        });
    	
    	// 评论
    	ImageButton rightButton = (ImageButton)findViewById(R.id.bar_share_right_button);
    	rightButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wv.loadUrl("javascript: html5_user_comments()");
			}
        });
    }
    
    /**
     * 调用sharesdk进行分享操作
     * @param title
     * @param msg
     * @param imgUrl
     * @param titleUrl
     * @param siteurl
     */
    private void showShare(String title, String msg, String imgUrl, String titleUrl, String siteurl) {
    	// Reached from the bridge's client_user_share. titleUrl serves as both the title link and
    	// the shared URL, and title doubles as the comment text.
    	ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		// 标题
		oks.setTitle(title);
		
		// 标题链接
		oks.setTitleUrl(titleUrl);
		
		// 分享文本
		oks.setText(msg);

		// 图片地址
		oks.setImageUrl(imgUrl);
		
		// 分享链接
		oks.setUrl(titleUrl);
		
		// 评论
		oks.setComment(title);
		
		// 应用名称
		oks.setSite(getString(R.string.app_name));
		
		// 网站地址
		oks.setSiteUrl(siteurl);

		// 启动分享
		oks.show(this);
	}
    
    @SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView(){
        wv = (WebView)this.findViewById(R.id.webview);
        
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        
        WebSettings websettings = wv.getSettings();
        websettings.setSupportZoom(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        // 1024*1024*8 = 8,388,608 bytes of application cache, stored under the app's cache
        // directory.
        websettings.setAppCacheMaxSize(1024*1024*8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        websettings.setAppCachePath(appCachePath);
        websettings.setAllowFileAccess(true);
        websettings.setAppCacheEnabled(true);
        // Database path is built by hand under /data/data from the context's package name.
        websettings.setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");
        
        // 供本站网页调用的本地接口，站外页面没有
        if (User.isSiteUrl(_initUrl)) wv.addJavascriptInterface(new Object(){
        	// The page calls these bridge methods on a WebView background thread. Those that
        	// change views post a Message to objHandler instead of touching the UI directly.
        	// Scripts see the object as "prisator", and only when the first URL is a site URL.
        	@JavascriptInterface
        	public void client_user_logout(){
        		User.logout(wv.getContext(), true);
        	}
        	@JavascriptInterface
        	public void client_user_login(){
        		Intent intent = new Intent(wv.getContext(), LoginActivity.class);
            	startActivity(intent);
        	}
        	@JavascriptInterface
        	public int client_user_uid(){
        		return User.getUserUid();
        	}
        	@JavascriptInterface
        	public void client_user_share(String title, String msg, String imgUrl, String curUrl, String siteurl){
        		showShare(title, msg, imgUrl, curUrl, siteurl);
        	}
        	@JavascriptInterface
        	public void client_user_like(String number, int liked){
        	    Log.d("SportsDEBUG", "client_user_like: "+number+":"+liked);
        	    
        	    // The count text travels in obj and the liked flag in arg1. objHandler shows the
        	    // selected icon when liked > 0, for example "12" with liked 1, and the normal icon
        	    // for 0 or less.
        	    Message msg = Message.obtain();    
                msg.what = 1;    
                msg.obj = number;
                msg.arg1 = liked;
                objHandler.sendMessage(msg);    
        	}
        	@JavascriptInterface
        	public void client_set_window_title(String title){
        	    Message msg = Message.obtain();    
                msg.what = 2;    
                msg.obj = title;    
                objHandler.sendMessage(msg);
        	}
        	@JavascriptInterface
        	public void client_user_ucenter_update(){
        	    User.setUcenterDataDirty();
        	}
        }, "prisator");
        
        // Every link the page follows is routed through MyWebViewClient instead of the WebView's
        // default handling.
        wv.setWebViewClient(new MyWebViewClient(this));
    }
    
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * update views. Codes: 1 is the like count and state, 2 is the window title, 3 is a load
     * failure.
     */
    private Handler objHandler = new Handler() {    
        public void handleMessage(Message msg) {    
            if (msg.what == 1) {
                String number = (String) msg.obj;
                int liked = msg.arg1;
                tvLike.setText(number);
                ImageButton btn = (ImageButton)findViewById(R.id.bar_share_left_button);
                if(liked > 0){
                    btn.setImageResource(R.drawable.ic_action_compact_favourite_selected);
                }else{
                    btn.setImageResource(R.drawable.ic_action_compact_favourite_normal);
                }
            } else if(msg.what == 2){
                String title = (String) msg.obj;
                tvTitle.setText(title);
            } else if(msg.what == 3){
                Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
                // Replaces the failed page with a bundled fallback page. onKeyDown treats this URL
                // specially, so back then closes the activity instead of returning to the failed
                // page.
                wv.loadUrl("file:///android_asset/html/default.html"); 
                shareBox.setVisibility(View.GONE);
            }
        }    
    }; 
    
    /**
     * 标题栏
     */
    private void initTitleBar(){
    	back_layout = (LinearLayout)findViewById(R.id.bar_title_left_layout);
    	back_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The back area and the back icon both replay a back key press through onKeyDown,
				// so they follow the same history rules as the hardware key.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.KEYCODE_BACK, 0));
			}
        });
    	
    	tvTitle = (TextView)findViewById(R.id.bar_title_center_text);
    	
    	// 分享按钮
    	btnRightOpt = (ImageButton)findViewById(R.id.bar_title_right_button);
    	btnLeftBack = (ImageButton)findViewById(R.id.bar_title_left_button);
    	
    	btnLeftBack.setImageResource(R.drawable.top_back_off);
    	btnRightOpt.setImageResource(R.drawable.icon_share_white);
    	btnRightOpt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {  
				wv.loadUrl("javascript: html5_user_init_share()");
			}
		});
    	
    	btnLeftBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.KEYCODE_BACK, 0));
			}
        });
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history unless the current page is the fallback page. shareBox is
		// made visible on every step back, whatever page is reached.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			if(!wv.getUrl().equals("file:///android_asset/html/default.html")){
				wv.goBack(); 
				shareBox.setVisibility(View.VISIBLE);
				return true;
			}
		}
		
        // With no history, or on the fallback page, back finishes the activity and then still
        // passes the key to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	this.finish();
        }
    	
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 底部分享盒子
	 */
	private void autoHideShareBoxFromUrl(String url){
		// The title-bar share button shows only for paths containing /m/goods/detail/, and the
		// bottom bar only for /m/gonglue/detail/. For example, a URL with /m/goods/detail/12 shows
		// the share button and hides the bottom bar.
		String zhekou_goods_detail = "/m/goods/detail/";
    	// 商品详情页显示标题栏分享按钮
    	if (url.contains(zhekou_goods_detail)){
    		btnRightOpt.setVisibility(View.VISIBLE);
    	}else{
    		btnRightOpt.setVisibility(View.GONE);
    	}
    	
    	String url_gonglue_detail = "/m/gonglue/detail/";
		// 攻略详情页显示底部分享盒子
    	if (url.contains(url_gonglue_detail)){
    		shareBox.setVisibility(View.VISIBLE);
    	}else{
    		shareBox.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * 夜间自动切换模式 
	 */
	@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
	private  void initNightStyle() {
		// 获取当前时间
		Date curDate = null; 
		Date startDate = null;
		Date endDate = null;
        try {
        	// The daytime window is rebuilt on each call as today 06:00:00 to 20:00:00 in the
        	// default time zone.
        	SimpleDateFormat formatType = new SimpleDateFormat("yyyy-MM-dd"); 
        	curDate = new Date(System.currentTimeMillis());
        	String dateText1 = formatType.format(curDate); 
        	
        	SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	String date1 = dateText1+ " " + "06:00:00"; 
        	String date2 = dateText1+ " " + "20:00:00"; 
        	startDate = dft.parse(date1);
        	endDate = dft.parse(date2);
        } catch (ParseException e) {
			e.printStackTrace();
		}
        
		long current = curDate.getTime();
		// Inside the window nothing changes. Outside it, at 21:30 or 05:59 for example, the
		// overlay is switched only when open_night_sytle is "1". Exactly 06:00:00 and 20:00:00
		// count as daytime.
		if (current < startDate.getTime() || current > endDate.getTime()) {
			// getPreferences returns "false" for a missing key, so an unset switch never equals
			// "1" and leaves the screen as it is.
			if(getPreferences("open_night_sytle").equals("1")){ //开启自动切换
				if(getPreferences("night_sytle").equals("1")) { //夜间模式
					day();
				} else { //日间模式
					night();
				}
            }
		}
	}
	/**
	 * 设置指定偏爱的值 
	 */
	private void setPreferences(String key, String value){
		// Values are stored as strings in the private PrisaTor_setting file, the same file
		// getPreferences reads.
		preferences = context.getSharedPreferences(SETTING_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key,value);
		editor.commit();
	}
	
	/**获取指定偏爱的值 */
	private String getPreferences(String key){
		preferences = context.getSharedPreferences(SETTING_FILE_NAME, MODE_PRIVATE);
		return preferences.getString(key, "false");
	}
	
    @Override  
    public void onResume() {  
        // Runs on each return to the foreground, so the overlay is decided by the clock again
        // after onPause removed it.
        super.onResume();  
        
        // 夜间模式
        initNightStyle();
    }  
      
    @Override  
    public void onPause() {  
        super.onPause();    
        // 移除夜间遮罩层，onResume时按时间重新添加
        day();
    }
    
	/**
     * web视图控制
     */  
    private class MyWebViewClient extends WebViewClient {  
    	/**
    	 * Context used to start a new ArticleActivity for off-site links.
    	 */
    	private Context mContext;
    	public MyWebViewClient(Context context) {
    		super();
    		mContext = context;
    	}
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
        	// Only a site page hands off-site links to a new ArticleActivity, with the fixed title
        	// "体育圈子". Because that instance's first URL is off-site, it gets no bridge and keeps
        	// all further links in its own WebView.
        	if (User.isSiteUrl(_initUrl) && !User.isSiteUrl(url)) {
        		// 站外链接在不带本地接口的新页面中打开
        		Intent intent = new Intent(mContext, ArticleActivity.class);
        		intent.putExtra("url", url);
        		intent.putExtra("title", "体育圈子");
        		intent.putExtra("type", "xxx");
        		startActivity(intent);
        		return true;
        	}
        	// Staying in this activity refreshes the bar visibility for the new URL and reloads it
        	// through User.wrapperUrl. Returning true stops the WebView from also loading the raw
        	// URL.
        	autoHideShareBoxFromUrl(url);
        	view.loadUrl(User.wrapperUrl(url));
            return true;  
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
            // Stops and blanks the failing page, then objHandler code 3 shows a toast, loads the
            // fallback page and hides the bottom bar.
            view.stopLoading();
			view.clearView();
			Message msg = objHandler.obtainMessage();    
            msg.what = 3;  
            objHandler.sendMessage(msg);
        } 
    }
}
