/*
 * Stand-in for ShareSDK's PlatformDb: the platform's signed-in account, read from the
 * SharedPreferences file "sharesdk_<platform name>" (keys userId, token, userName, userIcon,
 * userGender). An empty userId means no account.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
	private final SharedPreferences prefs;

	PlatformDb(Context context, String platformName) {
		prefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return prefs.getString("userId", "");
	}

	public String getToken() {
		return prefs.getString("token", "");
	}

	public String getUserName() {
		return prefs.getString("userName", "");
	}

	public String getUserIcon() {
		return prefs.getString("userIcon", "");
	}

	public String getUserGender() {
		return prefs.getString("userGender", "");
	}

	void clear() {
		prefs.edit().clear().commit();
	}
}
