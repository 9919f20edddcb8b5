/*
 * Stand-in for the JPush push service's client (JPushInterface), which no registry here serves.
 * It registers the device once with a random id and keeps the stopped flag and the alias in its
 * own SharedPreferences; nothing is pushed. Only the members the app calls.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {
	private static final String PREFS = "jpush_stand_in";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		SharedPreferences prefs = prefs(context);
		if (!prefs.contains("registration_id")) {
			prefs.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).commit();
		}
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString("registration_id", "");
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, Object callback) {
		prefs(context).edit().putString("alias", alias).commit();
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
