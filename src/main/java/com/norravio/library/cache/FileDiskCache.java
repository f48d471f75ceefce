package com.norravio.library.cache;

import com.norravio.library.util.FLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Byte arrays kept as files in one folder, one file per key, named by the key.
 */
public class FileDiskCache {
	private File dir;

	public FileDiskCache(String dir) {
		this.dir = new File(dir);
	}

	/**
	 * The stored bytes, or null when the key has none or the file cannot be read.
	 */
	public byte[] getByteArray(String key) {
		File file = new File(dir, key);
		if (!file.isFile()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			FLog.w(e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes to a temporary file first and renames it, so a reader never sees half an entry.
	 */
	public void put(String key, byte[] data) {
		dir.mkdirs();
		File tmp = new File(dir, key + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			out.write(data);
			out.close();
			out = null;
			if (!tmp.renameTo(new File(dir, key))) {
				tmp.delete();
			}
		} catch (IOException e) {
			FLog.w(e);
			tmp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void removeAll() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}
}
