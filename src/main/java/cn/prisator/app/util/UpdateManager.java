/*
 * Checks for and installs a newer build. checkUpdate fetches the version JSON on a worker thread,
 * and the main-looper handler routes each step back to the UI thread: onChecked, then the notice
 * dialog, then downloadApk. The download's worker thread reports progress, the saved file or
 * failure as messages. progressDialog is shared by downloadApk and the handler, and it is created
 * before any download message can be sent. mContext must be able to show dialogs, as an Activity
 * can.
 */
package cn.prisator.app.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.prisator.app.MetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 版本更新：向应用服务器查询最新版本，有新版本时提示下载并打开安装程序
 */
public class UpdateManager {
	private static final String VERSION_URL = "http://www.appserver.example/api/app/version";
	/**
	 * Message codes for handler; only this class's worker threads send them.
	 */
	private static final int CHECKED = 1;
	private static final int DOWNLOADING = 2;
	private static final int DOWNLOADED = 3;
	private static final int DOWNLOAD_FAILED = 4;
	private Context mContext;
	private boolean disableDialogOnNormal = false;
	private ProgressDialog progressDialog;

	/**
	 * Bound to the main looper, so the dialogs and toasts below run on the UI thread whichever
	 * thread built this object.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECKED:
				onChecked((String) msg.obj);
				break;
			case DOWNLOADING:
				// arg1 carries the percentage computed in downloadApk.
				progressDialog.setProgress(msg.arg1);
				break;
			case DOWNLOADED:
				progressDialog.dismiss();
				installApk((File) msg.obj);
				break;
			case DOWNLOAD_FAILED:
				progressDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		mContext = context;
	}

	/** 已是最新版本时不提示（静默检查） */
	public void setDisableDialogOnNormal() {
		disableDialogOnNormal = true;
	}

	public void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				// A failed request yields "", which the JSON parse in onChecked rejects as a
				// failed check.
				Object body = HttpUtil.getResponse("GET", VERSION_URL, null).get("body");
				handler.obtainMessage(CHECKED, body).sendToTarget();
			}
		}.start();
	}

	private void onChecked(String body) {
		int newCode;
		String versionName, apkUrl;
		try {
			JSONObject ret = new JSONObject(body);
			newCode = ret.getInt("versionCode");
			versionName = ret.getString("versionName");
			apkUrl = ret.getString("apkUrl");
		} catch (Exception e) {
			if (!disableDialogOnNormal) {
				Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// An unknown package counts as version 0, so any positive server code offers the update.
		if (newCode > currentVersionCode()) {
			showNoticeDialog(versionName, apkUrl);
		} else if (!disableDialogOnNormal) {
			Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	private int currentVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showNoticeDialog(String versionName, final String apkUrl) {
		new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage("发现新版本 " + versionName + "，是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadApk(apkUrl);
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	private void downloadApk(final String apkUrl) {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle("正在下载");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Refreshed here so the path reflects the current external storage root.
		MetaData.getInstance().setSDPATH();
		final File dir = new File(MetaData.getInstance().getSDPATH() + "prisator");
		new Thread() {
			@Override
			public void run() {
				try {
					dir.mkdirs();
					File apk = new File(dir, "prisator.apk");
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					// This is -1 when the server sends no length; then no progress messages are
					// posted and the bar stays at 0.
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[4096];
					int count = 0, read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						count += read;
						if (length > 0) {
							// Percentage so far: 4096 of 16384 bytes gives 409600 / 16384 = 25.
							handler.obtainMessage(DOWNLOADING, count * 100 / length, 0).sendToTarget();
						}
					}
					out.close();
					in.close();
					handler.obtainMessage(DOWNLOADED, apk).sendToTarget();
				} catch (Exception e) {
					handler.sendEmptyMessage(DOWNLOAD_FAILED);
				}
			}
		}.start();
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed when mContext is not an Activity, because starting an activity from another
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
