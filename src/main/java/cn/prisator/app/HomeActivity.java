/*
 * Builds the app's main screen as three tabs, each hosting an HtmlActivity started with its own
 * url, title and type extras, and keeps a bottom RadioGroup and the TabHost pointing at the same
 * tab. The Handler is registered with MetaData so pages inside the tabs can post style messages;
 * on what == 1 it adds or removes a translucent dark overlay window and recolours the tab bar. The
 * back key always opens an exit confirmation instead of leaving the activity.
 */
package cn.prisator.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cn.prisator.app.user.User;

public class HomeActivity extends TabActivity {
	public static final String TAB_SEARCH = "SEARCH_ACTIVITY";
	public static final String TAB_CATEGORY = "CATEGORY_ACTIVITY";
	public static final String TAB_MAIN = "MAIN_ACTIVITY";
	public static final String TAB_PERSONAL = "PERSONAL_ACTIVITY";
	/**
	 * Tag of the tab shown when the tabs are built; onCreate overwrites it from the "currentTag"
	 * extra before initView reads it.
	 */
	public String currentStartedTag = TAB_MAIN;//启动时默认主页
	private TabHost mTabHost;
	private RadioGroup mTabButtonGroup;
	private WindowManager mWindowManager;
	private View mNightView = null;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent status and navigation flags exist only from API 19, so older devices
		// skip them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_framework);
		findViews();
		//启动时定位的tab，在initView选择tab之前读取
		String currentTag = getIntent().getStringExtra("currentTag");
		// A missing or empty "currentTag" extra falls back to the main tab.
		if(!TextUtils.isEmpty(currentTag)){
			currentStartedTag = currentTag;
		}else{
			currentStartedTag = TAB_MAIN;//默认主页
		}
		//完成控件的初始化及控件点击事件的设置
		initView();
		//将HomeActivity组件的handler传到MetaData
		MetaData.getInstance().setHomeActivityHandler(objHandler);
		// Needed by night() and day() to add and remove the overlay window.
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		//升级检测
		User.checkAppVersion(HomeActivity.this);
	}
	
	@SuppressLint("InlinedApi")
	public void night(){
		    // Overlay is full-screen, not touchable and not focusable, so touches and keys still
		    // reach the tabs underneath while it dims them.
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
		        WindowManager.LayoutParams.MATCH_PARENT, 
		        WindowManager.LayoutParams.TYPE_APPLICATION, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN | 
		        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | 
		        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
		        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
		        PixelFormat.TRANSLUCENT); 
		      lp.gravity = Gravity.BOTTOM;
		      lp.y = 0;
		    // The overlay view is created once and reused, so day() removes the same instance that
		    // night() added.
		    if (mNightView == null) {  
		    	mNightView = new TextView(this);
		    	mNightView.setBackgroundColor(0x99000000);
		    } 
		    // Exceptions from addView, such as adding a view that is already attached, are
		    // swallowed, so repeated night messages do not crash.
		    try {
		        mWindowManager.addView(mNightView, lp);
		    } catch (Exception e) {
		    	
		    }
	}
	
	public void day(){  
	    try {  
	        // Removing a view that was never added throws; the catch lets day() run before any
	        // night() call.
	        mWindowManager.removeView(mNightView);  
	    } catch (Exception e) {   
	    }    
	} 
	
	private void findViews(){
		mTabButtonGroup = (RadioGroup) this.findViewById(R.id.home_radio_button_group);
	}
	
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		RadioButton btn;
		// Re-clicking the radio button for the current tag keeps the button state in step with the
		// tab; any tag other than personal or category maps to the homepage button.
		if (mTabHost.getCurrentTabTag().equals(TAB_PERSONAL)) {
			btn = (RadioButton) findViewById(R.id.home_tab_personal);
		}else if(mTabHost.getCurrentTabTag().equals(TAB_CATEGORY)){
			btn = (RadioButton) findViewById(R.id.home_tab_category);
		}else{
			btn = (RadioButton) findViewById(R.id.home_tab_homepage);
		}
		btn.performClick();
	}
	
	/**
	 * 初始化 HomeActivity 的主要控件，包括TabActivity及RadioButton
	 */
	private void initView() {
		mTabHost = getTabHost();
		// 主页
		Intent itMain = new Intent(this, HtmlActivity.class);
		itMain.putExtra("url", "http://m.portal.example/m/");
		itMain.putExtra("title", "体育圈子");
		itMain.putExtra("type", "homepage");
		//分类
		Intent itCats = new Intent(this, HtmlActivity.class);
		itCats.putExtra("url", "http://m.portal.example/m/category");
		itCats.putExtra("title", "分类");
		itCats.putExtra("type", "category");
		//个人中心
		String userUrl = "http://m.portal.example/m/user/ucenter";
		// The user id is appended only when positive; for uid 42 the url ends in "/ucenter/42",
		// otherwise it stays at "/ucenter".
		int userUid = User.getUserUid();
		if(userUid>0){
			userUrl+="/"+userUid;
		}
		Intent itPerl = new Intent(this, HtmlActivity.class);
		itPerl.putExtra("url", userUrl);
		itPerl.putExtra("title", "我");
		itPerl.putExtra("type", "personal");
		//新增TabHost的三个界面
		mTabHost.addTab(mTabHost.newTabSpec(TAB_PERSONAL).setIndicator(TAB_PERSONAL).setContent(itPerl));	//个人中心
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MAIN).setIndicator(TAB_MAIN).setContent(itMain));			//主页中心
		mTabHost.addTab(mTabHost.newTabSpec(TAB_CATEGORY).setIndicator(TAB_CATEGORY).setContent(itCats));	//分类中心
		
		mTabHost.setCurrentTabByTag(currentStartedTag);/* 选择定位到那个Table界面 */

		// Maps each radio button id to its tab tag; unknown ids leave the tab unchanged.
		mTabButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
							case R.id.home_tab_homepage:
								mTabHost.setCurrentTabByTag(TAB_MAIN);
								break;
							case R.id.home_tab_category:
								mTabHost.setCurrentTabByTag(TAB_CATEGORY);
								break;
							case R.id.home_tab_personal:
								mTabHost.setCurrentTabByTag(TAB_PERSONAL);
								break;
							default:
								;
						}
					}
				});

	}
	
	//回退键监听
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is always reported as handled, so the activity never finishes through the
		// default back handling; only other keys reach the superclass.
		boolean handled = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the first down event opens the dialog; key-up and auto-repeat events are
			// consumed without effect.
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (event.getRepeatCount() == 0)) {
				exitApp();
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
	
	//退出应用
	private void exitApp() {
		new AlertDialog.Builder(HomeActivity.this)
				.setTitle("系统提示")
				.setMessage("是否退出" + getString(R.string.app_name) + "?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Finishes, starts QuitActivity with CLEAR_TOP to clear the task
								// above it, then ends the process with System.exit(0).
								finish();
								Intent intent = new Intent(HomeActivity.this,QuitActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								System.exit(0);
							}
						})
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	
	/**
	 * Expects msg.obj to be a String; "night" dims the screen and darkens the tab bar, any other
	 * value removes the overlay and makes the bar white.
	 */
	private Handler objHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				String style = (String) msg.obj;
				if(style.equals("night")){
					night();
					mTabButtonGroup.setBackgroundColor(Color.parseColor("#262626"));
				}else{
					day();
					mTabButtonGroup.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}
			}
		}
	};

}
