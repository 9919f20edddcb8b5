/*
 * Initializes the JPush client when the process starts and passes its registration ID to User.
 */
package cn.prisator.app;

import android.app.Application;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.prisator.app.user.User;

public class PrisatorApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		JPushInterface.init(this);
		String registrationID = JPushInterface.getRegistrationID(getApplicationContext());
		// Null or empty IDs are skipped, so User is not called at all.
		if (!TextUtils.isEmpty(registrationID)) {
		  User.setUserPushRegistrationID(registrationID);
		}
		
	}
}
