/*
 * Shows a three-page full-screen image guide with a row of dot indicators, then moves on to
 * HomeActivity. setViewPager fills the pager with three ImageViews and listens for page changes,
 * and initPointImage adds three dots with the first one highlighted. Each selected page calls
 * pointChange, which moves the highlight from the dot at nowPosition to the new dot and stores the
 * new index.
 */
package cn.prisator.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.prisator.app.adapter.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StartViewDirect extends Activity{

	/**
	 * Index of the highlighted dot, changed only by pointChange and only when both dots exist.
	 */
	private  int nowPosition = 0;
	private ViewPager viewPager = null;
	private List<View> listImage = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.start_aplication_viewpager);
		setViewPager();
		initPointImage();
		
	}
	
	private void setViewPager() {
		viewPager = (ViewPager) findViewById(R.id.view_pager_start);
		listImage = new ArrayList<View>();
		// This order is the page order; the loop below and the dot count in initPointImage both
		// expect exactly three entries.
		int[] drawable = new int[] {R.drawable.splash4,R.drawable.splash3,R.drawable.splash1};
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		for(int i= 0;i<3;i++) {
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
				// Page 2 is the last page, so scrolling while it is the leftmost visible page
				// opens HomeActivity once and closes this guide.
				if(position == 2 && !isFinishing()) {
					startActivity(new Intent(StartViewDirect.this,HomeActivity.class));
					finish();
					overridePendingTransition(R.anim.right_in_activity, R.anim.left_out_activity);
				}
			}

			@Override
			public void onPageSelected(int position) {
				
				// nowPosition is the field's current value, passed in before pointChange
				// overwrites it.
				pointChange(nowPosition, position);
			}
		});
	}

	  private void initPointImage() {
		  LinearLayout ll =  (LinearLayout) findViewById(R.id.linear_layout_point);
		  for(int i = 0;i < 3;i++) {
			  ImageView iv = new ImageView(this);
			  // Dot 0 starts highlighted because the pager opens on page 0.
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
		 // getChildAt returns null for an index outside the dot row, such as 3 when there are
		 // three dots; the highlight and nowPosition then stay as they were.
		 if(nowView == null || nextView == null) {
			 return ;
		 } else {
		 	nowView.setBackgroundResource(R.drawable.no_focuse_point);
		 	nextView.setBackgroundResource(R.drawable.focuse_point);
		 	this.nowPosition = nextPosition;
		 }
	  }
	  
	  @Override
	protected void onStart() {
		super.onStart();
	}
}
