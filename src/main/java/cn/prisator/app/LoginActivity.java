/*
 * Signs the user in with WeChat or QQ through ShareSDK. onClick asks the chosen platform to
 * authorise, with this activity as its listener. The callbacks then either pass the platform's
 * stored account data to User.loginCallback and close the page, or show a toast on error or
 * cancel. initSDK in onCreate must run before onClick looks a platform up.
 */
package cn.prisator.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.prisator.app.user.User;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

/**
 * 第三方登录：微信或QQ授权后，到应用服务器登录
 */
public class LoginActivity extends Activity implements View.OnClickListener, PlatformActionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_party_login_page);
		ShareSDK.initSDK(this);
		findViewById(R.id.btnLoginWeixin).setOnClickListener(this);
		findViewById(R.id.btnLoginQQ).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the WeChat button that reaches this listener starts a QQ sign-in.
		String name = v.getId() == R.id.btnLoginWeixin ? Wechat.NAME : QQ.NAME;
		Platform plat = ShareSDK.getPlatform(this, name);
		plat.setPlatformActionListener(this);
		plat.authorize();
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		PlatformDb db = plat.getDb();
		User.loginCallback(this, plat.getName(), db.getUserId(), db.getToken(), db.getUserName(),
				db.getUserIcon(), db.getUserGender(), true);
		// On error or cancel the page stays open, so the user can try again or pick the other
		// platform.
		finish();
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
	}
}
