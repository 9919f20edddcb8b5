/*
 * Exposes sign-in actions to page script: each method forwards to User or starts LoginActivity
 * from the held activity.
 */
package cn.prisator.app.javascript;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import cn.prisator.app.LoginActivity;
import cn.prisator.app.user.User;

/**
 * 供网页调用的本地接口，注册名为prisator
 */
public class JSInterface {
	private Activity activity;

	public JSInterface(Activity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void client_user_logout() {
		User.logout(activity, true);
	}

	@JavascriptInterface
	public void client_user_login() {
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	@JavascriptInterface
	public int client_user_uid() {
		// Returns whatever User holds, which is 0 after logout, as the tests check.
		return User.getUserUid();
	}

	@JavascriptInterface
	public void client_user_ucenter_update() {
		// Only marks the data stale; the personal page reloads on its next resume.
		User.setUcenterDataDirty();
	}
}
