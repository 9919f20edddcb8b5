/*
 * Reports the data partition's size as formatted strings. Each byte count is a block count times
 * the block size.
 */
package cn.prisator.app.util;

import android.os.Environment;
import android.os.StatFs;

import cn.prisator.app.SettingActivity;

import java.util.HashMap;

/**
 * 手机内部存储空间：总共、已使用、可用
 */
public class DiskSize {

	public static HashMap<String, String> internalStats() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSizeLong();
		long total = stat.getBlockCountLong() * blockSize;
		long avail = stat.getAvailableBlocksLong() * blockSize;
		HashMap<String, String> stats = new HashMap<String, String>();
		stats.put("total", SettingActivity.formatFileSize(total));
		// Used space is derived, not queried: 1000 blocks in total and 400 available at 4096 bytes
		// give 2,457,600 bytes used.
		stats.put("used", SettingActivity.formatFileSize(total - avail));
		stats.put("avail", SettingActivity.formatFileSize(avail));
		return stats;
	}
}
