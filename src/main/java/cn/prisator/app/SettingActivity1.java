/*
 * Settings screen built from the settings XML that handles taps by preference key.
 * onPreferenceTreeClick clears the local cache, starts an update check, opens the about or report
 * page in DefaultActivity through an openUrl extra, or shows internal storage totals in a dialog.
 * At creation, the storage entry's summary is set to the available space reported by DiskSize.
 */
package cn.prisator.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import cn.prisator.app.util.CleanLocalCache;
import cn.prisator.app.util.DiskSize;
import cn.prisator.app.util.UpdateManager;

import java.util.HashMap;

public class SettingActivity1 extends PreferenceActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On KitKat and later, the status and navigation bars are drawn translucent over the
		// content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}     
			
			// The preferences must be inflated first, because initDiskSize looks up its entry with
			// findPreference.
			addPreferencesFromResource(R.xml.settings);
			initDiskSize();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Returning true marks the click as consumed; every branch except cache cleaning and the
		// update check sets this back to false.
		boolean handled = true;
		String key = preference.getKey();
		if(key.equals("key_clean_storage")) {
			CleanLocalCache.cleanApplicationData(SettingActivity1.this);
			new AlertDialog.Builder(this).setTitle("缓存清理").setMessage("本地缓存已经清理")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
			).show();
		} else if(key.equals("key_check_upgrade")) {
			UpdateManager uptMgr = new UpdateManager(SettingActivity1.this);
			uptMgr.checkUpdate();
		} else if(key.equals("key_about_us") || key.equals("key_report_comment")) {
			Intent intent = new Intent(SettingActivity1.this, DefaultActivity.class);
			// REORDER_TO_FRONT brings an already running DefaultActivity to the front instead of
			// stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if(key.equals("key_about_us")) {
				intent.putExtra("openUrl", "http://m.club.example/m/service/about");
			}else if(key.equals("key_report_comment")) {
				intent.putExtra("openUrl", "http://m.club.example/m/service/report");
			}
			startActivity(intent);
			handled = false;
		} else if(key.equals("key_notify_storage")) {
			// The map's total and used entries make up the dialog text, and a missing entry is
			// printed as null by the string concatenation.
			HashMap<String,String> ints =  DiskSize.internalStats();
			new AlertDialog.Builder(this).setTitle("手机内存储空间").setMessage("总共: " + ints.get("total") + " / 已使用: " + ints.get("used")).show();
			handled = false;
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * 
	 * 点击事件
	 */
	protected void initClickEvent() {
		Preference p1 = findPreference("key_clean_storage");
		p1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  

			@Override  
			public boolean onPreferenceClick(Preference preference) {  
				new AlertDialog.Builder(SettingActivity1.this).setTitle("缓存清理").setMessage("本地缓存已经清理")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}
				).show();
				return true;
			}  
			
		});  
	}

	private void initDiskSize() {
		Preference st = findPreference("key_notify_storage");
		if (st != null) {
			// The summary shows the map's avail value.
			st.setSummary(DiskSize.internalStats().get("avail"));
		}
	}
	
}
