/*
 * Empties the app's cache, database, preference and files directories by recursive deletion, and
 * leaves the directories themselves in place.
 */
package cn.prisator.app.util;

import android.content.Context;

import java.io.File;

/**
 * 清除本应用的本地数据：内外缓存、数据库、SharedPreferences文件和files目录
 */
public class CleanLocalCache {

	public static void cleanApplicationData(Context context) {
		deleteFilesIn(context.getCacheDir());
		deleteFilesIn(context.getExternalCacheDir());
		// The parent of any database path is the databases directory, so "x" need not exist.
		deleteFilesIn(context.getDatabasePath("x").getParentFile());
		deleteFilesIn(new File(context.getFilesDir().getParentFile(), "shared_prefs"));
		deleteFilesIn(context.getFilesDir());
	}

	private static void deleteFilesIn(File dir) {
		// A null directory, such as a missing external cache, or a plain file, whose listFiles is
		// null, ends the recursion.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			deleteFilesIn(file);
			file.delete();
		}
	}
}
