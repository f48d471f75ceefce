package com.norravio.library.net;

/**
 * An Http request for an image; HttpConnectorQueueManager runs these on the image pool.
 */
public class ImageHttp extends Http {
	public ImageHttp(Callback callback) {
		super(callback);
	}
}
