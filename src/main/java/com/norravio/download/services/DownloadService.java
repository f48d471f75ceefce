package com.norravio.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norravio.library.util.FLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files on background threads. Intent extra "type": 2 starts the service, 6 adds the
 * download of extra "url". Each download broadcasts DownloadManager.ACTION with "type" 6 when it
 * starts, then 1 when complete or 9 on error, always with "url".
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getIntExtra("type", -1) == DownloadManager.TYPE_ADD) {
			String url = intent.getStringExtra("url");
			if (DownloadManager.getFile(url) != null && DownloadManager.add(url)) {
				send(DownloadManager.TYPE_ADD, url);
				download(url);
			}
		}
		// Type 2 needs nothing more: the service is now running and takes additions.
		return START_NOT_STICKY;
	}

	private void download(final String url) {
		new Thread() {
			@Override
			public void run() {
				boolean ok = save(url);
				boolean idle = DownloadManager.remove(url);
				send(ok ? DownloadManager.TYPE_COMPLETE : DownloadManager.TYPE_ERROR, url);
				if (idle) {
					stopSelf();
				}
			}
		}.start();
	}

	/**
	 * Writes the response body to the temporary file, then renames it to the file's own name.
	 */
	private boolean save(String url) {
		File tmp = DownloadManager.getTempFile(url);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			tmp.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(35000);
			conn.setReadTimeout(35000);
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new IOException("Download failed: " + code + " " + url);
			}
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			out = null;
			if (!tmp.renameTo(DownloadManager.getFile(url))) {
				throw new IOException("Cannot save " + url);
			}
			return true;
		} catch (Exception e) {
			FLog.w(e);
			tmp.delete();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void send(int type, String url) {
		Intent intent = new Intent(DownloadManager.ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("url", url);
		sendBroadcast(intent);
	}
}
