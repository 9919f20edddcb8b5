/*
 * Entry screen that chooses between a timed splash and a first-run image guide, based on a launch
 * counter kept in the count preferences file. readLaunchCount loads the counter into count and
 * preferences, and setValueTopreferences writes count+1 through that same preferences object, so
 * it must run after readLaunchCount. A non-zero count shows the splash and posts a switch to
 * HomeActivity after 3 seconds; zero saves the incremented counter at once and shows a four-page
 * guide whose last page opens HomeActivity. Both paths call User.autoLogin and MetaData's
 * setSDPATH, and apply the saved push setting.
 */
package cn.prisator.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;
import cn.prisator.app.adapter.MyPagerAdapter;
import cn.prisator.app.user.User;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {
	private final static String SETTING_FILE_NAME = "PrisaTor_setting";
	private RelativeLayout WelcomeImage = null;
	private Context context;
	/**
	 * Launch count read by readLaunchCount; setValueTopreferences increments it before saving.
	 */
	int count;
	private SharedPreferences preferences;
	/**
	 * Stays null on the first-run path, where no delayed start is posted.
	 */
	private Handler splashHandler = null;
	
	//指定第一次启动应用显示的引导图
	private  int nowPosition = 0;
	private ViewPager viewPager = null;
	private List<View> listImage = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Example: a fresh install reads 0, gets the guide and saves the counter as 1; the next
		// launch reads 1 and gets the splash.
		if(readLaunchCount() != 0){
			//请求无标题
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			//请求无状态栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.activity_welcome);
			WelcomeImage =(RelativeLayout)findViewById(R.id.welcome_content);
			WelcomeImage.setBackgroundResource(R.drawable.splash1);
			// context must be set before initPushStatus, which reads preferences through it, and
			// before onResume, which passes it to JPush.
			context = this;
			User.autoLogin(this);
			MetaData.getInstance().setSDPATH();
			initPushStatus();
			splashHandler = new Handler();
			splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
					finish();
					overridePendingTransition(R.anim.right_in_activity, R.anim.left_out_activity);
					// On this path the counter is written only when the delay fires; because
					// onDestroy cancels this runnable, leaving during the splash keeps the old
					// count.
					setValueTopreferences();
				}
			}, 3000);
			
		}else{
			// Saved before the guide appears, so the next launch reads a non-zero count even if
			// the user leaves the guide early.
			setValueTopreferences();
			//请求无标题
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			//请求无状态栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.start_aplication_viewpager);
			setViewPager();
			initPointImage();
			context = this;
			User.autoLogin(this);
			MetaData.getInstance().setSDPATH();
			initPushStatus();
		}
		
	}
	
	
	private void initPushStatus() {
		// Push resumes only when stop_push holds the string 1; an unset key returns the default
		// false, so push is stopped.
		if(getPreferences("stop_push").equals("1")) {
			JPushInterface.resumePush(getApplicationContext());
		} else {
			JPushInterface.stopPush(getApplicationContext());
		}
	}
	
	/**
	 * 读取设置文件中保存的字符串值
	 */
	private String getPreferences(String which) {
		SharedPreferences settings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
		// A missing key returns the string false rather than null.
		return settings.getString(which, "false");
	}

 
	private  int readLaunchCount(){  
    	
		preferences =getSharedPreferences("count",MODE_PRIVATE);  
		count = preferences.getInt("count",0);
		return count;
                 
                } 
    
    private void setValueTopreferences() {
    	Editor editor = preferences.edit();
		editor.putInt("count", ++count);
		// commit writes synchronously, so the new count is stored before the next screen starts.
		editor.commit();
    }
	private void setViewPager() {
		viewPager = (ViewPager) findViewById(R.id.view_pager_start);
		listImage = new ArrayList<View>();
		// Four pages in this order; the loop bound, the dot count in initPointImage and the
		// last-page index 3 in the listener all match this length.
		int[] drawable = new int[] {R.drawable.splash2,R.drawable.splash3,R.drawable.splash4,R.drawable.splash1};
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		for(int i= 0;i<4;i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(lllp);
			iv.setBackgroundResource(drawable[i]);
			listImage.add(iv);
		}
		viewPager.setAdapter(new MyPagerAdapter(listImage));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Page 3 is the last page; scrolling while it is leftmost opens HomeActivity once and
				// ends the guide.
				if(position == 3 && !isFinishing()) {
					startActivity(new Intent(WelcomeActivity.this,HomeActivity.class));
					finish();
					overridePendingTransition(R.anim.right_in_activity, R.anim.left_out_activity);
				}
			}

			@Override
			public void onPageSelected(int position) {
				
				pointChange(nowPosition, position);
			}
		});
	}

	  private void initPointImage() {
		  LinearLayout ll =  (LinearLayout) findViewById(R.id.linear_layout_point);
		  for(int i = 0;i < 4;i++) {
			  ImageView iv = new ImageView(this);
			  if(i == 0) {
				  iv.setBackgroundResource(R.drawable.focuse_point);
				  ll.addView(iv);
			  } else {
				  iv.setBackgroundResource(R.drawable.no_focuse_point);
				  ll.addView(iv);
			  }  
		  }
	  }
	  
	  public void pointChange(int nowPosition,int nextPosition) {
		 LinearLayout lPoint =  (LinearLayout) findViewById(R.id.linear_layout_point);
		 ImageView nowView = (ImageView) lPoint.getChildAt(nowPosition);
		 ImageView nextView = (ImageView) lPoint.getChildAt(nextPosition);
		 // An index with no matching dot leaves both the indicator and nowPosition unchanged.
		 if(nowView == null || nextView == null) {
			 return ;
		 } else {
		 	nowView.setBackgroundResource(R.drawable.no_focuse_point);
		 	nextView.setBackgroundResource(R.drawable.focuse_point);
		 	this.nowPosition = nextPosition;
		 }
	  }
	 
	//页面统计
	@Override
	public void onResume() {
		// The JPush hooks use context, which onCreate sets on both paths.
		JPushInterface.onResume(context);
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		JPushInterface.onPause(context);
		super.onPause();
		MobclickAgent.onPause(this);
	}
	 @Override
	 protected void onStart() {
		super.onStart();
	 }
	@Override
	protected void onDestroy() {
		// Leaving during the splash cancels its delayed start of HomeActivity.
		if (splashHandler != null) {
			splashHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
