/*
 * Keeps running totals of uploaded and downloaded bytes, both in memory and in shared preferences.
 * A value of -1 means not yet loaded: the first read or add loads the stored string, and every add
 * writes the new total back.
 */
package com.norravio.library.net;

import android.content.Context;

import com.norravio.library.util.SharePersistent;

public class FlowRecord {

	public static long upSize = -1;
	public static long downSize = -1;

	public static void addUp(Context context, int size) {
		if (upSize == -1) {
			upSize = parseSize(
					SharePersistent.getInstance(context).getPerference(
							"up_flow_size"));
		}

		// size is widened to long, so a total such as 3000000000 bytes does not wrap.
		upSize = upSize + size;

		SharePersistent.getInstance(context).savePerference(
				"up_flow_size", "" + upSize);
	}

	public static void addDown(Context context, int size) {
		if (downSize == -1) {
			downSize = parseSize(SharePersistent.getInstance(context)
					.getPerference("down_flow_size"));
		}

		downSize = downSize + size;

		SharePersistent.getInstance(context).savePerference(
				"down_flow_size", "" + downSize);
	}

	public static long getUp(Context context) {
		// Loads from preferences only once; later calls return the cached value even if the stored
		// one changes.
		if (upSize == -1) {
			upSize = parseSize(
					SharePersistent.getInstance(context).getPerference(
							"up_flow_size"));
		}
		return upSize;
	}

	public static long getDown(Context context) {
		if (downSize == -1) {
			downSize = parseSize(SharePersistent.getInstance(context)
					.getPerference("down_flow_size"));
		}
		return downSize;
	}

	// Stored value, or 0 when missing or not a number
	private static long parseSize(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
