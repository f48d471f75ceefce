/*
 * Downloads a file from a URL into external storage on a background thread while showing a custom
 * progress notification, then asks the system to install it as an APK. The constructor runs init
 * to check connectivity and storage and to build the notification, then immediately calls
 * downloadFile. SUCCEED, written by both the calling thread and the download thread, gates each
 * stage. saveToSdCard streams to a timestamped .apk under root and refreshes the notification
 * every STEP buffer reads, stopping if the network drops. On success it posts to mHandler, which
 * opens the install view and clears the new-version flag.
 */
package com.solneto.schoolfamily.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solneto.schoolfamily.R;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadPackage {
	/**
	 * Updates fire on cycles 0, 50, 100 and so on, each after a read of at most 1024 bytes, so
	 * roughly every 50 KB at most.
	 */
	private int STEP = 50;//每下载50 更新一次状态栏
	private String BREAK_NETWORK_CN = "请确定设备成功联接网络";
	private String BREAK_NETWORK_EN = "Please make sure you are connected to internet, update failed";
	private Context mContext;
	private String title;
	private String url;
	private String root;
	private String fileName;
	private NotificationManager notificationManager;
	private Notification notification;
	private int notificationIcon;
	/**
	 * Recorded by checkEnviroment; any value other than None makes init mark the download as
	 * failed.
	 */
	private enum ERRORTYPE{
		None,
		EnviromentError,
		SdcardError
	}
	
	/**
	 * Starts true and is only ever set to false, by init failures, the download loop, the catch
	 * block or the install handler; isDownloadSuccedd reads it.
	 */
	private boolean SUCCEED = true;
	private ERRORTYPE errorType = ERRORTYPE.None;
	
	public boolean isDownloadSuccedd(){
		return SUCCEED;
	}
	public void setRoot(String root){
		this.root = root;
	}
	/**
	 * An exception from init marks failure; downloadFile is still called, but it starts nothing
	 * unless SUCCEED is still true.
	 */
	public DownloadPackage(Context context, String url, String title,String name) {
		this.title = title;
		try{
			init(context, url);
		}catch(Exception e){
			SUCCEED = false;
		}
		downloadFile();
	}

	public void downloadFile(){
		if(SUCCEED){
			// The directory is created on the calling thread before the download thread starts, so
			// saveToSdCard can create its file there.
			checkRoot(root);
			Thread thread = new Thread() {
				public void run() {
					saveToSdCard();
				}
			};
			thread.start();	
		}
	}
	/**
	 * mContext is set first because checkEnviroment needs it; when a check fails nothing else is
	 * set, leaving url, notification and notificationManager null, and SUCCEED false keeps
	 * downloadFile from using them.
	 */
	private void init(Context context, String url) {
		mContext = context;
		checkEnviroment();
		if (errorType != ERRORTYPE.None) {
			SUCCEED = false;

		} else {
			File sdcardDir = Environment.getExternalStorageDirectory();
			// The result is the external storage directory path with "/download" appended.
			root = sdcardDir.getParent() + "/" + sdcardDir.getName()
					+ "/" + "download" ;
			this.url = url;
			notificationIcon = android.R.drawable.stat_sys_download;

			notification = new Notification(notificationIcon, title
					+ "下载中...", 1);

			// FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// The custom layout starts at 0 of 100 with "0%", the title and a status text;
			// saveToSdCard later updates only the bar and the percentage text.
			RemoteViews expandedView = new RemoteViews(
					mContext.getPackageName(),
					R.layout.v_download_apk_notification);
			expandedView.setProgressBar(R.id.exchange_progress_bar, 100, 0,
					false);
			expandedView.setTextViewText(R.id.exchange_progress_text, "0%");
			expandedView.setTextViewText(R.id.exchange_title, title);
			expandedView.setTextViewText(R.id.exchange_description, "正在下载...");
			expandedView.setImageViewResource(R.id.exchange_appIcon,
					notificationIcon);

			notification.contentView = expandedView;

			// The tap intent targets mContext's own class by name, so tapping opens that component
			// as an activity.
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getClass()
					.getName());
			notification.contentIntent = PendingIntent.getActivity(mContext, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		}
	}

	private void saveToSdCard() {
		int cycle = 0;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			// The name is the current time in milliseconds plus ".apk" under root, and any
			// existing file with that name is deleted before creating it.
			fileName = root + "/" + (System.currentTimeMillis() + ".apk");

			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setConnectTimeout(5 * 1000);
			conn.setUseCaches(false);
			conn.connect();
			// If failure has already been recorded, the method returns before reading; the finally
			// block still cancels the notification and closes the file stream.
			if(!SUCCEED){
				return;
			}
			int len = 0;
			// The response code is not checked here; for an error status getInputStream throws,
			// which lands in the catch block and marks failure.
			conn.getResponseCode();
			is = conn.getInputStream();
			// The notification first appears only once the response stream is open; id 0 is shared
			// by every update and by the final cancel.
			notificationManager.notify(0,notification);
			//启动Android通知管家
			byte[] buffer = new byte[1024];
			int accLen = 0;
			int totalLength = conn.getContentLength();
			// getContentLength returns -1 when the size is unknown; the "Accept-Length" header is
			// tried next, and if it is absent totalLength becomes 0 and progress stays at 0%. A
			// non-numeric header makes parseInt throw and fails the download.
			if(totalLength <= 0){
				String acceptLength = conn.getHeaderField("Accept-Length");
				if(Tools.isEmptyString(acceptLength)){
					totalLength = 0;
				}else{
					totalLength = Integer.parseInt(acceptLength);
				}
			}
			FLog.e("totalLength: " + totalLength);
			// read returns -1 at end of stream; the > 0 test also ends the loop on a zero-byte
			// read.
			while ((len = is.read(buffer)) > 0) {
				accLen += len;
				fos.write(buffer, 0, len);
				// Connectivity is checked only on these cycles, and a lost network breaks the loop
				// and marks failure. For example, with totalLength 200000 and accLen 51200 at
				// cycle 50, progress is (int)(100.0f*51200/200000) = 25, shown as "25%".
				if(cycle % STEP == 0){
					if(!isOnline()){
						SUCCEED = false;
						break;
					}
					int progress = totalLength > 0 ? (int) (100.0f * accLen / totalLength) : 0;
					notification.contentView.setProgressBar(
							R.id.exchange_progress_bar, 100, progress, false);
					notification.contentView.setTextViewText(
							R.id.exchange_progress_text, progress + "%");
					notificationManager.notify(0, notification);
				}
				cycle++;
				
			}
			// Only a loop that finishes with SUCCEED still true posts message 0, handing the
			// install step to mHandler's thread.
			if(SUCCEED){
				mHandler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			FLog.w(e);
			SUCCEED = false;
		}finally {
			// The notification is always cancelled and both streams are closed with close errors
			// ignored; a partly written file stays on disk after a failure.
			notificationManager.cancel(0);
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if(fos != null){
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Created during construction with the default Handler constructor, so it is bound to the
	 * constructing thread's Looper; the install intent and the Toast run there, not on the
	 * download thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			try{
			String path = "file://" + fileName;
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(path);
			i.setDataAndType(uri, "application/vnd.android.package-archive");
			mContext.startActivity(i);
			SystemSetting.getInstance(mContext).setHasNewVersion(false);
			}catch(Exception e){
				SUCCEED = false;
				Toast.makeText(mContext, "无法安装，请稍后重试", Toast.LENGTH_SHORT).show();
			}	

		};
	};

	
	/**
	 * Network is checked first, and only that failure shows a toast, in the locale-chosen
	 * language; storage that is not mounted sets SdcardError silently.
	 */
	private void checkEnviroment(){
		if(!isOnline()){
			Toast.makeText(mContext,getLocaleNetworkBreak(), Toast.LENGTH_SHORT).show();
			errorType = ERRORTYPE.EnviromentError;
		}else if(!isSdCardWrittenable()){
			errorType = ERRORTYPE.SdcardError;
		}else{
			errorType = ERRORTYPE.None;
		}
		
	}
	
	/**
	 * The mkdirs result is not checked; if the directory cannot be created, createNewFile in
	 * saveToSdCard throws and the download is marked failed.
	 */
	private void checkRoot(String root){
		File f = new File(root);
		if(!f.exists()){
			f.mkdirs();
		}
	}
	
	
	/**
	 * Defaults to true, so an exception while querying ConnectivityManager counts as online;
	 * having no active network counts as offline.
	 */
	private boolean isOnline(){
		boolean netAvailable = true;
		try{
			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni != null){
				netAvailable = ni.isConnectedOrConnecting();
			}else{
				netAvailable = false;
			}
		}catch(Exception e){
			
		}
		
		return netAvailable;
	}
	
	/**
	 * 检查sdcard是否可写
	 * 
	 * @return true可写
	 * */
	private boolean isSdCardWrittenable() {
		// Any state other than MEDIA_MOUNTED, including a read-only mount, is treated as not
		// writable.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	private String getLocaleNetworkBreak(){
		// Only an exact "zh_CN" match picks the Chinese message; any other locale, including other
		// Chinese variants such as zh_TW, gets English.
		Locale l = mContext.getResources().getConfiguration().locale;
		return l.toString().equals("zh_CN")?BREAK_NETWORK_CN:BREAK_NETWORK_EN;
	}

}
