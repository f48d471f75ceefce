package com.norravio.download.utils;

import android.os.Environment;

/**
 * Where downloaded files are kept.
 */
public class StorageUtils {
	/**
	 * Each file is saved here under the last segment of its url path.
	 */
	public static final String FILE_ROOT = Environment.getExternalStorageDirectory()
			+ "/schoolfamily/download/";
}
