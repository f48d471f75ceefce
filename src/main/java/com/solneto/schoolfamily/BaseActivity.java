package com.solneto.schoolfamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.common.SystemConfig;
import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.view.ImageViewHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Base of every screen: contexts, an ImageViewHolder freed with the screen, toasts, the login
 * check, picking a picture (camera or album) and logging out.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Every screen between onCreate and onDestroy; onQuitClick finishes them.
	 */
	private static ArrayList<BaseActivity> activities = new ArrayList<BaseActivity>();
	/**
	 * The screen in front (between onResume and onPause); LoopService tells it of new messages.
	 */
	static BaseActivity current;

	protected Context applicationContext;
	protected Activity activityContext;
	public ImageViewHolder imageViewHolder;

	private boolean isDestory = false;
	private String cameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = getApplicationContext();
		activityContext = this;
		imageViewHolder = new ImageViewHolder(applicationContext);
		activities.add(this);
		checkLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (current == this) {
			current = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestory = true;
		activities.remove(this);
		free();
	}

	/**
	 * A screen that needs login sends a logged-out user to LoginActivity and closes.
	 */
	private void checkLogin() {
		if (needLogin() && !UserInfo.getInstance(applicationContext).hasLogin()) {
			startActivity(new Intent(applicationContext, LoginActivity.class));
			finish();
		}
	}

	protected boolean needLogin() {
		return true;
	}

	public boolean isDestory() {
		return isDestory;
	}

	public void free() {
		imageViewHolder.free();
		unbindDrawables(findViewById(android.R.id.content));
	}

	public void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Common.showToast(applicationContext, message, Toast.LENGTH_SHORT);
			}
		});
	}

	public void showMessage(final int message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Common.showToast(applicationContext, message, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Called on the main thread when LoopService has fetched new message counts.
	 */
	protected void onNewMessage() {
	}

	/**
	 * Receives the file path of a picture taken or picked through showGetPictureDialog or
	 * pickPhoto.
	 */
	protected void onGetPicture(String path) {
	}

	/**
	 * Offers the camera or the album. The one caller passes crop false: the picture goes to
	 * onGetPicture as it is.
	 */
	protected void showGetPictureDialog(boolean crop) {
		new AlertDialog.Builder(activityContext).setTitle("")
				.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							takePicture();
						} else {
							openAlbum();
						}
					}
				}).show();
	}

	protected void pickPhoto() {
		openAlbum();
	}

	private void takePicture() {
		File file = new File(SystemConfig.SAVE_PATH, System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		cameraPath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, Keys.REQUEST_CODE_TAKE_PICTURE);
	}

	private void openAlbum() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, Keys.REQUEST_CODE_OPEN_ALBUM);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, Keys.REQUEST_CODE_OPEN_ALBUM_KITKAT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		String path;
		if (requestCode == Keys.REQUEST_CODE_TAKE_PICTURE) {
			path = cameraPath;
		} else if (requestCode == Keys.REQUEST_CODE_OPEN_ALBUM
				|| requestCode == Keys.REQUEST_CODE_OPEN_ALBUM_KITKAT) {
			path = data == null || data.getData() == null ? null : getPath(data.getData());
		} else {
			return;
		}
		if (Tools.isEmptyString(path) || !new File(path).exists()) {
			showMessage("获取图片失败");
			return;
		}
		// onGetPicture may rewrite the file (UserInfoActivity crops it): it gets a copy of an album
		// picture, under the same name in the app's folder.
		File copy = new File(SystemConfig.SAVE_PATH, new File(path).getName());
		if (requestCode != Keys.REQUEST_CODE_TAKE_PICTURE
				&& !copy.getAbsolutePath().equals(new File(path).getAbsolutePath())) {
			try {
				copy.getParentFile().mkdirs();
				InputStream in = new FileInputStream(path);
				OutputStream out = new FileOutputStream(copy);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				showMessage("获取图片失败");
				return;
			}
			path = copy.getPath();
		}
		onGetPicture(path);
	}

	/**
	 * A file Uri gives its path; a content Uri is looked up in the media store.
	 */
	private String getPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Logs out: clears the user, leaves the chat service, stops the message polling and closes
	 * every other screen. The caller opens LoginActivity and closes itself.
	 */
	protected void onQuitClick() {
		UserInfo.getInstance(applicationContext).logout();
		App.hxSDKHelper.logout();
		stopService(new Intent(applicationContext, LoopService.class));
		for (BaseActivity activity : new ArrayList<BaseActivity>(activities)) {
			if (activity != this) {
				activity.finish();
			}
		}
	}

	/**
	 * Detaches drawables from a view tree so the screen's bitmaps can be collected.
	 */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}
}
