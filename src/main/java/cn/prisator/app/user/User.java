/*
 * Keeps the logged-in user in static fields that the whole app reads: the server uid, the icon and
 * the push registration id. At startup, autoLogin looks for a user id that ShareSDK has stored,
 * trying WeChat first and then QQ. autoLoginBackground then reads the stored profile and passes it
 * to loginCallback. loginCallback posts the profile to the login endpoint on a worker thread and
 * parses the reply on a Handler, setting the uid, icon and push alias. logout removes both stored
 * accounts and resets the uid, and wrapperUrl appends the current uid to URLs.
 */
package cn.prisator.app.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.prisator.app.HomeActivity;
import cn.prisator.app.util.HttpUtil;
import cn.prisator.app.util.UpdateManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class User {
	/**
	 * Server-assigned uid of the current user; 0 means nobody is logged in, which setUserPushAlias
	 * checks and wrapperUrl sends as uid=0.
	 */
	protected static int _currentUserUid = 0;
	protected static String _currentUserIcon = "";
	protected static String _currentUserPushId = "";
	/**
	 * Set before the check runs, so checkAppVersion starts an UpdateManager at most once per
	 * process.
	 */
	protected static boolean _hasCheckedAppVersion = false;
	// 数据是否变脏
	protected static boolean _ucenterDataisDirty = false;

	// 启动检测user
	public static void autoLogin(Context context) {
		// Platform user ids come from ShareSDK's stored account data, so they are non-empty only
		// when an earlier authorization was saved and not removed by logout.
		ShareSDK.initSDK(context);
		Platform plat = ShareSDK.getPlatform(context, Wechat.NAME);
		String openIdWechat = plat.getDb().getUserId();

		Platform plat2 = ShareSDK.getPlatform(context, QQ.NAME);
		String openIdQQ = plat2.getDb().getUserId();
		Log.d("SportsDebug", "Wechat openId: " + openIdWechat);
		Log.d("SportsDebug", "QQ openId: " + openIdQQ);
		// WeChat wins when both platforms hold an id; with neither, the state is reset to logged
		// out without any network call.
		if (!TextUtils.isEmpty(openIdWechat)) {
			// 微信登录
			autoLoginBackground(context, Wechat.NAME, openIdWechat);
		} else if (!TextUtils.isEmpty(openIdQQ)) {
			// QQ登录
			autoLoginBackground(context, QQ.NAME, openIdQQ);
		} else {
			// 都没有登录
			_currentUserUid = 0;
			_currentUserIcon = "";
		}
	}

	protected static void autoLoginBackground(Context mContext, String platName, String openId) {
		Log.d("SportsDebug", "LoginBackground:  " + platName + ", openId:" + openId);
		Platform plat = ShareSDK.getPlatform(mContext, platName);
		PlatformDb platDB = plat.getDb();
		String userName = platDB.getUserName();
		String userToken = platDB.getToken();
		String userIcon = platDB.getUserIcon();
		String userGender = platDB.getUserGender();
		// Passes showActivity false, so a startup login never shows the failure toast or opens
		// HomeActivity.
		loginCallback(mContext, platName, openId, userToken, userName, userIcon, userGender, false);
	}

	public static String wrapperUrl(String url) {
		String wrappedUrl;
		// Chooses the separator by whether a query already exists: with uid 42, "a?x=1" becomes
		// "a?x=1&uid=42" and "a" becomes "a?uid=42".
		if (url.contains("?")) {
			wrappedUrl = url + "&uid=" + _currentUserUid;
		} else {
			wrappedUrl = url + "?uid=" + _currentUserUid;
		}
		Log.d("SportsDebug", "WrapperURL: " + wrappedUrl);
		return wrappedUrl;
	}

	// 本站的页面才可以调用本地接口
	public static boolean isSiteUrl(String url) {
		// Compares the exact host, so any other host, subdomains included, returns false; a URL
		// that has no host parses to null and also gives false.
		String host = Uri.parse(url).getHost();
		return "m.portal.example".equals(host) || "m.playground.example".equals(host);
	}

	public static int getUserUid() {
		return _currentUserUid;
	}

	public static void setUserUid(int uid) {
		_currentUserUid = uid;
	}

	public static void setUserIcon(String icon) {
		_currentUserIcon = icon;
	}

	public static void setUserPushRegistrationID(String id) {
		_currentUserPushId = id;
	}

	public static String getUserPushRegistrationID() {
		return _currentUserPushId;
	}

	public static void setUserPushAlias(Context mContext, String deviceId) {
		Log.d("SportsDEBUG", "setUserPushAlias start");
		// Needs both a logged-in uid and a non-empty device id; uid 42 yields the alias "u42",
		// passed with no tags.
		if (_currentUserUid > 0 && !TextUtils.isEmpty(deviceId)) {
			String alias = "u" + _currentUserUid;
			Log.d("SportsDEBUG", "setUserPushAlias alias: " + alias);
			JPushInterface.setAliasAndTags(mContext, alias, null, null);
		}
	}

	/**
	 * Removing both stored accounts makes a later autoLogin find no id; only uid and icon are
	 * cleared, and the push registration id is kept.
	 */
	public static void logout(Context mContext, Boolean showActivity) {
		Platform plat = ShareSDK.getPlatform(mContext, Wechat.NAME);
		plat.removeAccount();

		Platform plat2 = ShareSDK.getPlatform(mContext, QQ.NAME);
		plat2.removeAccount();
		_currentUserUid = 0;
		_currentUserIcon = "";
		if (showActivity) {
			Intent it = new Intent(mContext, HomeActivity.class);
			// CLEAR_TOP finishes the activities above an existing HomeActivity in the task,
			// returning the user to it.
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(it);
		}
	}

	public static void loginCallback(final Context mContext, final String platName, final String userId,
			final String userToken, final String userName, final String userIcon, final String userGender,
			final Boolean showActivity) {
		// The push registration id is read at call time, so it must already be set to reach the
		// server.
		final Map params = new HashMap();
		params.put("source", platName);
		params.put("userId", userId);
		params.put("userToken", userToken);
		params.put("userName", userName);
		params.put("userIcon", userIcon);
		params.put("userGender", userGender);
		params.put("userPushId", _currentUserPushId);

		// Created on the calling thread, so that thread needs a Looper; the response is parsed
		// there, not on the worker thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				Map<String, Object> response = (Map<String, Object>) message.obj;
				Log.d("Sports/DEBUG", "Handler: UserLoginResponse: " + response.get("body"));
				boolean loggedIn = false;
				try {
					String strJson = (String) response.get("body");
					JSONTokener jparser = new JSONTokener(strJson);
					JSONObject ret = new JSONObject(jparser);
					int status = ret.getInt("status");
					// Status 0 is the only success case; it stores the uid and icon, then
					// registers the push alias when a registration id is known.
					if (status == 0) {
						int uid = ret.getInt("userUid");
						String icon = ret.getString("userIcon");
						User.setUserUid(uid);
						User.setUserIcon(icon);
						String deviceId = _currentUserPushId;
						if (!TextUtils.isEmpty(deviceId)) {
							setUserPushAlias(mContext, deviceId);
						}
						loggedIn = true;
					}
				} catch (JSONException e) {
				}
				// A body that is not valid JSON or lacks a field leaves loggedIn false. With
				// showActivity set, the user then sees the failure toast, but HomeActivity still
				// opens.
				if (showActivity) {
					if (!loggedIn) {
						Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
					}
					Intent it = new Intent(mContext, HomeActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(it);
				}
			}
		};
		// The POST runs off the calling thread, and the whole response map is handed back through
		// the handler's message.
		new Thread() {
			@Override
			public void run() {
				Log.d("Sports/DEBUG", "UserLogin HTTP_POST Start! ");
				Map<String, Object> response = HttpUtil.getResponse("POST", "http://www.appserver.example/api/user/login",
						params);
				Log.d("Sports/DEBUG", "UserLoginResponse: " + response.get("body"));
				Message msg = handler.obtainMessage(1);
				msg.obj = response;
				handler.sendMessage(msg);
			}
		}.start();
	}

	public static void checkAppVersion(Context context) {
		if (!_hasCheckedAppVersion) {
			_hasCheckedAppVersion = true;
			UpdateManager uptMgr = new UpdateManager(context);
			uptMgr.setDisableDialogOnNormal();
			uptMgr.checkUpdate();
		}
	}

	public static boolean isUcenterDataDirty() {
		return _ucenterDataisDirty;
	}

	/**
	 * Within this class the flag is only ever set to true; nothing here clears it.
	 */
	public static void setUcenterDataDirty() {
		_ucenterDataisDirty = true;
	}
}
