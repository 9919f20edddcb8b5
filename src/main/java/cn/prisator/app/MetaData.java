/*
 * Holds app-wide values in one eagerly created instance: the external storage root, which is null
 * until setSDPATH runs, and the Handler that HomeActivity takes messages on, which is null until
 * it is set.
 */
package cn.prisator.app;

import android.os.Environment;
import android.os.Handler;

import java.io.File;

/**
 * 应用内共享的数据：SD卡路径、HomeActivity的handler
 */
public class MetaData {
	private static MetaData instance = new MetaData();
	private String SDPATH;
	private Handler homeActivityHandler = null;

	private MetaData() {
	}

	public static MetaData getInstance() {
		return instance;
	}

	public void setSDPATH() {
		// Ends with a separator, so callers append a name directly.
		SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	public String getSDPATH() {
		return SDPATH;
	}

	public void setHomeActivityHandler(Handler handler) {
		homeActivityHandler = handler;
	}

	public Handler getHomeActivityHandler() {
		return homeActivityHandler;
	}
}
