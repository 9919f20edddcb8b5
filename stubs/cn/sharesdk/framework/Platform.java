/*
 * Stand-in for ShareSDK's Platform: authorizing completes with the account stored on the device
 * and reports an error when none is stored. A run or test signs in by writing that account first.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.name = name;
		this.db = new PlatformDb(context, name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void removeAccount() {
		db.clear();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		if (listener == null) {
			return;
		}
		if (db.getUserId().length() > 0) {
			listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		} else {
			listener.onError(this, ACTION_AUTHORIZING, new IllegalStateException("no " + name + " account on this device"));
		}
	}
}
