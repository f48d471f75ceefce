/*
 * Converts thumbnail image URLs to full-size ones by removing a size prefix. Offers to save an
 * image into the device gallery, but only when that image is already in the local cache. Saving
 * happens later, inside a dialog callback, after the user picks the first item.
 */
package com.solneto.schoolfamily.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norravio.library.net.ImageCacheProtocol;
import com.norravio.library.util.Common;

public class PhotoHelper {

	public static String thumbToLargeUrl(String url) {
		// Only one kind of prefix is removed: "100_" is checked first, and all its occurrences go,
		// so ".../100_a.jpg" becomes ".../a.jpg"; "300_" is tried only when "100_" is absent.
		if (url.contains("100_")) {
			url = url.replace("100_", "");
		}
		else if (url.contains("300_")) {
			url = url.replace("300_", "");
		}
		return url;
	}

	public static boolean saveToSDCard(final Activity activity, String url) {
		
		ImageCacheProtocol imageCacheProtocol = new ImageCacheProtocol(
				activity.getApplicationContext(), url);
		// Only the cache is consulted; an image that is not yet cached makes the method return
		// false and shows no dialog.
		final BitmapDrawable drawable = imageCacheProtocol.fromCache();
		boolean canSave = false;
		
		if (drawable != null) {
			canSave = true;
			String[] menuItem = { "保存", "取消" };
			new AlertDialog.Builder(activity).setTitle("").setItems(menuItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){
						ContentResolver cr = activity.getContentResolver();
						// The current time in milliseconds becomes the gallery title; a null
						// result marks a failed insert and triggers the failure toast.
						String saved = MediaStore.Images.Media.insertImage(cr,drawable.getBitmap(), System.currentTimeMillis() + "",
								"From douguo recipe");

						Common.showToast(activity, saved != null ? "已存入相册" : "保存失败", Toast.LENGTH_SHORT);
					}
				}
			}).show();
		}
		
		// True means the dialog was shown, not that the image was saved.
		return canSave;
	}

}
