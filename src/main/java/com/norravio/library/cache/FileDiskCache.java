package com.norravio.library.cache;

import com.norravio.library.repository.EntryFile;

import java.io.File;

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
		return new EntryFile(new File(dir, key).getPath()).get();
	}

	/**
	 * Writes to a temporary file first and renames it, so a reader never sees half an entry.
	 */
	public void put(String key, byte[] data) {
		File tmp = new File(dir, key + ".tmp");
		if (!new EntryFile(tmp.getPath()).put(data) || !tmp.renameTo(new File(dir, key))) {
			tmp.delete();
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
