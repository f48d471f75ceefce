package com.norravio.library.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.solneto.schoolfamily.common.SystemConfig;
import com.norravio.library.cache.FileDiskCache;
import com.norravio.library.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads the image at url through the image pool and keeps its bytes in a disk cache keyed by the
 * url. Results reach the Reciever on the main thread, and only while it is still receiving.
 */
public class ImageCacheProtocol {

	public interface Reciever {
		/**
		 * False once the receiver no longer wants the image; results are then dropped.
		 */
		boolean receiving();

		void onProgress(String url, int percent);

		void onRecieve(String url, BitmapDrawable bitmap);

		void onException(String url, Exception e);
	}

	private static FileDiskCache imageCache;
	private static Handler handler = new Handler(Looper.getMainLooper());

	private Context context;
	private String url;

	public ImageCacheProtocol(Context context, String url) {
		this.context = context;
		this.url = url;
		if (imageCache == null) {
			imageCache = new FileDiskCache(getDir());
		}
	}

	private static String getDir() {
		return SystemConfig.SAVE_PATH + "/image/";
	}

	private static String getCacheKey(String url) {
		return Tools.MD5encode(url);
	}

	/**
	 * The file that holds the cached image of url; it exists only once the image has loaded.
	 */
	public static String getCachePath(Context context, String url) {
		return new File(getDir(), getCacheKey(url)).getAbsolutePath();
	}

	/**
	 * The cached image, or null when it is not cached; never uses the network.
	 */
	public BitmapDrawable fromCache() {
		return decode(imageCache.getByteArray(getCacheKey(url)));
	}

	private BitmapDrawable decode(byte[] data) {
		if (data == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Delivers the cached image, or downloads it when it is not cached or forceUpdate is set.
	 */
	public void startTrans(final Reciever reciever, boolean forceUpdate) {
		if (!forceUpdate) {
			final BitmapDrawable cache = fromCache();
			if (cache != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (reciever.receiving()) {
							reciever.onRecieve(url, cache);
						}
					}
				});
				return;
			}
		}
		new ImageHttp(getCallback(reciever)).start();
	}

	private Callback getCallback(final Reciever reciever) {
		return new Callback() {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public Context getContext() {
				return context;
			}

			@Override
			public Param getHeader() {
				return null;
			}

			@Override
			public void onStart() {
				baos.reset();
			}

			@Override
			public void onConnect() {
				onProgress(new byte[0], 0);
			}

			@Override
			public void onProgress(byte[] data, final int percent) {
				baos.write(data, 0, data.length);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (reciever.receiving()) {
							reciever.onProgress(url, percent);
						}
					}
				});
			}

			@Override
			public void onWrite(OutputStream output) {
				// Images are fetched with GET, which sends no body; Http calls this only for POST.
				throw new UnsupportedOperationException("An image request has no body");
			}

			@Override
			public void onFinished() {
				byte[] data = baos.toByteArray();
				final BitmapDrawable drawable = decode(data);
				if (drawable == null) {
					onException(new IOException("Not an image: " + url));
					return;
				}
				imageCache.put(getCacheKey(url), data);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (reciever.receiving()) {
							reciever.onRecieve(url, drawable);
						}
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (reciever.receiving()) {
							reciever.onException(url, e);
						}
					}
				});
			}
		};
	}
}
