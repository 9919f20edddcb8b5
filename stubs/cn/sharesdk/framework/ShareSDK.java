/*
 * Stand-in for ShareSDK (sign-in and sharing through WeChat and QQ), which no registry here
 * serves and which needs those apps and their servers. Each platform's signed-in account lives
 * in the device's SharedPreferences, one file a platform (see PlatformDb).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}
}
