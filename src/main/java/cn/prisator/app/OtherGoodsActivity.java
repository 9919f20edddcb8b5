/*
 * Shows a web page in a WebView, taking the URL and the title-bar text from the launching Intent's
 * "url" and "title" extras. onCreate binds the title bar and the WebView before loading the URL
 * and setting the title, because those two init methods fill the fields it then uses. The
 * title-bar back button and the hardware back key both go through onKeyDown. It steps back through
 * WebView history until the start URL is showing, and then closes the activity. It also closes
 * right after stepping back onto one of several Taobao or Tmall link pages.
 */
package cn.prisator.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class OtherGoodsActivity extends Activity 
{
	private Context context = null;
	private WebView wv ;
	private LinearLayout back_layout = null;
	private TextView tvTitle = null;
	private String _initUrl;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_goods);
		context = getWindow().getContext();
		Intent it = getIntent();
		String url = it.getStringExtra("url");
		String title = it.getStringExtra("title");
		// Kept so onKeyDown can tell when navigation has returned to the first page.
		_initUrl = url;
 		initTitleBar();
 		initWebView();
 		wv.loadUrl(url);
 		tvTitle.setText(title);
	}
	
	
	//initialization
	private void initWebView()
	{
		wv = (WebView)findViewById(R.id.other_webview);
		wv.setVerticalScrollBarEnabled(false);  
		wv.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = wv.getSettings();
		webSettings.setBuiltInZoomControls(false);//隐藏webview缩放按钮  
		webSettings.setSupportZoom(false);  
		webSettings.setDisplayZoomControls(false);//隐藏webview缩放按钮  
		webSettings.setJavaScriptEnabled(true);  
		webSettings.setDomStorageEnabled(true);  
		
		    // 1024*1024*8 gives an 8 MiB application cache, stored under the app's cache
		    // directory.
		    webSettings.setAppCacheMaxSize(1024*1024*8);
		    String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
		    webSettings.setAppCachePath(cacheDirPath);  
		    webSettings.setAllowFileAccess(true);  
		    webSettings.setAppCacheEnabled(true);  
		  
		    webSettings.setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");  
		      
		wv.setWebViewClient(new MyWebViewClient(this)); 
	}
	
	//初始化标题栏
	private void initTitleBar()
	{
		//标题栏返回
		back_layout = (LinearLayout)findViewById(R.id.bar_title_left_layout);//返回键也是调OtherGoodsActivity.onKeyDown
		back_layout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Builds a back key-down event so the button follows the same path as the hardware
				// back key.
				OtherGoodsActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
			}
			
		});
		//标题栏文字
		tvTitle = (TextView)findViewById(R.id.bar_title_center_text);
	}
	

	/** 
	* 点击返回上一页面而不是退出浏览器 
	*/  
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
	    // Goes back only when history exists and the current page is not the start URL; at the
	    // start URL the else branch closes the activity even if history remains.
	    if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack() && !wv.getUrl().equals(_initUrl)) 
	    {   
	    	wv.goBack();  
	    	System.out.println("PRISATOR|:当前url："+wv.getUrl());
	    	System.out.println("PRISATOR|:前一个url："+wv.getOriginalUrl());
	    	System.out.println("PRISATOR|:判断："+wv.getOriginalUrl().contains("http://s.click.taobao"));
	    	// getOriginalUrl is read right after goBack; when it contains any of these prefixes,
	    	// the activity closes instead of staying.
	    	if (wv.getOriginalUrl().contains("http://ai.taobao.") 
	    			|| wv.getOriginalUrl().contains("http://ai.m.taobao.")
	    			|| wv.getOriginalUrl().contains("http://s.click.taobao.")
	    			|| wv.getOriginalUrl().contains("http://s.click.tmall.")
	    			)
	    	{
	    		finish();//退回到淘宝以后直接关闭
	    	}
	        // Returning true consumes the key, so the default back handling does not also finish
	        // the activity.
	        return true;  
	    }
	    else if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	finish(); 
	    }
	    return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient 
	{  
	    private Context mContext;  
	  
	    public MyWebViewClient(Context context) {  
	        mContext = context;  
	    }  
	      
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        // Loading the URL in this view and returning true keeps every clicked link inside this
	        // WebView.
	        view.loadUrl(url);  
	        return true;  
	    }  
	}  
}
