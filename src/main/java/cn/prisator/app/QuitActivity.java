/*
 * Finishes as soon as it is created, so it shows nothing and only its launch has an effect.
 */
package cn.prisator.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * 退出应用：HomeActivity以CLEAR_TOP启动它，清掉其上的页面后自身关闭
 */
public class QuitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
