package com.norravio.download.services;

import android.content.Context;

import com.norravio.download.utils.StorageUtils;

import java.io.File;
import java.net.URL;
import java.util.HashSet;

/**
 * State of the downloads that DownloadService runs. A file is written under a temporary name and
 * takes its own name only once it is complete.
 */
public class DownloadManager {
	public static final String ACTION = "com.norravio.download.services.DownloadManager.action";

	public static final int TYPE_COMPLETE = 1;
	public static final int TYPE_ADD = 6;
	public static final int TYPE_ERROR = 9;

	private static final HashSet<String> downloading = new HashSet<String>();

	/**
	 * FILE_ROOT/<last segment of the url path>; null when the url does not parse.
	 */
	static File getFile(String url) {
		try {
			String fileName = new File(new URL(url).getFile()).getName();
			return new File(StorageUtils.FILE_ROOT, fileName);
		} catch (Exception e) {
			return null;
		}
	}

	static File getTempFile(String url) {
		File file = getFile(url);
		return file == null ? null : new File(file.getPath() + ".tmp");
	}

	public static boolean hasDownload(Context context, String url) {
		File file = getFile(url);
		return file != null && file.isFile();
	}

	public static boolean isDownloading(Context context, String url) {
		synchronized (downloading) {
			return downloading.contains(url);
		}
	}

	/**
	 * Marks url as downloading; false when it already is.
	 */
	static boolean add(String url) {
		synchronized (downloading) {
			return downloading.add(url);
		}
	}

	/**
	 * Clears the mark of url; true when no download is left.
	 */
	static boolean remove(String url) {
		synchronized (downloading) {
			downloading.remove(url);
			return downloading.isEmpty();
		}
	}
}
