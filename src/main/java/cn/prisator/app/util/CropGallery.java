/*
 * Builds the crop Intent and starts it for a result, so the caller's onActivityResult must handle
 * request code 3, where return-data asks for the cropped image inside the result Intent.
 */
package cn.prisator.app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 调用系统裁剪程序，把图片裁成正方形，结果以PHOTO_REQUEST_CUT返回
 */
public class CropGallery {
	private static final int PHOTO_REQUEST_CUT = 3;

	public static void crop(Activity activity, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
}
